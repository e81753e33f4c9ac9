/*
 * Creates the per-sync SQLite file that records file listings for one sync, in a local table and a
 * remote table, each indexed on both local and remote path so entries can be matched from either
 * side.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {
	public SyncDatabaseHelper(final Context context, final SyncInfo syncInfo) {
		// The file name comes from SyncInfo.getDbName, so each sync gets its own database; the
		// schema version is 1.
		super(context, syncInfo.getDbName(), null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS local_items (id INTEGER PRIMARY KEY, name TEXT, remote_path TEXT, local_path TEXT, is_dir INTEGER, file_size INTEGER, timestamp INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS local_items_path_idx ON local_items (local_path)");
		db.execSQL("CREATE INDEX IF NOT EXISTS local_items_remote_path_idx ON local_items (remote_path)");
		// Remote rows also keep the parent's remote path, a column that local rows lack.
		db.execSQL("CREATE TABLE IF NOT EXISTS remote_items (id INTEGER PRIMARY KEY, name TEXT, remote_path TEXT, local_path TEXT, parent_remote_path TEXT, is_dir INTEGER, file_size INTEGER, timestamp INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS remote_items_local_path_idx ON remote_items (local_path)");
		db.execSQL("CREATE INDEX IF NOT EXISTS remote_items_path_idx ON remote_items (remote_path)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}
}
