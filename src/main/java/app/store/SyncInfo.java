/*
 * Holds one folder sync: its id, the local and remote servers and folders, the last sync time and
 * a status.
 */
package app.store;

import app.model2.FileEntry;
import app.model2.ServerConnection;
import java.util.Date;

public class SyncInfo {
	public String syncId;
	public ServerConnection localServer;
	public ServerConnection remoteServer;
	public FileEntry localFolder;
	public FileEntry remoteFolder;
	public Date lastSyncTime;
	public Status status;

	/**
	 * For example, syncId abc gives sync_abc.sqlite.
	 */
	public String getDbName() {
		return "sync_" + this.syncId + ".sqlite";
	}

	public enum Status {
		Initialized,
		Waiting,
		Running,
		Success,
		Failure,
		Cancelled
	}
}
