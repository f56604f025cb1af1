/*
 * Shows a Lichess broadcast round live, read-only, polling the round feed every 20 seconds on one
 * background thread and applying each result on the main thread. Each poll replaces the game list,
 * picks the selected game again by its key, and moves the shown ply forward only while the view
 * follows the live game. The board, seek bar, clocks and inline notation all draw from the shared
 * fields selected, replay and ply, and draw() must run after any of them changes. PGN of one game
 * or the whole round can be copied or saved through the system document picker.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Read-only live view of a Lichess broadcast round. */
public final class BroadcastRoundActivity extends Activity {
    /**
     * The poll delay is in milliseconds; the two export codes tell onActivityResult which save
     * request is returning.
     */
    private static final int POLL_MS = 20000, EXPORT_GAME = 901, EXPORT_ROUND = 902;
    private static final int BG = 0xFF10262B, PANEL = 0xFF17363C, TEXT = 0xFFEDF6F4;
    private static final int MUTED = 0xFFB0C9C6, TEAL = 0xFF9CE6D0;
    /**
     * One thread runs the network fetches in order; onDestroy shuts it down and interrupts any
     * running fetch.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler for the repeating poll, so fetch() always starts on the UI thread.
     * schedule() and the lifecycle methods cancel the posted poll runnable.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::fetch;
    private BoardPalette boardPalette = BoardPalette.TEAL;
    /**
     * key names the selected game and survives both re-polls and activity recreation;
     * pendingExport holds the PGN text between launching the file picker and its result.
     */
    private String id, tour, round, key = "", pendingExport = "";
    private List<BroadcastFeed.Game> games = new ArrayList<>();
    private BroadcastFeed.Game selected;
    private PgnReplay replay;
    /**
     * Number of moves applied to the shown position, from 0 (start) to replay.moves.size(). It
     * indexes replay.positions directly, and moves.get(ply-1) is the last move played.
     */
    private int ply = 0;
    /**
     * active is true only between onResume and onPause. updating silences the seek listener while
     * draw() sets it from code. follow makes new moves from a poll advance ply. busy marks a fetch
     * in flight.
     */
    private boolean active, flipped = false, updating = false, follow = true, busy = false;
    /**
     * Wall-clock time of the last applied poll; 0 means no successful update yet, and callers
     * check this before printing stamp().
     */
    private long lastGood = 0L;
    private ReplayBoard board; private TextView title, connection, current, players, clockWhite, clockBlack, meta;
    private TextView notation;
    private ScrollView notationScroll;
    private Button choose, refresh, analysis, export, first, previous, next, last, live;
    private SeekBar seek;

    /**
     * Converts density-independent pixels to pixels, e.g. 44 at density 2.0 gives 88.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView text(String s, int sp, int c) { TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); return t; }
    private Button button(String s) { Button b=new Button(this); b.setText(s); b.setTextColor(TEXT); b.setAllCaps(false); b.setBackgroundColor(PANEL); b.setMinimumHeight(dp(44)); return b; }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private void add(LinearLayout l, View v) { l.addView(v, new LinearLayout.LayoutParams(-1, -2)); }
    /**
     * Each button gets zero width and weight 1, so the row splits evenly whatever the button
     * count.
     */
    private void row(LinearLayout l, Button... buttons) { LinearLayout r=new LinearLayout(this); for (Button b : buttons) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(44),1); p.setMargins(dp(2),dp(2),dp(2),dp(2)); r.addView(b,p); } add(l,r); }
    /**
     * Padding is recomputed on every inset dispatch as 8dp plus the system bar inset, so content
     * stays clear of status and navigation bars.
     */
    private void insets(View v) { v.setOnApplyWindowInsetsListener((x,i)->{ x.setPadding(dp(8)+i.getSystemWindowInsetLeft(),dp(8)+i.getSystemWindowInsetTop(),dp(8)+i.getSystemWindowInsetRight(),dp(8)+i.getSystemWindowInsetBottom()); return i; }); }

    /**
     * Finishes at once when the intent's id fails validation, before any view exists. A restored
     * state brings back selection, ply, orientation and follow mode. The game list itself is
     * refetched in onResume.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); boardPalette=BoardAppearance.get(this);
        id=getIntent().getStringExtra("id"); tour=getIntent().getStringExtra("tour"); round=getIntent().getStringExtra("round");
        if(tour==null) tour="Lichess broadcast"; if(round==null) round=""; if(!BroadcastFeed.validId(id)) { finish(); return; }
        if(saved!=null) { key=saved.getString("key",""); ply=saved.getInt("ply"); flipped=saved.getBoolean("flipped"); follow=saved.getBoolean("follow",true); }
        build();
    }
    /**
     * Reloads the palette in case it changed elsewhere, and starts a fetch unless one is already
     * running.
     */
    @Override protected void onResume() { super.onResume(); active=true; boardPalette=BoardAppearance.get(this); if(board != null) board.invalidate(); if(!busy) fetch(); }
    /**
     * Cancels the next poll. A fetch already in flight still clears busy when it lands, but it
     * does not reschedule, because active is false.
     */
    @Override protected void onPause() { active=false; timer.removeCallbacks(poll); super.onPause(); }
    @Override protected void onDestroy() { active=false; timer.removeCallbacks(poll); worker.shutdownNow(); super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle o) { super.onSaveInstanceState(o); o.putString("key",key); o.putInt("ply",ply); o.putBoolean("flipped",flipped); o.putBoolean("follow",follow); }
    /**
     * Rebuilds the whole view tree for the new orientation. Fields such as games, replay and ply
     * are kept, so build() redraws the same state.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); build(); }

    /**
     * Landscape puts the board beside the controls and sizes it before each measure. Portrait
     * stacks board and controls in one scroll view.
     */
    private void build() {
        boolean land=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        // Screens under 510dp tall scroll the landscape control column, and give the notation a
        // fixed height rather than the remaining space.
        boolean compact=getResources().getConfiguration().screenHeightDp<510;
        // In landscape the shell's onMeasure sets the board frame's width from the space left
        // after padding, passing a 300dp value to LandscapeSizing. The controls then take the
        // remaining weight.
        LinearLayout p=col(); p.setPadding(dp(5),0,dp(5),0); board=new ReplayBoard(); FrameLayout boardFrame=new FrameLayout(this); boardFrame.addView(board,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER)); View sh; if(land) { LinearLayout shell=new LinearLayout(this){ @Override protected void onMeasure(int w,int h){ int aw=Math.max(0,View.MeasureSpec.getSize(w)-getPaddingLeft()-getPaddingRight()); int ah=Math.max(0,View.MeasureSpec.getSize(h)-getPaddingTop()-getPaddingBottom()); getChildAt(0).getLayoutParams().width=LandscapeSizing.boardSize(aw,ah,dp(300)); super.onMeasure(w,h);} }; shell.addView(boardFrame,new LinearLayout.LayoutParams(0,-1)); if(compact) { ScrollView cs=new ScrollView(this); cs.setFillViewport(true); cs.addView(p); shell.addView(cs,new LinearLayout.LayoutParams(0,-1,1)); } else shell.addView(p,new LinearLayout.LayoutParams(0,-1,1)); sh=shell; } else { ScrollView s=new ScrollView(this); s.setFillViewport(true); LinearLayout content=col(); s.addView(content); content.addView(boardFrame,new LinearLayout.LayoutParams(-1,-2)); content.addView(p,new LinearLayout.LayoutParams(-1,-2)); sh=s; } sh.setBackgroundColor(BG); insets(sh);

        title=text("♜  LIVE BROADCAST",20,TEAL); title.setTypeface(null,Typeface.BOLD); add(p,title); connection=text("Waiting for Lichess…",12,MUTED); add(p,connection);
        Button browse=button("Browse"); browse.setOnClickListener(v->finish()); choose=button("Games"); choose.setOnClickListener(v->chooseGame()); refresh=button("Refresh"); refresh.setOnClickListener(v->fetch()); row(p,browse,choose,refresh);
        players=text("",16,TEXT); players.setMaxLines(3); add(p,players); LinearLayout clk=new LinearLayout(this); clockWhite=text("",15,TEAL); clockBlack=text("",15,TEAL); clockWhite.setGravity(Gravity.CENTER); clockBlack.setGravity(Gravity.CENTER); clockWhite.setBackgroundColor(PANEL); clockBlack.setBackgroundColor(PANEL); clk.addView(clockWhite,new LinearLayout.LayoutParams(0,dp(40),1)); clk.addView(clockBlack,new LinearLayout.LayoutParams(0,dp(40),1)); add(p,clk); meta=text("",12,MUTED); meta.setMaxLines(3); add(p,meta);
        Button rotate=button("Rotate"); rotate.setOnClickListener(v->{flipped=!flipped;board.invalidate();}); Button colours=button("Colours"); colours.setOnClickListener(v->BoardAppearance.choose(this,palette->{boardPalette=palette;board.invalidate();})); analysis=button("Analysis"); analysis.setOnClickListener(v->{ if(replay!=null) AnalysisActivity.open(this,replay.record.raw,ply,"builtin"); }); export=button("PGN"); export.setOnClickListener(v->exportMenu()); row(p,rotate,colours,analysis,export);
        // Only user drags move the position; progress set from code during draw() is ignored
        // through the updating flag.
        current=text("",15,TEAL); current.setGravity(Gravity.CENTER); add(p,current); seek=new SeekBar(this); p.addView(seek,new LinearLayout.LayoutParams(-1,dp(32))); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int value,boolean user){if(user&&!updating)review(value);}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});
        // last and live read replay.moves.size(), and draw() enables them only when a replay
        // exists. Go live turns following back on and jumps to the newest move.
        first=button("|◀"); previous=button("◀"); next=button("▶"); last=button("▶|"); live=button("Go live"); first.setOnClickListener(v->review(0)); previous.setOnClickListener(v->review(ply-1)); next.setOnClickListener(v->review(ply+1)); last.setOnClickListener(v->review(replay.moves.size())); live.setOnClickListener(v->{follow=true;ply=replay.moves.size();draw();}); row(p,first,previous,next,last,live);
        // In roomy landscape the notation fills the leftover height (weight 1); otherwise it is a
        // fixed 175dp box.
        notation=text("",15,TEXT); notation.setLineSpacing(dp(4),1f); notation.setPadding(dp(6),dp(5),dp(6),dp(5)); notation.setBackgroundColor(PANEL); notationScroll=new ScrollView(this); notationScroll.setFillViewport(true); notationScroll.addView(notation,new LinearLayout.LayoutParams(-1,-2)); p.addView(notationScroll, land && !compact ? new LinearLayout.LayoutParams(-1,0,1f) : new LinearLayout.LayoutParams(-1,dp(175)));
        // The status line is rebuilt from busy and lastGood, so a rotation during a fetch keeps
        // showing "Updating…".
        setContentView(sh); draw(); String status=busy?"Updating…":(lastGood>0?"Last update "+stamp():"Waiting for Lichess…"); setConnection(status);
    }
    private String stamp(){return new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date(lastGood));}
    private void setConnection(String s){if(connection!=null)connection.setText(s+" • lichess.org");}
    /**
     * Removing before posting keeps at most one poll pending; nothing is posted once paused or
     * finishing.
     */
    private void schedule(long ms){timer.removeCallbacks(poll);if(active&&!isFinishing())timer.postDelayed(poll,ms);}

    /**
     * Returns early when paused, already fetching, finishing or given a bad id, so repeated
     * Refresh taps cannot start overlapping requests. On success an empty result is ignored if
     * games were already shown, keeping the old list and retrying in 20s. Any exception becomes a
     * status message, and a message containing "rate limit" pushes the retry to 60s instead of
     * 20s.
     */
    private void fetch(){if(!active||busy||isFinishing()||!BroadcastFeed.validId(id))return;timer.removeCallbacks(poll);busy=true;refresh.setEnabled(false);setConnection("Updating…");worker.execute(()->{try{List<BroadcastFeed.Game> loaded=BroadcastClient.round(id);runOnUiThread(()->{busy=false;if(isDestroyed()||isFinishing())return;refresh.setEnabled(true);if(!active)return;if(loaded.isEmpty()&&!games.isEmpty()){setConnection("No new games returned • retaining last update "+stamp());schedule(POLL_MS);return;}apply(loaded);lastGood=System.currentTimeMillis();setConnection((games.isEmpty()?"Waiting for games • last check ":"Updated ")+stamp());schedule(POLL_MS);});}
        catch(Exception e){String msg=e.getMessage();if(msg==null)msg="Network / feed error";String status=msg;runOnUiThread(()->{busy=false;if(isDestroyed()||isFinishing())return;refresh.setEnabled(true);if(!active)return;setConnection(status+(lastGood>0?" • last good "+stamp():"")+" • retrying");schedule(status.contains("rate limit")?60000:POLL_MS);});}});}

    /**
     * Picks the game whose key matches. Failing that, it picks the first game with a playable
     * replay, or the first game. Switching to a different key turns follow on. On the first load
     * after recreation (old is null) with the same key, not following, the saved ply is restored,
     * clamped to the move count; a saved ply of 40 on a 35-move game gives 35. Otherwise
     * BroadcastFeed.reviewPly chooses the ply. No game is found only when the list is empty, which
     * clears the selection.
     */
    private void apply(List<BroadcastFeed.Game> loaded){BroadcastFeed.Game old=selected,found=null;for(BroadcastFeed.Game g:loaded)if(g.key.equals(key)){found=g;break;}if(found==null&&!loaded.isEmpty()){found=loaded.get(0);for(BroadcastFeed.Game g:loaded)if(g.replay!=null){found=g;break;}}games=loaded;if(found!=null){if(!key.equals(found.key))follow=true;int target=old==null&&key.equals(found.key)&&!follow&&found.replay!=null?Math.min(ply,found.replay.moves.size()):BroadcastFeed.reviewPly(old,found,ply,follow);selected=found;replay=found.replay;key=found.key;ply=target;}else{selected=null;replay=null;ply=0;}draw();}
    /**
     * Labels come from a copy of the list, so the tapped index still means the same game if a poll
     * replaces games while the dialog is open. The choice is looked up by key in the current list
     * and does nothing if that game is gone. Picking a game follows it from its last move.
     */
    private void chooseGame(){if(games.isEmpty())return;List<BroadcastFeed.Game> visible=new ArrayList<>(games);String[] labels=new String[visible.size()];for(int i=0;i<labels.length;i++)labels[i]=visible.get(i).label();new AlertDialog.Builder(this).setTitle("Games in this round").setItems(labels,(d,which)->{for(BroadcastFeed.Game g:games)if(g.key.equals(visible.get(which).key)){selected=g;key=g.key;replay=g.replay;follow=true;ply=replay==null?0:replay.moves.size();draw();break;}}).setNegativeButton("Cancel",null).show();}
    /**
     * Clamps into range, so -1 becomes 0 and total+1 becomes total, and leaves follow mode so
     * polls stop moving the position.
     */
    private void review(int target){if(replay==null)return;ply=Math.min(replay.moves.size(),Math.max(0,target));follow=false;draw();}
    /**
     * Refreshes every widget from selected, replay, ply, follow and busy. Clocks are taken at the
     * current ply, and notation taps call back into review(). The board is invalidated last so it
     * repaints with the same ply.
     */
    private void draw(){if(board==null)return;boolean playable=replay!=null;int total=playable?replay.moves.size():0;title.setText("♜  "+(selected==null?tour:selected.record.tag("BroadcastName",tour))+(round.isEmpty()?"":" • "+round));choose.setText("Games ("+games.size()+")");choose.setEnabled(!games.isEmpty());refresh.setEnabled(!busy);analysis.setEnabled(playable);export.setEnabled(!games.isEmpty());players.setText(selected==null?"Waiting for games":"♔ "+selected.player(true)+"   •   ♚ "+selected.player(false));clockWhite.setText("White  "+(selected==null?"—":selected.clock(true,ply)));clockBlack.setText("Black  "+(selected==null?"—":selected.clock(false,ply)));meta.setText(selected==null?"Clock times are received snapshots":selected.record.tag("ECO","")+" "+selected.record.tag("Opening","")+" • "+selected.record.result+" • clocks reported"+(selected.error.isEmpty()?"":" • "+selected.error));updating=true;seek.setMax(total);seek.setProgress(ply);seek.setEnabled(playable&&total>0);updating=false;current.setText(playable?((follow?"● Following broadcast":"Review")+" • "+(ply==0?"Start":replay.notation(ply))+" • "+ply+"/"+total):"No playable position yet");first.setEnabled(playable&&ply>0);previous.setEnabled(playable&&ply>0);next.setEnabled(playable&&ply<total);last.setEnabled(playable&&ply<total);live.setEnabled(playable&&!follow);live.setText(follow?"Live":"Go live");if(playable)InlineNotationView.apply(notation,notationScroll,new InlineNotation(replay.san,replay.positions,replay.telemetry,true),ply,this::review);else notation.setText("No moves to display.");board.invalidate();}

    /**
     * Copy writes the selected game's PGN to the clipboard. Save keeps the text in pendingExport
     * and opens the document picker with a name like Lichess_<id>_game.pgn. The round option joins
     * every game's raw PGN as stored. If no picker can be started, the snapshot is cleared.
     */
    private void exportMenu(){if(games.isEmpty())return;new AlertDialog.Builder(this).setTitle("Broadcast PGN").setItems(new String[]{"Copy selected PGN","Save selected PGN","Save entire round PGN"},(d,w)->{if(w==0){if(selected!=null){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Broadcast PGN",selected.record.raw));Toast.makeText(this,"PGN copied",Toast.LENGTH_SHORT).show();}return;}if(w==1&&selected==null)return;String raw;if(w==1)raw=selected.record.raw;else{StringBuilder all=new StringBuilder();for(BroadcastFeed.Game g:games)all.append(g.record.raw);raw=all.toString();}pendingExport=raw;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.setType("application/x-chess-pgn");i.addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_TITLE,"Lichess_"+id+(w==1?"_game":"_round")+".pgn");int request=w==1?EXPORT_GAME:EXPORT_ROUND;try{startActivityForResult(i,request);}catch(Exception e){pendingExport="";Toast.makeText(this,"File picker unavailable",Toast.LENGTH_SHORT).show();}}).show();}
    /**
     * The pending text is taken and cleared before the result is checked, so a cancelled save
     * never leaks into a later one. It is empty when the activity was recreated meanwhile, since
     * it is not saved in the bundle. Mode "wt" truncates an existing file before writing UTF-8
     * bytes.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=EXPORT_GAME&&request!=EXPORT_ROUND)return;String raw=pendingExport;pendingExport="";if(result!=RESULT_OK||data==null||data.getData()==null)return;if(raw.isEmpty()){Toast.makeText(this,"Export snapshot unavailable; please retry",Toast.LENGTH_LONG).show();return;}try(OutputStream o=getContentResolver().openOutputStream(data.getData(),"wt")){if(o==null)throw new IOException("Cannot open file");o.write(raw.getBytes(StandardCharsets.UTF_8));Toast.makeText(this,"Broadcast PGN saved",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(this,"Save failed: "+e.getMessage(),Toast.LENGTH_LONG).show();}}

    /**
     * Loads the twelve piece bitmaps from assets, e.g. 'n' maps to pieces/bN.png. A missing or
     * unreadable asset throws, so the board cannot be built without all twelve.
     */
    final class ReplayBoard extends View { final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Map<Character,Bitmap> pieces=new HashMap<>(); ReplayBoard(){super(BroadcastRoundActivity.this);setContentDescription("Read-only chess replay board");for(char c:"KQRBNPkqrbnp".toCharArray()){String name=(Character.isUpperCase(c)?"w":"b")+Character.toUpperCase(c);try(InputStream in=getAssets().open("pieces/"+name+".png")){pieces.put(c,BitmapFactory.decodeStream(in));}catch(Exception e){throw new IllegalStateException(e);}}}
        /**
         * The view is board height plus a reserved strip for the eval bar. Inside a scroll view
         * the height is unbounded, so 520dp caps it. display() mirrors square indices when flipped
         * (0 becomes 63). Index 0 is drawn top-left, as a8 when not flipped.
         */
        @Override protected void onMeasure(int w,int h){int reserve=BoardAppearance.reserve(BroadcastRoundActivity.this),heightBound=MeasureSpec.getMode(h)==MeasureSpec.UNSPECIFIED?dp(520):MeasureSpec.getSize(h),available=EvalBarModel.squareSize(MeasureSpec.getSize(w),heightBound,reserve);setMeasuredDimension(Math.min(MeasureSpec.getSize(w),available+reserve),available);} private int display(int a){return flipped?63-a:a;} private void square(Canvas c,int i,int color,float s){i=display(i);p.setColor(color);int f=i%8,r=i/8;c.drawRect(f*s,r*s,(f+1)*s,(r+1)*s,p);}
        /**
         * The square size comes from the height, because the width also holds the eval strip.
         * Layers are painted in order: squares, last-move from/to tint, king in check for the side
         * to move, coordinates, then pieces inset by 2% of a square. The rank label uses the
         * leftmost square of each displayed row, e.g. row 0 shows 8 normally and 1 when flipped.
         * File letters run a–h, or h–a when flipped, each in the palette colour for its square.
         * Alpha is reset before the bitmaps because the shared paint's alpha applies to them.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);if(replay==null)return;float s=getHeight()/8f;ChessPosition pos=replay.positions.get(ply);for(int i=0;i<64;i++)square(c,i,boardPalette.square(i),s);String uci=ply>0?replay.moves.get(ply-1):null;if(uci!=null){square(c,ChessPosition.index(uci.substring(0,2)),0x70EFD262,s);square(c,ChessPosition.index(uci.substring(2,4)),0x90EFD262,s);} if(pos.inCheck(pos.white))for(int i=0;i<64;i++)if(pos.board[i]==(pos.white?'K':'k'))square(c,i,0x90DB5149,s);p.setTextSize(s*.20f);p.setTypeface(Typeface.DEFAULT_BOLD);p.setColor(0xB6274845);for(int y=0;y<8;y++){int left=flipped?63-y*8:y*8;p.setColor(boardPalette.coordinate(left));c.drawText(""+(8-left/8),dp(2),(y+.20f)*s,p);int bottom=flipped?7-y:56+y;p.setColor(boardPalette.coordinate(bottom));c.drawText(""+(char)('a'+bottom%8),(y+.81f)*s,getHeight()-dp(2),p);}p.setAlpha(255);for(int i=0;i<64;i++)if(pos.board[i]!='.'){int sq=display(i);float d=.02f*s;c.drawBitmap(pieces.get(pos.board[i]),null,new RectF((sq%8)*s+d,(sq/8)*s+d,(sq%8+1)*s-d,(sq/8+1)*s-d),p);}
            // The shaft and head are drawn twice, first wider in dark brown as an outline, then
            // narrower in yellow on top. Cap, width and style are restored afterwards because the
            // same Paint is reused on the next draw.
            MoveArrow arrow=MoveArrow.fromUci(uci,flipped);if(arrow!=null){Path head=new Path();head.moveTo(arrow.tx*s,arrow.ty*s);head.lineTo(arrow.lx*s,arrow.ly*s);head.lineTo(arrow.rx*s,arrow.ry*s);head.close();p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeWidth(.14f*s);p.setColor(0xDD6D4D00);c.drawLine(arrow.sx*s,arrow.sy*s,arrow.bx*s,arrow.by*s,p);p.setStyle(Paint.Style.FILL_AND_STROKE);p.setStrokeWidth(.035f*s);c.drawPath(head,p);p.setColor(0xFFFFD52D);p.setStrokeWidth(.095f*s);c.drawLine(arrow.sx*s,arrow.sy*s,arrow.bx*s,arrow.by*s,p);p.setStyle(Paint.Style.FILL);c.drawPath(head,p);p.setStrokeWidth(1f);p.setStrokeCap(Paint.Cap.BUTT);}
            // The eval bar shows the evaluation recorded in the telemetry at the current ply,
            // turned around with the board.
            BoardAppearance.drawEval(c,BroadcastRoundActivity.this,getHeight(),0f,getHeight(),EvalBarModel.position(pos,EvalBarModel.share(EvalBarModel.recorded(replay.telemetry,ply))),flipped);}}
}
