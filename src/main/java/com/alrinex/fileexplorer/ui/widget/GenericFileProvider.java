/*
 * Exposes local files through a content provider, using each URI's path, minus a leading
 * /fake_home, as the file path. openFile first checks the requested mode against the file's
 * permissions and only then opens a descriptor. query builds a one-row cursor holding name, size
 * and absolute path for whichever of those columns are requested, and getType derives the MIME
 * type from the last path segment. Inserts, updates and deletes always throw
 * UnsupportedOperationException.
 */
package com.alrinex.fileexplorer.ui.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import app.util.MediaTypes;

public class GenericFileProvider extends ContentProvider {
    /**
     * Used when query is given a null projection.
     */
    private static final String[] defaultProjection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"};
    private CancellationSignal cancellationSignal = null;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String filePath = getFilePath(uri);
        // parseMode turns mode strings such as r, w or rw into MODE_* flags and throws
        // IllegalArgumentException for an unknown string.
        int parseMode = ParcelFileDescriptor.parseMode(mode);
        if (canOpenFile(filePath, parseMode)) {
            return ParcelFileDescriptor.open(new File(filePath), parseMode);
        }
        MediaTypes.logDebug("[DEBUG]Cannot open this file directly, ignored. Need check reason.");
        return super.openFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal cancellationSignal) throws FileNotFoundException {
        this.cancellationSignal = cancellationSignal;
        return openFile(uri, mode);
    }

    /**
     * Judges from file permissions whether the mode can succeed. Writing with MODE_CREATE to a
     * missing file needs a writable parent; otherwise reading needs canRead and writing needs
     * canWrite, and any exception gives false.
     */
    private boolean canOpenFile(String filePath, int mode) {
        boolean canOpen = false;
        try {
            File file = new File(filePath);
            // MODE_READ_WRITE is the read-only and write-only bits combined, so an rw mode sets
            // all three flags here.
            boolean isRead = hasFlags(mode, ParcelFileDescriptor.MODE_READ_ONLY);
            boolean isWriteOnly = hasFlags(mode, ParcelFileDescriptor.MODE_WRITE_ONLY);
            boolean isReadWrite = hasFlags(mode, ParcelFileDescriptor.MODE_READ_WRITE);
            boolean isWrite = isWriteOnly || isReadWrite;
            boolean needsRead = isRead || isReadWrite;
            if (isWrite && hasFlags(mode, ParcelFileDescriptor.MODE_CREATE) && !file.exists()) {
                File parent = file.getParentFile();
                canOpen = parent != null && parent.canWrite();
            } else if (!needsRead || file.canRead()) {
                canOpen = !isWrite || file.canWrite();
            }
        } catch (Exception exception) {
            // any failure means the file cannot be opened
        }
        return canOpen;
    }

    /**
     * Keeps the first length entries, dropping the unfilled slots left by skipped columns.
     */
    private static Object[] truncateObjects(Object[] objects, int length) {
        Object[] objArr = new Object[length];
        System.arraycopy(objects, 0, objArr, 0, length);
        return objArr;
    }

    private static String[] truncateStrings(String[] strings, int length) {
        String[] result = new String[length];
        System.arraycopy(strings, 0, result, 0, length);
        return result;
    }

    // strips the "/fake_home" prefix from the decoded path
    private String getFilePath(Uri uri) {
        String decode = uri.getPath();
        // For /fake_home/sdcard/a.txt, substring(10) removes the ten-character prefix and leaves
        // /sdcard/a.txt.
        return decode.startsWith("/fake_home") ? decode.substring(10) : decode;
    }

    private boolean hasFlags(int input, int mask) {
        // True only when every bit of mask is also set in input.
        return (input & mask) == mask;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the last path segment alone, without opening the file.
        return MediaTypes.getMimeType(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        int next;
        if (columns == null) {
            columns = defaultProjection;
        }
        File file = new File(getFilePath(uri));
        String[] columnNames = new String[columns.length];
        Object[] objects = new Object[columns.length];
        int length = columns.length;
        int count = 0;
        for (int index = 0; index < length; index++) {
            String column = columns[index];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columnNames[count] = OpenableColumns.DISPLAY_NAME;
                next = count + 1;
                objects[count] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columnNames[count] = OpenableColumns.SIZE;
                next = count + 1;
                // File.length returns 0 for a missing file, so a missing file still produces a
                // row.
                objects[count] = Long.valueOf(file.length());
            } else if ("_data".equals(column)) {
                columnNames[count] = "_data";
                next = count + 1;
                objects[count] = file.getAbsolutePath();
            } else {
                // unsupported columns are skipped
                continue;
            }
            count = next;
        }
        String[] columnStrings = truncateStrings(columnNames, count);
        Object[] columnObjects = truncateObjects(objects, count);
        MatrixCursor matrixCursor = new MatrixCursor(columnStrings, 1);
        matrixCursor.addRow(columnObjects);
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
