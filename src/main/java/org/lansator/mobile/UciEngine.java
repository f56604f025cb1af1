/*
 * Runs an external UCI chess engine as a child process and talks to it by text lines. A daemon
 * reader thread copies each output line into a bounded queue. Every request method writes commands
 * through one synchronized sender, then takes lines from that queue against a deadline until a
 * closing token such as uciok, readyok or bestmove arrives. Setup runs the uci handshake to learn
 * the engine name and its options, applies settings, and ends with isready. Search, review,
 * analysis and diagnostics all read the same queue and share the pondering state, so a running
 * ponder search is settled by ponderhit or stop before another position is sent.
 */
package org.lansator.mobile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns the process, its writer and the output queue, and close ends the process and wakes any
 * reader waiting on the queue.
 */
public final class UciEngine implements Closeable {
    /**
     * Gets the one-line text built by infoDetail during readSearch, at most once per 200 ms.
     */
    public interface InfoListener { void update(String details); }
    /**
     * Gets a fresh copy of the current lines, ordered by rank, from analyze.
     */
    public interface AnalysisListener { void update(List<AnalysisModel.Line> lines); }
    /**
     * FEN with a white king on a1, a white queen on b1 and a black king on c3, white to move
     * (three pieces), used by testTablebase.
     */
    public static final String TEST_FEN3 = "8/8/8/8/8/2k5/8/KQ6 w - - 0 1";
    // Sentinel queued when the engine output ends.
    private static final String EOF = "\0";
    /**
     * The same position plus a white pawn on h2 (four pieces), used when testTablebase is called
     * with true.
     */
    public static final String TEST_FEN4 = "8/8/8/8/8/2k5/7P/KQ6 w - - 0 1";
    /**
     * Matches the tablebase catalog line the engine may print before readyok; the groups are the
     * WDL count, the DTZ count and the largest piece count.
     */
    private static final Pattern TABLES = Pattern.compile("info string Found (\\d+) WDL and (\\d+) DTZ tablebase files \\(up to (\\d+)-man\\)\\.");
    private static final Pattern TBHITS = Pattern.compile("\\btbhits (\\d+)");
    /**
     * SCORE takes the unit and a signed value, so "score cp -35" gives group 1 "cp" and group 2
     * "-35".
     */
    private static final Pattern DEPTH = Pattern.compile("\\bdepth (\\d+)"), NPS = Pattern.compile("\\bnps (\\d+)"), SCORE = Pattern.compile("\\bscore (cp|mate) (-?\\d+)");
    public static final class Result {
        /**
         * ponder is empty unless bestmove named a well-formed reply; transition is "", "Ponder
         * hit" or "Ponder miss"; details is empty unless source ends in "search".
         */
        public final String move, source, details, ponder, transition; public final long tbHits;
        Result(String m, String s, String d, String p, String t, long h) {move=m; source=s; details=d; ponder=p; transition=t; tbHits=h;}
    }
    /**
     * When the 8192-line queue is full, the reader drops the oldest line. ponderMoves is non-null
     * only while a ponder search runs. ponderMs holds its bounded movetime, or -1 for a
     * clock-based ponder, so a later search sends ponderhit only to the matching kind. options
     * maps lowercase option names to the text after " type ". wdl stays -1 until a catalog line is
     * seen.
     */
    private final Process process; private final BufferedWriter writer; private final LinkedBlockingQueue<String> output = new LinkedBlockingQueue<>(8192); private InfoListener listener; private volatile boolean closed; private int ponderMs; private String ponderMoves = null; private volatile String name = "Stockfish CDB ARM64"; private final HashMap<String,String> options = new HashMap<>(); private final LinkedHashMap<String,UciOption> advertised = new LinkedHashMap<>(); private int wdl=-1,dtz=-1,maxPieces=0; private boolean ponderEnabled = false; private boolean whiteScore = true;
    /**
     * Set only by initializeProfile; initializeAnalysis always passes false.
     */
    public boolean ponderEnabled(){ return ponderEnabled; }
    /**
     * whiteScore sets the sign used by readSearch, both for infoDetail and for
     * AnalysisModel.parse; listener may be null, and then live updates are skipped.
     */
    public void liveInfo(boolean whiteScore, InfoListener listener){ this.whiteScore = whiteScore; this.listener = listener; }
    /**
     * Returns "" for non-info lines, info string lines, lines with multipv 2 or higher, lines
     * lacking depth or score, and numbers that fail to parse. Example: "info depth 20 score cp -35
     * nps 1500000" with whiteScore false gives value 35 and "Depth 20 • +0.35 (White) • 1,500,000
     * NPS".
     */
    public static String infoDetail(String line, boolean whiteScore){ if(!line.startsWith("info ")||line.startsWith("info string ")||line.matches(".*\\bmultipv (?:[2-9]|[1-9][0-9]+)\\b.*")) return ""; Matcher d=DEPTH.matcher(line),s=SCORE.matcher(line),n=NPS.matcher(line); if(!d.find()||!s.find()) return ""; try{int value=Integer.parseInt(s.group(2))*(whiteScore?1:-1); String score=s.group(1).equals("mate")?"Mate "+value:String.format(Locale.US,"%+.2f",value/100.0); return "Depth "+d.group(1)+" • "+score+" (White)"+(n.find()?" • "+String.format(Locale.US,"%,d",Long.parseLong(n.group(1)))+" NPS":"");}catch(NumberFormatException e){return "";}}
    /**
     * Clamps a movetime to 250..10000 ms, so 100 becomes 250 and 60000 becomes 10000.
     */
    private static int bounded(int ms){return Math.max(250,Math.min(10000,ms));}
    /**
     * Error output is merged into the same stream. The reader stops at end of stream or once
     * closed is set. Its finally block always queues EOF, clearing the queue first if it is full,
     * so a waiting next() learns that the process ended instead of timing out.
     */
    public UciEngine(List<String> command, File directory) throws IOException{ ProcessBuilder b=new ProcessBuilder(command).redirectErrorStream(true); if(directory!=null)b.directory(directory); process=b.start(); writer=new BufferedWriter(new OutputStreamWriter(process.getOutputStream(),StandardCharsets.UTF_8)); Thread t=new Thread(()->{ try(BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream(),StandardCharsets.UTF_8))){ String line; while((line=reader.readLine())!=null&&!closed) if(!output.offer(line)){output.poll(); output.offer(line);} } catch(IOException ignored){} finally{ if(!output.offer(EOF)){output.clear();output.offer(EOF);} } },"PEW-UCI-Reader"); t.setDaemon(true); t.start(); }
    /**
     * Synchronized so that commands from different threads are not mixed together; the flush after
     * each line makes the engine see it at once.
     */
    private synchronized void send(String command) throws IOException{ if(closed) throw new IOException("Engine closed"); writer.write(command); writer.newLine(); writer.flush(); }
    /**
     * The deadline is an absolute nanoTime, so a loop of calls shares one time budget. A null poll
     * means a timeout, and EOF means the process stopped.
     */
    private String next(long deadline) throws Exception{ long wait=deadline-System.nanoTime(); if(closed||wait<=0) throw new IOException("Engine response timed out"); String line=output.poll(wait,TimeUnit.NANOSECONDS); if(line==null) throw new IOException("Engine response timed out"); if(line.equals(EOF)) throw new IOException("Engine process stopped"); return line; }
    /**
     * Waits up to 45 s for readyok and drops all other lines. Catalog lines printed while
     * tablebases load fill wdl, dtz and maxPieces.
     */
    private void ready() throws Exception{ send("isready"); long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(45); while(true){ String line=next(deadline); if(line.equals("readyok")) return; Matcher m=TABLES.matcher(line); if(m.matches()){wdl=Integer.parseInt(m.group(1));dtz=Integer.parseInt(m.group(2));maxPieces=Integer.parseInt(m.group(3));} } }
    public String initialize() throws Exception { return initialize(EngineSettings.defaults()); }
    /**
     * No tablebase path, and a probe limit of 7.
     */
    public String initialize(EngineSettings settings) throws Exception { return initialize(settings,null,7); }
    /**
     * discoverOptions must run first, because applyOption skips any option the engine did not
     * advertise. A path with a line break is rejected, since it would start a second command. The
     * probe limit is clamped to 0..7, so 9 becomes 7.
     */
    public String initialize(EngineSettings settings, String syzygyPath, int probeLimit) throws Exception{ discoverOptions(); for(String command:settings.commands()) applyOption(command); if(syzygyPath!=null){ if(syzygyPath.contains("\n")||syzygyPath.contains("\r"))throw new IllegalArgumentException("Invalid path"); applyOption("setoption name SyzygyPath value "+syzygyPath); applyOption("setoption name SyzygyProbeLimit value "+Math.max(0,Math.min(7,probeLimit))); } ready(); return name; }
    /**
     * Clears both maps and reads lines until uciok. The key is the lowercase text between "option
     * name " and " type "; a line without " type " is still offered to UciOption.parse. Returns a
     * new list in the order the engine printed.
     */
    public List<UciOption> discoverOptions() throws Exception{ options.clear(); advertised.clear(); send("uci"); long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(45); while(true){ String line=next(deadline); if(line.startsWith("id name "))name=line.substring(8); if(line.startsWith("option name ")){int split=line.indexOf(" type ",12); if(split>0)options.put(line.substring(12,split).toLowerCase(Locale.ROOT),line.substring(split+6)); UciOption option=UciOption.parse(line); if(option!=null)advertised.put(option.key,option);} if(line.equals("uciok")) return new ArrayList<>(advertised.values()); } }
    /**
     * Walks the advertised options, not the settings map, so keys the engine lacks are ignored.
     * The path comes only from the argument. The probe limit is forced to 0 only when probing is
     * off; otherwise it uses the settings value. Chess960 is always set false. Ponder is on only
     * if the caller asks and the option's effective value is true. Values go straight to send,
     * without applyOption's clamping.
     */
    public String initializeProfile(Map<String,String> settings, String syzygyPath, boolean probeEnabled, boolean ponder) throws Exception{ discoverOptions(); for(UciOption option:advertised.values()){ String value=settings.get(option.key); if(option.key.equals("syzygypath")){if(syzygyPath!=null&&option.valid(syzygyPath))send("setoption name "+option.name+" value "+syzygyPath);} else if(option.key.equals("syzygyprobelimit")&&!probeEnabled){if(option.valid("0"))send("setoption name "+option.name+" value 0");} else if(option.key.equals("uci_chess960")){if(option.valid("false"))send("setoption name "+option.name+" value false");} else if(option.key.equals("ponder")){ponderEnabled=ponder&&Boolean.parseBoolean(option.effective(value));if(option.valid(Boolean.toString(ponderEnabled)))send("setoption name "+option.name+" value "+ponderEnabled);} else if(option.valid(value))send("setoption name "+option.name+" value "+value);} ready(); return name; }
    /**
     * Switches off book, strength limiting, ponder and the own book, and raises skill level to its
     * maximum. MultiPV is clamped to the option's range and then to 1..5, so a request for 8 with
     * max 500 gives 5; if that value is invalid it falls back to 1. Ends with newGame and returns
     * the line count.
     */
    public int initializeAnalysis(Map<String,String> settings,String syzygyPath,boolean probeEnabled,int multiPv) throws Exception{ Map<String,String> values=new HashMap<>(settings); values.put("chessdb book","false"); values.put("chessdb white root mix","false"); values.put("uci_limitstrength","false"); values.put("ponder","false"); values.put("ownbook","false"); initializeProfile(values,syzygyPath,probeEnabled,false); for(String key:new String[]{"skill level","skilllevel"}){ UciOption option=advertised.get(key); if(option!=null&&option.type.equals("spin"))send("setoption name "+option.name+" value "+option.max); } int lines=1; UciOption multi=advertised.get("multipv"); if(multi!=null&&multi.type.equals("spin")){ lines=(int)Math.max(1,Math.min(5,Math.max(multi.min,Math.min(multi.max,multiPv)))); if(multi.valid(lines+""))send("setoption name "+multi.name+" value "+lines); else lines=1; } ready(); newGame(); return lines; }
    /**
     * Never sends stop itself: it returns on a bestmove line or once closed, and throws if 90 s
     * pass without any line, since each next call gets a new deadline. Keeps the preferred line
     * per rank up to multiPv and pushes a copy at most every 200 ms, plus a final one.
     */
    public void analyze(ChessPosition position,int multiPv,AnalysisListener results) throws Exception{ send("position fen "+position.fen()); send("go infinite"); TreeMap<Integer,AnalysisModel.Line> lines=new TreeMap<>(); long last=0; while(!closed){ String line=next(System.nanoTime()+TimeUnit.SECONDS.toNanos(90)); if(line.startsWith("bestmove ")){results.update(new ArrayList<>(lines.values())); return;} AnalysisModel.Line parsed=AnalysisModel.parse(line,position.white); if(parsed!=null&&parsed.rank<=multiPv&&AnalysisModel.prefer(lines.get(parsed.rank),parsed)){lines.put(parsed.rank,parsed); long now=System.nanoTime(); if(now-last>=TimeUnit.MILLISECONDS.toNanos(200)){results.update(new ArrayList<>(lines.values())); last=now;}} } }
    /**
     * A terminal position returns without asking the engine. Otherwise it replays the first ply
     * moves from the game's starting FEN and allows the movetime plus 15 s. Only rank-1 lines
     * count, and the bestmove must be legal with at least one evaluation seen.
     */
    public AutoReview.Position review(PgnReplay game,int ply,int ms) throws Exception{ ChessPosition position=game.positions.get(ply); AutoReview.Position terminal=AutoReview.Position.terminal(position); if(terminal!=null)return terminal; String history=String.join(" ",game.moves.subList(0,ply)); send("position fen "+game.positions.get(0).fen()+(history.isEmpty()?"":" moves "+history)); send("go movetime "+bounded(ms)); long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(bounded(ms)+15000); AnalysisModel.Line best=null; while(!closed){ String line=next(deadline); if(line.startsWith("bestmove ")){String move=line.split("\\s+")[1]; if(position.find(move)==null)throw new IOException("Illegal review bestmove: "+move); if(best==null)throw new IOException("Engine did not report an evaluation"); return AutoReview.Position.searched(best,move);} AnalysisModel.Line parsed=AnalysisModel.parse(line,position.white); if(parsed!=null&&parsed.rank==1&&AnalysisModel.prefer(best,parsed))best=parsed; } throw new IOException("Review stopped"); }
    /**
     * Expects the "setoption name " prefix. A spin value is clamped to the advertised range, so
     * 9999 with max 1024 is sent as 1024; a non-numeric spin value drops the command.
     */
    private void applyOption(String command) throws IOException{ int split=command.indexOf(" value "); if(split<0)return; String key=command.substring("setoption name ".length(),split).toLowerCase(Locale.ROOT); String spec=options.get(key); if(spec==null)return; if(spec.startsWith("spin ")){ Matcher min=Pattern.compile("\\bmin (-?\\d+)").matcher(spec),max=Pattern.compile("\\bmax (-?\\d+)").matcher(spec); if(min.find()&&max.find()){ try{long value=Long.parseLong(command.substring(split+7)); command=command.substring(0,split+7)+Math.max(Long.parseLong(min.group(1)),Math.min(Long.parseLong(max.group(1)),value));}catch(NumberFormatException ignored){return;}} } send(command); }
    public String name(){return name;} public int dtzCount(){return dtz;} public int maxPieces(){return maxPieces;} public int wdlCount(){return wdl;}
    /**
     * Example: 510 WDL and 510 DTZ up to 5 pieces gives "Syzygy 510 WDL / 510 DTZ • up to 5
     * pieces".
     */
    public String tablebaseSummary(){ return wdl<0?"Syzygy catalog not reported":"Syzygy "+wdl+" WDL / "+dtz+" DTZ"+(maxPieces>0?" • up to "+maxPieces+" pieces":""); }
    /**
     * Stops any ponder search first so that its bestmove is not read as this result, then checks
     * the reply against the legal moves of the FEN.
     */
    public Result testTablebase(boolean pawnVersion) throws Exception{ stopPonder(); String fen=pawnVersion?TEST_FEN4:TEST_FEN3; send("position fen "+fen); send("go depth 3"); Result result=readSearch(""); boolean found=false; for(ChessPosition.Move move:ChessPosition.fromFen(fen).legal())if(move.uci().equals(result.move))found=true; if(!found)throw new IOException("Diagnostic returned illegal move"); return result; }
    /**
     * Ponder is stopped and drained before ucinewgame, and ready confirms the engine has finished
     * resetting.
     */
    public void newGame() throws Exception{ stopPonder(); send("ucinewgame"); ready(); }
    /**
     * Accepts "" or space-separated coordinate moves such as "e2e4 e7e8q", which also keeps line
     * breaks out of commands.
     */
    private static void validate(String moves){ if(!moves.matches("(?:[a-h][1-8][a-h][1-8][qrbn]?(?: [a-h][1-8][a-h][1-8][qrbn]?)*)?")) throw new IllegalArgumentException("Invalid move history"); }
    private void position(String moves) throws IOException{ send("position startpos"+(moves.isEmpty()?"":" moves "+moves)); }
    /**
     * ponderMs stores the bounded value so that search can compare like with like.
     */
    public void startPonder(String moves,int ms)throws Exception{validate(moves); if(ponderMoves!=null)throw new IllegalStateException("Ponder already running"); position(moves); send("go ponder movetime "+bounded(ms)); ponderMoves=moves; ponderMs=bounded(ms);} 
    /**
     * Times are raised to at least 1 ms and increments to at least 0, so -5 becomes 1.
     */
    private static String clockArgs(long wMs,long bMs,long wInc,long bInc){ wMs=Math.max(1,wMs); bMs=Math.max(1,bMs); wInc=Math.max(0,wInc); bInc=Math.max(0,bInc); return "wtime "+wMs+" btime "+bMs+" winc "+wInc+" binc "+bInc; }
    public void startPonderTimed(String moves,long wMs,long bMs,long inc)throws Exception{startPonderTimed(moves,wMs,bMs,inc,inc);} public void startPonderTimed(String moves,long wMs,long bMs,long wInc,long bInc)throws Exception{validate(moves); if(ponderMoves!=null)throw new IllegalStateException("Ponder already running"); position(moves); send("go ponder "+clockArgs(wMs,bMs,wInc,bInc)); ponderMoves=moves; ponderMs=-1;}
    /**
     * On a hit, the clocks passed now are not sent; the search keeps the clocks given when ponder
     * started. The timeout is the side to move's clock plus 5 s, clamped to 30 s..2 h, so 60000
     * gives 65000.
     */
    public Result searchTimed(String moves,long wMs,long bMs,long wInc,boolean whiteToMove)throws Exception{return searchTimed(moves,wMs,bMs,wInc,wInc,whiteToMove);} public Result searchTimed(String moves,long wMs,long bMs,long wInc,long bInc,boolean whiteToMove)throws Exception{ validate(moves); String transition=""; if(moves.equals(ponderMoves)&&ponderMs==-1){send("ponderhit"); ponderMoves=null; transition="Ponder hit";} else{ if(ponderMoves!=null){stopPonder(); transition="Ponder miss";} position(moves); send("go "+clockArgs(wMs,bMs,wInc,bInc)); } long activeMs=whiteToMove?wMs:bMs; return readSearch(transition,Math.max(30000,Math.min(7200000,activeMs+5000))); }
    /**
     * ponderMoves is cleared before draining, so even after a timeout the state is reset. Lines up
     * to the ponder search's bestmove are thrown away so the next search cannot read them.
     */
    private void stopPonder() throws Exception{ if(ponderMoves==null)return; send("stop"); ponderMoves=null; long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(15); while(!next(deadline).startsWith("bestmove "))continue; }
    /**
     * A hit needs the same moves and the same bounded movetime; 100 and 200 both become 250, so
     * they match.
     */
    public Result search(String moves, int ms) throws Exception{ validate(moves); String transition=""; if(moves.equals(ponderMoves)&&ponderMs==bounded(ms)){send("ponderhit"); ponderMoves=null; transition="Ponder hit";} else{ if(ponderMoves!=null){stopPonder(); transition="Ponder miss";} position(moves); send("go movetime "+bounded(ms)); } return readSearch(transition); }
    private Result readSearch(String transition) throws Exception{ return readSearch(transition,30000); }
    /**
     * Source labels come from engine info strings. For each search info line, it keeps the largest
     * tbhits, and for exact-bound scores it keeps the preferred line and its text per first PV
     * move; lines with no PV compete for bestOverall. On bestmove, it uses the chosen move's text
     * if one was stored, otherwise bestOverall's.
     */
    private Result readSearch(String transition,long timeoutMs) throws Exception{ long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeoutMs); HashMap<String,AnalysisModel.Line> lines=new HashMap<>(); HashMap<String,String> details=new HashMap<>(); String source=name.toLowerCase(Locale.ROOT).contains("stockfish")?"Stockfish search":"Engine search"; AnalysisModel.Line bestOverall=null; String detail="";long lastInfo=0, tbHits=0; AnalysisModel.Line liveBest=null; while(true){ String line=next(deadline); if(line.startsWith("info string ChessDB weighted White root ")) source="Weighted White opening"; if(line.startsWith("info string ChessDB HTTP selected ")) source="ChessDB online book"; if(line.startsWith("info ")&&!line.startsWith("info string ")) { Matcher hits=TBHITS.matcher(line); if(hits.find()){ try{tbHits=Math.max(tbHits,Long.parseLong(hits.group(1)));}catch(NumberFormatException ignored){} } String live=infoDetail(line,whiteScore); AnalysisModel.Line parsed=AnalysisModel.parse(line,whiteScore); if(!live.isEmpty()&&parsed!=null&&parsed.bound.isEmpty()){ String first=parsed.first(); if(first.isEmpty()){if(AnalysisModel.prefer(bestOverall,parsed)){detail=live;bestOverall=parsed;}} else if(AnalysisModel.prefer(lines.get(first),parsed)){lines.put(first,parsed);details.put(first,live);} if(AnalysisModel.prefer(liveBest,parsed)){ long now=System.nanoTime(); if(listener!=null&&now-lastInfo>=TimeUnit.MILLISECONDS.toNanos(200)){listener.update(live); liveBest=parsed; lastInfo=now;} else liveBest=parsed; } } } if(line.startsWith("bestmove ")){ String[] parts=line.split("\\s+"); if(parts.length<2)throw new IOException("Empty bestmove"); String ponder=parts.length>=4&&parts[2].equals("ponder")&&parts[3].matches("[a-h][1-8][a-h][1-8][qrbn]?")?parts[3]:""; String chosenDetail=details.get(parts[1]); if(chosenDetail==null)chosenDetail=detail; return new Result(parts[1],source,source.endsWith("search")?chosenDetail:"",ponder,transition,tbHits);} } }
    /**
     * Clearing the queue and then queuing EOF wakes a blocked next() with "Engine process
     * stopped".
     */
    @Override public void close(){ closed=true; process.destroy(); if(process.isAlive())process.destroyForcibly(); output.clear(); output.offer(EOF); }
}
