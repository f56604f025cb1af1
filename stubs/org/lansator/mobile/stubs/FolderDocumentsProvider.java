/*
 * Serves a folder the test owns as a documents provider under Robolectric, with helpers that build
 * the result Intents a picker would return. install attaches the provider, registers Front under
 * AUTHORITY to forward queries and opens to it, and records it as the provider every static helper
 * uses. normalize drops empty and "." parts and rejects "..". fileFor and idFor use it to map
 * document IDs to and from files under the canonical root.
 */
package org.lansator.mobile.stubs;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

/**
 * TEST STAND-IN for the device's storage and the system document picker (Storage Access
 * Framework). It is not app code and never ships.
 *
 * <p>On a device, ACTION_OPEN_DOCUMENT, ACTION_CREATE_DOCUMENT and ACTION_OPEN_DOCUMENT_TREE hand
 * the user to the system picker, which answers with a content:// URI served by a storage provider.
 * Robolectric has neither. This class is a small {@link DocumentsProvider} over a real folder
 * ({@link File}) that the test owns: the test plays the picker by writing files under that folder,
 * and delivering a document or tree URI of this provider as the activity result, e.g.
 *
 * <pre>
 *   FolderDocumentsProvider.install(folder);                       // in @Before
 *   Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
 *   shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
 *           FolderDocumentsProvider.pickedDocument("games.pgn"));  // or createdDocument / pickedTree ...
 * </pre>
 *
 * <p>Document IDs are paths relative to the folder with '/' separators ("a.pgn", "books/x.ctg");
 * the folder itself has the ID {@link #ROOT_DOCUMENT_ID} ("."). Columns served: document ID,
 * display name, size, MIME type, flags, last modified. Documents open as ParcelFileDescriptors on
 * the real file with {@link ParcelFileDescriptor#parseMode} semantics, as a device's local storage
 * provider does: "r" reads; "w" writes from the start without truncating (so does
 * {@code openOutputStream(uri)}, as on Android 10+ devices); "wt" truncates; "wa" appends; "rw"
 * reads and writes; "rwt" truncates. createDocument makes a file or folder.
 *
 * <p>Robolectric's ContentResolver shadow calls the five-argument
 * {@code ContentProvider.query(uri, projection, selection, args, sortOrder)}, which
 * DocumentsProvider makes final and refuses ("Pre-Android-O query format not supported"). So
 * {@link #install} attaches the DocumentsProvider itself (passing its exported /
 * grantUriPermissions / MANAGE_DOCUMENTS checks) and registers under {@link #AUTHORITY} a thin
 * {@link Front} provider that forwards queries, opens, getType and call to it through the
 * DocumentsProvider entry points a device uses. Robolectric forgets registered providers after
 * each test, so call {@link #install} in every test (e.g. in {@code @Before}).
 */
public final class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "org.lansator.mobile.stubs.documents";
    public static final String ROOT_ID = "folder";
    public static final String ROOT_DOCUMENT_ID = ".";

    /** The provider registered by the latest {@link #install}; the static helpers use its folder. */
    private static FolderDocumentsProvider installed;

    private final File root;

    public FolderDocumentsProvider(File root) {
        try { this.root = root.getCanonicalFile(); } catch (IOException e) { throw new IllegalArgumentException(e); }
    }

    // ---- test-side helpers -------------------------------------------------------------------

    /**
     * Serves {@code folder} (created if missing) under {@link #AUTHORITY} for the current
     * Robolectric test and returns the provider.
     */
    public static FolderDocumentsProvider install(File folder) {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("Cannot create " + folder);
        FolderDocumentsProvider provider = new FolderDocumentsProvider(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ProviderInfo front = new ProviderInfo();
        front.authority = AUTHORITY;
        front.exported = true;
        front.grantUriPermissions = true;
        ContentProviderController.of(new Front(provider)).create(front);
        installed = provider;
        return provider;
    }

    /** The folder behind the installed provider. */
    public static File folder() { return current().root; }

    /** The real file behind a relative path of the installed provider's folder. */
    public static File file(String relativePath) { return new File(current().root, normalize(relativePath)); }

    /** content://AUTHORITY/document/ID for a file or folder given by its path relative to the folder. */
    public static Uri documentUri(String relativePath) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, idOf(relativePath));
    }

    /** content://AUTHORITY/tree/ID: what ACTION_OPEN_DOCUMENT_TREE returns for a folder ("" = the root). */
    public static Uri treeUri(String relativeFolder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(relativeFolder));
    }

    /** The picker's answer to ACTION_OPEN_DOCUMENT: the document URI of an existing file, with read/write grants. */
    public static Intent pickedDocument(String relativePath) {
        if (!file(relativePath).isFile()) throw new IllegalArgumentException("No such file: " + relativePath);
        return granted(new Intent().setData(documentUri(relativePath)));
    }

    /**
     * The picker's answer to ACTION_CREATE_DOCUMENT: like the system picker it creates the empty
     * file first (folders on the way too), then returns its URI. An existing file is emptied, as
     * when the user confirms replacing it.
     */
    public static Intent createdDocument(String relativePath) {
        File file = file(relativePath);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            new java.io.FileOutputStream(file).close();
        } catch (IOException e) { throw new IllegalStateException(e); }
        return granted(new Intent().setData(documentUri(relativePath)));
    }

    /** The picker's answer to ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE: one ClipData item per file. */
    public static Intent pickedDocuments(String... relativePaths) {
        if (relativePaths.length == 0) throw new IllegalArgumentException("No paths");
        ClipData clip = null;
        for (String path : relativePaths) {
            if (!file(path).isFile()) throw new IllegalArgumentException("No such file: " + path);
            Uri uri = documentUri(path);
            if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent intent = new Intent(); intent.setClipData(clip);
        return granted(intent);
    }

    /** The picker's answer to ACTION_OPEN_DOCUMENT_TREE for a folder ("" = the root). */
    public static Intent pickedTree(String relativeFolder) {
        if (!file(relativeFolder).isDirectory()) throw new IllegalArgumentException("No such folder: " + relativeFolder);
        return granted(new Intent().setData(treeUri(relativeFolder)))
                .addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    }

    private static Intent granted(Intent intent) {
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private static FolderDocumentsProvider current() {
        if (installed == null) throw new IllegalStateException("FolderDocumentsProvider.install(folder) first");
        return installed;
    }

    // ---- document IDs ----------------------------------------------------------------------

    /** Relative path to document ID: '/'-separated, no empty, "." or ".." parts; "" or "." is the root. */
    private static String idOf(String relativePath) {
        String id = normalize(relativePath);
        return id.isEmpty() ? ROOT_DOCUMENT_ID : id;
    }

    private static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) throw new IllegalArgumentException("Path leaves the folder: " + path);
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return out.toString();
    }

    private File fileFor(String documentId) throws FileNotFoundException {
        String path;
        try { path = normalize(documentId); } catch (IllegalArgumentException e) { throw new FileNotFoundException(documentId); }
        return path.isEmpty() ? root : new File(root, path);
    }

    private String idFor(File file) {
        if (file.equals(root)) return ROOT_DOCUMENT_ID;
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    // ---- DocumentsProvider -----------------------------------------------------------------

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

    @Override public boolean onCreate() { return true; }

    /**
     * Only this one root is offered, and its flags omit search and recents. Search queries
     * therefore reach DocumentsProvider's default, which throws UnsupportedOperationException.
     */
    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, "Test folder")
                .add(Root.COLUMN_DOCUMENT_ID, ROOT_DOCUMENT_ID)
                .add(Root.COLUMN_AVAILABLE_BYTES, root.getUsableSpace());
        return cursor;
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = fileFor(documentId);
        if (!file.exists()) throw new FileNotFoundException("No document " + documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, file);
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File folder = fileFor(parentDocumentId);
        File[] children = folder.listFiles();
        if (!folder.isDirectory() || children == null) throw new FileNotFoundException("No folder " + parentDocumentId);
        Arrays.sort(children); // by name, so scans see a stable order
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        for (File child : children) addRow(cursor, child);
        return cursor;
    }

    /**
     * No row carries FLAG_SUPPORTS_RENAME, and renameDocument is not overridden. A rename
     * therefore reaches DocumentsProvider's default, which throws UnsupportedOperationException.
     */
    private void addRow(MatrixCursor cursor, File file) {
        boolean folder = file.isDirectory();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, idFor(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.equals(root) ? "Test folder" : file.getName())
                .add(Document.COLUMN_SIZE, folder ? null : file.length())
                .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : mimeType(file.getName()))
                .add(Document.COLUMN_FLAGS, folder ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /**
     * Only three extensions map to a type here. Any other name, including common ones such as .png
     * or .zip, is reported as application/octet-stream.
     */
    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        switch (dot < 0 ? "" : lower.substring(dot + 1)) {
            case "pgn": return "application/x-chess-pgn";
            case "txt": return "text/plain";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    @Override public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = normalize(parentDocumentId), child = normalize(documentId);
            return parent.isEmpty() ? !child.isEmpty() : child.startsWith(parent + "/");
        } catch (IllegalArgumentException e) { return false; }
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        File file = fileFor(documentId);
        if (file.isDirectory()) throw new FileNotFoundException("Is a folder: " + documentId);
        if (mode.equals("r") && !file.isFile()) throw new FileNotFoundException("No document " + documentId);
        // parseMode: "r" read, "w"/"wt" write+create+truncate, "wa" append, "rw" read-write+create, "rwt" + truncate.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The MIME type only decides between making a folder and making a file. No extension is added
     * for it, whereas a device's storage provider appends one that matches the type.
     */
    @Override public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File folder = fileFor(parentDocumentId);
        if (!folder.isDirectory()) throw new FileNotFoundException("No folder " + parentDocumentId);
        String name = displayName.replace('/', '_');
        File target = new File(folder, name);
        // Like real providers, an existing name gets a " (n)" suffix before the extension.
        int dot = name.lastIndexOf('.');
        for (int n = 1; target.exists(); n++)
            target = new File(folder, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        boolean made;
        try { made = Document.MIME_TYPE_DIR.equals(mimeType) ? target.mkdir() : target.createNewFile(); }
        catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
        if (!made) throw new FileNotFoundException("Cannot create " + displayName);
        return idFor(target);
    }

    /**
     * File.delete fails on a folder that still holds entries, so deleting such a folder throws
     * FileNotFoundException. A device's storage provider removes the folder's contents first.
     */
    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = fileFor(documentId);
        if (file.equals(root) || !file.delete()) throw new FileNotFoundException("Cannot delete " + documentId);
    }

    /**
     * What Robolectric registers under {@link #AUTHORITY}: forwards to the DocumentsProvider,
     * turning the five-argument query Robolectric's ContentResolver shadow calls into the Bundle
     * query a device's ContentResolver makes.
     */
    public static final class Front extends ContentProvider {
        private final FolderDocumentsProvider documents;

        Front(FolderDocumentsProvider documents) { this.documents = documents; }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return query(uri, projection, selection, selectionArgs, sortOrder, null);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder, CancellationSignal signal) {
            Bundle args = null;
            if (selection != null || selectionArgs != null || sortOrder != null) {
                args = new Bundle();
                if (selection != null) args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                if (selectionArgs != null) args.putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                if (sortOrder != null) args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
            }
            return documents.query(uri, projection, args, signal);
        }

        @Override public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
            return documents.query(uri, projection, queryArgs, signal);
        }

        @Override public String getType(Uri uri) { return documents.getType(uri); }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            return documents.openFile(uri, mode, signal);
        }

        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openAssetFile(uri, mode);
        }

        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            return documents.openAssetFile(uri, mode, signal);
        }

        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            return documents.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }

        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                CancellationSignal signal) throws FileNotFoundException {
            return documents.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        }

        @Override public Bundle call(String method, String arg, Bundle extras) { return documents.call(method, arg, extras); }

        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("insert"); }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("delete"); }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("update");
        }
    }
}
