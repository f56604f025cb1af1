/*
 * An SQLite store of PGN game records, with header fields copied into columns for search and
 * listing. Inserts are keyed by id and ignore rows whose id already exists. page builds one filter
 * clause and uses it for both a total count and a 100-row slice sorted newest stamp first. The
 * schema is version 1, and any other version fails instead of migrating.
 */
package org.lansator.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class GameIndex extends SQLiteOpenHelper {
    static final int PAGE = 100;

    GameIndex(Context context) {
        super(context.getApplicationContext(), "pew_game_library.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        // raw holds the full record text; white, black, eco, opening, result and date are header
        // copies used for search and listing, and stamp sets the listing order.
        database.execSQL("CREATE TABLE games(id TEXT PRIMARY KEY, raw TEXT NOT NULL, white TEXT, black TEXT, eco TEXT, opening TEXT, result TEXT, date TEXT, source TEXT, stamp INTEGER)");
        // The index columns match the ORDER BY stamp DESC,id used in page.
        database.execSQL("CREATE INDEX games_stamp ON games(stamp DESC,id)");
        database.execSQL("CREATE INDEX games_result ON games(result)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int previous, int current) {
        throw new IllegalStateException("Unsupported library version");
    }

    /**
     * Missing headers default to "?" for players and date and to "" for ECO and opening. Returns
     * false when the id already exists, because CONFLICT_IGNORE makes insertWithOnConflict return
     * -1 then. The caller supplies the database handle.
     */
    boolean insert(SQLiteDatabase database, String id, PgnReader.Record record, String source, long stamp) {
        ContentValues values = new ContentValues();
        values.put("id", id); values.put("raw", record.raw); values.put("white", record.tag("White", "?"));
        values.put("black", record.tag("Black", "?")); values.put("eco", record.tag("ECO", ""));
        values.put("opening", record.tag("Opening", "")); values.put("result", record.result);
        values.put("date", record.tag("Date", "?")); values.put("source", source); values.put("stamp", stamp);
        return database.insertWithOnConflict("games", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    boolean exists(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.rawQuery("SELECT 1 FROM games WHERE id=?", new String[]{id})) {
            return cursor.moveToFirst();
        }
    }

    String raw(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT raw FROM games WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(0);
        }
    }

    /**
     * Backslash is escaped first, then % and _, so user text matches literally under ESCAPE '\';
     * e.g. "50%" becomes "%50\%%".
     */
    private static String like(String text) {
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    Page page(String query, String result, int offset) {
        StringBuilder where = new StringBuilder("1=1"); List<String> arguments = new ArrayList<>();
        // The same trimmed pattern is bound five times, once per searched column, so a match in
        // any one of them counts.
        if (!query.trim().isEmpty()) {
            where.append(" AND (white LIKE ? ESCAPE '\\' OR black LIKE ? ESCAPE '\\' OR eco LIKE ? ESCAPE '\\' OR opening LIKE ? ESCAPE '\\' OR source LIKE ? ESCAPE '\\')");
            for (int index = 0; index < 5; ++index) arguments.add(like(query.trim()));
        }
        // An empty result string means no result filter; otherwise the match must be exact.
        if (!result.isEmpty()) { where.append(" AND result=?"); arguments.add(result); }
        int total; SQLiteDatabase database = getReadableDatabase();
        String clause = where.toString(); String[] values = arguments.toArray(new String[0]);
        // The total counts every matching row, while the second query returns at most PAGE rows
        // starting at the offset.
        try (Cursor cursor = database.rawQuery("SELECT count(*) FROM games WHERE " + clause, values)) {
            cursor.moveToFirst(); total = cursor.getInt(0);
        }
        List<Row> rows = new ArrayList<>();
        // Filter values are bound as arguments; only PAGE and the offset, clamped to at least 0,
        // are concatenated. id breaks ties in stamp, so the order stays the same from page to
        // page.
        try (Cursor cursor = database.rawQuery("SELECT id,white,black,eco,opening,result,date,source FROM games WHERE " + clause
                + " ORDER BY stamp DESC,id LIMIT " + PAGE + " OFFSET " + Math.max(0, offset), values)) {
            while (cursor.moveToNext()) rows.add(new Row(cursor));
        }
        return new Page(rows, total);
    }

    static final class Row {
        /**
         * Fields are read by position, so their order must match the SELECT column list in page.
         */
        final String id, white, black, eco, opening, result, date, source;
        Row(Cursor cursor) {
            id = cursor.getString(0); white = cursor.getString(1); black = cursor.getString(2);
            eco = cursor.getString(3); opening = cursor.getString(4); result = cursor.getString(5);
            date = cursor.getString(6); source = cursor.getString(7);
        }
    }

    static final class Page {
        final List<Row> rows; final int total;
        Page(List<Row> rows, int total) { this.rows = rows; this.total = total; }
    }
}
