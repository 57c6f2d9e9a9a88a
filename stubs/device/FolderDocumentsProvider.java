/*
 * Stand-in for the device's document storage (a host part that Robolectric lacks): a
 * DocumentsProvider backed by a folder of this app's data. Document ids are paths under that
 * folder, starting with its root document "root". Modes are parsed as Android parses them.
 * A run registers FolderDocumentsProvider.Registered under an authority of its choosing.
 */
package device;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String ROOT_ID = "root";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    private File storage;

    @Override
    public boolean onCreate() {
        storage = new File(getContext().getDataDir(), "device_documents");
        return new File(storage, ROOT_ID).mkdirs() || new File(storage, ROOT_ID).isDirectory();
    }

    /** The folder that holds the root document's children. */
    public File rootFolder() {
        return new File(storage, ROOT_ID);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        // One root with four columns. The device's storage also reports free space, an icon and
        // search support, which this root lacks.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID).add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD).add(Root.COLUMN_TITLE, "Device");
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId, fileOf(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = fileOf(parentDocumentId).list();
        if (names == null) throw new FileNotFoundException("Not a folder: " + parentDocumentId);
        Arrays.sort(names);
        for (String name : names) addRow(cursor, parentDocumentId + "/" + name, new File(fileOf(parentDocumentId), name));
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = fileOf(parentDocumentId);
        // The number goes after any extension, so a taken "a.txt" becomes "a.txt (1)", where the
        // device's storage keeps the extension last, as "a (1).txt".
        File created = new File(parent, displayName);
        // A taken name gets a number, as the device's storage does: "name (1)".
        for (int copy = 1; created.exists(); copy++) created = new File(parent, displayName + " (" + copy + ")");
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile();
            if (!made) throw new IOException("Cannot create " + displayName);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return parentDocumentId + "/" + created.getName();
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File before = fileOf(documentId);
        File after = new File(before.getParentFile(), displayName);
        if (after.exists() || !before.renameTo(after)) throw new IllegalStateException("Cannot rename " + documentId + " to " + displayName);
        return documentId.substring(0, documentId.lastIndexOf('/') + 1) + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = fileOf(documentId);
        if (documentId.equals(ROOT_ID) || !deleteTree(file)) throw new IllegalStateException("Cannot delete " + documentId);
    }

    private File fileOf(String documentId) throws FileNotFoundException {
        File file = new File(storage, documentId);
        if (!(documentId.equals(ROOT_ID) || documentId.startsWith(ROOT_ID + "/")) || documentId.contains("/../") || !file.exists()) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return file;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean folder = file.isDirectory();
        // Every file is typed application/octet-stream whatever its extension, and no
        // last-modified time is given. The device's storage guesses the type from the extension
        // and fills that column.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                        | (folder ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }

    /**
     * What a run registers. Robolectric's content resolver calls a provider's pre-Android-O query
     * directly, which every DocumentsProvider refuses; this hands each call to the documents provider
     * in the form that the device's resolver uses.
     */
    public static class Registered extends ContentProvider {
        public final FolderDocumentsProvider documents;

        public Registered() {
            this(new FolderDocumentsProvider());
        }

        protected Registered(FolderDocumentsProvider documents) {
            this.documents = documents;
        }

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            super.attachInfo(context, info);
            ProviderInfo documentsInfo = new ProviderInfo(info);
            documentsInfo.exported = true;
            documentsInfo.grantUriPermissions = true;
            documentsInfo.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            documentsInfo.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            documents.attachInfo(context, documentsInfo);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, new Bundle(), null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return documents.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return documents.update(uri, values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return documents.delete(uri, selection, selectionArgs);
        }
    }
}
