/*
 * Owns the app's SQLite database file and its schema through one lazily created SQLiteOpenHelper.
 * getInstance builds the helper from the application context held in AppConstants. The overridden
 * getters hand out handles that each carry an extra reference. On first open the platform calls
 * onCreate or onUpgrade, depending on the stored schema version. DAOs such as FavoritesDao get a
 * handle per operation and close it afterwards.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model2.AppConstants;

public class FileExplorerDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this makes the platform call onUpgrade on existing installs, and onUpgrade only acts
	 * when the new version is 3.
	 */
	private static final int DATABASE_VERSION = 3;
	private static FileExplorerDatabase sharedInstance;

	private FileExplorerDatabase(Context context) {
		super(context, "db.sqlite", null,
				DATABASE_VERSION);
	}

	public static FileExplorerDatabase getInstance() {
		if (sharedInstance == null) {
			// Fails fast when the application context has not been set yet, because the helper
			// cannot be built without one.
			if (AppConstants.appContext == null)
				throw new RuntimeException(
						"sharedDBManager: APPLICATION_CONTEXT is null");
			sharedInstance = new FileExplorerDatabase(
					AppConstants.appContext);
		}
		return sharedInstance;
	}

	/**
	 * Callers close the handle they get when done, from any thread. Each get takes a reference of
	 * its own, so one caller's close does not close the database under another caller.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Takes the same extra reference as getWritableDatabase, so the caller can close a read
		// handle too.
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs for a database that has no schema yet and creates all seven tables in the current
		// layout; IF NOT EXISTS turns the statement into a no-op for any table already present.
		db.execSQL("CREATE TABLE IF NOT EXISTS server_info (" + "id INTEGER PRIMARY KEY, " 
				+ "server_uuid TEXT, " + "protocol_type TEXT, "+ "display_name TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS server_props (" + "id INTEGER PRIMARY KEY, " 
				+ "server_uuid TEXT, " + "key TEXT, "+ "value TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
				+ "id INTEGER PRIMARY KEY, " + "file_is_dir INTEGER, "
				+ "file_name TEXT, "	+ "file_timestamp REAL, " + "file_size INTEGER, "
				+ "file_path TEXT, " + "protocol_type TEXT, "
				+ "server_uuid TEXT, " + "others TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS history ("
				+ "id INTEGER PRIMARY KEY, " + "file_path TEXT, "
				+ "protocol_type TEXT, " + "server_uuid TEXT, "
				+ "timestamp REAL, " + "others TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS ads (" + "id INTEGER PRIMARY KEY, "
				+ "app_id INTEGER UNIQUE, " + "link TEXT, "
				+ "image_name TEXT, " + "version INTEGER, "
				+ "adtype INTEGER, " + "ad_percentage INTEGER, "
				+ "title TEXT, " + "message TEXT, "
				+ "status INTEGER, "	+ "others TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS file_backup_info ("
				+ "id INTEGER PRIMARY KEY, " + "server_uuid TEXT, "
				+ "last_backup_time INTEGER, " + "backup_status TEXT, "
				+ "remote_folder_path TEXT, " + "remote_folder_name TEXT, "
				+ "local_folder_path TEXT UNIQUE, " + "local_folder_name TEXT, "
				+ "uploading_file_name TEXT)");
		
		// Unlike the other tables this one is keyed by a text sync_id, and because
		// local_folder_path is UNIQUE, a local folder can appear in only one sync row.
		db.execSQL("CREATE TABLE IF NOT EXISTS file_sync_info ("
				+ "sync_id TEXT PRIMARY KEY, " + "server_uuid TEXT, "
				+ "last_sync_time INTEGER, " + "sync_status TEXT, "
				+ "remote_folder_path TEXT, " + "remote_folder_name TEXT, "
				+ "local_folder_path TEXT UNIQUE, " + "local_folder_name TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int nVersion) {
		// An install at version 1 or 2 opened at version 3 gains the backup and sync tables. The
		// statements match onCreate, so both paths give these two tables the same layout.
		if (nVersion == 3){
			db.execSQL("CREATE TABLE IF NOT EXISTS file_backup_info ("
					+ "id INTEGER PRIMARY KEY, " + "server_uuid TEXT, "
					+ "last_backup_time INTEGER, " + "backup_status TEXT, "
					+ "remote_folder_path TEXT, " + "remote_folder_name TEXT, "
					+ "local_folder_path TEXT UNIQUE, " + "local_folder_name TEXT, "
					+ "uploading_file_name TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS file_sync_info ("
					+ "sync_id TEXT PRIMARY KEY, " + "server_uuid TEXT, "
					+ "last_sync_time INTEGER, " + "sync_status TEXT, "
					+ "remote_folder_path TEXT, " + "remote_folder_name TEXT, "
					+ "local_folder_path TEXT UNIQUE, " + "local_folder_name TEXT)");
		}
		
	}

}
