package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends Activity {
  ChessGame game = new ChessGame(); BoardView board; TextView turnLabel; ScrollView notationScroll; TextView notation; Button undo; SharedPreferences prefs; private TextView reviewCounter; private Button reviewBack, reviewForward, reviewLive; private boolean inlineDetails = true; boolean flipped = false; private boolean landscape;
  private String displayedHistory = null;
  private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>(); private int reviewPly = -1;
  /**
   * nextRound runs later from the timer queue, so it re-checks every condition at run time instead
   * of trusting the state when it was posted. blackBook starts as the same BookSettings instance
   * as whiteBook, so both sides share one object until one is reassigned.
   */
  private String mode = "LOCAL"; private int millis = 1500; private String engineDetail = "Engine ready"; private Map<String,String> whiteProfile = new LinkedHashMap<>(), blackProfile = new LinkedHashMap<>(); private BookSettings whiteBook = new BookSettings("ENGINE", "", 20, false), blackBook = whiteBook; private String matchId="", matchA="", matchB=""; private int matchRounds=0,matchRound=0; private boolean autoNext=false,pgnSaved=false; private Tournament tournament; private TextView matchLabel,databaseLabel,ecoLabel; private final Runnable nextRound=()->{if(active&&autoNext&&matchActive()&&gameFinished()&&pgnSaved&&matchRound<matchRounds)advanceMatch();};
  private String whiteEngineId = "builtin", blackEngineId = "builtin", whiteEngineName = "Stockfish ChessDB R1", blackEngineName = "Stockfish ChessDB R1";
  private long baseMillis=0, incrementMillis=0, humanBaseMillis=0, humanIncrementMillis=0, opponentBaseMillis=0, opponentIncrementMillis=0; private String externalResult="";
  private final Handler timer = new Handler(Looper.getMainLooper());

  private void showMatch() {
    // Auto-advance is disabled and a pending nextRound is removed, so a round cannot start while
    // this dialog is open.
    pauseForControl(); autoNext = false; timer.removeCallbacks(nextRound); refresh();
    if (matchActive()) { new AlertDialog.Builder(this).setTitle("Engine match")
        .setMessage(matchLabel.getText() + "\nCompleted games are saved automatically. Ending excludes the unfinished game from the score.")
        .setNegativeButton("Close", null).setPositiveButton("End match", (d,w) -> { matchId=""; matchRound=0; matchRounds=0; newGame(); }).show(); return; }
    if (!mode.equals("EE")) { Toast.makeText(this,"Select Engine vs Engine first", Toast.LENGTH_LONG).show(); return; }
    LinearLayout layout = column(); layout.setPadding(dp(20),dp(8),dp(20),dp(8));
    layout.addView(text(whiteEngineName + " vs " + blackEngineName + "\nColours alternate each game. Completed games saved automatically.",14,0xffedf6f4,false));
    EditText rounds = numberSetting(layout,"Number of games (2–100)",10);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("New match").setView(layout).setNegativeButton("Cancel",null).setPositiveButton("Prepare",null).create();
    // The click listener is attached after show so that invalid input keeps the dialog open. The
    // default positive-button handling would dismiss it.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // Out-of-range values are turned into NumberFormatException so they share the error path
      // with unparsable text.
      int number; try { number=Integer.parseInt(rounds.getText().toString()); if(number<2||number>100) throw new NumberFormatException(); }
      catch(Exception ex){ rounds.setError("2–100"); return; }
      // matchA and matchB keep the engine names as they stood at round 1, before any colour swaps.
      dialog.dismiss(); confirmNew("Start new match", () -> { matchId=UUID.randomUUID().toString(); matchRounds=number; matchRound=1; matchA=whiteEngineName; matchB=blackEngineName; newGame(); saveGame(true); refresh(); });
    }));
    dialog.show();
  }
  /**
   * Any read failure becomes an empty string, which is then passed on for validation.
   */
  private String readTournamentRecord() { try{return MatchRecord.read(recordFile());}catch(Exception ex){return "";} }
  private void advanceMatch() {
    // These guards repeat nextRound's checks because this method can also be reached directly. Any
    // failed condition returns without a change.
    if (!matchActive() || !gameFinished() || !pgnSaved || matchRound >= matchRounds) return;
    if (tournamentActive()) {
      // The round is only advanced after the saved record validates for the current round. On
      // failure, auto-advance is switched off so the queued runnable cannot retry.
      if (!tournament.validRecord(readTournamentRecord(), matchRound)) { autoNext=false; engineDetail="Tournament record invalid; cannot advance safely"; refresh(); return; }
      matchRound++; applyTournamentPair(); newGame(); saveGame(true); startSession(); return;
    }
    // Colours alternate by swapping ids and names, and on the next line profiles and books. All
    // four pairs must swap together, or an engine would play with the other side's settings.
    String t=whiteEngineId; whiteEngineId=blackEngineId; blackEngineId=t; t=whiteEngineName; whiteEngineName=blackEngineName; blackEngineName=t;
    Map<String,String> tp=whiteProfile; whiteProfile=blackProfile; blackProfile=tp; BookSettings tb=whiteBook; whiteBook=blackBook; blackBook=tb;
    // The round counter moves first, so the new game and its save carry the new round number
    // before the session starts.
    matchRound++; newGame(); saveGame(true); startSession();
  }
  private void addNotation(LinearLayout p, boolean fill) {
    LinearLayout box = column(); box.setPadding(dp(10),dp(6),dp(10),dp(6)); box.setBackground(panel(0xff17363c,0xff31545a,10));
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.addView(text("MOVES",12,0xff9ce6d0,true), new LinearLayout.LayoutParams(0,-2,1)); Button copy=button("Copy"); head.addView(copy,new LinearLayout.LayoutParams(dp(55),dp(44))); Button pgn=button("PGN"); pgn.setOnClickListener(v->showPgn()); head.addView(pgn,new LinearLayout.LayoutParams(dp(54),dp(44))); Button games=button("Events"); games.setOnClickListener(v->showEvents()); head.addView(games,new LinearLayout.LayoutParams(dp(62),dp(44))); Button library=button("Games"); library.setOnClickListener(v->openGameLibrary()); head.addView(library,new LinearLayout.LayoutParams(dp(62),dp(44))); box.addView(head,new LinearLayout.LayoutParams(-1,-2)); ecoLabel=text("",12,0xff9ce6d0,true); ecoLabel.setMaxLines(2); box.addView(ecoLabel,lp(-1,-2,2));
    matchLabel=text("",12,0xffedf6f4,true); box.addView(matchLabel,lp(-1,-2,2)); databaseLabel=text("",11,0xff9ce6d0,false); databaseLabel.setMaxLines(2); box.addView(databaseLabel,lp(-1,-2,2)); updateDatabaseLabel();
    LinearLayout review = new LinearLayout(this); reviewBack=button("◀ Back"); reviewForward=button("Next ▶"); reviewLive=button("Live"); reviewCounter=text("",12,0xff9ce6d0,true); reviewCounter.setGravity(Gravity.CENTER);
    reviewBack.setOnClickListener(v->selectReview(viewPly()-1)); reviewForward.setOnClickListener(v->selectReview(viewPly()+1)); reviewLive.setOnClickListener(v->selectReview(game.uci.size()));
    Button[] reviewButtons={reviewBack,reviewForward,reviewLive}; for(Button b:reviewButtons)review.addView(b,new LinearLayout.LayoutParams(0,dp(40),1)); review.addView(reviewCounter,new LinearLayout.LayoutParams(dp(66),dp(40))); box.addView(review,lp(-1,-2,2)); CheckBox details=new CheckBox(this); details.setText("Inline eval / depth / time"); details.setTextColor(0xffedf6f4); details.setTextSize(12); details.setChecked(inlineDetails); details.setOnCheckedChangeListener((button,value)->{inlineDetails=value;prefs.edit().putBoolean("inlineDetails",value).apply();displayedHistory=null;updateNotation();}); box.addView(details,new LinearLayout.LayoutParams(-1,dp(36)));
    notation=text("",15,0xffedf6f4,false); notation.setLineSpacing(dp(4),1); notation.setPadding(dp(4),dp(4),dp(4),dp(4));
    notationScroll=new ScrollView(this); notationScroll.setFillViewport(false); notationScroll.addView(notation,new FrameLayout.LayoutParams(-1,-2));
    box.addView(notationScroll, fill ? new LinearLayout.LayoutParams(-1,0,1) : new LinearLayout.LayoutParams(-1,dp(145)));
    copy.setOnClickListener(v -> { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("PEW moves", game.notationText())); Toast.makeText(this,"Moves copied",Toast.LENGTH_SHORT).show(); });
    LinearLayout.LayoutParams lp = fill ? new LinearLayout.LayoutParams(-1,0,1) : new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(landscape?5:10); p.addView(box, lp); }
  /**
   * reviewPly of -1 means live. Other values are clamped to 0..plies, so with 5 plies a reviewPly
   * of 8 shows 5.
   */
  private int viewPly(){return reviewPly<0?game.uci.size():Math.max(0,Math.min(reviewPly,game.uci.size()));}
  /**
   * A ply at or past the end returns to live (-1), and negatives clamp to 0. Board selection and
   * drag state are cleared, and the cached signature is dropped to force a redraw.
   */
  private void selectReview(int ply){reviewPly=ply>=game.uci.size()?-1:Math.max(0,ply);board.selected=-1;board.dragging=false;board.down=-1;displayedHistory=null;updateNotation();updateResignButton();board.invalidate();}
  private void updateNotation() {
    // The display is rebuilt only when the history, the viewed ply or the detail flag changes.
    // Anything else that alters the display must reset displayedHistory to null. In BLACK mode a
    // single ply is the engine's opening move, so undo stays disabled there.
    int total=game.uci.size(), viewed=viewPly(); String signature=game.history()+"|"+viewed+"|"+inlineDetails; if(signature.equals(displayedHistory))return; displayedHistory=signature; reviewCounter.setText(viewed+"/"+total); reviewBack.setEnabled(viewed>0); reviewForward.setEnabled(viewed<total); reviewLive.setEnabled(reviewPly>=0); reviewLive.setText(reviewPly<0?"Live":"Go live"); undo.setEnabled(reviewPly<0&&!matchActive()&&!pgnSaved&&externalResult.isEmpty()&&!game.uci.isEmpty()&&(!mode.equals("BLACK")||game.uci.size()!=1)); undo.setAlpha(undo.isEnabled()?1:.45f);
    // The counter is rewritten after apply to add the " Review" suffix while browsing.
    InlineNotationView.apply(notation,notationScroll,new InlineNotation(game.notation,game.positions(),moveTelemetry,inlineDetails),viewed,this::selectReview); if(reviewPly>=0)reviewCounter.setText(viewed+"/"+total+" Review"); turnLabel.setText((reviewPly>=0?"REVIEW "+viewed+"/"+total+" • ":"")+(flipped?"BLACK SIDE":"WHITE SIDE")+"  •  "+total+" plies  •  50-move: "+game.position().halfmove); }
  private LinearLayout.LayoutParams lp(int w,int h,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);p.topMargin=dp(top);return p;}
  private LinearLayout.LayoutParams weight(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(landscape?44:48),1);p.setMargins(dp(3),0,dp(3),0);return p;}
  private TextView text(String s,int size,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
  private GradientDrawable panel(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));d.setStroke(dp(1),stroke);return d;}
  private Button button(String s){Button b=new Button(this);b.setText(s);b.setTextColor(0xffedf6f4);b.setTextSize(13);b.setAllCaps(false);b.setMinHeight(dp(44));b.setMinimumHeight(dp(44));b.setBackground(panel(0xff17363c,0xff31545a,8));b.setPadding(dp(4),0,dp(4),0);return b;}
  /**
   * In a human mode the engine moves when the side to move is White exactly when the human plays
   * Black. With mode BLACK and White to move, it is the engine's turn.
   */
  private boolean engineTurn(){return mode.equals("EE")||(!mode.equals("LOCAL")&&game.position().white==mode.equals("BLACK"));} private boolean sideEngine(boolean black){return mode.equals("EE")||(black?mode.equals("BLACK"):mode.equals("WHITE"));} private String modeLabel(){return tournamentActive()?"Tournament":mode.equals("EE")?"Engine v Engine":mode.equals("WHITE")?"Human White":mode.equals("BLACK")?"Human Black":"Local play";}
  /**
   * keys has only four entries, so choices 4–7 must be handled and return before keys[i] is read,
   * or it throws ArrayIndexOutOfBoundsException.
   */
  private void chooseMode(){String[] names={"Local two-player","Human White vs engine","Human Black vs engine","Engine vs Engine","Analysis mode (current position)","Position Setup — analyse a position","Live Broadcasts — Lichess","Matches & tournaments"};String[] keys={"LOCAL","WHITE","BLACK","EE"};new AlertDialog.Builder(this).setTitle("Game mode").setItems(names,(d,i)->{if(i==4){openAnalysis();return;}if(i==5){openAnalysis(true);return;}if(i==6){pauseForControl();startActivity(new Intent(this,BroadcastActivity.class));return;}if(i==7){showEvents();return;}if(matchActive()){Toast.makeText(this,"End the match before changing mode",Toast.LENGTH_SHORT).show();return;}if(mode.equals(keys[i]))return;confirmNew("Change game mode",()->{mode=keys[i];flipped=mode.equals("BLACK");newGame();});}).show();}
  /**
   * With no moves played there is nothing to lose, so the action runs without asking.
   */
  private void confirmNew(String title,Runnable action){if(game.uci.isEmpty())action.run();else new AlertDialog.Builder(this).setTitle(title).setMessage("Start a new game?").setNegativeButton("Cancel",null).setPositiveButton("Start",(d,w)->action.run()).show();}
  private void chooseTime(){if(matchActive()){Toast.makeText(this,"End the match before changing time control",Toast.LENGTH_SHORT).show();return;}ArrayList<String> names=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>();
    if(humanMode()){names.add("Human 10+5  •  Engine 1+0");actions.add(()->setHumanTime(10,5,1,0));names.add("Human 15+10  •  Engine 3+2");actions.add(()->setHumanTime(15,10,3,2));names.add("Human 30+10  •  Engine 5+3");actions.add(()->setHumanTime(30,10,5,3));names.add("Custom human / engine clocks");actions.add(this::customHumanTime);}
    // m/1000 is integer division, so 1500 is special-cased; otherwise it would be labelled "1".
    int[] ms={1000,1500,3000,5000};for(int m:ms){names.add("Fixed "+(m==1500?"1.5":String.valueOf(m/1000))+" seconds/move"+(humanMode()?" • human untimed":""));actions.add(()->confirmNew("Change time control",()->{clearHumanTime();millis=m;baseMillis=0;incrementMillis=0;newGame();}));}
    // bases and incs are paired by index. Human modes list all eight; otherwise only the first six
    // (1+0 through 10+5) appear. Example: index 3 gives 3+2, which is 180000 ms base and 2000 ms
    // increment.
    int[] bases={1,3,5,3,5,10,15,30},incs={0,0,0,2,3,5,10,10};for(int i=0;i<(humanMode()?8:6);i++){int a=bases[i],b=incs[i];names.add((humanMode()?"Equal clocks • ":"")+a+"+"+b+(i==0?" (bullet)":i==1||i==2?" (blitz)":""));actions.add(()->confirmNew("Change time control",()->{clearHumanTime();baseMillis=a*60000L;incrementMillis=b*1000L;newGame();}));}
    names.add(humanMode()?"Custom equal minutes + increment":"Custom minutes + increment");actions.add(this::customTime);
    new AlertDialog.Builder(this).setTitle("Time control").setItems(names.toArray(new String[0]),(d,i)->actions.get(i).run()).show();}
  /**
   * Minutes and seconds become milliseconds as longs; 15 minutes gives 900000 ms.
   */
  private void setHumanTime(int yourMinutes,int yourIncrement,int engineMinutes,int engineIncrement){confirmNew("Change human / engine clocks",()->{humanBaseMillis=yourMinutes*60000L;humanIncrementMillis=yourIncrement*1000L;opponentBaseMillis=engineMinutes*60000L;opponentIncrementMillis=engineIncrement*1000L;newGame();});}
  /**
   * Returns null after marking the field, so the caller can check all fields before acting.
   */
  private Integer readClockNumber(EditText field,int min,int max){try{int value=Integer.parseInt(field.getText().toString().trim());if(value<min||value>max)throw new NumberFormatException();return value;}catch(Exception ex){field.setError(min+"–"+max);return null;}}
  /**
   * The fields are prefilled from the current human clocks when they are set, otherwise with 15+10
   * against 3+2. The dialog closes only when all four values are in range.
   */
  private void customHumanTime(){ScrollView scroll=new ScrollView(this);LinearLayout p=column();p.setPadding(dp(20),dp(6),dp(20),dp(8));scroll.addView(p);p.addView(text("Human and engine clocks are independent. More time for you, less for the engine.",14,0xffedf6f4,false));EditText yourMinutes=numberSetting(p,"Human minutes (1–120)",humanExtraTime()?(int)(humanBaseMillis/60000):15);EditText yourIncrement=numberSetting(p,"Human increment seconds (0–60)",humanExtraTime()?(int)(humanIncrementMillis/1000):10);EditText engineMinutes=numberSetting(p,"Engine minutes (1–120)",humanExtraTime()?(int)(opponentBaseMillis/60000):3);EditText engineIncrement=numberSetting(p,"Engine increment seconds (0–60)",humanExtraTime()?(int)(opponentIncrementMillis/1000):2);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Human / engine time").setView(scroll).setNegativeButton("Cancel",null).setPositiveButton("Set",null).create();dialog.setOnShowListener(di->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{Integer mh=readClockNumber(yourMinutes,1,120),ih=readClockNumber(yourIncrement,0,60),me=readClockNumber(engineMinutes,1,120),ie=readClockNumber(engineIncrement,0,60);if(mh==null||ih==null||me==null||ie==null)return;dialog.dismiss();setHumanTime(mh,ih,me,ie);}));dialog.show();}
}
