/*
 * Serves the one verified update APK read-only at a single fixed content URI, so the package
 * installer can open the file UpdateController stores in the cache. Each entry point checks the
 * URI first, and every write operation throws.
 */
package io.torlania.mobile.updates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Scheme, authority and encoded path must match exactly, and any query or fragment is
     * rejected, so any other URI throws instead of reaching the file.
     */
    private void validate(Uri uri) {
        if (!"content".equals(uri.getScheme()) || !"io.torlania.mobile.payhip.updates".equals(uri.getAuthority())
                || !"/verified.apk".equals(uri.getEncodedPath()) || uri.getQuery() != null || uri.getFragment() != null) {
            throw new SecurityException("Invalid update URI");
        }
    }

    @Override
    public String getType(Uri uri) {
        validate(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        validate(uri);
        // Only the exact mode "r" is served; "w", "rw" and the like fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(UpdateController.apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        validate(uri);
        // A null projection gives name and size; requested columns the provider does not know stay
        // null in the row.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = "TorlaNia-update.apk";
            else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = UpdateController.apk(getContext()).length();
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only serves the file, so inserts, deletes and updates are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
