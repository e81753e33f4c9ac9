/*
 * Keeps one backup row per local folder in the file_backup_info table, matched by the folder's
 * normalized path. Each method opens a database from FileExplorerDatabase, runs one query or write
 * and closes it again. Errors are logged through MediaTypes.logException and never thrown.
 * findRecord rebuilds a BackupRecord from a row, resolving the server by its stored uuid. The
 * update methods serve the dialog's location changes and the transfer task's status, time and
 * in-progress file name.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.storage2.FileExplorerDatabase;
import app.storage2.ServerStore;
import app.util.MediaTypes;

public class BackupRecordDao {

    private BackupRecordDao() {
    }

    /**
     * Created lazily on first use; the null check is not synchronized. The first use in a process
     * comes before any backup of that process, so a row still marked Running was left by a run
     * that died with an earlier process: it is marked failed, and the folder menu offers start
     * again.
     */
    public static BackupRecordDao getInstance() {
        if (null == instance) {
            instance = new BackupRecordDao();
            instance.markRunningAsFailed();
        }
        return instance;
    }

    /**
     * Uses only the first matching row, and localFolder in the result is the passed object, not
     * rebuilt from the row. Returns null when no row matches or when the row's server no longer
     * resolves.
     */
    public BackupRecord findRecord(FileEntry localFolder) {
        SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
        BackupRecord record = null;
        Cursor cursor = null;
        try {
            String[] items = {"server_uuid", "last_backup_time", "backup_status", "remote_folder_path", "remote_folder_name", "local_folder_path", "local_folder_name", "uploading_file_name"};
            cursor = db.query("file_backup_info", items, "local_folder_path=?", new String[]{localFolder.getNormalizedPath ()}, null, null, null);
            if (cursor.moveToNext()) {
                record = new BackupRecord ();
                String uuidNoDash = cursor.getString(cursor.getColumnIndex("server_uuid"));
                ServerConnection entry = ServerStore.getServer(uuidNoDash);
                // When ServerStore cannot resolve the stored uuid, the row is deleted so that
                // later lookups and the dialog treat the folder as having no backup location.
                if (null==entry) {
                    // server removed
                    SQLiteDatabase readable = FileExplorerDatabase.getInstance ().getWritableDatabase ();
                    try {
                        readable.delete("file_backup_info", "local_folder_path=?",new String[]{localFolder.getNormalizedPath ()});
                    } catch (Exception e) {
                        MediaTypes.logException (e);
                    } finally {
                        readable.close ();
                    }
                    return null;
                }

                // Only the path and name are stored for the remote folder; its server id and
                // protocol come from the resolved server.
                FileEntry remoteFolder = new FileEntry ();
                String remoteFolderNormalizedPath = cursor.getString(cursor.getColumnIndex("remote_folder_path"));
                String remoteFolderName = cursor.getString(cursor.getColumnIndex("remote_folder_name"));
                remoteFolder.setPath(remoteFolderNormalizedPath);
                remoteFolder.setName(remoteFolderName);
                remoteFolder.setFolder(true);
                remoteFolder.setServerId(uuidNoDash);
                remoteFolder.setProtocolType(entry.getProtocolType());

                record.server = entry;
                record.localFolder = localFolder;
                record.remoteFolder = remoteFolder;

                long m = cursor.getLong(cursor.getColumnIndex("last_backup_time"));
                // A value of zero or less leaves lastBackupTime null; a row written by
                // insertRecord has no time until its first updateStatus.
                if (m > 0) {
                    record.lastBackupTime = new Date(m);
                }
                String status = cursor.getString(cursor.getColumnIndex("backup_status"));
                // The text must be a BackupStatus constant name, which is how the writers store it
                // with name().
                record.status = BackupRecord.BackupStatus.valueOf(status);
                record.uploadingFileName = cursor.getString(cursor.getColumnIndex("uploading_file_name"));
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }
        return record;
    }

    /**
     * Turns every Running row into Failure in one update; rows in other states are untouched.
     */
    public void markRunningAsFailed() {
        SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
        try {
            String[] items = {BackupRecord.BackupStatus.Running.name()};
            ContentValues values = new ContentValues();
            values.put("backup_status", BackupRecord.BackupStatus.Failure.name());
            db.update("file_backup_info", values, "backup_status=?", items);
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Sets neither last_backup_time nor uploading_file_name. The dialog inserts only after
     * findRecord returned null for the folder, and findRecord reads only the first matching row.
     */
    public void insertRecord(BackupRecord record) {
        SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("server_uuid", record.server.getUuid());
            values.put("backup_status", record.status.name());
            values.put("remote_folder_path", record.remoteFolder.getNormalizedPath());
            values.put("remote_folder_name", record.remoteFolder.getName());
            values.put("local_folder_path", record.localFolder.getNormalizedPath());
            values.put("local_folder_name", record.localFolder.getName());
            db.insert("file_backup_info", null, values);
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Replaces the server, status and remote folder on the row found by local path; the local
     * folder, the time and uploading_file_name stay as they are.
     */
    public void updateRecord(BackupRecord record) {
        SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("server_uuid", record.server.getUuid());
            values.put("backup_status", record.status.name());
            values.put("remote_folder_path", record.remoteFolder.getNormalizedPath());
            values.put("remote_folder_name", record.remoteFolder.getName());
            db.update("file_backup_info", values, "local_folder_path=?", new String[]{record.localFolder.getNormalizedPath()});
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Writes the current time with every status, not just Success, so lastBackupTime shows when
     * the status last changed. Success also clears uploading_file_name to an empty string, so that
     * shouldUpload in the next run no longer always sends that file.
     */
    public void updateStatus(BackupRecord.BackupStatus backupStatus, BackupRecord record) {
        SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
        try {
            String[] items = {record.localFolder.getNormalizedPath()};
            ContentValues values = new ContentValues();
            values.put("backup_status", backupStatus.name());
            values.put("last_backup_time", new Date().getTime());
            if (backupStatus.equals(BackupRecord.BackupStatus.Success)) {
                values.put("uploading_file_name", "");
            }
            db.update("file_backup_info", values, "local_folder_path=?", items);
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Changes only uploading_file_name; the status and time are left as they are.
     */
    public void updateUploadingFileName(String name, BackupRecord record) {
        SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
        try {
            String[] items = {record.localFolder.getNormalizedPath()};
            ContentValues values = new ContentValues();
            values.put("uploading_file_name", name);
            db.update("file_backup_info", values, "local_folder_path=?", items);
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            db.close();
        }
    }


    private static BackupRecordDao instance;

}
