/*
 * Builds game records. It checks whether resigning is allowed, turns a status line or board state
 * into a PGN result, writes PGN text with tags and per-move telemetry comments, and stores each
 * game durably under an ID. It also tallies saved results for a numbered run of games.
 */
package org.lansator.mobile;

public final class MatchRecord {
    public static boolean canResign(String mode, boolean finished, boolean busy,
                                    boolean analysing, int plies) {
        // Resigning needs a human-versus-engine mode of WHITE or BLACK, a game that is neither
        // over nor busy nor being analysed, and at least one ply played.
        return (mode.equals("WHITE") || mode.equals("BLACK")) && !finished && !busy
            && !analysing && plies > 0;
    }

    public static String resignationStatus(String mode) {
        if (mode.equals("WHITE")) return "Black wins • White resigned";
        if (mode.equals("BLACK")) return "White wins • Black resigned";
        // Any other mode is rejected, so call this only after canResign has returned true.
        throw new IllegalArgumentException("Human game required");
    }

    public static String result(ChessGame game, String status, boolean threefold) {
        // An explicit status takes priority. Only a "White wins" or "Black wins" prefix gives a
        // decisive score, and any other non-empty status counts as a draw.
        if (!status.isEmpty()) return status.startsWith("White wins") ? "1-0"
                : status.startsWith("Black wins") ? "0-1" : "1/2-1/2";
        if (game.position().legal().isEmpty()) {
            // With no legal moves, a side to move that is in check is mated and loses: white to
            // move gives "0-1". Without check it is stalemate.
            return game.position().inCheck(game.position().white) ? (game.position().white?"0-1":"1-0"):"1/2-1/2";
        }
        // Precedence is finished() || (threefold && (...)). The fifty-move (halfmove ≥ 100) and
        // repetition draws apply only when threefold is true.
        if (game.finished() || threefold && (game.position().halfmove >= 100 || game.repetitionCount() >= 3)) return "1/2-1/2";
        return "*";
    }

    static String escape(String value) {
        // Backslashes are escaped before quotes so the quote escapes are not doubled. Line breaks
        // become spaces, keeping each tag on one line.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ");
    }

    static void tag(StringBuilder out, String name, String value) {
        out.append('[').append(name).append(" \"").append(escape(value)).append("\"]\n");
    }

    public static String pgn(ChessGame game, String white, String black, String result,
                             String termination, String round, String timeControl,
                             EcoCatalog.Entry opening, String date) {
        // Same output with no telemetry comments.
        return pgn(game, white, black, result, termination, round, timeControl, opening,
                date, java.util.Collections.emptyList());
    }

    public static String pgn(ChessGame game, String white, String black, String result,
                             String termination, String round, String timeControl,
                             EcoCatalog.Entry opening, String date,
                             java.util.List<MoveTelemetry> telemetry) {
        StringBuilder out = new StringBuilder();
        tag(out, "Event", "Private EngineWars Mobile"); tag(out, "Site", "Android");
        tag(out, "Date", date); tag(out, "Round", round); tag(out, "White", white);
        tag(out, "Black", black); tag(out, "Result", result);
        if (opening != null) { tag(out, "ECO", opening.eco); tag(out, "Opening", opening.name);
            if (!opening.extended.isEmpty()) tag(out, "ECOExtended", opening.extended); }
        if (!timeControl.isEmpty()) tag(out, "TimeControl", timeControl);
        // The Termination tag is written only once a result is decided.
        if (!result.equals("*")) tag(out, "Termination", termination);
        out.append('\n');
        for (int i=0;i<game.notation.size();i++) {
            // Move numbers go before even indices (White's plies): index 0 gives "1. " and index 2
            // gives "3. ".
            if (i % 2 == 0) out.append(i/2+1).append(". ");
            out.append(game.notation.get(i)).append(' ');
            // Telemetry may be shorter than the move list, and plies beyond it get no comment.
            if (i < telemetry.size()) out.append(telemetry.get(i).pgnComment());
        }
        return out.append(result).append("\n\n").toString();
    }

    public static String date() {
        return new java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.ROOT).format(new java.util.Date());
    }

    public static java.io.File save(java.io.File folder, String id, String pgn) throws java.io.IOException {
        // Letters, digits, '_' and '-' only, from 1 to 100 characters. The ID can therefore never
        // hold a path separator or a dot.
        if (!id.matches("[a-zA-Z0-9_-]{1,100}")) throw new java.io.IOException("Invalid game ID");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException("Cannot create PGN folder");
        java.io.File destination=new java.io.File(folder,id+".pgn");
        // An existing record is returned untouched, so saving the same ID twice never overwrites
        // the first file.
        if (destination.exists()) return destination;
        // The file is written to a temporary in the same folder, synced to disk, then renamed. The
        // destination then appears only with complete content.
        java.io.File temporary=java.io.File.createTempFile("game-",".tmp",folder);
        try {
            try (java.io.FileOutputStream output=new java.io.FileOutputStream(temporary)) {
                output.write(pgn.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temporary.renameTo(destination)) throw new java.io.IOException("Unable to save PGN");
        } finally { temporary.delete(); }
        return destination;
    }

    public static String read(java.io.File file) throws java.io.IOException {
        java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in=new java.io.FileInputStream(file)) { byte[] buffer=new byte[8192];
            for(int count;(count=in.read(buffer))!=-1;) out.write(buffer,0,count); }
        // Reads the whole file into memory and decodes it as UTF-8, matching the encoding used by
        // save.
        return out.toString("UTF-8");
    }

    /**
     * Returns three counts: index 0, draws at index 1, and index 2. Odd-numbered games add 1-0 to
     * slot 0 and 0-1 to slot 2, and even-numbered games swap them. Missing files are skipped.
     */
    public static int[] score(java.io.File folder,String run,int games) throws java.io.IOException {
        int[] result=new int[3];
        for (int game=1; game<=games; game++) {
            java.io.File file=new java.io.File(folder,run+"_"+game+".pgn");
            if (!file.isFile()) continue;
            String content=read(file);
            if (content.contains("[Result \"1/2-1/2\"]")) result[1]++;
            else if (content.contains("[Result \"1-0\"]")) result[game%2==1?0:2]++;
            else if (content.contains("[Result \"0-1\"]")) result[game%2==1?2:0]++;
        }
        return result;
    }
}
