/*
 * A read-only ContentProvider that serves one cached APK file under a single fixed content URI.
 * Every entry point except onCreate passes the URI to require first, so any other URI raises a
 * SecurityException. openFile hands out a read-only descriptor, query reports the name and size
 * that opening apps ask for, and insert, update and delete always throw.
 */
package br.com.fenrania.familyrage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://br.com.fenrania.familyrage.updates/update.apk");

    /**
     * This is static so code without a provider instance can resolve the same cache path.
     */
    static File file(Context context) {
        return new File(context.getCacheDir(), "verified-update.apk");
    }

    static void require(Uri uri) {
        if (!URI.equals(uri)) throw new SecurityException("Invalid update URI");
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        require(uri);
        // This is the standard Android package-archive MIME type.
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        require(uri);
        // Only the exact mode "r" is accepted; "w", "rw" and the others throw.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        // If the cache file does not exist, open throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        require(uri);
        // A null projection defaults to the two OpenableColumns fields.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Exactly one row is returned, and any column that is not recognised stays null. SIZE
            // comes from File.length, which is 0 when the file is absent.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "NomadX.apk";
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file(getContext()).length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
