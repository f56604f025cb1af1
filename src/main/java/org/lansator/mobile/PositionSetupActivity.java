/*
 * Lets the user build a chess position on a touch board and side panel, with a live FEN preview
 * and a validity line, and hands the chosen FEN and board orientation back to the caller. Every
 * control edits one PositionSetup draft: board taps and palette choices, the side-to-move and
 * castling controls, and the three text fields. refresh() then pushes the draft back into the
 * widgets, and updateValidity() checks it again. The syncing flag stops widget listeners from
 * writing into the draft while refresh() is setting them. Text fields reach the draft only through
 * readFields(), so every action that reads or replaces the draft calls it first.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Editable setup surface with live FEN validation. */
public final class PositionSetupActivity extends Activity {
    private static final int BG=0xff10262b,PANEL=0xff17363c,TEXT=0xffedf6f4,ACCENT=0xff087f80,TEAL=0xff9ce6d0,MUTED=0xffb0c9c6;
    private BoardPalette boardPalette=BoardPalette.TEAL;
    /**
     * The selected character is a piece letter, upper case for White and lower case for Black, or
     * '.' when the eraser is chosen.
     */
    private PositionSetup draft; private boolean flipped; private char selected='P';
    private SetupBoard board; private RadioButton white, black; private CheckBox[]castling=new CheckBox[4];
    /**
     * While syncing is true, the radio, checkbox and text listeners ignore changes, because
     * refresh() is the one making them.
     */
    private EditText ep,half,full; private TextView validation,preview,tip; private Button apply; private boolean syncing;
    private final Map<Character,Bitmap>pieces=new HashMap<>(); private final Map<Character,View>palette=new HashMap<>();
    /**
     * Converts dp to pixels with the display density; at density 2.0, dp(6) gives 12.
     */
    int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private LinearLayout col(){LinearLayout o=new LinearLayout(this);o.setOrientation(LinearLayout.VERTICAL);return o;}
    private TextView text(String s,int sp,int color){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(color);return v;}
    private GradientDrawable bg(int fill,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(6));d.setStroke(dp(1),stroke);return d;}
    private Button button(String label,Runnable action){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextColor(TEXT);b.setTextSize(14);b.setPadding(dp(5),0,dp(5),0);b.setMinWidth(0);b.setMinimumWidth(0);b.setBackground(bg(PANEL,0xff31545a));b.setOnClickListener(v->action.run());return b;}
    private void add(LinearLayout parent,View v){parent.addView(v,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Every button gets width 0 and weight 1, so buttons in a row share its width equally.
     */
    private void row(LinearLayout parent,Button... buttons){LinearLayout r=new LinearLayout(this);for(Button b:buttons){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1);p.setMargins(dp(2),dp(3),dp(2),dp(3));r.addView(b,p);}add(parent,r);}

    @Override public void onCreate(Bundle b){super.onCreate(b); boardPalette=BoardAppearance.get(this); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        // A missing or unparsable "fen" extra falls back to the standard start position.
        try{draft=new PositionSetup(AnalysisModel.fen(getIntent().getStringExtra("fen")));}catch(Exception e){draft=new PositionSetup(ChessPosition.start());}
        flipped=getIntent().getBooleanExtra("flipped",false);
        // Saved state from a recreated activity overrides the intent's position, but the board is
        // copied only when the saved array holds exactly 64 squares.
        if(b!=null){char[]saved=b.getCharArray("board");if(saved!=null&&saved.length==64)System.arraycopy(saved,0,draft.board,0,64);draft.white=b.getBoolean("white",true);draft.rights=b.getInt("rights");draft.ep=b.getString("ep","-");draft.half=b.getString("half","0");draft.full=b.getString("full","1");flipped=b.getBoolean("flipped");selected=b.getChar("selected",'P');}
        // Loads one bitmap per piece letter, for example "pieces/wK.png" for 'K' and
        // "pieces/bK.png" for 'k'; any failure aborts creation with IllegalStateException.
        for(char p:"KQRBNPkqrbnp".toCharArray())try(InputStream in=getAssets().open("pieces/"+(Character.isUpperCase(p)?"w":"b")+Character.toUpperCase(p)+".png")){pieces.put(p,BitmapFactory.decodeStream(in));}catch(Exception e){throw new IllegalStateException(e);}
        build(); refresh(); }
    /**
     * readFields() runs first so that text typed but not yet read into the draft is saved too.
     */
    @Override protected void onSaveInstanceState(Bundle b){readFields();b.putCharArray("board",draft.board.clone());b.putBoolean("white",draft.white);b.putInt("rights",draft.rights);b.putString("ep",draft.ep);b.putString("half",draft.half);b.putString("full",draft.full);b.putBoolean("flipped",flipped);b.putChar("selected",selected);super.onSaveInstanceState(b);}

    private void build(){boolean wide=getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root=col();root.setBackgroundColor(BG);root.setOnApplyWindowInsetsListener((v,insets)->{v.setPadding(dp(6)+insets.getSystemWindowInsetLeft(),dp(6)+insets.getSystemWindowInsetTop(),dp(6)+insets.getSystemWindowInsetRight(),dp(6)+insets.getSystemWindowInsetBottom());return insets;});
        TextView heading=text("\u265c  POSITION SETUP",20,TEAL);heading.setTypeface(null,Typeface.BOLD);add(root,heading);tip=text("",13,MUTED);add(root,tip);
        // In landscape, each measure pass sets the board's width from LandscapeSizing.boardSize
        // using the available size and a 300dp value, and the side scroll takes the rest by
        // weight.
        LinearLayout content=wide?new LinearLayout(this){@Override protected void onMeasure(int widthSpec,int heightSpec){int w=MeasureSpec.getSize(widthSpec),h=MeasureSpec.getSize(heightSpec);getChildAt(0).getLayoutParams().width=LandscapeSizing.boardSize(w,h,dp(300));super.onMeasure(widthSpec,heightSpec);}}:col();root.addView(content,new LinearLayout.LayoutParams(-1,0,1));board=new SetupBoard();
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(false);LinearLayout side=col();side.setPadding(dp(4),dp(3),dp(4),dp(12));scroll.addView(side);
        // In portrait, the board and the side scroll split the height 7:3 by weight.
        if(wide){content.addView(board,new LinearLayout.LayoutParams(0,-1));content.addView(scroll,new LinearLayout.LayoutParams(0,-1,1));}else{content.addView(board,new LinearLayout.LayoutParams(-1,0,7));content.addView(scroll,new LinearLayout.LayoutParams(-1,0,3));}
        LinearLayout palettePane=col();add(palettePane,text("Choose a piece, then tap a square",13,TEAL));
        // Each palette button selects its piece and re-highlights the palette; buttons are kept in
        // the palette map by letter for refreshPalette().
        for(String set:new String[]{"KQRBNP","kqrbnp"}){LinearLayout r=new LinearLayout(this);for(char p:set.toCharArray()){ImageButton ib=new ImageButton(this);ib.setImageBitmap(pieces.get(p));ib.setScaleType(ImageView.ScaleType.FIT_CENTER);ib.setPadding(dp(4),dp(4),dp(4),dp(4));ib.setContentDescription(name(p));ib.setOnClickListener(v->{selected=p;refreshPalette();});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(44),1);lp.setMargins(dp(2),dp(2),dp(2),dp(2));r.addView(ib,lp);palette.put(p,ib);}add(palettePane,r);}
        // Flip only redraws the board, because orientation is not part of the draft or its FEN.
        Button eraser=button("Eraser",()->{selected='.';refreshPalette();});palette.put('.',eraser);row(palettePane,eraser,button("Clear board",()->{readFields();draft.clear();refresh();}),button("Flip board",()->{flipped=!flipped;board.invalidate();}));
        // In portrait the palette goes at index 1, between the board and the scroll; in landscape
        // it sits at the top of the scroll.
        if(wide)add(side,palettePane);else content.addView(palettePane,1,new LinearLayout.LayoutParams(-1,-2));add(side,text("SIDE TO MOVE",12,TEAL));RadioGroup sideToggle=new RadioGroup(this);sideToggle.setOrientation(LinearLayout.HORIZONTAL);white=new RadioButton(this);white.setId(View.generateViewId());white.setText("White");white.setTextColor(TEXT);black=new RadioButton(this);black.setId(View.generateViewId());black.setText("Black");black.setTextColor(TEXT);sideToggle.addView(white,new RadioGroup.LayoutParams(0,dp(48),1));sideToggle.addView(black,new RadioGroup.LayoutParams(0,dp(48),1));add(side,sideToggle);sideToggle.setOnCheckedChangeListener((g,id)->{if(!syncing){draft.white=id==white.getId();updateValidity();}});
        // Checkbox index matches the bit in draft.rights: 0 White O-O, 1 White O-O-O, 2 Black O-O,
        // 3 Black O-O-O. For example, unchecking Black O-O clears 1<<2=4, so rights 15 become 11.
        add(side,text("CASTLING RIGHTS",12,TEAL));String[]names={"White O-O","White O-O-O","Black O-O","Black O-O-O"};for(int i=0;i<4;i+=2){LinearLayout r=new LinearLayout(this);for(int j=0;j<2;j++){int bit=i+j;int rightBit=1<<bit;CheckBox c=new CheckBox(this);castling[bit]=c;c.setText(names[bit]);c.setTextColor(TEXT);c.setTextSize(13);r.addView(c,new LinearLayout.LayoutParams(0,dp(44),1));c.setOnCheckedChangeListener((v,on)->{if(!syncing){draft.rights=on?draft.rights|rightBit:draft.rights&~rightBit;updateValidity();}});}add(side,r);}
        // Swap colours reads the text fields before changing the draft; Reset does not, and
        // refresh() then overwrites the fields from the draft.
        full=field(side,"Full move number",true);half=field(side,"Halfmove clock",true);ep=field(side,"En passant square (or -)",false);row(side,button("Copy FEN",()->copy(false)),button("Paste FEN",()->paste(false)));row(side,button("Copy ASCII",()->copy(true)),button("Paste ASCII",()->paste(true)));row(side,button("Swap colours",()->{readFields();draft.swap();refresh();}),button("Reset",()->{draft.reset();refresh();}),button("Colours",()->BoardAppearance.choose(this,p->{boardPalette=p;board.invalidate();})));preview=text("",12,MUTED);preview.setTextIsSelectable(true);add(side,preview);
        // Apply validates again at tap time; on failure it calls updateValidity() to show the
        // reason instead of returning. Giving focus to the root means no text field holds focus
        // when the screen opens.
        validation=text("",12,TEXT);validation.setMaxLines(2);add(root,validation);apply=button("Analyse this position",()->{try{readFields();ChessPosition p=draft.validate();Intent data=new Intent().putExtra("fen",p.fen()).putExtra("flipped",flipped);setResult(RESULT_OK,data);finish();}catch(Exception e){updateValidity();}});apply.setBackground(bg(ACCENT,TEAL));row(root,apply,button("Cancel",this::finish));root.setFocusableInTouchMode(true);setContentView(root);root.requestFocus();}
    /**
     * Number fields accept up to 7 digits; the text field accepts 2 characters, enough for a
     * square such as "e3" or "-". The null checks skip validation until all three fields have been
     * assigned.
     */
    private EditText field(LinearLayout parent,String label,boolean number){TextView t=text(label,13,TEXT);EditText e=new EditText(this);e.setTextColor(TEXT);e.setTextSize(15);e.setSingleLine(true);e.setSelectAllOnFocus(true);e.setInputType(number?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(number?7:2)});LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(t,new LinearLayout.LayoutParams(0,-2,2));r.addView(e,new LinearLayout.LayoutParams(0,dp(48),1));add(parent,r);e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void onTextChanged(CharSequence a,int b,int c,int d){if(!syncing&&ep!=null&&half!=null&&full!=null)updateValidity();}public void afterTextChanged(Editable e){}});return e;}
	    /**
	     * Returns without reading while the fields are not yet built.
	     */
	    private void readFields(){if(ep==null)return;draft.ep=ep.getText().toString();draft.half=half.getText().toString();draft.full=full.getText().toString();}
	    /**
	     * A castling box stays enabled if its right is set or the pieces allow it, so a right that
	     * is set but no longer possible can still be unchecked. For example, with rights=1 and
	     * possible rights 0, box 0 stays enabled and checked. Fields are written while syncing is
	     * true, and validation runs once at the end.
	     */
	    private void refresh(){syncing=true;white.setChecked(draft.white);black.setChecked(!draft.white);int present=draft.possibleRights();for(int i=0;i<4;i++){castling[i].setEnabled(((draft.rights|present)&(1<<i))!=0);castling[i].setChecked((draft.rights&(1<<i))!=0);}ep.setText(draft.ep);half.setText(draft.half);full.setText(draft.full);syncing=false;refreshPalette();updateValidity();board.invalidate();}
	    /**
	     * The selected entry, including the eraser under '.', gets a filled background with a
	     * yellow outline; all other entries get the plain panel style.
	     */
	    private void refreshPalette(){for(Map.Entry<Character,View>e:palette.entrySet())e.getValue().setBackground(bg(e.getKey()==selected?0xff347565:PANEL,e.getKey()==selected?0xffffd52d:0xff31545a));tip.setText("Selected: "+name(selected)+" • tap squares to place");}
	    /**
	     * Any exception from validate() counts as invalid; a null message shows as "invalid FEN".
	     * The apply button is disabled and dimmed until the position passes.
	     */
	    private void updateValidity(){readFields();preview.setText(draft.fen());try{draft.validate();validation.setText("✓ Valid position • ready to analyse");validation.setTextColor(0xff9ce6d0);apply.setEnabled(true);apply.setAlpha(1f);}catch(Exception e){validation.setText("Position not ready: "+(e.getMessage()==null?"invalid FEN":e.getMessage()));validation.setTextColor(0xffffbd9f);apply.setEnabled(false);apply.setAlpha(.55f);}}
	    /**
	     * A letter that is not a piece gives an empty piece word, for example "White " with
	     * nothing after it.
	     */
	    private static String name(char p){if(p=='.')return "Eraser";String n=switch(Character.toUpperCase(p)){case 'K'->"king";case 'Q'->"queen";case 'R'->"rook";case 'B'->"bishop";case 'N'->"knight";case 'P'->"pawn";default->"";};return (Character.isUpperCase(p)?"White ":"Black ")+n;}
	    /**
	     * The clip label and the toast both say which format was copied.
	     */
	    private void copy(boolean ascii){readFields();ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);cm.setPrimaryClip(ClipData.newPlainText(ascii?"PEW ASCII":"FEN",ascii?draft.ascii():draft.fen()));Toast.makeText(this,ascii?"ASCII copied":"FEN copied",Toast.LENGTH_SHORT).show();}
	    /**
	     * The dialog opens with the clipboard's first item as text. The Load listener is attached
	     * in onShow, replacing the default one, so a failed parse leaves the dialog open and shows
	     * the error on the input instead of dismissing.
	     */
	    private void paste(boolean ascii){readFields();ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);String initial="";if(cm.hasPrimaryClip()&&cm.getPrimaryClip().getItemCount()>0){CharSequence pasted=cm.getPrimaryClip().getItemAt(0).coerceToText(this);if(pasted!=null)initial=pasted.toString();}EditText input=new EditText(this);input.setText(initial);input.setTextSize(14);input.setSelectAllOnFocus(true);input.setMinLines(ascii?5:2);input.setMaxLines(12);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(ascii?"Paste ASCII board":"Paste FEN").setView(input).setNegativeButton("Cancel",null).setPositiveButton("Load",null).create();dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save->{try{if(ascii)draft.pasteAscii(input.getText().toString());else draft.load(AnalysisModel.fen(input.getText().toString()));dialog.dismiss();refresh();}catch(Exception e){input.setError(e.getMessage());}}));dialog.show();}

    /**
     * The board is a square of the smaller view side, centred. Screen index i counts from the
     * top-left, and flipping maps it to square 63-i. Rank numbers are drawn down the left column
     * and file letters along the bottom edge, each coloured to match the square it sits on.
     */
    final class SetupBoard extends View{final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);float ox,oy,cell;SetupBoard(){super(PositionSetupActivity.this);setContentDescription("Editable chessboard");}@Override protected void onDraw(Canvas g){float side=Math.max(0,Math.min(getWidth(),getHeight()));cell=side/8f;ox=(getWidth()-side)/2f;oy=(getHeight()-side)/2f;for(int i=0;i<64;i++){int sq=flipped?63-i:i;float x=ox+(i%8)*cell,y=oy+(i/8)*cell;p.setColor(boardPalette.square(sq));g.drawRect(x,y,x+cell,y+cell,p);Bitmap b=pieces.get(draft.board[sq]);if(b!=null){float in=cell*.045f;g.drawBitmap(b,null,new RectF(x+in,y+in,x+cell-in,y+cell-in),p);} }p.setTextSize(cell*.17f);p.setColor(0xff30534f);for(int i=0;i<8;i++){p.setColor(boardPalette.coordinate(flipped?63-(i*8):i*8));g.drawText(""+(flipped?i+1:8-i),ox+2,oy+(i+.19f)*cell,p);p.setColor(boardPalette.coordinate(flipped?7-i:i+56));g.drawText(""+(char)(flipped?'h'-i:'a'+i),ox+(i+.81f)*cell,oy+side-2,p);} }
        /**
         * Only ACTION_UP places a piece; returning true for other actions keeps the gesture coming
         * to this view. For example, with cell 100 and no offset, a tap at (250,30) gives file 2,
         * rank 0 and screen index 2, which is square 61 when flipped.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()!=MotionEvent.ACTION_UP)return true;if(cell<=0)return true;int file=(int)Math.floor((e.getX()-ox)/cell),rank=(int)Math.floor((e.getY()-oy)/cell);if(file<0||file>7||rank<0||rank>7)return true;int screen=rank*8+file;int sq=flipped?63-screen:screen;readFields();draft.place(sq,selected);refresh();performClick();return true;}
        /**
         * Calls super so click listeners and accessibility click events still fire.
         */
        @Override public boolean performClick(){super.performClick();return true;}}
}
