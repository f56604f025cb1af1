package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    ChessGame game = new ChessGame();
    BoardView board; SharedPreferences prefs; private String liveEval = ""; private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>();
    private int reviewPly = -1;
    private String mode = "LOCAL"; private int millis = 1500;
    private boolean active = false, engineBusy = false, engineFailed = false, bookBusy = false; private volatile boolean settingsBusy = false;
    private String engineDetail = "Engine ready";
    /**
     * Both sides start with the same BookSettings instance. editBook assigns a new object instead
     * of changing fields, so editing one side does not affect the other.
     */
    private BookSettings whiteBook = new BookSettings("ENGINE","",20,false), blackBook = whiteBook; private BookStore bookStore;
    private String gameId = ""; private boolean autoNext = false, pgnSaved = false;
    /**
     * This runs after a delay, so every condition is checked again when it fires. A pause,
     * resignation or new game in the meantime stops the match from advancing, and it only advances
     * once the PGN is saved and rounds remain.
     */
    private final Runnable nextRound = () -> { if(active && autoNext && matchActive() && gameFinished() && pgnSaved && matchRound < matchRounds) advanceMatch(); };
    private Button resign; private boolean tbBusy = false;
    /**
     * A single thread runs background jobs one after another, so two book imports can never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String whiteEngineName = "Stockfish ChessDB R1", blackEngineName = "Stockfish ChessDB R1";
    private TextView whitePlayer, whiteClock, whiteClockNote, blackPlayer, blackClock, blackClockNote;
    private LinearLayout whiteClockCard, blackClockCard;
    private GameClock clock = new GameClock(0, 0); private final ArrayList<String> clockHistory = new ArrayList<>(); private String externalResult = "";
    private boolean sessionRunning = true, sessionPreparing = false, fixedSearchWhite;
    private long fixedSearchStarted = -1, fixedLastWhite = -1, fixedLastBlack = -1;
    private final Handler timer = new Handler(Looper.getMainLooper());

    private LinearLayout clockCard(boolean white) {
        LinearLayout card=column(); card.setGravity(Gravity.CENTER); card.setPadding(dp(4),dp(4),dp(4),dp(4)); card.setBackground(panel(0xFF17363C,0xFF31545A,8));
        TextView player=text("",12,0xFFEDF6F4,true); TextView time=text("",25,0xFF9CE6D0,true); TextView note=text("",10,0xFFB0C9C6,false);
        // Two fixed lines keep both clock cards the same height whatever the engine name length.
        player.setMaxLines(2); player.setGravity(Gravity.CENTER); player.setMinLines(2); time.setGravity(Gravity.CENTER); time.setSingleLine(true); time.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); time.setAutoSizeTextTypeUniformWithConfiguration(14,25,1,TypedValue.COMPLEX_UNIT_SP); note.setGravity(Gravity.CENTER);
        note.setSingleLine(true); note.setAutoSizeTextTypeUniformWithConfiguration(8,10,1,TypedValue.COMPLEX_UNIT_SP);
        card.addView(player,new LinearLayout.LayoutParams(-1,-2)); card.addView(time,new LinearLayout.LayoutParams(-1,dp(30))); card.addView(note,new LinearLayout.LayoutParams(-1,-2));
        // The session is paused before the engine dialog opens, so no clock runs and no search
        // continues while choosing.
        card.setClickable(true); card.setFocusable(true); card.setContentDescription((white?"White":"Black")+" clock; select engine"); card.setOnClickListener(v->{if(!engineChangeAllowed())return;pauseForControl();chooseEngine(white);});
        if(white){whitePlayer=player;whiteClock=time;whiteClockNote=note;} else {blackPlayer=player;blackClock=time;blackClockNote=note;} return card;
    }

    /**
     * Session pause and resume rules apply only to timed games or engine-vs-engine play.
     */
    private boolean managed(){return clock.timed()||mode.equals("EE");}
    private long now(){return SystemClock.elapsedRealtime();}
    private void updateClocks(){
        if(whiteClock==null)return;
        long t=now(); boolean whiteTurn=game.position().white;
        for(boolean white:new boolean[]{true,false}){
            TextView player=white?whitePlayer:blackPlayer,time=white?whiteClock:blackClock,note=white?whiteClockNote:blackClockNote; LinearLayout card=white?whiteClockCard:blackClockCard;
            boolean engine=sideEngine(white), running=clock.running()&&whiteTurn==white;
            // Fixed-time search shows as active only for the side whose search is running, while
            // the engine is still busy.
            boolean fixedActive=!clock.timed()&&fixedSearchStarted>=0&&fixedSearchWhite==white&&engineBusy;
            String engineName=engine?(white?whiteEngineName:blackEngineName):"Human"; String playerText=(white?"WHITE ♔":"BLACK ♚")+"  •  "+engineName+" ▾";
            // Text is set only when it changes, so clock ticks do not relayout unchanged views.
            if(!playerText.contentEquals(player.getText()))player.setText(playerText);
            // -1 means no search is in progress. The clamp keeps elapsed time from going negative.
            long searchMillis=fixedActive?Math.max(0L,t-fixedSearchStarted):-1L; long lastFixed=white?fixedLastWhite:fixedLastBlack;
            String display=clock.timed()?GameClock.format(clock.remaining(white,t)):ClockPresentation.fixedTime(engine,millis,searchMillis,lastFixed);
            // The increment is shown in whole seconds by integer division, so 2500 ms appears as
            // "+2s".
            String caption=clock.timed()?((running?"Running":clock.running()?"Waiting":"Paused / finished")+" • +"+(clock.increment(white)/1000)+"s"):ClockPresentation.fixedCaption(engine,millis,searchMillis,lastFixed); if(!display.contentEquals(time.getText()))time.setText(display); if(!caption.contentEquals(note.getText()))note.setText(caption);
            // the tag caches the current background colour so the drawable is only rebuilt on change
            int color=running||fixedActive?0xFF28594E:0xFF17363C; if(!Integer.valueOf(color).equals(card.getTag())){card.setTag(color);card.setBackground(panel(color,0xFF31545A,8));}
        }
    }
    private boolean checkFlag(){return checkFlagAt(now());}
    private boolean checkFlagAt(long t){
        // The first recorded result wins: once externalResult is set, a later flag check changes
        // nothing.
        if(!clock.flag(t) || !externalResult.isEmpty())return false;
        // count the pieces of the side not on move; a lone king cannot win on time
        boolean whiteTurn=game.position().white; clock.pause(t); char[] board=game.position().board; int mating=0;
        for(char p:board)if(p!='.'&&Character.isUpperCase(p)!=whiteTurn)mating++;
        // The count includes the king, so 1 means a bare king and the game is a draw. Any extra
        // piece, even one that cannot mate, gives the win on time.
        externalResult=mating<=1?"Draw • flag fall, opponent has bare king":(whiteTurn?"Black":"White")+" wins on time"; sessionRunning=false; cancelEngine(); return true;
    }
    private boolean resignationAvailable(){
        return active && !tbBusy && !settingsBusy && MatchRecord.canResign(mode,gameFinished(),reviewPly>=0,pgnSaved,game.uci.size());
    }
    private void updateResignButton(){
        if(resign==null)return;
        resign.setVisibility(humanMode()?View.VISIBLE:View.GONE);
        boolean enabled=resignationAvailable(); resign.setEnabled(enabled); resign.setAlpha(enabled?1f:.45f);
    }
    private void confirmResignation(){
        if(!resignationAvailable())return;
        // These are captured so a confirmation from a dialog left open across a new game or mode
        // change is ignored by resignGame.
        String expectedGame=gameId, expectedMode=mode;
        // In WHITE mode the human plays White, so resigning scores 0–1; any other mode that allows
        // resignation is treated as the human playing Black.
        String loser=mode.equals("WHITE")?"White":"Black"; String winner=mode.equals("WHITE")?"Black":"White"; String score=mode.equals("WHITE")?"0–1":"1–0";
        new AlertDialog.Builder(this).setTitle("Resign as "+loser+"?")
            .setMessage(winner+" will win ("+score+"). The game will end and be saved to PGN. This cannot be undone.")
            .setNegativeButton("Keep playing",null).setPositiveButton("Resign",(dialog,which)->resignGame(expectedGame,expectedMode)).show();
    }
    private void resignGame(String expectedGame,String expectedMode){
        if(!expectedGame.equals(gameId)||!expectedMode.equals(mode)||!resignationAvailable())return;
        // The flag is checked at the same timestamp first, so a flag that had already fallen beats
        // the resignation. Clearing autoNext and nextRound stops a match from moving on to the
        // next round.
        long t=now(); if(checkFlagAt(t)){refresh();return;} clock.pause(t); sessionRunning=false; autoNext=false; timer.removeCallbacks(nextRound); cancelEngine(); engineFailed=false;
        externalResult=MatchRecord.resignationStatus(mode); engineDetail="Game ended by resignation"; board.selected=-1; board.dragging=false; board.down=-1; refresh();
    }
    /**
     * Only engine-vs-engine games are adjudicated here on the 50-move rule (halfmove 100 means 50
     * moves by each side) and threefold repetition. Other modes rely on game.finished().
     */
    private boolean gameFinished(){return !externalResult.isEmpty()||game.finished()||(mode.equals("EE")&&(game.position().halfmove>=100||game.repetitionCount()>=3));}
    /**
     * The checks follow the same order as gameFinished() so the status text matches the reason the
     * game ended.
     */
    private String gameStatus(){if(!externalResult.isEmpty())return externalResult;if(game.finished())return game.status();if(mode.equals("EE")&&game.position().halfmove>=100)return "Draw • 50-move rule (engine match)";if(mode.equals("EE")&&game.repetitionCount()>=3)return "Draw • threefold repetition (engine match)";return game.status();}
    /**
     * Nothing is paused or refreshed unless something is actually running or queued.
     */
    private void pauseForControl(){if(managed()&&(sessionRunning||sessionPreparing||autoNext)){pauseSession();refresh();}}
    private void pauseSession(){autoNext=false;timer.removeCallbacks(nextRound);checkFlag();clock.pause(now());sessionRunning=false;cancelEngine();}
    private boolean commitMove(String move){return commitMove(move,MoveTelemetry.EMPTY);}
    /**
     * Order matters. Moves are refused once the game is over, while a managed session is paused,
     * or when a flag has fallen at this instant. The side to move is read before play() changes
     * it. One telemetry entry and one clock snapshot are added per accepted move, so both lists
     * stay in step with the move list.
     */
    private boolean commitMove(String move,MoveTelemetry move_telemetry){long t=now();if(gameFinished()||(managed()&&!sessionRunning)||checkFlagAt(t))return false;boolean wasWhite=game.position().white;if(!game.play(move))return false;moveTelemetry.add(move_telemetry);liveEval="";if(clock.timed())clock.move(wasWhite,t,sessionRunning);clockHistory.add(clock.snapshot(t));if(gameFinished()){clock.pause(t);if(managed())sessionRunning=false;}return true;}
    /**
     * Keys are prefixed per side. Missing values default to the engine's own book, depth 20,
     * weighted random.
     */
    private BookSettings loadBook(boolean white){String p=white?"opening_white_":"opening_black_";return new BookSettings(prefs.getString(p+"mode","ENGINE"),prefs.getString(p+"file",""),prefs.getInt(p+"depth",20),prefs.getBoolean(p+"best",false));}
    private void storeBook(android.content.SharedPreferences.Editor e,boolean white,BookSettings b){String p=white?"opening_white_":"opening_black_";e.putString(p+"mode",b.mode).putString(p+"file",b.file).putInt(p+"depth",b.depth).putBoolean(p+"best",b.best);}
    private String bookLabel(BookSettings b){if(b.mode.equals("NONE"))return "No book";if(b.mode.equals("ENGINE"))return "Engine's own book (engine settings)";return (b.mode.equals("CTG")?"CTG":"Polyglot")+" • "+(b.file.isEmpty()?"not selected":b.file)+" • "+b.depth+" moves • "+(b.best?"highest weight":"weighted random");}
    /**
     * Item order is fixed: 0 and 1 edit White and Black, 2 imports a BIN file, 3 imports a CTG set
     * and 4 previews. Request code 712 marks a Polyglot import.
     */
    private void showBooks(){if(bookBusy||settingsBusy||tbBusy){Toast.makeText(this, "Wait for the current operation", Toast.LENGTH_SHORT).show();return;}if(matchActive()){Toast.makeText(this,"End the match before changing book profiles",Toast.LENGTH_LONG).show();return;}String[] items={"White: "+bookLabel(whiteBook),"Black: "+bookLabel(blackBook),"Import Polyglot BIN","Import CTG book (automatic 3-file set)","Preview book at current position"};new AlertDialog.Builder(this).setTitle("Opening Book Manager").setItems(items,(d,which)->{if(which<2)editBook(which==0);else if(which==2){Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT);in.setType("*/*");in.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(in,712);}else if(which==3){new AlertDialog.Builder(this).setTitle("Import CTG book").setMessage("Choose the folder containing your CTG books, then tap one book. PEW automatically imports its matching .ctg, .ctb and .cto files. Originals are not changed. If Android does not allow folder access, use Select 3 files.").setPositiveButton("Choose folder",(x,y)->pickCtgFolder()).setNeutralButton("Select 3 files",(x,y)->pickCtgFiles()).setNegativeButton("Cancel",null).show();}else previewBook();}).setNegativeButton("Close", null).show();}
    // radio button ids are 101 + index into values
    private void editBook(boolean white){BookSettings cur=white?whiteBook:blackBook;LinearLayout p=column();p.setPadding(dp(16),dp(8),dp(16),dp(8));p.addView(text("Book selection follows the player when match colours alternate. Engine own mode uses its saved UCI settings.",13,0xFFEDF6F4,false));RadioGroup group=new RadioGroup(this);final String[] values={"NONE","ENGINE","BIN","CTG"};final String[] labels={"No book","Engine's own book","Polyglot BIN","ChessBase CTG"};for(int i=0;i<4;i++){RadioButton r=new RadioButton(this);r.setId(101+i);r.setText(labels[i]);group.addView(r);if(cur.mode.equals(values[i]))group.check(r.getId());}p.addView(group);String[] available=bookStore.names();Spinner file=new Spinner(this);String[] files=new String[available.length+1];files[0]="Select imported book…";System.arraycopy(available,0,files,1,available.length);file.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,files));for(int i=1;i<files.length;i++)if(cur.file.equals(files[i]))file.setSelection(i);p.addView(file);p.addView(text("Maximum opening move number (1–100, default 20)",13,0xFFEDF6F4,false));EditText depth=new EditText(this);depth.setInputType(InputType.TYPE_CLASS_NUMBER);depth.setText(String.valueOf(cur.depth));p.addView(depth);CheckBox best=new CheckBox(this);best.setText("Choose highest weight (otherwise weighted random)");best.setChecked(cur.best);p.addView(best);ScrollView scrollView=new ScrollView(this);scrollView.addView(p);AlertDialog dialog=new AlertDialog.Builder(this).setTitle((white?"White":"Black")+" opening book").setView(scrollView).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{int d;try{d=Integer.parseInt(depth.getText().toString());if(d<1||d>100)throw new Exception();}catch(Exception ex){depth.setError("Enter 1–100");return;}String mode=values[Math.max(0,group.getCheckedRadioButtonId()-101)];String selected=file.getSelectedItemPosition()>0?files[file.getSelectedItemPosition()]:"";if((mode.equals("BIN")||mode.equals("CTG"))&&(bookStore.get(selected)==null||!selected.endsWith(mode.equals("CTG")?".ctg":".bin"))){Toast.makeText(this,"Select an imported book matching the chosen format",Toast.LENGTH_LONG).show();return;}cancelEngine();BookSettings candidate=new BookSettings(mode,selected,d,best.isChecked());if(white)whiteBook=candidate;else blackBook=candidate;saveGame(true);engineDetail="Opening book settings saved";dialog.dismiss();refresh();}));dialog.show();}
    /**
     * bookBusy blocks other operations until the worker reports back. The result is applied on the
     * UI thread and dropped if the activity is going away. The dialog appears only while the
     * activity is active.
     */
    private void importBook(android.net.Uri uri){if(bookBusy||matchActive())return;pauseForControl();cancelEngine();bookBusy=true;engineDetail="Importing and validating Polyglot book…";refresh();worker.execute(()->{String result=null;String error=null;try{result=bookStore.importBook(uri);}catch(Exception e){error=e.getMessage();}String msg=result,details=error;runOnUiThread(()->{if(isDestroyed()||isFinishing())return;bookBusy=false;engineDetail=msg!=null?"Book imported":"Book import failed";refresh();if(active)new AlertDialog.Builder(this).setTitle(engineDetail).setMessage(msg!=null?(msg+"\nRead-only copy ready. Select it for White or Black in Opening books."):details).setPositiveButton("OK",null).show();});});}
    /**
     * If no folder picker exists, this falls back to choosing the three files directly (request
     * 713). Request 715 marks a folder.
     */
    private void pickCtgFolder(){try{Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(in,715);}catch(Exception e){Toast.makeText(this,"Folder picker unavailable; select 3 files instead",Toast.LENGTH_LONG).show();pickCtgFiles();}}
    private void pickCtgFiles(){try{Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT);in.setType("*/*");in.addCategory(Intent.CATEGORY_OPENABLE);in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(in,713);}catch(Exception e){Toast.makeText(this,"File picker unavailable: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
}
