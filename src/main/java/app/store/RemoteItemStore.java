/*
 * Keeps a remote_items table in the same database. Each row records a remote item's name, its
 * normalized remote path, its remote parent's normalized path, the matching normalized local path,
 * a folder flag, a size and a modification time. Each method gets a database from the shared
 * SyncDatabaseHelper, runs one statement, logs exceptions through MediaTypes.logException and
 * closes the database in finally. On failure it returns false or null. Rows are keyed on the
 * normalized remote path plus the folder flag, and lookups rebuild the parent as a bare folder
 * entry.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.model2.FileEntry;
import app.util.MediaTypes;

public class RemoteItemStore {
	
	/**
	 * Source of database handles; each call opens a handle and closes it before returning.
	 */
	private SyncDatabaseHelper dbHelper;
	
	
	public RemoteItemStore(SyncDatabaseHelper dbHelper) {
		super();
		this.dbHelper = dbHelper;
	}

	
	/**
	 * The argument order is remote first, the reverse of LocalItemStore.insertItem. The remote
	 * entry supplies every column except local_path.
	 */
	public boolean insertItem(FileEntry remoteEntry, FileEntry localEntry) {
	    boolean returnValue = false;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
	        ContentValues insertValues = new ContentValues();
	        insertValues.put("name", remoteEntry.getName());
	        insertValues.put("local_path", localEntry.getNormalizedPath());
	        insertValues.put("remote_path", remoteEntry.getNormalizedPath());
	        // The remote entry must have a parent: a null parent throws inside the try, is logged,
	        // and the method returns false without inserting.
	        insertValues.put("parent_remote_path", remoteEntry.getParent().getNormalizedPath());
	        insertValues.put("is_dir", remoteEntry.isFolder());
	        insertValues.put("file_size", remoteEntry.getSize());
	        insertValues.put("timestamp", remoteEntry.getLastModified());

	        // -1 marks a failed insert; the call does not throw for it.
	        long ret = db.insert("remote_items", null, insertValues);
	        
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
	
	
	public boolean deleteItem(FileEntry remoteEntry) {
	    boolean returnValue = false;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {

	    	// Deletes by remote path and folder flag. For example, a folder at path p uses {p,
	    	// "1"}, so a file row at the same path survives.
	    	int ret = db.delete("remote_items", "remote_path=? AND is_dir=?", new String[]{remoteEntry.getNormalizedPath(), remoteEntry.isFolder() ? "1" : "0"});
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
	 * Finds the remote row tied to a local path and folder flag, so a caller can go from a local
	 * item to its remote counterpart; returns null on no match or error.
	 */
	public FileEntry findByLocalPath(FileEntry localEntry) {
	    FileEntry returnValue = null;
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try {
	    	
		    Cursor cursor = db.query("remote_items",
		        new String[]{"name", "remote_path", "local_path", "is_dir", "file_size", "timestamp", "parent_remote_path"},
		        "local_path=? AND is_dir=?",
		        new String[]{localEntry.getNormalizedPath(), localEntry.isFolder() ? "1" : "0"},
		        null,
		        null,
		        null
		    );

		    // Only the first matching row is used.
		    if (cursor.moveToNext()) {

		        returnValue = new FileEntry();
		    	
		        returnValue.setName(cursor.getString(cursor.getColumnIndex("name")));
		        // The path comes from remote_path, so the result describes the remote item even
		        // though the search used the local path.
		        returnValue.setPath(cursor.getString(cursor.getColumnIndex("remote_path")));
		        int is_dir = cursor.getInt(cursor.getColumnIndex("is_dir")); 
		        if (is_dir == 1) {
		        	returnValue.setFolder(true);
		        }
		        else {
		        	returnValue.setFolder(false);
		        }
		        returnValue.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
		        returnValue.setLastModified(cursor.getLong(cursor.getColumnIndex("timestamp")));
		        // Only the parent's path is stored, so the rebuilt parent has no name, size or
		        // time; it is marked as a folder because it holds a child.
		        String parentPath = cursor.getString(cursor.getColumnIndex("parent_remote_path"));
		        FileEntry parentEntry = new FileEntry();
		        parentEntry.setPath(parentPath);
		        parentEntry.setFolder(true);
		        returnValue.setParent(parentEntry);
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
	 * Same row-to-entry mapping as findByLocalPath but searching on remote_path; only the first
	 * match is used and null comes back on no match or error.
	 */
	public FileEntry findByRemotePath(FileEntry remoteEntry) {
	    FileEntry returnValue = null;
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try {
	    	
		    Cursor cursor = db.query("remote_items",
		        new String[]{"name", "remote_path", "local_path", "is_dir", "file_size", "timestamp", "parent_remote_path"},
		        "remote_path=? AND is_dir=?",
		        new String[]{remoteEntry.getNormalizedPath(), remoteEntry.isFolder() ? "1" : "0"},
		        null,
		        null,
		        null
		    );

		    if (cursor.moveToNext()) {

		        returnValue = new FileEntry();
		    	
		        returnValue.setName(cursor.getString(cursor.getColumnIndex("name")));
		        returnValue.setPath(cursor.getString(cursor.getColumnIndex("remote_path")));
		        int is_dir = cursor.getInt(cursor.getColumnIndex("is_dir")); 
		        if (is_dir == 1) {
		        	returnValue.setFolder(true);
		        }
		        else {
		        	returnValue.setFolder(false);
		        }
		        returnValue.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
		        returnValue.setLastModified(cursor.getLong(cursor.getColumnIndex("timestamp")));
		        String parentPath = cursor.getString(cursor.getColumnIndex("parent_remote_path"));
		        FileEntry parentEntry = new FileEntry();
		        parentEntry.setPath(parentPath);
		        parentEntry.setFolder(true);
		        returnValue.setParent(parentEntry);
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
	 * Updates only the size and time of the row matched by remote path and folder flag; parent,
	 * name and paths keep their inserted values. Returns false when no row matched or the update
	 * threw.
	 */
	public boolean updateItem(FileEntry remoteEntry) {
		boolean returnValue = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
	    	String strFilter = "remote_path=? AND is_dir=?";
	    	String[] args = new String[]{remoteEntry.getNormalizedPath(), remoteEntry.isFolder() ? "1" : "0"}; 
	    	        
	        ContentValues values = new ContentValues();
	    	values.put("file_size", remoteEntry.getSize());
	    	values.put("timestamp", remoteEntry.getLastModified());
	        int count = db.update("remote_items", values, strFilter, args);
	        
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
