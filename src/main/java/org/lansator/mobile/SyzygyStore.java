/*
 * Keeps tablebases in three folders under the app's files directory: builtin tables restored from
 * the APK assets, tables imported from a user-picked folder, and a separate folder whose path is
 * handed out when tables are turned off. ensureBuiltin checks every builtin file against a bundled
 * manifest and recopies any that are missing or differ; path and importFolder both run it first.
 * importFolder copies tables from a storage-access tree into imported, skipping names already
 * present.
 */
package org.lansator.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

final class SyzygyStore {
    final File builtin, imported, disabled;
    private final Context context;

    SyzygyStore(Context c) {
        context = c.getApplicationContext();
        File root = new File(context.getFilesDir(), "syzygy");
        builtin = new File(root, "builtin");
        imported = new File(root, "imported");
        disabled = new File(root, "disabled");
    }

    String path(boolean enabled) throws Exception {
        // The disabled folder is created on every call, even when enabled.
        if (!disabled.isDirectory() && !disabled.mkdirs())
            throw new IOException("Cannot create Syzygy directory");
        if (!enabled) return disabled.getAbsolutePath();
        ensureBuiltin();
        if (!imported.isDirectory() && !imported.mkdirs())
            throw new IOException("Cannot create import directory");
        // The two folders form one ':'-separated search path.
        return builtin.getAbsolutePath() + ':' + imported.getAbsolutePath();
    }

    void ensureBuiltin() throws Exception {
        int n = 0;
        AssetManager am = context.getAssets();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                am.open("syzygy/manifest.txt"), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                // Each line is 'hash size name' split on single spaces. Any malformed line,
                // including a blank one (which splits to one field), aborts the whole check, and a
                // non-numeric size makes parseLong throw NumberFormatException.
                String[] p = l.split(" ");
                if (p.length != 3 || !p[0].matches("[0-9a-f]{64}") ||
                        !SyzygyFiles.validName(p[2])) {
                    throw new IOException("Invalid bundled manifest");
                }
                long expect = Long.parseLong(p[1]);
                File out = new File(builtin, p[2]);
                // Each existing file is fully re-hashed on every call; a wrong size, header or
                // hash triggers a copy with replace set, so the fresh copy overwrites atomically.
                if (!SyzygyFiles.looksValid(out, p[2], expect) ||
                        !SyzygyFiles.sha(out).equals(p[0])) {
                    try (InputStream in = am.open("syzygy/" + p[2])) {
                        SyzygyFiles.copy(in, out, expect, p[0], true);
                    }
                }
                n++;
            }
        }
        // n counts every line, recopied or not, so the manifest must list exactly 70 tables.
        if (n != 70) throw new IOException("Expected 70 bundled tables, found " + n);
    }

    int[] importedCounts() {
        int w = 0, z = 0;
        File[] files = imported.listFiles();
        if (files != null) {
            for (File f : files) {
                try {
                    // Passing -1 skips the exact-length match; names ending in w count toward the
                    // first total and every other passing file toward the second, while unreadable
                    // files are left out.
                    if (SyzygyFiles.looksValid(f, f.getName(), -1)) {
                        if (f.getName().endsWith("w")) w++;
                        else z++;
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return new int[]{w, z};
    }

    static final class ImportResult {
        int copied, skipped, failed;
        long bytes;
        /**
         * Empty means no failure has been recorded; only the first failure's message is kept.
         */
        String firstError = "";

        String summary() {
            return "Imported " + copied + " files • " + skipped +
                    " already installed • " + failed + " failed" +
                    (firstError.isEmpty() ? "" : "\n" + firstError);
        }
    }

    ImportResult importFolder(Uri tree) throws Exception {
        ensureBuiltin();
        ContentResolver cr = context.getContentResolver();
        // Only the direct children of the picked folder are listed; subfolders are not searched.
        Uri docs = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE};
        ImportResult result = new ImportResult();
        int seen = 0;
        try (Cursor c = cr.query(docs, cols, null, null, null)) {
            if (c == null) throw new IOException("Unable to read selected folder");
            while (c.moveToNext()) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Cancelled");
                String id = c.getString(0), name = c.getString(1);
                // Other names are ignored and do not count toward seen.
                if (!SyzygyFiles.validName(name)) continue;
                seen++;
                // A provider without a size gives -1, which turns off the size checks in copy.
                long expected = c.isNull(2) ? -1 : c.getLong(2);
                File out = new File(imported, name);
                // Names already in builtin or imported are counted as skipped rather than
                // overwritten.
                if (new File(builtin, name).isFile() || out.exists()) {
                    result.skipped++;
                    continue;
                }
                try (InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, id))) {
                    if (in == null) throw new IOException("Could not open " + name);
                    result.bytes += SyzygyFiles.copy(in, out, expected, null, false);
                    result.copied++;
                } catch (Exception e) {
                    // Cancellation is rethrown to end the whole import; any other error only marks
                    // this file as failed, and the loop goes on.
                    if (e instanceof InterruptedIOException) throw e;
                    result.failed++;
                    if (result.firstError.isEmpty()) {
                        result.firstError = name + ": " + e.getMessage();
                    }
                }
            }
        }
        // Thrown only when no child had a valid table name; a folder whose tables were all skipped
        // or failed still returns a result.
        if (seen == 0) throw new IOException("No .rtbw or .rtbz files in selected folder");
        return result;
    }
}
