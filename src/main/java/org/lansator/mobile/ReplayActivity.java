/*
 * Shows one stored PGN game as a read-only board that the user steps through ply by ply. onCreate
 * loads and parses the record on a background thread, then build() lays out the board and controls
 * on the UI thread. Every navigation path (buttons, seek bar, notation taps, the checkbox) goes
 * through go(), which clamps and stores the shared ply and redraws. ReplayBoard's onDraw reads
 * ply, flipped, replay and boardPalette from the activity.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Read-only chess viewer for one indexed PGN record. */
public final class ReplayActivity extends Activity {
    private static final int BG = 0xFF10262B, PANEL = 0xFF17363C, TEAL = 0xFF9CE6D0, TEXT = 0xFFEDF6F4, MUTED = 0xFFB0C9C6;
    /**
     * One background thread for the PGN load; onDestroy shuts it down with shutdownNow, which
     * interrupts a load still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ReplayBoard board;
    private TextView notation, current; private ScrollView notationScroll; private SeekBar seek; private Button first,previous,next,last;
    /**
     * ply is the number of moves applied, from 0 (start position) to replay.moves.size(). updating
     * is true only while go() moves the seek bar itself.
     */
    private PgnReplay replay; private BoardPalette boardPalette = BoardPalette.TEAL; private int ply=0; private boolean flipped=false,updating=false,inlineDetails=true;
    /**
     * dp converts density-independent pixels to device pixels, so dp(8) is 16 px at density 2.0.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} private LinearLayout col(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private TextView text(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;}
    private Button button(String s){Button b=new Button(this);b.setText(s);b.setTextColor(TEXT);b.setAllCaps(false);b.setBackgroundColor(PANEL);b.setMinHeight(dp(44));return b;}
    /**
     * Adds a child that fills the parent's width (-1) and wraps its content height (-2).
     */
    private void add(LinearLayout p,View v){p.addView(v,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Pads by 8dp plus each system-bar inset, so content stays clear of the status and navigation
     * bars.
     */
    private void insets(View v){v.setOnApplyWindowInsetsListener((u,i)->{u.setPadding(dp(8)+i.getSystemWindowInsetLeft(),dp(8)+i.getSystemWindowInsetTop(),dp(8)+i.getSystemWindowInsetRight(),dp(8)+i.getSystemWindowInsetBottom());return i;});}
    /**
     * The saved preference sets inlineDetails first; a saved instance state then overrides it
     * along with ply and flipped. The index is closed by try-with-resources. Both UI callbacks
     * return early if the activity is finishing or destroyed. On success, the restored ply is
     * clamped to the parsed move count before build(); for example, ply 90 on a 60-ply game
     * becomes 60. Any failure, including an unknown id, shows the exception message, and both Back
     * and cancel finish the activity.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);boardPalette=BoardAppearance.get(this);getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG); inlineDetails=getSharedPreferences("pew_mobile_stage05",MODE_PRIVATE).getBoolean("replayInlineDetails",true); if(state!=null){ply=state.getInt("ply");flipped=state.getBoolean("flipped");inlineDetails=state.getBoolean("inlineDetails",inlineDetails);} LinearLayout root=col();root.setBackgroundColor(BG);insets(root); add(root,text("Reading legal PGN moves…",20,TEAL));Button back=button("Back to library");back.setOnClickListener(v->finish());add(root,back);setContentView(root);String id=getIntent().getStringExtra("recordId");worker.execute(()->{try(GameIndex index=new GameIndex(this)){String raw=index.raw(id);if(raw==null)throw new IOException("Game not found");PgnReplay parsed=PgnReplay.parse(PgnReader.single(raw));runOnUiThread(()->{if(isDestroyed()||isFinishing())return;replay=parsed;ply=Math.max(0,Math.min(ply,replay.moves.size()));build();});}catch(Exception e){runOnUiThread(()->{if(isDestroyed()||isFinishing())return;new AlertDialog.Builder(this).setTitle("Cannot replay this PGN").setMessage(e.getMessage()).setPositiveButton("Back",(d,w)->finish()).setOnCancelListener(d->finish()).show();});}});}
    /**
     * These three values are what onCreate reads back after recreation, for example after
     * rotation.
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putInt("ply",ply);out.putBoolean("flipped",flipped);out.putBoolean("inlineDetails",inlineDetails);}
    /**
     * Re-reads the palette on resume so that a colour change made in another screen shows up when
     * the user returns.
     */
    @Override protected void onResume(){super.onResume();boardPalette=BoardAppearance.get(this);if(board!=null)board.invalidate();} @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}

    /**
     * In landscape, the row's onMeasure sets the width of the board frame (child 0) before
     * measuring, using LandscapeSizing.boardSize with the padded width, the padded height and
     * dp(270). The controls then take the remaining width through weight 1. In portrait, the board
     * and the controls split the height equally, with weight 5 each.
     */
    private void build(){boolean landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;LinearLayout root;if(landscape)root=new LinearLayout(this);else root=col();root.setBackgroundColor(BG);insets(root);LinearLayout controls=col();controls.setPadding(dp(6),0,dp(6),0);board=new ReplayBoard();FrameLayout boardFrame=new FrameLayout(this);boardFrame.addView(board,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));if(landscape){root=new LinearLayout(this){@Override protected void onMeasure(int widthSpec,int heightSpec){int width=Math.max(0,MeasureSpec.getSize(widthSpec)-getPaddingLeft()-getPaddingRight());int height=Math.max(0,MeasureSpec.getSize(heightSpec)-getPaddingTop()-getPaddingBottom());getChildAt(0).getLayoutParams().width=LandscapeSizing.boardSize(width,height,dp(270));super.onMeasure(widthSpec,heightSpec);}};root.setBackgroundColor(BG);insets(root);root.addView(boardFrame,new LinearLayout.LayoutParams(0,-1));root.addView(controls,new LinearLayout.LayoutParams(0,-1,1));}else{root.addView(boardFrame,new LinearLayout.LayoutParams(-1,0,5));root.addView(controls,new LinearLayout.LayoutParams(-1,0,5));}
        // The seek bar's maximum equals the move count, so its progress is the ply itself. Its
        // listener ignores changes made by code and changes made while go() is updating it.
        // Analysis opens at the current ply. Toggling the checkbox saves the preference and
        // re-renders through go(ply). setContentView replaces the loading screen, and the final
        // go(ply) paints the first state.
        TextView title=text("♜  READ-ONLY REPLAY",17,TEAL);title.setTypeface(null,Typeface.BOLD);add(controls,title);TextView players=text("♔ "+replay.record.tag("White","?")+"  –  ♚ "+replay.record.tag("Black","?"),15,TEXT);players.setMaxLines(2);add(controls,players);TextView meta=text((replay.record.tag("ECO","")+" "+replay.record.tag("Opening","")).trim()+"  •  "+replay.record.result+"  •  "+replay.record.tag("Date","?"),12,MUTED);meta.setMaxLines(2);add(controls,meta);LinearLayout actions=new LinearLayout(this);Button library=button("Library"),rotate=button("Rotate"),copy=button("Copy PGN");library.setOnClickListener(v->finish());rotate.setOnClickListener(v->{flipped=!flipped;board.invalidate();});copy.setOnClickListener(v->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("PGN",replay.record.raw));Toast.makeText(this,"PGN copied",Toast.LENGTH_SHORT).show();});Button analysis=button("Analysis");analysis.setOnClickListener(v->AnalysisActivity.open(this,replay.record.raw,ply,"builtin"));Button colours=button("Colours");colours.setOnClickListener(v->BoardAppearance.choose(this,p->{boardPalette=p;board.invalidate();}));Button[] buttons={library,rotate,copy,analysis,colours};for(Button b:buttons)actions.addView(b,new LinearLayout.LayoutParams(0,dp(44),1));add(controls,actions);current=text("",16,TEAL);current.setGravity(Gravity.CENTER);add(controls,current);seek=new SeekBar(this);seek.setMax(replay.moves.size());controls.addView(seek,new LinearLayout.LayoutParams(-1,dp(38)));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u&&!updating)go(p);}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});LinearLayout nav=new LinearLayout(this);first=button("|◀");previous=button("◀");next=button("▶");last=button("▶|");first.setContentDescription("First position");previous.setContentDescription("Previous move");next.setContentDescription("Next move");last.setContentDescription("Last position");first.setOnClickListener(v->go(0));previous.setOnClickListener(v->go(ply-1));next.setOnClickListener(v->go(ply+1));last.setOnClickListener(v->go(replay.moves.size()));for(Button b:new Button[]{first,previous,next,last})nav.addView(b,new LinearLayout.LayoutParams(0,dp(44),1));add(controls,nav);CheckBox inline=new CheckBox(this);inline.setText("Inline eval / depth / time");inline.setTextColor(TEXT);inline.setTextSize(12);inline.setChecked(inlineDetails);inline.setOnCheckedChangeListener((b,v)->{inlineDetails=v;getSharedPreferences("pew_mobile_stage05",MODE_PRIVATE).edit().putBoolean("replayInlineDetails",v).apply();go(ply);});controls.addView(inline,new LinearLayout.LayoutParams(-1,dp(36)));notation=text("",15,TEXT);notation.setLineSpacing(dp(4),1);notation.setPadding(dp(8),dp(5),dp(8),dp(5));notation.setBackgroundColor(PANEL);notationScroll=new ScrollView(this);notationScroll.setFillViewport(true);notationScroll.addView(notation,new FrameLayout.LayoutParams(-1,-2));controls.addView(notationScroll,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);go(ply);}
    /**
     * Clamps any request into 0..moves.size(); for example, go(-1) gives 0 and go(size+5) gives
     * size. The updating flag brackets setProgress so the seek listener does not call go again.
     * Buttons are disabled at either end. The notation view gets this::go, so tapping a move
     * navigates the same way as the buttons.
     */
    private void go(int value){if(replay==null)return;ply=Math.min(replay.moves.size(),Math.max(0,value));updating=true;seek.setProgress(ply);updating=false;current.setText((ply==0?"Start":replay.notation(ply))+"  •  "+ply+"/"+replay.moves.size()+" plies");first.setEnabled(ply>0);previous.setEnabled(ply>0);next.setEnabled(ply<replay.moves.size());last.setEnabled(ply<replay.moves.size());InlineNotationView.apply(notation,notationScroll,new InlineNotation(replay.san,replay.positions,replay.telemetry,inlineDetails),ply,this::go);board.invalidate();}

    /**
     * Loads all twelve piece bitmaps once from assets. An uppercase letter maps to the white file,
     * so 'q' loads pieces/bQ.png. A missing or unreadable asset throws IllegalStateException from
     * the constructor.
     */
    final class ReplayBoard extends View{final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final Map<Character,Bitmap>pieces=new HashMap<>();ReplayBoard(){super(ReplayActivity.this);setContentDescription("Read-only chess replay board");for(char c:"KQRBNPkqrbnp".toCharArray()){String n=(Character.isUpperCase(c)?"w":"b")+Character.toUpperCase(c);try(InputStream in=getAssets().open("pieces/"+n+".png")){pieces.put(c,BitmapFactory.decodeStream(in));}catch(Exception e){throw new IllegalStateException(e);}}}
        /**
         * The height is one board side. The width adds the space reserved for the eval bar, capped
         * at the available width.
         */
        @Override protected void onMeasure(int widthSpec,int heightSpec){int evalWidth=BoardAppearance.reserve(ReplayActivity.this),size=EvalBarModel.squareSize(MeasureSpec.getSize(widthSpec),MeasureSpec.getSize(heightSpec),evalWidth);setMeasuredDimension(Math.min(MeasureSpec.getSize(widthSpec),size+evalWidth),size);}
        /**
         * Index 0 is the top-left cell (a8 when not flipped), with file i%8 and row i/8. Flipping
         * rotates the board 180°, so index 0 is drawn at cell 63 and index 9 at cell 54.
         */
        private int display(int index){return flipped?63-index:index;}private void square(Canvas c,int index,int colour,float s){int i=display(index);p.setColor(colour);int f=i%8,r=i/8;c.drawRect(f*s,r*s,(f+1)*s,(r+1)*s,p);}
        /**
         * The side s is height/8 because the width also includes the eval bar. Drawing runs in
         * order: squares, then the last-move from and to highlights taken from the UCI string,
         * then the checked king in red, then coordinates, then pieces inset by 2% of s, then the
         * arrow, then the eval bar. setAlpha(255) makes pieces draw opaque whatever alpha the last
         * coordinate colour had. The arrow is drawn twice: a wider dark pass (0.14s line, head
         * stroked at 0.035s) and then a narrower yellow pass (0.095s) on top, which leaves a dark
         * outline. The stroke width, cap and style are reset afterwards for the next frame.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);if(replay==null)return;float s=getHeight()/8f;ChessPosition pos=replay.positions.get(ply);for(int i=0;i<64;i++)square(c,i,boardPalette.square(i),s);String last=ply>0?replay.moves.get(ply-1):null;if(last!=null){square(c,ChessPosition.index(last.substring(0,2)),0x70EFD262,s);square(c,ChessPosition.index(last.substring(2,4)),0x90EFD262,s);}if(pos.inCheck(pos.white))for(int i=0;i<64;i++)if(pos.board[i]==(pos.white?'K':'k'))square(c,i,0x90DB5149,s);p.setTextSize(s*.20f);p.setTypeface(Typeface.DEFAULT_BOLD);p.setColor(0xB6274845);for(int i=0;i<8;i++){int sq=flipped?63-i*8:i*8;p.setColor(boardPalette.coordinate(sq));c.drawText(""+(8-sq/8),dp(2),(i+.2f)*s,p);sq=flipped?7-i:56+i;p.setColor(boardPalette.coordinate(sq));c.drawText(""+(char)('a'+sq%8),(i+.81f)*s,getHeight()-dp(2),p);}p.setAlpha(255);for(int i=0;i<64;i++)if(pos.board[i]!='.'){int b=display(i),f=b%8,r=b/8;float m=.02f*s;c.drawBitmap(pieces.get(pos.board[i]),null,new RectF(f*s+m,r*s+m,(f+1)*s-m,(r+1)*s-m),p);}MoveArrow a=MoveArrow.fromUci(last,flipped);if(a!=null){Path h=new Path();h.moveTo(a.tx*s,a.ty*s);h.lineTo(a.lx*s,a.ly*s);h.lineTo(a.rx*s,a.ry*s);h.close();p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeWidth(s*.14f);p.setColor(0xDD6D4D00);c.drawLine(a.sx*s,a.sy*s,a.bx*s,a.by*s,p);p.setStyle(Paint.Style.FILL_AND_STROKE);p.setStrokeWidth(s*.035f);c.drawPath(h,p);p.setColor(0xFFFFD52D);p.setStrokeWidth(s*.095f);c.drawLine(a.sx*s,a.sy*s,a.bx*s,a.by*s,p);p.setStyle(Paint.Style.FILL);c.drawPath(h,p);p.setStrokeWidth(1f);p.setStrokeCap(Paint.Cap.BUTT);}BoardAppearance.drawEval(c,ReplayActivity.this,getHeight(),0,getHeight(),EvalBarModel.position(pos,EvalBarModel.share(EvalBarModel.recorded(replay.telemetry,ply))),flipped);}}
}
