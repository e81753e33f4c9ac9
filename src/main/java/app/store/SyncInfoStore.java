/*
 * Keeps the list of folder syncs in the file_sync_info table of the shared FileExplorerDatabase,
 * one row per sync, and turns rows back into SyncInfo objects with rebuilt folder entries and
 * server connections. One instance is created lazily, and creating it runs cleanup, which reads
 * rows through listAll and removes them through deleteSync. Each method wraps its database work in
 * a try that logs exceptions and closes the handle in finally, so callers get an empty list, null
 * or no change instead of an error. Paths are written and looked up in normalized form, so lookups
 * match what insert stored.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.storage2.FileExplorerDatabase;
import app.storage2.ServerStore;
import app.util.MediaTypes;

public class SyncInfoStore {
	private static SyncInfoStore instance;

	private SyncInfoStore() {
	}

	/**
	 * The first use in a process cleans up what an earlier process left: syncs still marked
	 * Running become Failure (so the menu offers start again), and syncs whose local folder is
	 * gone are removed.
	 */
	public static SyncInfoStore getInstance() {
		if (SyncInfoStore.instance == null) {
			// The field is set before cleanup runs because cleanup calls getInstance itself;
			// setting it afterwards would make that call create and clean up again without end.
			SyncInfoStore.instance = new SyncInfoStore();
			SyncInfoStore.instance.cleanup();
		}
		return SyncInfoStore.instance;
	}

	/**
	 * The per-sync database is dropped even when the row delete fails, because that exception is
	 * only logged. Each method here closes its handle on the shared database in finally.
	 */
	public void deleteSync(final SyncInfo syncInfo) {
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			db.delete("file_sync_info", "sync_id=?", new String[]{syncInfo.syncId});
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
		// The per-sync file is removed through the application context; for syncId abc this is
		// sync_abc.sqlite.
		AppConstants.appContext.deleteDatabase(syncInfo.getDbName());
		MediaTypes.logDebug("Deleted DB " + syncInfo.getDbName());
	}

	/**
	 * Builds one SyncInfo per row whose server still resolves; localServer is left null here. An
	 * unknown status string makes valueOf throw, which ends the loop and returns the entries
	 * gathered so far.
	 */
	public List listAll() {
		List<SyncInfo> result = new ArrayList<>();
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
		try {
			Cursor cursor = db.query(
					"file_sync_info",
					new String[]{
							"sync_id", "server_uuid", "last_sync_time", "sync_status",
							"remote_folder_path", "remote_folder_name",
							"local_folder_path", "local_folder_name"
					},
					null, null, null, null, null
			);
			while (cursor.moveToNext()) {
				SyncInfo syncInfo = new SyncInfo();
				syncInfo.syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
				String serverId = cursor.getString(cursor.getColumnIndex("server_uuid"));
				ServerConnection server = ServerStore.getServer(serverId);
				// Entries whose server no longer exists are skipped
				if (server == null) {
					continue;
				}
				syncInfo.remoteServer = server;
				FileEntry remoteFolder = new FileEntry();
				String remotePath = cursor.getString(cursor.getColumnIndex("remote_folder_path"));
				String remoteName = cursor.getString(cursor.getColumnIndex("remote_folder_name"));
				remoteFolder.setPath(remotePath);
				remoteFolder.setName(remoteName);
				remoteFolder.setFolder(true);
				// The remote folder takes the server id and protocol of the resolved server, so it
				// can be opened against that server.
				remoteFolder.setServerId(serverId);
				remoteFolder.setProtocolType(server.getProtocolType());
				syncInfo.remoteFolder = remoteFolder;
				FileEntry localFolder = new FileEntry();
				localFolder.setPath(cursor.getString(cursor.getColumnIndex("local_folder_path")));
				localFolder.setName(cursor.getString(cursor.getColumnIndex("local_folder_name")));
				localFolder.setFolder(true);
				localFolder.setProtocolType(ProtocolType.ProtocolTypeLocal);
				syncInfo.localFolder = localFolder;
				long lastSync = cursor.getLong(cursor.getColumnIndex("last_sync_time"));
				// A stored time of zero or less leaves lastSyncTime null, which readers treat as
				// never synced.
				if (lastSync > 0L) {
					syncInfo.lastSyncTime = new Date(lastSync);
				}
				syncInfo.status = SyncInfo.Status.valueOf(cursor.getString(cursor.getColumnIndex("sync_status")));
				result.add(syncInfo);
			}
			cursor.close();
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * Looks up the sync whose local folder has the entry's normalized path, using only the first
	 * matching row. The caller's entry and server become localFolder and localServer. Null is
	 * returned when no row matches or when the row's remote server no longer resolves, so callers
	 * never get a SyncInfo without a remote side.
	 */
	public SyncInfo findByLocalPath(final ServerConnection server, final FileEntry fileEntry) {
		SyncInfo syncInfo = null;
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
		try {
			Cursor cursor = db.query(
					"file_sync_info",
					new String[]{
							"sync_id", "server_uuid", "last_sync_time", "sync_status",
							"remote_folder_path", "remote_folder_name",
							"local_folder_path", "local_folder_name"
					},
					"local_folder_path=?",
					new String[]{fileEntry.getNormalizedPath()},
					null, null, null
			);
			if (cursor.moveToNext()) {
				syncInfo = new SyncInfo();
				syncInfo.syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
				syncInfo.localFolder = fileEntry;
				syncInfo.localServer = server;
				String serverId = cursor.getString(cursor.getColumnIndex("server_uuid"));
				syncInfo.remoteServer = ServerStore.getServer(serverId);
				// remoteFolder is only built when the server resolves; the check after finally
				// turns the missing-server case into null.
				if (syncInfo.remoteServer != null) {
					FileEntry fileEntry2 = new FileEntry();
					String path = cursor.getString(cursor.getColumnIndex("remote_folder_path"));
					String name = cursor.getString(cursor.getColumnIndex("remote_folder_name"));
					fileEntry2.setPath(path);
					fileEntry2.setName(name);
					fileEntry2.setFolder(true);
					fileEntry2.setProtocolType(syncInfo.remoteServer.getProtocolType());
					fileEntry2.setServerId(syncInfo.remoteServer.getUuid());
					syncInfo.remoteFolder = fileEntry2;
				}
				long lastSync = cursor.getLong(cursor.getColumnIndex("last_sync_time"));
				if (lastSync > 0L) {
					syncInfo.lastSyncTime = new Date(lastSync);
				}
				syncInfo.status = SyncInfo.Status.valueOf(cursor.getString(cursor.getColumnIndex("sync_status")));
			}
			cursor.close();
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
		if (syncInfo == null || syncInfo.remoteServer == null) {
			return null;
		} else {
			return syncInfo;
		}
	}

	/**
	 * Matches on both server uuid and normalized remote path, so the same path on two servers maps
	 * to different syncs. A match is returned as found; localServer is whatever ServerStore
	 * returns for the fixed internal-storage id.
	 */
	public SyncInfo findByRemote(final ServerConnection server, final FileEntry fileEntry) {
		SyncInfo syncInfo = null;
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
		try {
			Cursor cursor = db.query(
					"file_sync_info",
					new String[]{
							"sync_id", "server_uuid", "last_sync_time", "sync_status",
							"remote_folder_path", "remote_folder_name",
							"local_folder_path", "local_folder_name"
					},
					"server_uuid=? AND remote_folder_path=?",
					new String[]{server.getUuid(), fileEntry.getNormalizedPath()},
					null, null, null
			);
			if (cursor.moveToNext()) {
				syncInfo = new SyncInfo();
				syncInfo.syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
				syncInfo.remoteServer = server;
				syncInfo.remoteFolder = fileEntry;
				FileEntry fileEntry2 = new FileEntry();
				String path = cursor.getString(cursor.getColumnIndex("local_folder_path"));
				String name = cursor.getString(cursor.getColumnIndex("local_folder_name"));
				fileEntry2.setPath(path);
				fileEntry2.setName(name);
				fileEntry2.setFolder(true);
				fileEntry2.setProtocolType(ProtocolType.ProtocolTypeLocal);
				syncInfo.localFolder = fileEntry2;
				syncInfo.localServer = ServerStore.getServer("Local~InternalStorage");
				long lastSync = cursor.getLong(cursor.getColumnIndex("last_sync_time"));
				if (lastSync > 0L) {
					syncInfo.lastSyncTime = new Date(lastSync);
				}
				syncInfo.status = SyncInfo.Status.valueOf(cursor.getString(cursor.getColumnIndex("sync_status")));
			}
			cursor.close();
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
		return syncInfo;
	}

	/**
	 * Runs once, from getInstance. First every Running row becomes Failure in one update, and that
	 * handle is closed before listAll opens another; then each listed sync whose local folder path
	 * no longer exists on disk is deleted along with its per-sync database. Rows that listAll
	 * skips because their server is gone are not checked.
	 */
	public void cleanup() {
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			String[] argValues = new String[]{SyncInfo.Status.Running.name()};
			ContentValues values = new ContentValues();
			values.put("sync_status", SyncInfo.Status.Failure.name());
			db.update("file_sync_info", values, "sync_status=?", argValues);
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
		SyncInfoStore syncInfoStore = SyncInfoStore.getInstance();
		for (Object obj : syncInfoStore.listAll()) {
			SyncInfo syncInfo = (SyncInfo) obj;
			File file = new File(syncInfo.localFolder.getNormalizedPath());
			if (!file.exists()) {
				syncInfoStore.deleteSync(syncInfo);
			}
		}
	}

	/**
	 * Writes a new row from a filled SyncInfo: remoteServer, status and both folders must be set,
	 * otherwise the NullPointerException is logged and no row is written. The caller supplies
	 * sync_id, and no last_sync_time is written here.
	 */
	public void insert(final SyncInfo syncInfo) {
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("sync_id", syncInfo.syncId);
			values.put("server_uuid", syncInfo.remoteServer.getUuid());
			values.put("sync_status", syncInfo.status.name());
			values.put("remote_folder_path", syncInfo.remoteFolder.getNormalizedPath());
			values.put("remote_folder_name", syncInfo.remoteFolder.getName());
			values.put("local_folder_path", syncInfo.localFolder.getNormalizedPath());
			values.put("local_folder_name", syncInfo.localFolder.getName());
			db.insert("file_sync_info", null, values);
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Stamps last_sync_time with the current time for every status, so marking a sync Running also
	 * moves its last-sync time.
	 */
	public void updateStatus(final SyncInfo.Status status, final SyncInfo syncInfo) {
		SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			String[] argValues = new String[]{syncInfo.syncId};
			ContentValues values = new ContentValues();
			values.put("sync_status", status.name());
			values.put("last_sync_time", new Date().getTime());
			db.update("file_sync_info", values, "sync_id=?", argValues);
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			db.close();
		}
	}
}
