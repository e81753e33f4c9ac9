/*
 * Keeps a local_items table in the SQLite database from the shared SyncDatabaseHelper. Each row
 * ties a local item's name and normalized local path to a normalized remote path, a folder flag, a
 * size and a modification time. Every public method gets a database from the helper, runs one
 * insert, delete, query or update, logs any exception through MediaTypes.logException and closes
 * the database in a finally block. Calls therefore need no set-up order and share only the helper.
 * Rows are keyed on the normalized path plus the folder flag, and failures come back as false or
 * null rather than as thrown exceptions.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.model2.FileEntry;
import app.util.MediaTypes;

public class LocalItemStore {

	/**
	 * Source of database handles; each method opens a handle and closes it again within the same
	 * call.
	 */
	private SyncDatabaseHelper dbHelper;
	
	
	public LocalItemStore(SyncDatabaseHelper dbHelper) {
		super();
		this.dbHelper = dbHelper;
	}
	
	
	/**
	 * Stores a new row whose name, folder flag, size and time come from the local entry and whose
	 * remote_path comes from the remote entry; returns true only when SQLite reports a new row id.
	 */
	public boolean insertItem(FileEntry localEntry, FileEntry remoteEntry) {
	    boolean returnValue = false;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
	        ContentValues insertValues = new ContentValues();
	        insertValues.put("name", localEntry.getName());
	        insertValues.put("local_path", localEntry.getNormalizedPath());
	        insertValues.put("remote_path", remoteEntry.getNormalizedPath());
	        // ContentValues keeps the boolean, which SQLite stores as 1 or 0; the lookups below
	        // compare against the strings "1" and "0" for that reason.
	        insertValues.put("is_dir", localEntry.isFolder());
	        insertValues.put("file_size", localEntry.getSize());
	        insertValues.put("timestamp", localEntry.getLastModified());
	        long ret = db.insert("local_items", null, insertValues);
	        
	        // insert reports a failure, such as a constraint violation, as -1 instead of throwing.
	        if (ret != -1) {
	        	returnValue = true;
	        }
	    } catch (Exception e) {
			MediaTypes.logException(e);
		}
	    finally {
	        db.close();
	    }
	    return returnValue;
	}
	
	
	public boolean deleteItem(FileEntry localEntry) {
	    boolean returnValue = false;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {

	    	// Matching on is_dir as well keeps a file and a folder with the same path apart:
	    	// deleting a file at path p uses the arguments {p, "0"} and leaves a folder row at p
	    	// untouched.
	    	int ret = db.delete("local_items", "local_path=? AND is_dir=?", new String[]{localEntry.getNormalizedPath(), localEntry.isFolder() ? "1" : "0"});
			// True when at least one row was removed; zero matches give false.
			if (ret >= 1) {
				returnValue = true;
			}
		} catch (Exception e) {
			MediaTypes.logException(e);
		}
	    finally {
	        db.close();
	    }
	    return returnValue;
	}
	
	
	/**
	 * Looks up a row by the entry's normalized local path and folder flag; returns null when
	 * nothing matches or the query throws.
	 */
	public FileEntry findByLocalPath(FileEntry localEntry) {
	    FileEntry returnValue = null;
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try {

		    Cursor cursor = db.query("local_items",
		        new String[]{"name", "remote_path", "local_path", "is_dir", "file_size", "timestamp"},
		        "local_path=? AND is_dir=?",
		        new String[]{localEntry.getNormalizedPath(), localEntry.isFolder() ? "1" : "0"},
		        null,
		        null,
		        null
		    );

		    // Only the first matching row is read; any further duplicates are ignored.
		    if (cursor.moveToNext()) {

		        returnValue = new FileEntry();
		    	
		        returnValue.setName(cursor.getString(cursor.getColumnIndex("name")));
		        // The returned entry carries the stored local path, not the remote one.
		        returnValue.setPath(cursor.getString(cursor.getColumnIndex("local_path")));
		        
		        int is_dir = cursor.getInt(cursor.getColumnIndex("is_dir")); 
		        // Any stored value other than 1 counts as a file.
		        if (is_dir == 1) {
		        	returnValue.setFolder(true);
		        }
		        else {
		        	returnValue.setFolder(false);
		        }
		        
		        returnValue.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
		        returnValue.setLastModified(cursor.getLong(cursor.getColumnIndex("timestamp")));
		    }

		    cursor.close();
		} catch (Exception e) {
			MediaTypes.logException(e);
		}
	    finally {
	        db.close();
	    }
	    return returnValue;
	}
	
	
	/**
	 * Treats the given entry's normalized path as a remote path but fills the result from the
	 * local_path column, so it maps a remote path to its local counterpart; null on no match or
	 * error.
	 */
	public FileEntry findByRemotePath(FileEntry localEntry) {
	    FileEntry returnValue = null;
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try {
	    	
		    Cursor cursor = db.query("local_items",
		        new String[]{"name", "remote_path", "local_path", "is_dir", "file_size", "timestamp"},
		        "remote_path=? AND is_dir=?",
		        new String[]{localEntry.getNormalizedPath(), localEntry.isFolder() ? "1" : "0"},
		        null,
		        null,
		        null
		    );

		    if (cursor.moveToNext()) {

		        returnValue = new FileEntry();
		    	
		        returnValue.setName(cursor.getString(cursor.getColumnIndex("name")));
		        returnValue.setPath(cursor.getString(cursor.getColumnIndex("local_path")));
		        
		        int is_dir = cursor.getInt(cursor.getColumnIndex("is_dir")); 
		        if (is_dir == 1) {
		        	returnValue.setFolder(true);
		        }
		        else {
		        	returnValue.setFolder(false);
		        }
		        
		        returnValue.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
		        returnValue.setLastModified(cursor.getLong(cursor.getColumnIndex("timestamp")));
		    }

		    cursor.close();
		} catch (Exception e) {
			MediaTypes.logException(e);
		}
	    finally {
	        db.close();
	    }
	    return returnValue;
	}
	

	/**
	 * Refreshes only the size and modification time of the row matched by local path and folder
	 * flag, while name and both paths keep their inserted values. Returns false when no row
	 * matches, so it cannot create rows.
	 */
	public boolean updateItem(FileEntry localEntry) {
		boolean returnValue = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
	    	String strFilter = "local_path=? AND is_dir=?";
	    	String[] args = new String[]{localEntry.getNormalizedPath(), localEntry.isFolder() ? "1" : "0"}; 
	    	        
	        ContentValues values = new ContentValues();
	    	values.put("file_size", localEntry.getSize());
	    	values.put("timestamp", localEntry.getLastModified());
	        int count = db.update("local_items", values, strFilter, args);
	        
	        if (count >= 1) {
	        	returnValue = true;
	        }
		} catch (Exception e) {
			MediaTypes.logException(e);
		}
	    finally {
	        db.close();
	    }
	    return returnValue;
	}
	
}
