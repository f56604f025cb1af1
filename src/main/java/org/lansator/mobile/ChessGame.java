/*
 * Holds a game as parallel histories: positions (always one longer, starting from the initial
 * position), SAN notation and UCI strings. play appends to all three only after matching the input
 * against the current legal moves, and undo removes the last entry from each, so the lists stay in
 * step. End and draw detection reads the latest position and scans the whole position list.
 */
package org.lansator.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChessGame {
    private final List<ChessPosition> positions=new ArrayList<>(); public final List<String> notation=new ArrayList<>(); public final List<String> uci=new ArrayList<>();
    public ChessGame(){ positions.add(ChessPosition.start()); }
    public ChessPosition position(){ return positions.get(positions.size()-1); }
    public List<ChessPosition> positions(){ return Collections.unmodifiableList(positions); }
    public List<ChessPosition.Move> legal(){ return position().legal(); }
    /**
     * SAN is built from the position before the move and its legal list, so it is recorded before
     * apply; input must equal a move's uci() string exactly.
     */
    public boolean play(String input){ if(finished()) return false; ChessPosition p=position(); List<ChessPosition.Move> legal=p.legal(); for(ChessPosition.Move m:legal) if(m.uci().equals(input)){ notation.add(p.san(m,legal)); uci.add(input); positions.add(p.apply(m)); return true; } return false; }
    /**
     * Checking uci keeps the starting position from ever being removed.
     */
    public boolean undo(){ if(uci.isEmpty()) return false; positions.remove(positions.size()-1); notation.remove(notation.size()-1); uci.remove(uci.size()-1); return true; }

    /**
     * The current position is itself in the list, so the count is 1 when nothing repeats.
     */
    public int repetitionCount(){ String key=positionKey(position()); int count=0; for(ChessPosition p:positions) if(positionKey(p).equals(key)) count++; return count; }
    // The en passant square only counts for repetition when a pawn can actually capture there.
    static String positionKey(ChessPosition p){ String[] f=p.fen().split(" "); String ep="-";
        // Only a legal pawn move to the ep square that changes file, that is a diagonal capture,
        // keeps the square in the key.
        if(p.ep>=0) for(ChessPosition.Move m:p.legal()) if(m.to==p.ep&&Character.toUpperCase(p.board[m.from])=='P'&&m.from%8!=m.to%8){ ep=f[3]; break; }
        return f[0]+" "+f[1]+" "+f[2]+" "+ep; }
    /**
     * A halfmove count of 150 is seventy-five moves by each side; these thresholds end the game,
     * unlike the 100 and threefold levels that status reports only as claimable.
     */
    public boolean finished(){ ChessPosition p=position(); return p.legal().isEmpty()||p.insufficient()||p.halfmove>=150||repetitionCount()>=5; }
    public String status(){ ChessPosition p=position(); String turn=p.white?"White":"Black"; if(p.legal().isEmpty()) return p.inCheck(p.white)?"Checkmate • "+(p.white?"Black":"White")+" wins":"Stalemate • draw"; if(p.insufficient()) return "Draw • insufficient material"; if(p.halfmove>=150) return "Draw • 75-move rule"; if(repetitionCount()>=5) return "Draw • fivefold repetition"; return (p.halfmove>=100||repetitionCount()>=3)?turn+" to move • draw claim available":turn+" to move"+(p.inCheck(p.white)?" • check":""); }
    public String history(){ return String.join(" ", uci); }
    /**
     * ["e4", "e5", "Nf3"] gives "1. e4 e5   2. Nf3".
     */
    public String notationText(){ StringBuilder b=new StringBuilder(); for(int i=0;i<notation.size();i++){ if(i%2==0){ if(i>0)b.append("   "); b.append(i/2+1).append(". "); } else b.append(' '); b.append(notation.get(i)); } return b.length()==0?"No moves yet":b.toString(); }
}
