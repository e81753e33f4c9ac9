/*
 * Shows an alert whose title is the entry name and whose message lists whatever the connection,
 * entry and sync record hold, as set through the setters before show. Only the connection and the
 * entry are written to the saved state. onCreateDialog reads them back only when the setters left
 * them null, and the sync record is not among them. buildInfoText builds the message through
 * appendLine, which drops empty values and puts a newline between lines.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;

import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.store.SyncInfo;
import app.util.MediaTypes;

/**
 * Properties of one entry: name, location, size, date, type, link target, the connection and,
 * for a synced folder, its sync record. Shown under the tag "FileInfoFragment".
 */
public class FileInfoDialog extends DialogFragment {
    /**
     * Each may be null; buildInfoText skips the lines of whichever is missing.
     */
    private ServerConnection account;
    private FileEntry file;
    private SyncInfo syncInfo;

    public void setAccount(ServerConnection account) {
        this.account = account;
    }

    public void setFile(FileEntry file) {
        this.file = file;
    }

    public void setSyncInfo(SyncInfo syncInfo) {
        this.syncInfo = syncInfo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                // A value set through a setter takes priority over the saved copy. A failed read
                // or cast is logged, and the dialog shows whatever is still set.
                if (account == null) {
                    account = (ServerConnection) savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_SERVER_INFO");
                }
                if (file == null) {
                    file = (FileEntry) savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_METADATA");
                }
            } catch (Exception e) {
                MediaTypes.logException(e);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without an entry, the title falls back to the generic info label.
        builder.setTitle(file != null ? file.getName() : getString(StringIds.info));
        builder.setMessage(buildInfoText());
        // With a null listener, the OK button just closes the dialog.
        builder.setPositiveButton(StringIds.ok, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (account != null) {
            outState.putSerializable("SAVED_STATE_INSTANCE_SERVER_INFO", account);
        }
        if (file != null) {
            outState.putSerializable("SAVED_STATE_INSTANCE_METADATA", file);
        }
    }

    /**
     * One "label: value" line per known property; properties without a value are left out.
     */
    String buildInfoText() {
        StringBuilder sb = new StringBuilder();
        if (file != null) {
            appendLine(sb, StringIds.fileInfoName, file.getName());
            appendLine(sb, StringIds.fileInfoLocation, file.getNormalizedPath());
            if (file.isFolder()) {
                appendLine(sb, StringIds.fileInfoType, getString(StringIds.fileInfoFolder));
            } else {
                // Shows the formatted size followed by the exact byte count; for example, a
                // 2048-byte file ends in "(2048 B)".
                appendLine(sb, StringIds.fileInfoSize, MediaTypes.formatSize(file.getSize()) + " (" + file.getSize() + " B)");
                appendLine(sb, StringIds.fileInfoType, MediaTypes.getMimeType(file.getName()));
            }
            // A last-modified value of zero or less counts as unknown, and the line is left out.
            if (file.getLastModified() > 0) {
                appendLine(sb, StringIds.fileInfoModified, DateFormat.getDateTimeInstance().format(new Date(file.getLastModified())));
            }
            // The link line takes its value from getHash and disappears when that value is null or
            // empty.
            appendLine(sb, StringIds.fileInfoLink, file.getHash());
        }
        if (account != null) {
            appendLine(sb, StringIds.fileInfoConnection, account.getName());
        }
        if (syncInfo != null) {
            if (syncInfo.status != null) {
                appendLine(sb, StringIds.fileInfoSyncStatus, syncInfo.status.name());
            }
            if (syncInfo.remoteFolder != null) {
                String remote = syncInfo.remoteFolder.getNormalizedPath();
                if (syncInfo.remoteServer != null) {
                    // For example, server name "Home" and path "/docs" give "Home: /docs".
                    remote = syncInfo.remoteServer.getName() + ": " + remote;
                }
                appendLine(sb, StringIds.fileInfoSyncRemote, remote);
            }
            if (syncInfo.lastSyncTime != null) {
                appendLine(sb, StringIds.fileInfoSyncTime, DateFormat.getDateTimeInstance().format(syncInfo.lastSyncTime));
            }
        }
        return sb.toString();
    }

    private void appendLine(StringBuilder sb, int labelId, String value) {
        // TextUtils.isEmpty is true for both null and "", so either one drops the whole line,
        // label included.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // A newline goes only before the second and later lines, so the text never starts or ends
        // with one.
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(getString(labelId)).append(": ").append(value);
    }
}
