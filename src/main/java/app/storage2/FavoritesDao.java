/*
 * Stores, lists and looks up favourite remote files in the favorites table, matching entries by
 * normalized path plus server id. Each method takes its own handle from the FileExplorerDatabase
 * singleton and closes it in finally, which releases only the reference that call acquired.
 * Database errors are logged and swallowed. Callers then see a no-op, an empty or partial list, or
 * false rather than an exception.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model2.FileEntry;
import app.model2.ProtocolType;

import app.util.MediaTypes;

public abstract class FavoritesDao {
	/**
	 * No duplicate check is made, so adding the same file twice stores two rows; removeFavorite
	 * deletes all of them, and isFavorite stays true while any remain.
	 */
	public static void addFavorite(FileEntry remoteFile){
		if (remoteFile == null)
			return;
		SQLiteDatabase db = null;
		db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("file_path", remoteFile.getNormalizedPath());
			cv.put("file_timestamp", remoteFile.getLastModified());
			cv.put("file_name", remoteFile.getName());
			cv.put("file_is_dir", remoteFile.isFolder() ? 1 : 0);
			cv.put("file_size", remoteFile.getSize());
			cv.put("server_uuid", remoteFile.getServerId());
			// Stored as the enum name so that getFavorites can map it back with valueOf.
			cv.put("protocol_type", remoteFile.getProtocolType().toString());
			db.insert("favorites", null, cv);
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static void removeFavorite(FileEntry remoteFile){
		if (remoteFile == null)
			return;
		SQLiteDatabase db = null;
		db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			db.delete("favorites", "file_path=? and server_uuid=?",
					new String[] { remoteFile.getNormalizedPath(),
							remoteFile.getServerId() });
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static List<FileEntry> getFavorites() {
		Cursor cursor = null;
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
		List<FileEntry> favorites = new ArrayList<FileEntry>();
		// Highest id first; with SQLite's rowid-style integer keys that is normally the most
		// recently added favourite.
		cursor = db.query("favorites", null, null,null, null, null, "id DESC");
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Each row has its own try, so a row that fails to map is logged and skipped
					// while the rest are still returned. For example, an unknown or null
					// protocol_type makes valueOf throw.
					try {
						FileEntry entry = new FileEntry();
						String serverID = cursor.getString(cursor.getColumnIndex("server_uuid"));
						entry.setServerId(serverID);
						String protocolName = cursor.getString(cursor.getColumnIndex("protocol_type"));
						entry.setProtocolType(ProtocolType.valueOf(protocolName));
						String path = cursor.getString(cursor.getColumnIndex("file_path"));
						entry.setPath(path);
						String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
						entry.setName(fileName);
						int isDir = cursor.getInt(cursor.getColumnIndex("file_is_dir"));
						// Only the stored value 1 means folder; 0 or any other value reads as a
						// file.
						if (isDir == 1) {
							entry.setFolder(true);
						} else {
							entry.setFolder(false);
						}
						long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
						entry.setSize(fileSize);
						long fileTimestamp = cursor.getLong(cursor.getColumnIndex("file_timestamp"));
						entry.setLastModified(fileTimestamp);
						favorites.add(entry);
					} catch (Exception e) {
						MediaTypes.logException(e);
					}
				}
			}
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			// If the cursor is null, close throws here, and the catch keeps that from escaping so
			// the list is still returned.
			try {
				cursor.close();
			} catch (Exception e2) {
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		return favorites;
	}

	public static boolean isFavorite(FileEntry remoteFile) {
		if (remoteFile == null)
			return false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean isFavorite = false;
		db = FileExplorerDatabase.getInstance().getReadableDatabase();
		try {
			cursor = db.query("favorites", new String[]{"id"}, "file_path=? and server_uuid=?",
							new String[] {  remoteFile.getNormalizedPath(), remoteFile.getServerId() },
					null, null, null);
			// One matching row is enough; only id is fetched because presence is all that matters.
			if (cursor.moveToNext()) {
		        isFavorite = true;
			}
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		return isFavorite;
	}
}
