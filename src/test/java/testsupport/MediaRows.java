/*
 * Replaces the media-store content provider in Robolectric tests with one backed by an in-memory
 * SQLite table. install() registers the provider under MediaStore.AUTHORITY, which runs onCreate
 * and sets the shared static database. add() then inserts rows straight into that table, so
 * install() must run before add(). Queries on any URI read that one table, deletes remove the row
 * whose id ends the URI, and insert, update and type lookups do nothing.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store for tests: a provider under the "media" authority whose files table
 * (the columns the program reads) lives in an in-memory database; {@link #add} indexes a file.
 */
public class MediaRows extends ContentProvider {
    private static SQLiteDatabase db;

    public static void install() {
        Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY);
    }

    public static void add(File file, int mediaType, String mimeType) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Files.FileColumns.SIZE, file.length());
        // The store keeps modification time in seconds, so milliseconds are divided by 1000; for
        // example 1700000000123 becomes 1700000000.
        row.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        row.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        db.insert("files", null, row);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, and each install replaces the static one, so
        // rows from an earlier install are gone.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
                + " date_modified INTEGER, _data TEXT, media_type INTEGER, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("files", projection, selection, args, null, null, order);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only the id at the end of the URI picks the row, and the selection and args passed in
        // are not used; for example ".../files/7" deletes the row with _id 7.
        return db.delete("files", "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
