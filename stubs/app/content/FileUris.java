/*
 * Stand-in for androidx's FileProvider (library on Google's repository, which is not reached
 * here): content://<authority>/<path under the app's cache folder> for a file there, served read
 * only.
 */
package app.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileUris extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = canonicalPath(context.getCacheDir());
        String path = canonicalPath(file);
        if (!path.startsWith(root + File.separator)) throw new IllegalArgumentException("Not in the cache folder: " + file);
        // The path under the cache folder follows the authority directly, with no named segment
        // from path settings as FileProvider adds, and a file outside the cache folder is refused.
        return new Uri.Builder().scheme("content").authority(authority).path(path.substring(root.length())).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Read only: " + uri);
        String root = canonicalPath(getContext().getCacheDir());
        String path = canonicalPath(new File(root, uri.getPath()));
        if (!path.startsWith(root + File.separator)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, where FileProvider answers with a cursor of the file's display name and
        // size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
