/*
 * Holds an editable chess position as 64 board characters, a side-to-move flag, castling bits and
 * text fields for the en passant square and move counters. It loads from ChessPosition, takes
 * edits square by square, mirrors colours, rebuilds from a pasted text grid, and writes FEN or a
 * text grid. validate() passes the built FEN to AnalysisModel.fen.
 */
package org.lansator.mobile;

import java.util.ArrayList;
import java.util.Arrays;

public final class PositionSetup {
    /**
     * Index 0 is a8 and 63 is h1, since fen() writes rank 8 first. In rights, bits 1, 2, 4 and 8
     * stand for K, Q, k and q.
     */
    public final char[] board = new char[64]; public boolean white = true; public int rights = 15; public String ep = "-", half = "0", full = "1";
    public PositionSetup(ChessPosition p){load(p);} public void load(ChessPosition p){System.arraycopy(p.board,0,board,0,64); white=p.white; rights=p.rights; ep=p.ep<0?"-":ChessPosition.square(p.ep); half=""+p.halfmove; full=""+p.fullmove;}
    /**
     * The mask can drop castling rights but never add them. The en passant square is cleared when
     * its own square or a square one rank away changes. For example, with e6 (index 20), a change
     * at 12 or 28 clears it.
     */
    public void place(int s,char c){if(s<0||s>=64||".KQRBNPkqrbnp".indexOf(c)<0) throw new IllegalArgumentException("Invalid piece or square"); board[s]=c; rights&=possibleRights(); if(!ep.equals("-")&&!ep.isEmpty()) try{int x=ChessPosition.index(ep); if(s==x||s==x+(white?8:-8)||s==x+(white?-8:8)) ep="-";}catch(Exception ignored){}}
    /**
     * A right needs the king on e1 (60) or e8 (4) and the matching rook on its corner: h1 63, a1
     * 56, h8 7 or a8 0.
     */
    public int possibleRights(){int r=0; if(board[60]=='K'){if(board[63]=='R')r|=1; if(board[56]=='R')r|=2;}if(board[4]=='k'){if(board[7]=='r')r|=4;if(board[0]=='r')r|=8;}return r;}
    public void clear(){Arrays.fill(board,'.'); white=true; rights=0; ep="-"; half="0"; full="1";}
    public void reset(){load(ChessPosition.start());}
    /**
     * Swaps rank r with rank 7-r and inverts colours. The low two castling bits trade places with
     * the high two, so K (1) becomes k (4). The en passant square is mirrored too, so e6 (20)
     * becomes 8*5+4 = 44, which is e3.
     */
    public void swap(){for(int rank=0;rank<4;rank++)for(int f=0;f<8;f++){int a=rank*8+f,b=(7-rank)*8+f;char ca=board[a],cb=board[b];board[a]=invert(cb);board[b]=invert(ca);}white=!white;rights=((rights&3)<<2)|((rights&12)>>2);if(!ep.equals("-")&&!ep.isEmpty())try{int x=ChessPosition.index(ep);ep=ChessPosition.square(8*(7-x/8)+x%8);}catch(Exception ignored){}}
    private char invert(char c){return c=='.'?c:Character.isUpperCase(c)?Character.toLowerCase(c):Character.toUpperCase(c);}
    public String castling(){StringBuilder b=new StringBuilder();for(int i=0;i<4;i++)if((rights&(1<<i))!=0)b.append("KQkq".charAt(i));return b.length()==0?"-":b.toString();}
    public String fields(){return (white?"w":"b")+" "+castling()+" "+(ep.trim().isEmpty()?"-":ep.trim())+" "+half.trim()+" "+full.trim();}
    /**
     * Runs of dots become digit counts, so "..p....." is written as "2p5".
     */
    public String fen(){StringBuilder b=new StringBuilder();for(int r=0;r<8;r++){int empty=0;for(int f=0;f<8;f++){char p=board[r*8+f];if(p=='.')empty++;else{if(empty>0){b.append(empty);empty=0;}b.append(p);}}if(empty>0)b.append(empty);if(r<7)b.append('/');}b.append(' ').append(fields());return b.toString();}
    public ChessPosition validate(){return AnalysisModel.fen(fen());}

    public String ascii(){
        StringBuilder b=new StringBuilder();
        for(int r=0;r<8;r++){
            for(int f=0;f<8;f++){
                if(f>0)b.append(' ');
                b.append(board[r*8+f]);
            }
            b.append('\n');
        }
        return b.append("FEN fields: ").append(fields()).toString();
    }

    /**
     * Builds the result in a scratch PositionSetup and copies it into this one only at the end, so
     * a rejected paste leaves the current position unchanged.
     */
    public void pasteAscii(String text){
        if(text==null||text.length()>4096)throw new IllegalArgumentException("Expected eight ASCII ranks");
        ArrayList<String>ranks=new ArrayList<>();
        String fenFields=null;
        for(String raw:text.split("\\r?\\n")){
            String line=raw.trim();
            if(line.isEmpty())continue;
            if(line.startsWith("FEN fields:")){
                if(fenFields!=null)throw new IllegalArgumentException("Duplicate FEN fields");
                fenFields=line.substring("FEN fields:".length()).trim();continue;
            }
            // skip file labels and border lines
            if(line.replaceAll("\\s+","").equalsIgnoreCase("abcdefgh"))continue;
            // Skips border rows such as "+---+---+", which must contain a '+'.
            if(line.matches("[+|\\- ]+")&&line.indexOf('+')>=0)continue;
            // Strips a rank number at either end of the row, then drops spaces and pipes and reads
            // '-' as an empty square.
            line=line.replaceFirst("^[1-8]\\s+","").replaceFirst("\\s+[1-8]$","");
            line=line.replaceAll("[\\s|]","").replace('-','.');
            if(!line.matches("[.KQRBNPkqrbnp]{8}"))throw new IllegalArgumentException("Each rank must contain eight pieces or dots");
            ranks.add(line);
        }
        if(ranks.size()!=8)throw new IllegalArgumentException("Expected exactly eight ranks");
        PositionSetup next=new PositionSetup(ChessPosition.start());
        for(int r=0;r<8;r++)ranks.get(r).getChars(0,8,next.board,r*8);
        // With no FEN fields line, the side to move and the counters are kept, while castling and
        // en passant are reset.
        next.white=white;next.rights=0;next.ep="-";next.half=half;next.full=full;
        if(fenFields!=null){
            String[] f=fenFields.split("\\s+");
            // Castling letters must follow KQkq order, and the en passant square must be on rank 3
            // or rank 6.
            if(f.length!=5||!f[0].matches("[wb]")||!f[1].matches("-|K?Q?k?q?")
                    ||!f[2].matches("-|[a-h][36]")||!f[3].matches("\\d{1,7}")||!f[4].matches("\\d{1,7}"))
                throw new IllegalArgumentException("Invalid ASCII FEN fields");
            next.white=f[0].equals("w");
            for(int i=0;i<4;i++)if(f[1].indexOf("KQkq".charAt(i))>=0)next.rights|=1<<i;
            next.ep=f[2];next.half=f[3];next.full=f[4];
        }
        System.arraycopy(next.board,0,board,0,64);white=next.white;rights=next.rights;
        ep=next.ep;half=next.half;full=next.full;
    }
}
