package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends Activity {
	BoardView board;
	private BookStore bookStore;
	private TextView engineInfo;
	private boolean fixedSearchWhite;
	private boolean landscape;
	ChessGame game = new ChessGame();
	boolean flipped = false;
	private BoardPalette boardPalette = BoardPalette.TEAL;
	private String liveEval = "";
	private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>();
	private int reviewPly = -1;
	private int millis = 1500;
	private boolean active = false;
	private boolean engineBusy = false;
	private boolean engineFailed = false;
	private String engineDetail = "Engine ready";
	private String ponderDetail = "";
	private boolean autoNext = false;
	private String tbCatalog = "Not yet checked by engine";
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final AtomicLong ticket = new AtomicLong();
	private final UciEngine[] engines = new UciEngine[2];
	private GameClock clock = new GameClock(0L, 0L);
	private boolean sessionRunning = true;
	private long fixedSearchStarted = -1L;
	private long fixedLastWhite = -1L;
	private long fixedLastBlack = -1L;
	private final Object engineLock = new Object();

	final class LandscapeLayout extends LinearLayout {
		LandscapeLayout(){ super(MainActivity.this); setOrientation(LinearLayout.HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); }
		/**
		 * Child 0, the board, must exist. Its width is set before the normal measure pass so the
		 * remaining children share what is left.
		 */
		@Override protected void onMeasure(int widthSpec,int heightSpec){
			int w=Math.max(0,MeasureSpec.getSize(widthSpec)-getPaddingLeft()-getPaddingRight());
			int h=Math.max(0,MeasureSpec.getSize(heightSpec)-getPaddingTop()-getPaddingBottom());
			LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)getChildAt(0).getLayoutParams();
			p.width=LandscapeSizing.boardSize(w,h,dp(300)); p.height=ViewGroup.LayoutParams.MATCH_PARENT;
			super.onMeasure(widthSpec,heightSpec);
		}
	}

	/**
	 * Runs on the worker thread. Every UI change is posted with runOnUiThread and checked against
	 * the ticket, so results from a cancelled or replaced search are dropped.
	 */
	private void handleEngineSearch(final BookSettings book, ChessPosition bookPosition,
			final long searchTicket, final String history, final boolean timed, final boolean engineWhite,
			final Map<String, String> opts, final boolean tablebases, final String path, final boolean ponder,
			final long whiteTime, final long blackTime, final long whiteIncrement, final long blackIncrement,
			final int fixedSearchMillis){
		try{
			String bookFailure="";
			// A book hit skips the engine entirely. A miss or a read error falls through to the
			// search and is shown afterwards as bookNote.
			if(book.useGui(bookPosition)){
				long bookStart=now();
				try{
					File selectedBook=bookStore.get(book.file);
					if(selectedBook==null)throw new IOException("Selected book unavailable");
					PolyglotBook.Choice choice=PolyglotBook.select(bookStore.lookup(selectedBook,bookPosition),book.best,new Random());
					if(choice!=null){
						long bookDelay=Math.max(0,now()-bookStart);
						runOnUiThread(()->handleBookChoice(searchTicket,history,choice,bookDelay,book,timed,engineWhite));
						return;
					}
					bookFailure=" • book exhausted";
				}catch(IOException ignored){ bookFailure=" • book unavailable"; }
			}
			final String bookNote=bookFailure;
			UciEngine engine=ensureEngine(engineWhite,searchTicket,opts,tablebases,path,ponder);
			String tablebaseCatalog=tablebases?engine.tablebaseSummary():"Syzygy disabled";
			engine.liveInfo(engineWhite,line->runOnUiThread(()->{
				// Info lines can arrive after the search was superseded or finished. Anything from
				// an older ticket, or arriving after engineBusy is cleared, is dropped so stale
				// text and eval never overwrite current state.
				if(ticket.get()!=searchTicket||!active||!engineBusy)return;
				engineInfo.setText((engineWhite?"White":"Black")+" • "+line);
				liveEval=MoveTelemetry.fromSearch(line,-1).eval;
				if(reviewPly<0)board.invalidate();
			}));
			final long start=now();
			// Only fixed-time searches record a start time, which updateClocks uses to show the
			// search in progress.
			if(!timed)runOnUiThread(()->{
				if(ticket.get()==searchTicket&&active&&engineBusy){
					fixedSearchStarted=start;
					fixedSearchWhite=engineWhite;
					updateClocks();
				}
			});
			final UciEngine.Result result=timed?
				engine.searchTimed(history,whiteTime,blackTime,whiteIncrement,blackIncrement,engineWhite):
				engine.search(history,fixedSearchMillis);
			long elapsed=Math.max(0,now()-start);
			runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active)return;
				engineBusy=false;
				fixedSearchStarted=-1;
				tbCatalog=tablebaseCatalog;
				// A flag fall found after the search takes precedence, and the returned move is
				// not played.
				if(checkFlag()){refresh();return;}
				// The game may have moved on while the engine searched, through an undo, a new
				// game or a human move. The result is committed only if the history still matches
				// the searched one and it is still the engine's turn. Otherwise the reply counts
				// as a failure.
				if(game.history().equals(history)&&engineTurn()&&
				   commitMove(result.move,MoveTelemetry.fromSearch(result.details,elapsed))){
					// Fixed-time searches remember their last duration per side.
					if(!timed){if(engineWhite)fixedLastWhite=elapsed;else fixedLastBlack=elapsed;}
					String transitionText=result.transition.isEmpty()?"":"  •  "+result.transition;
					String tablebaseText=result.tbHits>0?"  •  TB hits "+result.tbHits:"";
					engineDetail=(engineWhite?"White":"Black")+" • "+result.source+
						(result.details.isEmpty()?"":"  •  "+result.details)+transitionText+tablebaseText+bookNote;
					board.selected=-1;
					beginPonder(result,searchTicket,engine.ponderEnabled(),engineWhite);
				}else{
					engineFailed=true;engineDetail="Engine returned an unexpected move. Restart engine.";
					if(managed())pauseSession();else cancelEngine();
				}
				refresh();
			});
		}catch(Exception e){
			// Some exceptions have no message, so the class name is shown instead.
			String message=e.getMessage()!=null?e.getMessage():e.getClass().getSimpleName();
			runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active)return;
				cancelEngine();
				// In a managed session an engine error also stops auto-advance and freezes the
				// clock.
				if(managed()){autoNext=false;clock.pause(now());sessionRunning=false;}
				engineFailed=true;engineDetail="Engine error: "+message;
				refresh();
			});
		}
	}

	private void handleBookChoice(long searchTicket,String history,PolyglotBook.Choice choice,
			long delay,BookSettings book,boolean timed,boolean engineWhite){
		if(ticket.get()!=searchTicket||!active)return;
		engineBusy=false; fixedSearchStarted=-1; if(checkFlag()){refresh();return;}
		if(game.history().equals(history)&&engineTurn()&&
		   commitMove(choice.move,MoveTelemetry.fromBook(delay,book.mode))){
			if(!timed){if(engineWhite)fixedLastWhite=delay;else fixedLastBlack=delay;}
			engineDetail=(engineWhite?"White":"Black")+" • "+BookStore.format(book.file)+" book • weight "+choice.weight;
			board.selected=-1;
		}else{
			engineFailed=true;engineDetail="Unexpected book move";pauseSession();
		}
		refresh();
	}

	private void beginPonder(UciEngine.Result result,long searchTicket,boolean ponderEnabled,boolean justMovedWhite){
		if(!ponderEnabled||result.ponder.isEmpty()||gameFinished()||
		   engineTurn()||!active||!sessionRunning)return;
		ChessPosition current=game.position();
		List<ChessPosition.Move> legal=game.legal();
		String ponderSan=null;
		for(ChessPosition.Move move:legal)if(move.uci().equals(result.ponder)){
			ponderSan=current.san(move,legal);
			break;
		}
		// A ponder move that is not legal here is ignored rather than sent to the engine.
		if(ponderSan==null)return;
		final String ponderMove=ponderSan;
		// Pondering searches the position after the expected reply, so that reply is appended to
		// the current move history.
		final String ponderHistory=game.history()+" "+result.ponder;
		final int fixedPonderMillis=millis;
		final boolean timedPonder=clock.timed();
		// now is read once so both remaining times come from the same instant.
		long now=now();
		final long whiteRemaining=clock.remaining(true,now);
		final long blackRemaining=clock.remaining(false,now);
		final long whiteIncrement=clock.increment(true);
		final long blackIncrement=clock.increment(false);
		worker.execute(()->{
			// The engine that just moved ponders on the opponent's predicted reply, so it uses its
			// own slot: 0 for White, 1 for Black.
			int slot=justMovedWhite?0:1;
			UciEngine engine;
			// The slot is read under engineLock because this task runs on the worker while other
			// code may replace or clear the engines.
			synchronized(engineLock){
				if(ticket.get()!=searchTicket||engines[slot]==null)return;
				engine=engines[slot];
			}
			try{
				if(timedPonder)engine.startPonderTimed(ponderHistory,whiteRemaining,blackRemaining,
					whiteIncrement,blackIncrement); else engine.startPonder(ponderHistory,fixedPonderMillis);
				runOnUiThread(()->{
					if(ticket.get()!=searchTicket||!active||engineTurn())return;
					ponderDetail="  •  Pondering "+ponderMove;
					engineInfo.setText(engineDetail+ponderDetail);
				});
			}catch(Exception failure){
				engine.close();
				// The slot is cleared only if it still holds the engine that failed, so a
				// replacement created meanwhile is not discarded.
				synchronized(engineLock){if(engines[slot]==engine)engines[slot]=null;}
				runOnUiThread(()->{
					if(ticket.get()!=searchTicket||!active)return;
					ponderDetail="  •  Ponder unavailable";
					engineInfo.setText(engineDetail+ponderDetail);
				});
			}
		});
	}

	void move(int from,int to){
		if(engineTurn()||gameFinished()||(managed()&&!sessionRunning))return;
		List<ChessPosition.Move> candidates=new ArrayList<>();
		for(ChessPosition.Move move:game.legal())if(move.from==from&&move.to==to)candidates.add(move);
		if(candidates.isEmpty()){board.invalidate();return;}
		// Several legal moves with the same from and to squares only happen with promotion. A
		// single candidate is played at once.
		if(candidates.size()==1){
			if(commitMove(candidates.get(0).uci()))board.selected=-1;
			refresh();return;
		}
		String[] labels=new String[]{"Queen","Rook","Bishop","Knight"};
		new AlertDialog.Builder(this).setTitle("Promote pawn").setItems(labels,(d,i)->{
			// The order of "qrbn" must match the order of labels. Dismissing the dialog plays
			// nothing.
			char replacement="qrbn".charAt(i);
			for(ChessPosition.Move move:candidates)if(move.promotion==replacement){
				if(commitMove(move.uci()))board.selected=-1;
				refresh();return;
			}
		}).show();
	}

	final class BoardView extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		final HashMap<Character,Bitmap> pieces = new HashMap<>();
		int selected = -1, down = -1;
		float dragX, dragY, startX, startY;
		boolean dragging = false;
		BoardView(Context context){
			super(context); setFocusable(true); setClickable(true);
			setContentDescription("Interactive chessboard, select a piece and destination or drag it.");
			for(char piece:"KQRBNPkqrbnp".toCharArray()){
				String name=Character.isUpperCase(piece)?"w"+Character.toUpperCase(piece):"b"+Character.toUpperCase(piece);
				// Every piece image must load. A missing asset fails construction instead of
				// drawing gaps later.
				try(InputStream stream=getAssets().open("pieces/"+name+".png")){
					pieces.put(piece,BitmapFactory.decodeStream(stream));
				}catch(Exception e){throw new IllegalStateException("Missing piece "+name,e);}
			}
		}

		@Override protected void onMeasure(int widthSpec,int heightSpec){
			int reserve=BoardAppearance.reserve(MainActivity.this);
			int available=MeasureSpec.getSize(widthSpec);
			int boardSize=EvalBarModel.squareSize(available,
				landscape?MeasureSpec.getSize(heightSpec):dp(520),reserve);
			// The measured width adds the reserve beside the board, capped at the available width.
			// The height is the board alone, which is why onDraw sizes squares from getHeight().
			setMeasuredDimension(Math.min(available,boardSize+reserve),boardSize);
		}

		/**
		 * Flipping mirrors the index, for example square 0 is drawn at 63 and square 9 at 54.
		 */
		int displayIndex(int index){return flipped?63-index:index;}

		int boardAt(float x,float y){return EvalBarModel.squareAt(x,y,getHeight(),flipped);}

		void square(Canvas canvas,int index,int color,float square){
			int view=displayIndex(index);
			paint.setColor(color);
			int col=view%8,row=view/8;
			canvas.drawRect(col*square,row*square,(col+1)*square,(row+1)*square,paint);
		}

		@Override protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			float boardSize=getHeight(),square=boardSize/8f;
			int viewedPly=viewPly();
			ChessPosition view=(ChessPosition)game.positions().get(viewedPly);
			for(int i=0;i<64;i++)square(canvas,i,boardPalette.square(i),square);
			if(viewedPly>0){
				String last=game.uci.get(viewedPly-1);
				square(canvas,ChessPosition.index(last.substring(0,2)),0x70efd262,square);
				square(canvas,ChessPosition.index(last.substring(2,4)),0x90efd262,square);
			}
			if(view.inCheck(view.white))for(int i=0;i<64;i++){
				if(view.board[i]==(view.white?'K':'k'))square(canvas,i,0x90db5149,square);
			}
			if(selected>=0&&reviewPly<0){
				square(canvas,selected,0xa040c8ab,square);
				if(!game.finished())for(ChessPosition.Move move:game.legal())if(move.from==selected){
					int view2=displayIndex(move.to);
					paint.setColor(0x70412224);
					// Empty targets get a small dot and captures a large ring.
					canvas.drawCircle((view2%8+.5f)*square,(view2/8+.5f)*square,(view.board[move.to]=='.'?.1f:.33f)*square,paint);
				}
			}
			paint.setTextSize(square*.2f);paint.setTypeface(Typeface.DEFAULT_BOLD);
			for(int i=0;i<8;i++){
				// Labels follow the left column and the bottom row. Unflipped, i=0 gives basis 0
				// and label 8. Flipped, i=0 gives basis 63 and label 1.
				int rankBasis=flipped?63-i*8:i*8;
				paint.setColor(boardPalette.coordinate(rankBasis));
				canvas.drawText(""+(8-rankBasis/8),dp(2),i*square+square*.2f,paint);
				// Unflipped, the bottom row is 56..63, files a..h. Flipped, it is 7..0, files
				// h..a.
				int fileBasis=flipped?7-i:56+i;
				paint.setColor(boardPalette.coordinate(fileBasis));
				canvas.drawText(""+(char)('a'+fileBasis%8),i*square+square*.81f,boardSize-dp(2),paint);
			}
			// Earlier colours carried their own alpha, so it is reset here so piece bitmaps draw
			// fully opaque.
			paint.setAlpha(255);
			for(int i=0;i<64;i++)if(view.board[i]!='.'&&!(dragging&&i==down)){
				Bitmap bitmap=pieces.get(view.board[i]);int v=displayIndex(i);
				float inset=square*.02f;RectF dst=new RectF((v%8)*square+inset,(v/8)*square+inset,(v%8+1)*square-inset,(v/8+1)*square-inset);
				canvas.drawBitmap(bitmap,null,dst,paint);
			}
			if(viewedPly>0&&!dragging) drawMoveArrow(canvas,square,game.uci.get(viewedPly-1));
			if(dragging&&down>=0&&view.board[down]!='.'){Bitmap bitmap=pieces.get(view.board[down]);canvas.drawBitmap(bitmap,null,new RectF(dragX-square/2,dragY-square/2,dragX+square/2,dragY+square/2),paint);}
			String eval=reviewPly<0&&engineBusy&&!liveEval.isEmpty()?
				liveEval:EvalBarModel.recorded(moveTelemetry,viewedPly);
			BoardAppearance.drawEval(canvas,MainActivity.this,boardSize,0,boardSize,
				EvalBarModel.position(view,EvalBarModel.share(eval)),flipped);
		}

		private void drawMoveArrow(Canvas canvas,float square,String uci){
			MoveArrow geometry=MoveArrow.fromUci(uci,flipped);
			if(geometry==null)return;
			Path head=new Path();
			head.moveTo(geometry.tx*square,geometry.ty*square);
			head.lineTo(geometry.lx*square,geometry.ly*square);
			head.lineTo(geometry.rx*square,geometry.ry*square);head.close();
			paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(0xdd6d4d00);paint.setStrokeWidth(square*.14f);
			canvas.drawLine(geometry.sx*square,geometry.sy*square,geometry.bx*square,geometry.by*square,paint);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);paint.setStrokeWidth(square*.035f);
			canvas.drawPath(head,paint);
			paint.setColor(0xffffd52d);paint.setStrokeWidth(square*.095f);
			canvas.drawLine(geometry.sx*square,geometry.sy*square,geometry.bx*square,geometry.by*square,paint);
			paint.setStyle(Paint.Style.FILL);canvas.drawPath(head,paint);
			paint.setStrokeWidth(1);paint.setStrokeCap(Paint.Cap.BUTT);
			paint.setStrokeJoin(Paint.Join.MITER);
		}

		@Override public boolean onTouchEvent(MotionEvent event){
			if(reviewPly>=0||gameFinished()||engineTurn()||(managed()&&!sessionRunning))return true;
			int index=boardAt(event.getX(),event.getY());ChessPosition view=game.position();
			switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
					// The parent is kept from taking the gesture so a drag is not stolen by
					// scrolling.
					getParent().requestDisallowInterceptTouchEvent(true);down=index;startX=event.getX();startY=event.getY();dragging=false;
					return true;
				case MotionEvent.ACTION_MOVE:
					// A press becomes a drag only on an own piece after moving more than 7 dp, so
					// small jitter still counts as a tap.
					if(down>=0&&view.own(down)&&Math.hypot(event.getX()-startX,event.getY()-startY)>dp(7)){
						dragging=true;selected=down;dragX=event.getX();dragY=event.getY();invalidate();
					}return true;
				case MotionEvent.ACTION_CANCEL:
					dragging=false;down=-1;invalidate();getParent().requestDisallowInterceptTouchEvent(false);return true;
				case MotionEvent.ACTION_UP:
					getParent().requestDisallowInterceptTouchEvent(false);
					// Dropping a piece on its own square or off the board plays nothing.
					if(dragging){dragging=false;if(index>=0&&index!=down)move(down,index);down=-1;invalidate();return true;}
					// Tapping an own piece toggles its selection. Tapping any other square tries
					// to move the selected piece there.
					if(index>=0){if(view.own(index))selected=selected==index?-1:index;else if(selected>=0)move(selected,index);invalidate();}
					performClick();down=-1;return true;
			}return true;
		}
		@Override public boolean performClick(){super.performClick();return true;}
	}
}
