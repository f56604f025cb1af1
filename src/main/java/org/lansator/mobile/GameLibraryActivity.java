/*
 * Shows a searchable, paged catalogue of chess games held by GameIndex. It first indexes saved
 * .pgn files from app storage, and later imports PGN documents the user picks. All database work
 * runs on one single-thread worker, so scans, imports, page queries and the final close run in the
 * order they were submitted, and results return to the main thread through the ui handler. The
 * busy flag blocks page loads, picking and replay while a scan or import owns the index. The
 * generation counter lets only the newest page query update the list.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GameLibraryActivity extends Activity {
    private static final int IMPORT=911;
    private static final int BG=0xFF10262B,PANEL=0xFF17363C,TEXT=0xFFEDF6F4,TEAL=0xFF9CE6D0,MUTED=0xFFB0C9C6;
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final Handler ui=new Handler(Looper.getMainLooper());
    /**
     * Shared between the main thread and the worker: the main thread sets it from the cancel
     * button, the back dialog and onDestroy, and the worker checks it before reading each next
     * game.
     */
    private final AtomicBoolean cancelled=new AtomicBoolean();
    private final List<GameIndex.Row> rows=new ArrayList<>();
    /**
     * Indexed by the result spinner position, in the same order as the spinner's labels, so
     * position 3 ("Black wins") passes "0-1" to the page query.
     */
    private final String[] filters={"","1-0","1/2-1/2","0-1","*"};
    private GameIndex index; private EditText query; private Spinner result; private ListView list; private TextView progress; private TextView summary; private Button importButton; private Button prev; private Button next; private Button cancel;
    /**
     * offset is the first row of the current page and total is the match count from the last
     * query. Each load and each import bumps generation, so a page query that finishes after a
     * newer one is dropped.
     */
    private boolean busy=false; private int offset=0,total=0; private long generation=0;
    /**
     * Kept as one instance so that removeCallbacks in the search watcher can find and cancel the
     * pending debounced reload.
     */
    private final Runnable reload=this::load;
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private TextView label(String s,int sp,int color){TextView view=new TextView(this);view.setText(s);view.setTextSize(sp);view.setTextColor(color);return view;}
    private Button button(String text){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setTextColor(TEXT);button.setBackgroundColor(PANEL);button.setMinHeight(dp(44));return button;}
    private LinearLayout col(){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
    private void add(LinearLayout parent,View child){parent.addView(child,new LinearLayout.LayoutParams(-1,-2));}
    @Override public void onCreate(Bundle saved){super.onCreate(saved);getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);index=new GameIndex(this);
        LinearLayout root=col();root.setBackgroundColor(BG);
        // Adds the system bar insets to the base padding so the content stays clear of the status
        // and navigation bars.
        root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(dp(12)+insets.getSystemWindowInsetLeft(),dp(8)+insets.getSystemWindowInsetTop(),dp(12)+insets.getSystemWindowInsetRight(),dp(8)+insets.getSystemWindowInsetBottom());return insets;});
        TextView title=label("♜  PEW GAME LIBRARY",22,TEAL);title.setTypeface(null,Typeface.BOLD);add(root,title);
        add(root,label("Saved matches and imported PGNs • read-only replay",13,MUTED));
        LinearLayout actions=new LinearLayout(this);Button back=button("Back to game");back.setOnClickListener(view->onBackPressed());actions.addView(back,new LinearLayout.LayoutParams(0,dp(44),1));
        importButton=button("Import PGN");importButton.setOnClickListener(view->pick());actions.addView(importButton,new LinearLayout.LayoutParams(0,dp(44),1));add(root,actions);
        query=new EditText(this);query.setSingleLine(true);query.setHint("Search player, ECO or opening");query.setTextColor(TEXT);query.setHintTextColor(MUTED);add(root,query);
        result=new Spinner(this);ArrayAdapter<String> resultAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"All results","White wins • 1-0","Draws • ½-½","Black wins • 0-1","Unfinished • *"});resultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);result.setAdapter(resultAdapter);root.addView(result,new LinearLayout.LayoutParams(-1,dp(44)));
        LinearLayout paging=new LinearLayout(this);prev=button("◀ Previous");next=button("Next ▶");summary=label("",12,TEAL);summary.setGravity(Gravity.CENTER);paging.addView(prev,new LinearLayout.LayoutParams(0,dp(44),1));paging.addView(summary,new LinearLayout.LayoutParams(0,dp(44),1));paging.addView(next,new LinearLayout.LayoutParams(0,dp(44),1));add(root,paging);
        progress=label("",13,MUTED);add(root,progress);cancel=button("Cancel import");cancel.setVisibility(View.GONE);cancel.setOnClickListener(view->{cancelled.set(true);progress.setText("Stopping after current game…");});add(root,cancel);
        list=new ListView(this);list.setDividerHeight(dp(2));list.setAdapter(new BaseAdapter(){
            public int getCount(){return rows.size();}public Object getItem(int i){return rows.get(i);}public long getItemId(int i){return i;}
            // Builds a fresh row view on every call without reusing old; when ECO and opening are
            // both blank after trimming, the row shows "Opening not tagged" instead.
            @Override public android.view.View getView(int position,android.view.View old,ViewGroup parent){GameIndex.Row row=rows.get(position);LinearLayout item=col();item.setPadding(dp(8),dp(6),dp(8),dp(6));item.setBackgroundColor(PANEL);TextView players=label("♔ "+row.white+"  –  ♚ "+row.black,15,TEXT);players.setMaxLines(2);add(item,players);String opening=(row.eco+" "+row.opening).trim();add(item,label((opening.isEmpty()?"Opening not tagged":opening)+"  •  "+row.result,13,TEAL));add(item,label(row.date+" • "+row.source,12,MUTED));return item;}
        });root.addView(list,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);
        // Previous clamps at zero. Next advances only while offset+PAGE is still below total, so
        // it never opens a page past the last row.
        prev.setOnClickListener(view->{offset=Math.max(0,offset-GameIndex.PAGE);load();});next.setOnClickListener(view->{if(offset+GameIndex.PAGE<total){offset+=GameIndex.PAGE;load();}});
        // Ignored while a scan or import runs, or when the position lies past the current rows;
        // the replay screen receives only the row id, under "recordId".
        list.setOnItemClickListener((parent,view,position,id)->{if(busy||position>=rows.size())return;Intent replay=new Intent(this,ReplayActivity.class);replay.putExtra("recordId",rows.get(position).id);startActivity(replay);});
        // Each keystroke resets to the first page and replaces any pending reload, so the query
        // runs once typing pauses for 250 ms.
        query.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence sequence,int a,int b,int c){}public void onTextChanged(CharSequence sequence,int a,int b,int c){offset=0;ui.removeCallbacks(reload);ui.postDelayed(reload,250);}public void afterTextChanged(Editable editable){}});
        // Any result change restarts at the first page, including the selection the spinner
        // reports on first layout. During the initial scan that load returns at the busy check,
        // and the scan runs its own load when it finishes.
        result.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> adapterView,android.view.View view,int i,long id){offset=0;load();}public void onNothingSelected(AdapterView<?> adapterView){}});
        // Focus moves to the root so the search field does not start focused; the scan starts only
        // after every view exists, because its completion updates them.
        query.clearFocus();root.setFocusableInTouchMode(true);root.requestFocus();scanSaved();}
    /**
     * Each saved file is keyed as "saved:" plus its name, and files already stored under that key
     * are skipped, so repeated launches add only new files. A file that fails to read or parse
     * counts once in invalid without stopping the loop. A failure outside the loop, such as
     * opening the database, also counts once. The loop stops early if the activity is finishing.
     * bad is an effectively final copy for the posted lambda, which re-enables import, reports the
     * count and loads the first page.
     */
    private void scanSaved(){busy=true;progress.setText("Indexing saved games…");importButton.setEnabled(false);worker.execute(()->{int invalid=0;try{File folder=new File(getFilesDir(),"pgn");File[] files=folder.listFiles((directory,name)->name.endsWith(".pgn"));SQLiteDatabase db=index.getWritableDatabase();if(files!=null)for(File file:files){if(isFinishing())break;String source="saved:"+file.getName();try{if(!index.exists(db,source)){PgnReader.Record record=PgnReader.single(MatchRecord.read(file));index.insert(db,source,record,"PEW saved",file.lastModified());}}catch(Exception parse){invalid++;}}}catch(Exception failed){invalid++;}int bad=invalid;ui.post(()->{if(isDestroyed())return;busy=false;importButton.setEnabled(true);progress.setText(bad==0?"":bad+" saved record(s) could not be indexed");load();});});}
    /**
     * Takes the query text, filter and offset on the main thread before handing them to the
     * worker. The result is applied only if no later load or import has changed generation and
     * nothing is busy. The summary is one-based: offset 40 with 15 rows and total 55 reads "41–55
     * / 55". When nothing is selected the spinner returns -1, which the max clamps to filter 0.
     */
    private void load(){if(busy||isDestroyed())return;long version=++generation;String search=query.getText().toString();String filter=filters[Math.max(0,result.getSelectedItemPosition())];int requestedOffset=offset;worker.execute(()->{try{GameIndex.Page page=index.page(search,filter,requestedOffset);ui.post(()->{if(isDestroyed()||version!=generation||busy)return;total=page.total;rows.clear();rows.addAll(page.rows);((BaseAdapter)list.getAdapter()).notifyDataSetChanged();summary.setText(total==0?"0 games":(requestedOffset+1)+"–"+(requestedOffset+rows.size())+" / "+total);prev.setEnabled(requestedOffset>0);next.setEnabled(requestedOffset+GameIndex.PAGE<total);});}catch(Exception failed){ui.post(()->{if(!isDestroyed())progress.setText("Cannot read game catalogue");});}});}
    /**
     * Accepts any MIME type, because the .pgn check happens later on the display name; a missing
     * picker shows a toast instead of throwing.
     */
    private void pick(){if(busy)return;Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.setType("*/*");intent.addCategory(Intent.CATEGORY_OPENABLE);intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{startActivityForResult(intent,IMPORT);}catch(Exception unavailable){Toast.makeText(this,"File picker unavailable",Toast.LENGTH_LONG).show();}}
    /**
     * An import starts only for a successful answer to the IMPORT request that carries a URI.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==IMPORT&&result==RESULT_OK&&data!=null&&data.getData()!=null)importPgn(data.getData());}
    /**
     * Sets busy and bumps generation before queuing work, so a page query already queued finishes
     * without touching the list. Paging stays disabled until the import's own final load runs.
     */
    private void importPgn(Uri uri){if(busy)return;busy=true;cancelled.set(false);generation++;importButton.setEnabled(false);cancel.setVisibility(View.VISIBLE);progress.setText("Importing PGN…");prev.setEnabled(false);next.setEnabled(false);worker.execute(()->{int imported=0,duplicates=0;String source="Imported PGN",problem="";try{
        // without a readable display name the default source label is kept
        try(Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst()&&cursor.getString(0)!=null)source=cursor.getString(0);}catch(Exception unnamed){}
        // The name check applies only when the provider returned a name and ignores case, so
        // "Games.PGN" passes and "games.txt" stops the import. The strict decoder reports bad
        // UTF-8 instead of replacing it, which ends the import with a problem message. Each game
        // is keyed by "import:" plus its fingerprint, and a false result from insert counts as an
        // exact duplicate. Every 200 scanned games the transaction commits and a new one begins,
        // so after 450 games two batches are committed and progress shows "Read 400". Cancelling
        // leaves the loop normally, so the last partial batch also commits.
        if(!source.equals("Imported PGN")&&!source.toLowerCase(Locale.ROOT).endsWith(".pgn"))throw new java.io.IOException("Select a .pgn file");SQLiteDatabase db=index.getWritableDatabase();try(InputStream raw=getContentResolver().openInputStream(uri)){if(raw==null)throw new java.io.IOException("Unable to open PGN");try(PgnReader reader=new PgnReader(new InputStreamReader(raw,StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)))){int scanned=0;db.beginTransaction();try{try{for(PgnReader.Record record;!cancelled.get()&&(record=reader.next())!=null;){scanned++;if(index.insert(db,"import:"+record.fingerprint(),record,source,System.currentTimeMillis()))imported++;else duplicates++;if(scanned%200==0){db.setTransactionSuccessful();db.endTransaction();db.beginTransaction();int finalScanned=scanned,finalImported=imported;ui.post(()->{if(!isDestroyed())progress.setText("Read "+finalScanned+" • added "+finalImported);});}}db.setTransactionSuccessful();}catch(Exception failed){
        // games of the interrupted batch are kept
        db.setTransactionSuccessful();throw failed;}}finally{db.endTransaction();}}}}catch(Exception failure){problem=failure.getMessage()==null?failure.getClass().getSimpleName():failure.getMessage();}boolean stopped=cancelled.get();int finalImported=imported,finalDuplicates=duplicates;String finalProblem=problem;ui.post(()->{if(isDestroyed())return;busy=false;cancel.setVisibility(View.GONE);importButton.setEnabled(true);offset=0;progress.setText((stopped?"Import stopped":finalProblem.isEmpty()?"Import finished":"Import incomplete")+" • "+finalImported+" added • "+finalDuplicates+" exact duplicates"+(finalProblem.isEmpty()?"":" • "+finalProblem));load();});});}
    /**
     * While an import is running, the back key asks first. Stop only sets the cancel flag and
     * Continue does nothing, so neither choice closes the screen.
     */
    @Override public void onBackPressed(){if(busy&&cancel.getVisibility()==View.VISIBLE)new AlertDialog.Builder(this).setTitle("Stop import?").setMessage("Games already imported are kept.").setNegativeButton("Continue",null).setPositiveButton("Stop",(dialog,which)->cancelled.set(true)).show();else super.onBackPressed();}
    /**
     * Cancelling stops a running import at its next game, and pending debounced reloads are
     * dropped. The index close is queued behind any worker task still pending, and shutdown lets
     * queued tasks finish rather than interrupting them.
     */
    @Override public void onDestroy(){cancelled.set(true);ui.removeCallbacksAndMessages(null);worker.execute(index::close);worker.shutdown();super.onDestroy();}
}
