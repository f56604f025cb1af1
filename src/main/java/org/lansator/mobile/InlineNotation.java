/*
 * Joins a game's SAN moves into one display string and records, for each ply, where that move's
 * text starts and ends, so a caller can map a ply to its character range.
 */
package org.lansator.mobile;

import java.util.List;

/** Move list as one text that keeps the character range of every move. */
public final class InlineNotation {
    public final String text;
    public final int[] start;
    public final int[] end;
    public final int[] sanEnd;
    public final int[] bookEnd;
    public final boolean[] book;
    public final int lastBook;
    public boolean highlightBook(int ply){return ply>0&&ply==lastBook;}

    /**
     * The arrays hold one slot per ply plus slot 0, which stays zero. For example, "e4" and "e5"
     * from move 1 with telemetry off give "1. e4  e5", with start[1]=3, sanEnd[1]=5, start[2]=7
     * and sanEnd[2]=9.
     */
    public InlineNotation(List<String>history,List<ChessPosition>before,List<MoveTelemetry>telemetry,boolean showTelemetry){
        StringBuilder builder=new StringBuilder();start=new int[history.size()+1];end=new int[history.size()+1];
        sanEnd=new int[history.size()+1];bookEnd=new int[history.size()+1];book=new boolean[history.size()+1];int lastBook=0;
        for(int i=0;i<history.size();i++){ChessPosition position=before.get(i);if(i>0)builder.append("  ");
            if(position.white||i==0)builder.append(position.fullmove).append(position.white?". ":"... ");start[i+1]=builder.length();
            builder.append(history.get(i));
            sanEnd[i+1]=builder.length();
            book[i+1]=i<telemetry.size()&&telemetry.get(i).book;
            if(book[i+1])lastBook=i+1;
            if(showTelemetry&&i<telemetry.size())builder.append(telemetry.get(i).inline());
            bookEnd[i+1]=book[i+1]&&showTelemetry?sanEnd[i+1]+" [Book]".length():sanEnd[i+1];end[i+1]=builder.length();}
        this.lastBook=lastBook;text=history.isEmpty()?"No moves yet":builder.toString();}
}
