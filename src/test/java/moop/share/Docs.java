/*
 * Stands in for the system's document picker in tests: a documents provider over real files,
 * whose document ids are the files' paths.
 */
package moop.share;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Document ids are absolute file paths, so each lookup turns the id straight into a File and no
 * table of ids is kept.
 */
public class Docs extends DocumentsProvider {
    static final String AUTH = "moop.share.test.docs";
    /**
     * Default projection, used whenever a caller passes null.
     */
    private static final String[] COLS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    static void register() {
        ProviderInfo pi = new ProviderInfo();
        pi.authority = AUTH;
        pi.exported = true;
        pi.grantUriPermissions = true;
        // DocumentsProvider's attachInfo throws unless the provider is exported, grants URI
        // permissions and guards both read and write with MANAGE_DOCUMENTS, so all four fields are
        // set before create.
        pi.readPermission = pi.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(Docs.class).create(pi);
    }

    /**
     * The id is the path itself: a file at /sdcard/Music/song.mp3 gets that very string as its
     * document id.
     */
    static Uri doc(File f) { return DocumentsContract.buildDocumentUri(AUTH, f.getPath()); }
    static Uri tree(File f) { return DocumentsContract.buildTreeDocumentUri(AUTH, f.getPath()); }

    @Override public boolean onCreate() { return true; }

    /** Robolectric's resolver hands this form on as it is; Android turns it into the Bundle one. */
    @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort, CancellationSignal s) {
        // Passes a null Bundle to the Bundle form of query, which the DocumentsProvider base class
        // dispatches by URI to queryDocument or queryChildDocuments.
        return query(uri, p, (android.os.Bundle) null, s);
    }
    /**
     * No roots are offered; files are reached only through the doc and tree URIs built above.
     */
    @Override public Cursor queryRoots(String[] p) { return new MatrixCursor(COLS); }

    @Override public Cursor queryDocument(String id, String[] p) {
        MatrixCursor c = new MatrixCursor(p != null ? p : COLS);
        row(c, new File(id));
        return c;
    }

    @Override public Cursor queryChildDocuments(String id, String[] p, String sort) {
        MatrixCursor c = new MatrixCursor(p != null ? p : COLS);
        for (File f : new File(id).listFiles()) row(c, f);
        return c;
    }

    /**
     * A prefix test with a trailing slash: /a/b/c is a child of /a/b, but /a/bc is not.
     */
    @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s)
            throws FileNotFoundException {
        // The file is opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static void row(MatrixCursor c, File f) {
        // Folders get the directory MIME type so a picker can descend into them; each file is
        // typed as generic bytes, with flags 0.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_FLAGS, 0);
    }
}
