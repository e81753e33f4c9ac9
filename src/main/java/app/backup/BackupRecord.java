/*
 * Mutable in-memory form of one folder's backup row, filled by BackupRecordDao and changed in
 * place by the dialog and the transfer task.
 */
package app.backup;

import java.util.Date;

import app.model2.FileEntry;
import app.model2.ServerConnection;

public class BackupRecord {

    public enum BackupStatus {
        Initialized,
        Waiting,
        Running,
        Success,
        Failure,
        Cancelled
    }


    public ServerConnection serverEntry;
    public FileEntry localFolder;
    public ServerConnection server;
    public FileEntry remoteFolder;
    public Date lastBackupTime;

    public BackupStatus status;
    public String uploadingFileName;
}
