/*
 * Shows the stored backup settings of one local folder in a dialog without a title and lets the
 * user set or change its backup location. The caller supplies the folder through setFolder, and
 * onViewCreated reads that folder's record through BackupRecordDao. When a record exists,
 * bindRecord writes it into the labels. The location button opens a picker whose
 * LocationPickCallback inserts or updates the record and rebinds the same view, so the labels
 * change without reopening the dialog.
 */
package app.backup;

import app.dialog.ServerListDialog;
import app.dialog.StorageSourceFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;

import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;

public class BackupInfoDialog extends DialogFragment {

    /**
     * Must be set through setFolder before the view is created, because onViewCreated looks the
     * record up by it.
     */
    private FileEntry folder;

    /**
     * record is null when the folder has no row yet, which makes the callback insert rather than
     * update; view is the dialog root that the callback rebinds after a pick.
     */
    private void pickLocation(BackupRecord record, View view, View v) {
        StorageSourceFragment fragment = new StorageSourceFragment();
        fragment.showLocal = false;
        fragment.showFavorites = false;
        fragment.title = getString ( StringIds.pickBackupLocation);
        fragment.setConnectionCallback(new LocationPickCallback (this,record,view));
        fragment.show(getParentFragmentManager(), "LocationPickerFragment");
    }

    /**
     * server, remoteFolder and localFolder are read without null checks. A null lastBackupTime
     * leaves the time label with whatever text it already had.
     */
    private void bindRecord(View view, BackupRecord record) {
        TextView localFolderName = view.findViewById(ViewIds.localFolderName);
        localFolderName.setText(record.localFolder.getName());

        TextView remoteFolderName = view.findViewById(ViewIds.remoteFolderName);
        remoteFolderName.setText(record.remoteFolder.getName());

        TextView serverName = view.findViewById(ViewIds.serverName);
        serverName.setText(record.server.getName());

        TextView backupTime = view.findViewById(ViewIds.lastBackupTime);
        if (record.lastBackupTime != null) {
            backupTime.setText(DateFormat.getDateTimeInstance().format(record.lastBackupTime));
        }

        TextView statusView = view.findViewById(ViewIds.backupStatus);
        // Each of the six BackupStatus constants has a case here, so every status sets the label.
        switch (record.status) {
            case Initialized:
                statusView.setText( StringIds.backupStatusInitialized);
                break;
            case Waiting:
                statusView.setText( StringIds.backupStatusWaiting);
                break;
            case Running:
                statusView.setText( StringIds.backupStatusRunning);
                break;
            case Success:
                statusView.setText( StringIds.backupStatusSuccess);
                break;
            case Failure:
                statusView.setText( StringIds.backupStatusFailure);
                break;
            case Cancelled:
                statusView.setText( StringIds.backupStatusCancelled);
                break;
        }
    }

    public void setFolder(FileEntry folder) {
        this.folder = folder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, which is why the title is
        // dropped here, before the fragment's view goes into the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate( LayoutIds2.backupInfoDialog, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // null means there is no stored location, including the case where findRecord deleted a
        // row whose server is gone; the labels then keep their layout text.
        BackupRecord record = BackupRecordDao.getInstance().findRecord(folder);
        if (null != record) {
            bindRecord(v, record);
        }

        View closeButton = v.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button redirectButton = v.findViewById(ViewIds.locationButton);
        // The label follows whether a record existed when the view was created and is not updated
        // after a pick inserts one.
        if (null==record) {
            redirectButton.setText ( StringIds.setBackupLocation);
        } else {
            redirectButton.setText( StringIds.changeBackupLocation);
        }
        // Each pick starts from the record saved for this folder, so a second pick updates the
        // record that the first one inserted.
        redirectButton.setOnClickListener(p1 -> pickLocation(BackupRecordDao.getInstance().findRecord(folder), v, p1));
    }


    /**
     * Holds the record as it was when the picker opened, so the choice between insert and update
     * is made from that snapshot.
     */
    class LocationPickCallback implements ServerListDialog.ConnectListener {
        public LocationPickCallback(BackupInfoDialog dialog,BackupRecord record,View view) {
            this.owner  = dialog;
            this.record = record;
            this.view   = view;
        }


        @Override
        public void onConnect(ServerConnection entry,FileEntry folder) {
            // Without a record, a new one is built with the dialog's folder as its local side and
            // inserted. Otherwise only the server, remote folder and status change, and
            // updateRecord finds the row by the unchanged local path. Both branches reset the
            // status to Initialized.
            if (null == record) {
                BackupRecord record = new BackupRecord ();
                record.server = entry;
                record.remoteFolder = folder;
                record.localFolder = owner.folder;
                record.status = BackupRecord.BackupStatus.Initialized;
                BackupRecordDao.getInstance ().insertRecord (record);
                owner.bindRecord ( view, record);
            } else {
                record.server = entry;
                record.remoteFolder = folder;
                record.status = BackupRecord.BackupStatus.Initialized;
                BackupRecordDao.getInstance ().updateRecord (record);
                owner.bindRecord ( view, record);
            }
        }

        final BackupInfoDialog owner;
        final BackupRecord record;
        final View view;
    }

}
