package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends Activity {
    private BookStore bookStore;
    private Tournament lastTournament;
    private OexEngines oex;
    SharedPreferences prefs;
    private Tournament tournament;
    private AlertDialog tournamentDialog;
    private Tournament.Standings tournamentScore;
    private TextView tournamentStandingsView;
    ChessGame game = new ChessGame();
    private String mode = "LOCAL";
    private int millis = 1500;
    private Map<String, String> whiteProfile = new LinkedHashMap<>();
    private Map<String, String> blackProfile = new LinkedHashMap<>();
    private volatile boolean settingsBusy = false;
    private boolean bookBusy = false;
    private BookSettings whiteBook = new BookSettings("ENGINE", "", 20, false);
    private BookSettings blackBook = whiteBook;
    private String matchId = "";
    private int matchRounds = 0;
    private int matchRound = 0;
    private boolean autoNext = false;
    private String tournamentScoreKey = "";
    private boolean pgnSaved = false;
    private String dbStatus = "";
    private boolean dbSelecting = false;
    private boolean exportAll = false;
    private boolean tbBusy = false;
    private String whiteEngineId = "builtin";
    private String blackEngineId = "builtin";
    private String whiteEngineName = "Stockfish ChessDB R1";
    private String blackEngineName = "Stockfish ChessDB R1";
    private long baseMillis = 0L;
    private long incrementMillis = 0L;
    private boolean sessionRunning = true;
    private boolean sessionPreparing = false;

    private void openAnalysis(boolean setup){ pauseForControl();
        // The analysis engine follows the side to move at the viewed ply, not the side to move at
        // the end of the game.
        AnalysisActivity.open(this,currentPgn(),viewPly(),((ChessPosition)game.positions().get(viewPly())).white?whiteEngineId:blackEngineId,setup); }

    private void openGameLibrary(){ pauseForControl(); startActivity(new Intent(this,GameLibraryActivity.class)); }

    private void showPgn(){ pauseForControl(); String name=prefs.getString("pgn_database_name","");
        new AlertDialog.Builder(this).setTitle("PGN records • "+(name.isEmpty()?"Database off":name))
            .setItems(new String[]{"Create automatic PGN database","Select existing PGN database","Retry queued database records","Disable automatic database","Copy current PGN","Export current PGN","Export all saved games","Browse games / import PGN","Analysis mode (current position)","Position Setup — analyse a position"},(d,w)->{
                // Branch indices follow the order of the items array. Indices 5 and 6 have no
                // branch of their own and both reach the final export branch.
                if(w==0) pickDatabase(true); else if(w==1) pickDatabase(false); else if(w==2){ flushDatabase(); Toast.makeText(this,pendingDatabase()+" queued record(s)",Toast.LENGTH_SHORT).show(); }
                else if(w==3){ if(!dbSelecting){ prefs.edit().remove("pgn_database_uri").remove("pgn_database_name").apply(); dbStatus=""; updateDatabaseLabel(); } Toast.makeText(this,"New games stay internal only; queued records are retained",Toast.LENGTH_LONG).show(); }
                else if(w==4){ ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cb.setPrimaryClip(ClipData.newPlainText("PEW PGN", currentPgn())); Toast.makeText(this,"PGN copied",Toast.LENGTH_SHORT).show(); }
                else if(w==7) openGameLibrary();
                else if(w==8) openAnalysis();
                else if(w==9) openAnalysis(true);
                else { exportAll=w==6; prefs.edit().putBoolean("exportAll",exportAll).apply(); Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.setType("application/x-chess-pgn"); i.addCategory(Intent.CATEGORY_OPENABLE); i.putExtra(Intent.EXTRA_TITLE, exportAll?"PEW_Mobile_Games.pgn":"PEW_Mobile_Game.pgn"); try{ startActivityForResult(i,707);}catch(Exception e){ Toast.makeText(this,"File picker unavailable",Toast.LENGTH_SHORT).show(); }}
        }).show(); }
    private void showEvents(){
        // A running tournament takes precedence over a running match. Either one skips the menu
        // entirely.
        if(tournamentActive()){ showTournamentStandings(tournament,true); return; }
        if(matchActive()){ showMatch(); return; }
        ArrayList<String> options=new ArrayList<>(Arrays.asList("Two-engine match","New round-robin tournament"));
        if(lastTournament!=null) options.add("Last tournament results");
        new AlertDialog.Builder(this).setTitle("Matches & tournaments").setItems(options.toArray(new String[0]),(d,w)->{
            // Index 2 exists only when lastTournament is non-null, so the else branch never sees a
            // null tournament.
            if(w==0) showMatch(); else if(w==1) selectTournamentEngines(); else showTournamentStandings(lastTournament,false);
        }).setNegativeButton("Close",null).show();
    }

    private void selectTournamentEngines(){
        // Does nothing, with no message, while a match, book, settings or tablebase operation is
        // busy.
        if(matchActive()||bookBusy||settingsBusy||tbBusy) return; pauseForControl();
        List<OexEngines.Entry>available=new ArrayList<>();
        for(OexEngines.Entry e:oex.discover()) if(e.available()) available.add(e);
        if(available.size()<2){ new AlertDialog.Builder(this).setTitle("Round-robin tournament").setMessage("Install at least two different launchable ARM64 engines first. Use Engines / Import.").setPositiveButton("OK",null).show(); return; }
        CharSequence[] names=new CharSequence[available.size()]; boolean[] checked=new boolean[available.size()];
        // Engines currently assigned to either side start pre-checked.
        for(int i=0;i<names.length;i++){ names[i]=available.get(i).name; checked[i]=available.get(i).id.equals(whiteEngineId)||available.get(i).id.equals(blackEngineId); }
        new AlertDialog.Builder(this).setTitle("Select tournament engines (2–16)").setMultiChoiceItems(names,checked,(d,i,c)->checked[i]=c)
                .setNegativeButton("Cancel",null).setPositiveButton("Configure",(d,w)->{
                    List<OexEngines.Entry>selected=new ArrayList<>();
                    for(int i=0;i<checked.length;i++) if(checked[i]) selected.add(available.get(i));
                    // The reopened dialog rebuilds its checks from the current engines, so the
                    // user's picks are lost.
                    if(selected.size()<2||selected.size()>16){ Toast.makeText(this,"Select 2–16 distinct engines",Toast.LENGTH_LONG).show(); selectTournamentEngines(); return; }
                    configureTournament(selected);
                }).show();
    }

    private void configureTournament(List<OexEngines.Entry>players){
        final LinearLayout column=column(); column.setPadding(dp(16),dp(8),dp(16),dp(8));
        column.addView(text("ROUND ROBIN • "+players.size()+" engines",16,0xff9ce6d0,true));
        final EditText name=new EditText(this); name.setSingleLine(true); name.setText("PEW Round Robin"); column.addView(name);
        final EditText games=numberSetting(column,"Games per pairing (even 2–20)",2);
        final TextView summary=text("",13,0xff9ce6d0,true); column.addView(summary);
        // Round-robin count is n(n-1)/2 pairings times g. For example, 4 engines with g=4 gives
        // 6×4=24 games. An even g lets each pairing split colours equally. The cast to long comes
        // before the multiply.
        Runnable updateSummary=()->{ try{ int g=Integer.parseInt(games.getText().toString()); summary.setText(g>=2&&g<=20&&g%2==0?(long)players.size()*(players.size()-1)/2*g+" games • equal colours":"Enter an even count from 2 to 20"); }catch(Exception e){ summary.setText("Enter games per pairing"); } };
        games.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){updateSummary.run();} public void afterTextChanged(Editable e){} }); updateSummary.run();
        // A base time above zero means minutes plus increment. Otherwise the per-move budget in
        // millis is shown.
        column.addView(text("Time control: "+(baseMillis>0?(baseMillis/60000)+" min + "+(incrementMillis/1000)+" sec":ClockPresentation.seconds(millis)+"/move")+" • same for all engines. Configure the main time control before starting.",13,0xffb0c9c6,false));
        // Slots 0 and 1 are fixed, so store book j sits at spinner position j+2.
        String[] fixed=bookStore.names(); String[] bookLabels=new String[fixed.length+2]; bookLabels[0]="Engine's own book"; bookLabels[1]="No book"; System.arraycopy(fixed,0,bookLabels,2,fixed.length);
        List<Spinner>sides=new ArrayList<>(),books=new ArrayList<>(); List<EditText>depths=new ArrayList<>(); List<CheckBox>bests=new ArrayList<>();
        for(OexEngines.Entry player:players){
            column.addView(text(player.name,15,0xff9ce6d0,true),lp(-1,-2,12));
            // Black settings are the default only for the current Black engine when it is not also
            // the White engine.
            Spinner side=new Spinner(this); side.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Saved White engine settings","Saved Black engine settings","Engine defaults"})); side.setSelection(player.id.equals(blackEngineId)&&!player.id.equals(whiteEngineId)?1:0); column.addView(side); sides.add(side);
            Spinner book=new Spinner(this); book.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,bookLabels));
            // If the same engine is on both sides, White's book settings win.
            BookSettings saved=player.id.equals(whiteEngineId)?whiteBook:player.id.equals(blackEngineId)?blackBook:new BookSettings("ENGINE","",20,false);
            int selected=saved.mode.equals("NONE")?1:0;
            // An external book no longer in the store leaves the selection at "Engine's own book".
            for(int j=0;j<fixed.length;j++) if(saved.external()&&saved.file.equals(fixed[j])) selected=j+2;
            book.setSelection(selected); column.addView(book); books.add(book);
            EditText depth=numberSetting(column,"Book maximum full move",saved.depth); depths.add(depth);
            CheckBox best=new CheckBox(this); best.setText("Highest book weight"); best.setChecked(saved.best); column.addView(best); bests.add(best);
        }
        ScrollView sv=new ScrollView(this); sv.addView(column);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tournament setup").setView(sv).setNegativeButton("Cancel",null).setPositiveButton("Prepare",null).create();
        // The click listener is replaced after the dialog is shown so validation errors keep the
        // dialog open. The default positive handler would dismiss it.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            int g;try{g=Integer.parseInt(games.getText().toString()); if(g<2||g>20||g%2!=0) throw new Exception();}catch(Exception e){games.setError("Even number 2–20");return;}
            String tournamentName=name.getText().toString().trim(); if(tournamentName.isEmpty()||tournamentName.length()>100){name.setError("1–100 characters");return;}
            ArrayList<Tournament.Player>configured=new ArrayList<>();
            for(int i=0;i<players.size();i++){
                OexEngines.Entry p=players.get(i); int sideChoice=sides.get(i).getSelectedItemPosition(), bookChoice=books.get(i).getSelectedItemPosition(); int depth;
                try{depth=Integer.parseInt(depths.get(i).getText().toString()); if(depth<1||depth>100) throw new Exception();}catch(Exception e){depths.get(i).setError("1–100");return;}
                // Any file ending in ".ctg" is treated as CTG. Every other stored book is treated
                // as BIN.
                String file=bookChoice>=2?fixed[bookChoice-2]:""; String bookMode=bookChoice==0?"ENGINE":bookChoice==1?"NONE":file.endsWith(".ctg")?"CTG":"BIN";
                // Rechecked here because a book may have been removed after the dialog was built.
                if(bookChoice>=2&&bookStore.get(file)==null){Toast.makeText(this,"Book unavailable: "+file,Toast.LENGTH_LONG).show(); return;}
                // Choice 2 gives an empty profile. Choices 0 and 1 load the saved White or Black
                // profile for this engine.
                configured.add(new Tournament.Player(p.id,p.name,sideChoice==2?Collections.<String,String>emptyMap():loadProfile(sideChoice==0,p.id,false),new BookSettings(bookMode,file,depth,bests.get(i).isChecked())));
            }
            // The tournament is built before confirmation. If confirmNew is declined, nothing is
            // assigned and it is discarded.
            Tournament created=new Tournament(UUID.randomUUID().toString(),tournamentName,configured,g); dialog.dismiss();
            confirmNew("Prepare tournament",()->{
                // The current game is saved before the engines change. The previous setup is
                // written with commit() so restorePreTournament can read it back when the
                // tournament ends.
                saveGame(true); prefs.edit().putString("tournamentPreviousWhite",whiteEngineId).putString("tournamentPreviousBlack",blackEngineId)
                        .putString("tournamentPreviousWhiteName",whiteEngineName).putString("tournamentPreviousBlackName",blackEngineName).commit();
                // Rounds are numbered from 1 to total(). Each round is one game.
                tournament=created; lastTournament=created; matchId=created.id; matchRounds=created.total(); matchRound=1; mode="EE"; autoNext=false;
                // The round-1 pair must be applied before newGame so the first game uses the
                // tournament engines.
                applyTournamentPair(); newGame(); saveGame(true); refresh(); showTournamentStandings(created,true);
            });
        })); dialog.show();
    }

    private void restorePreTournament(){
        whiteEngineId=prefs.getString("tournamentPreviousWhite","builtin"); blackEngineId=prefs.getString("tournamentPreviousBlack","builtin");
        whiteEngineName=prefs.getString("tournamentPreviousWhiteName","Stockfish ChessDB R1"); blackEngineName=prefs.getString("tournamentPreviousBlackName","Stockfish ChessDB R1");
        // Books and profiles come from the saved per-side settings, not from the tournament
        // players' copies.
        whiteBook=loadBook(true); blackBook=loadBook(false); whiteProfile=loadProfile(true,whiteEngineId,false); blackProfile=loadProfile(false,blackEngineId,false);
    }

    private void applyTournamentPair(){
        Tournament.Pair pair=tournament.pair(matchRound); Tournament.Player white=tournament.players.get(pair.white), black=tournament.players.get(pair.black);
        whiteEngineId=white.id; blackEngineId=black.id; whiteEngineName=white.name; blackEngineName=black.name;
        // Profiles are copied so edits during a game do not change the tournament player. Book
        // settings are shared by reference.
        whiteProfile=new LinkedHashMap<>(white.profile); blackProfile=new LinkedHashMap<>(black.profile); whiteBook=white.book; blackBook=black.book;
    }

    // Standings are recomputed only when the tournament, round or save state changes.
    private Tournament.Standings getTournamentScore(Tournament tournament){
        // Example keys are "id/3/true" for an active tournament and "id/archive" otherwise. Saving
        // a result flips pgnSaved, which changes the key.
        String key=tournament.id+"/"+(tournamentActive()?matchRound+"/"+pgnSaved:"archive");
        if(!key.equals(tournamentScoreKey)||tournamentScore==null){
            tournamentScore=tournament.standings(pgnFolder()); tournamentScoreKey=key;
        }
        return tournamentScore;
    }

    private String formatStandings(Tournament tournament,Tournament.Standings score){
        StringBuilder line=new StringBuilder(tournament.name).append("\n").append(score.completed).append(" / ").append(tournament.total()).append(" completed games");
        if(score.invalid>0) line.append(" • ").append(score.invalid).append(" invalid records excluded");
        // The current pairing is shown only when the displayed tournament is the active one.
        if(tournamentActive()&&tournament.id.equals(this.tournament.id)){ Tournament.Pair pair=tournament.pair(matchRound);
            line.append("\nGame ").append(matchRound).append(": ").append(tournament.players.get(pair.white).name).append(" (W) vs ").append(tournament.players.get(pair.black).name).append(" (B)"); }
        line.append("\n\nRank • Engine • Points\n"); int rank=0;
        // Rank is just the position in score.rows, so tied players still get distinct numbers.
        for(Tournament.Row row:score.rows) line.append(++rank).append(". ").append(tournament.players.get(row.player).name).append("   ").append(row.points())
            .append(" pts\n   P ").append(row.played()).append("   W ").append(row.wins).append("   D ").append(row.draws).append("   L ").append(row.losses)
            .append("   SB ").append(row.sb()).append("   BH ").append(row.bh()).append("\n");
        return line.toString();
    }

    private void showTournamentStandings(Tournament tournament,boolean active){
        LinearLayout column=column(); column.setPadding(dp(16),dp(4),dp(16),dp(8));
        TextView board=text(formatStandings(tournament,getTournamentScore(tournament)),14,0xffedf6f4,false); column.addView(board);
        if(active){
            Button start=button("Start / resume"); start.setOnClickListener(v->{
                if(tournamentDialog!=null) tournamentDialog.dismiss();
                // The button starts an unfinished game only when no session is running or
                // preparing. It advances only after the finished game is saved and rounds remain.
                // In any other state it does nothing.
                if(!gameFinished()&&!sessionRunning&&!sessionPreparing) startSession();
                else if(gameFinished()&&pgnSaved&&matchRound<matchRounds){ autoNext=true; advanceMatch(); }
            }); column.addView(start);
            Button pause=button("Pause tournament"); pause.setOnClickListener(v->{pauseSession();refresh();}); column.addView(pause);
            Button end=button("End tournament"); end.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("End tournament?").setMessage("Completed games and standings are kept. The unfinished game will not count.").setNegativeButton("Cancel",null).setPositiveButton("End",(d,w)->{
                // lastTournament must take the active tournament before the field is nulled. The
                // previous engine setup must be restored before newGame.
                pauseSession(); recordCompleted(); if(tournamentDialog!=null) tournamentDialog.dismiss(); lastTournament=this.tournament; this.tournament=null; matchId=""; matchRound=0; matchRounds=0; restorePreTournament(); newGame(); saveGame(true);
            }).show()); column.addView(end);
        }
        // The tournament is encoded into prefs with commit() because exportTournament reads it
        // back after the request 714 picker returns. The title prefix needs an id of at least 8
        // characters, which a UUID provides.
        Button export=button("Export tournament PGN"); export.setOnClickListener(v->{pauseForControl(); if(tournamentDialog!=null) tournamentDialog.dismiss(); prefs.edit().putString("exportTournament",tournament.encode()).commit();
            Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.setType("application/x-chess-pgn"); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE,"PEW_Tournament_"+tournament.id.substring(0,8)+".pgn"); startActivityForResult(intent,714);}); column.addView(export);
        ScrollView sv=new ScrollView(this); sv.addView(column); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tournament standings").setView(sv).setPositiveButton("Close",null).create();
        // The dismiss listener clears the fields only if they still point to this dialog, since a
        // newer standings dialog may have replaced them.
        tournamentDialog=dialog; if(active) tournamentStandingsView=board; dialog.setOnDismissListener(d->{if(tournamentDialog==dialog){tournamentDialog=null;tournamentStandingsView=null;}}); dialog.show();
    }

    private void exportTournament(Uri folder){
        // A missing or undecodable entry ends the export without any message.
        Tournament tournament=Tournament.decode(prefs.getString("exportTournament",""));
        if(tournament==null) return;
        // Every valid game is written in round order into one document stream.
        try(OutputStream output=getContentResolver().openOutputStream(folder)){
            if(output==null) throw new IOException("Cannot open output");
            int exported=0;
            for(int round=1;round<=tournament.total();round++){
                File record=tournament.record(pgnFolder(),round);
                // Rounds without a record file are skipped. Records that fail validRecord are also
                // skipped, and neither kind is counted.
                if(!record.isFile()) continue;
                String pgn=MatchRecord.read(record);
                if(tournament.validRecord(pgn,round)){ output.write(pgn.getBytes(StandardCharsets.UTF_8)); exported++; }
            }
            Toast.makeText(this,exported+" tournament games exported",Toast.LENGTH_LONG).show();
        }catch(Exception e){ Toast.makeText(this,"Export failed: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
    }

}
