/*
 * Manages the opening books kept in a "polyglot_books" folder under the app's private files
 * directory. It lists the stored books, sends each lookup to the CTG or Polyglot reader by file
 * extension, and imports books from content URIs. An import streams the source to a temporary or
 * staging location with a size cap and a cancellation check, validates the copy, then renames it
 * into the folder. The stored name is a sanitized base plus a random 8-character suffix. get
 * gatekeeps both names() and lookups, and ctgBooks groups a picked folder's files through
 * CtgTriplets.
 */
package org.lansator.mobile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class BookStore {
    final Context context;
    final File folder;

    BookStore(Context context) {
        this.context = context;
        folder = new File(context.getFilesDir(), "polyglot_books");
    }

    File get(String name) {
        // The pattern allows only letters, digits, underscore, dot, space and hyphen, 1–180
        // characters before a .bin or .ctg suffix, so no path separator can appear. The ".." check
        // also rejects names like "a..b.bin", and null means "no such book".
        if (name == null || !name.matches("[A-Za-z0-9_. -]{1,180}\\.(bin|ctg)") || name.contains("..")) return null;
        File file = new File(folder, name);
        // A .ctg file counts only when CtgBook.complete accepts it. A .bin file only has to exist
        // as a regular file.
        return file.isFile() && (!name.endsWith(".ctg") || CtgBook.complete(file)) ? file : null;
    }

    String[] names() {
        // Uses get as the filter, so the list holds exactly the names get accepts. The .ctb and
        // .cto companions, .part temp files and staging folders fail the pattern.
        String[] names = folder.list((dir, name) -> get(name) != null);
        // list returns null when the folder is missing or unreadable, for example before the first
        // import.
        if (names == null) return new String[0];
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    static String format(String name) { return name.endsWith(".ctg") ? "CTG" : "Polyglot"; }

    List<PolyglotBook.Choice> lookup(File file, ChessPosition position) throws java.io.IOException {
        // Any name not ending in .ctg goes to the Polyglot reader.
        return file.getName().endsWith(".ctg") ? CtgBook.lookup(file, position) : PolyglotBook.lookup(file, position);
    }

    String importCtg(List<Uri> uris) throws java.io.IOException {
        // The three URIs must be one .ctg, one .ctb and one .cto sharing a base name, compared
        // case-insensitively. A non-null result from put reveals a repeated extension.
        if (uris.size() != 3) throw new java.io.IOException("Select exactly the matching .ctg, .ctb and .cto files together");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException("Cannot create book folder");
        Map<String, Uri> byExtension = new HashMap<>();
        String base = null;
        for (Uri uri : uris) {
            String name = displayName(uri);
            int dot = name.lastIndexOf('.');
            // dot < 1 rejects both a name with no dot and a name whose only dot comes first, such
            // as ".ctg".
            if (dot < 1) throw new java.io.IOException("Missing CTG file extension");
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String currentBase = name.substring(0, dot);
            if (!Arrays.asList("ctg", "ctb", "cto").contains(extension) || byExtension.put(extension, uri) != null
                    || (base != null && !base.equalsIgnoreCase(currentBase))) throw new java.io.IOException("Choose one matching CTG, CTB and CTO set with the same base name");
            base = currentBase;
        }
        // For example, "My/Book..v2" becomes "My_Book..v2" and then "My_Book_v2". The base is
        // capped at 110 characters, so with the suffix and extension the stored name stays within
        // get's 180-character limit.
        String safe = base.replaceAll("[^A-Za-z0-9_. -]", "_").replace("..", "_").trim();
        if (safe.isEmpty()) safe = "Book";
        if (safe.length() > 110) safe = safe.substring(0, 110);
        String stored = safe + "-" + UUID.randomUUID().toString().substring(0, 8);
        // Components are copied into a staging folder and only moved into place once the set validates.
        File staging = new File(folder, "import-" + UUID.randomUUID());
        // mkdir fails if the randomly named staging entry already exists.
        if (!staging.mkdir()) throw new java.io.IOException("Cannot stage CTG book");
        List<File> completed = new ArrayList<>();
        boolean ready = false;
        try {
            for (String extension : new String[] {"ctg", "ctb", "cto"}) {
                try (InputStream in = context.getContentResolver().openInputStream(byExtension.get(extension));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(staging, stored + "." + extension)))) {
                    if (in == null) throw new java.io.IOException("Cannot read " + extension);
                    byte[] buffer = new byte[65_536];
                    int read;
                    long total = 0;
                    // 8L << 30 is 8 GiB per component. The total is checked before each write, so
                    // an oversized source stops without writing the buffer that crossed the limit.
                    final long maxComponentBytes = 8L << 30;
                    while ((read = in.read(buffer)) != -1) {
                        // Checking the interrupt flag between 64 KiB reads lets the caller cancel
                        // a long copy.
                        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("Import cancelled");
                        if ((total += read) > maxComponentBytes) throw new java.io.IOException("CTG component exceeds 8 GiB");
                        out.write(buffer, 0, read);
                    }
                }
            }
            // Validation runs on the staged set before anything appears in the book folder.
            CtgBook.validate(new File(staging, stored + ".ctg"));
            // The .ctg, the only name in the set that get accepts, is moved last, so companions
            // are already in place when it becomes visible.
            for (String extension : new String[] {"ctb", "cto", "ctg"}) {
                File target = new File(folder, stored + "." + extension);
                // An existing target fails the import instead of being replaced.
                if (target.exists() || !new File(staging, target.getName()).renameTo(target)) throw new java.io.IOException("Cannot store CTG set");
                completed.add(target);
            }
            ready = true;
            return stored + ".ctg";
        } finally {
            // Staging is always emptied and removed. If the import did not reach ready, the files
            // already moved are deleted too, leaving no partial set.
            File[] files = staging.listFiles();
            if (files != null) for (File file : files) file.delete();
            staging.delete();
            if (!ready) for (File file : completed) file.delete();
        }
    }

    String displayName(Uri uri) throws java.io.IOException {
        // Any query failure, null cursor, empty result or null name becomes an IOException.
        // importBook instead falls back to a default name.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception e) {
            throw new java.io.IOException("Cannot identify selected document", e);
        }
        throw new java.io.IOException("Cannot identify selected document");
    }

    List<CtgTriplets.Group<Uri>> ctgBooks(Uri tree) throws java.io.IOException {
        CtgTriplets<Uri> triplets = new CtgTriplets<>();
        // Only direct children of the picked tree root are listed, not subfolders.
        Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, android.provider.DocumentsContract.getTreeDocumentId(tree));
        String[] columns = {android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                OpenableColumns.DISPLAY_NAME, android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) throw new java.io.IOException("Cannot read the selected folder");
            while (cursor.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("Folder scan cancelled");
                String id = cursor.getString(0), name = cursor.getString(1), mime = cursor.getString(2);
                // Directories and rows without an id are skipped. Each remaining file's name and
                // document URI go to CtgTriplets for grouping.
                if (id != null && !android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mime))
                    triplets.add(name, android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, id));
            }
        }
        return triplets.list();
    }

    String importBook(Uri uri) throws java.io.IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException("Cannot create book folder");
        // This default is kept when the provider gives no display name. Query errors are
        // swallowed, so the default still passes the .bin check.
        String original = "Opening book.bin";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                original = cursor.getString(0);
        } catch (Exception ignored) {}
        if (!original.toLowerCase(Locale.ROOT).endsWith(".bin")) throw new java.io.IOException("Choose a Polyglot .bin file");
        String safe = original.substring(0, original.length() - 4).replaceAll("[^A-Za-z0-9_. -]", "_").replace("..", "_").trim();
        if (safe.isEmpty()) safe = "Book";
        if (safe.length() > 110) safe = safe.substring(0, 110);
        String stored = safe + "-" + UUID.randomUUID().toString().substring(0, 8) + ".bin";
        // The temp file is created inside the book folder so the final renameTo stays within one
        // directory.
        File part = File.createTempFile("book-", ".part", folder);
        try {
            try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
                if (in == null) throw new java.io.IOException("Cannot read selected file");
                byte[] buffer = new byte[65_536];
                int read;
                long total = 0;
                // 2L << 30 is 2 GiB.
                final long maxBookBytes = 2L << 30;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("Import cancelled");
                    if ((total += read) > maxBookBytes) throw new java.io.IOException("Book exceeds 2 GiB limit");
                    out.write(buffer, 0, read);
                }
            }
            PolyglotBook.validate(part);
            File target = new File(folder, stored);
            if (target.exists() || !part.renameTo(target)) throw new java.io.IOException("Cannot store book");
        } finally { part.delete(); }
        return stored;
    }
}
