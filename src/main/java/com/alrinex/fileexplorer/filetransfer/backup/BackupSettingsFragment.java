/*
 * Shows the backup settings for one peer item in a dialog; setPeer must supply that item before
 * the view is created. onViewCreated asks BackupManager for the peer's BackupFolder. It fills in
 * the folder's locations, connection, last backup time and status through bindBackupInfo. It also
 * labels the location button as select or change, depending on whether a folder exists. Pressing
 * the button opens a LocationPickerFragment, whose result goes to a BackupLocationCallback built
 * from this fragment, the folder and the root view.
 */
package com.alrinex.fileexplorer.filetransfer.backup;

import common.lib.core.FileItem;
import common.lib.core.Ids;
import common.lib.core.Layouts;
import common.lib.core.Strings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ui.picker.LocationPickerFragment;

import java.text.DateFormat;

public class BackupSettingsFragment extends DialogFragment {
    /**
     * Set through setPeer and used as the lookup key for BackupManager when the view is created.
     */
    FileItem peer;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(Layouts.backup_settings_fragment, viewGroup, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog has no title bar; the feature must be requested before any content is added
        // to the window.
        if (dialog.getWindow() != null) {
            // Window.FEATURE_NO_TITLE
            dialog.getWindow().requestFeature(1);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null result means no backup is set up for the peer, so the info fields keep their
        // layout defaults.
        BackupFolder backupFolder = BackupManager.getInstance().getBackupFolder(this.peer);
        if (backupFolder != null) {
            bindBackupInfo(view, backupFolder);
        }
        view.findViewById(Ids.backup_settings_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackupSettingsFragment.this.dismiss();
            }
        });
        Button button = view.findViewById(Ids.backup_settings_set_backup_location);
        if (backupFolder == null) {
            button.setText(Strings.select_backup_location);
        } else {
            button.setText(Strings.change_backup_location);
        }
        // The picker is told to hide storages and favorites. backupFolder is passed as it is,
        // which is null when the peer has no backup yet.
        button.setOnClickListener(v -> {
            LocationPickerFragment locationPickerFragment = new LocationPickerFragment();
            locationPickerFragment.showStorages = false;
            locationPickerFragment.showFavorites = false;
            locationPickerFragment.title = getString(Strings.picker_choose_location);
            locationPickerFragment.setCallback(new BackupLocationCallback(this, backupFolder, view));
            locationPickerFragment.show(getParentFragmentManager(), "LocationPickerFragment");
        });
    }

    public void setPeer(FileItem peer) {
        this.peer = peer;
    }

    /**
     * Not private, so other code in the same package can refresh these fields. A missing last
     * backup time leaves that text unset. The date is formatted in the default locale's date-time
     * style.
     */
    final void bindBackupInfo(View view, BackupFolder backupFolder) {
        ((TextView) view.findViewById(Ids.backup_settings_from_location)).setText(backupFolder.fromLocation.getName());
        ((TextView) view.findViewById(Ids.backup_settings_to_location)).setText(backupFolder.toLocation.getName());
        ((TextView) view.findViewById(Ids.backup_settings_connection)).setText(backupFolder.connection.getDisplayName());
        TextView textView = view.findViewById(Ids.backup_settings_last_bacup_time);
        if (backupFolder.lastBackupTime != null) {
            textView.setText(DateFormat.getDateTimeInstance().format(backupFolder.lastBackupTime));
        }
        TextView textView2 = view.findViewById(Ids.backup_settings_backup_status);
        // Each status maps to its own string; any other value leaves the status text as it was.
        switch (backupFolder.status) {
            case Initialized:
                textView2.setText(Strings.transfer_status_initialized);
                return;
            case Waiting:
                textView2.setText(Strings.transfer_status_waiting);
                return;
            case Running:
                textView2.setText(Strings.transfer_status_running);
                return;
            case Success:
                textView2.setText(Strings.transfer_status_success);
                return;
            case Failure:
                textView2.setText(Strings.transfer_status_failure);
                return;
            case Cancelled:
                textView2.setText(Strings.transfer_status_cancelled);
                return;
            default:
                return;
        }
    }
}
