/*
 * Shows a dialog with a three-column grid of connection types, where a tap either starts a
 * separate flow (wizard, discovery, sharing, pairing, disconnect all) or creates a new Connection
 * and opens ConnectionSettingsFragment for it. handleItemClick chooses the action by the adapter's
 * item id, not by grid position, so the ids handled here must match what ConnectionTypeAdapter
 * returns. Every choice except the wizard (id 5) and pairing (id 13) first passes
 * canAddConnection. That check counts the host MainActivity's connections and, on the unpaid
 * version, refuses and shows the upgrade dialog.
 */
package com.alrinex.fileexplorer.ui.settings;

import lib.core.app.Connection;
import lib.core.app.ProtocolType;
import lib.core.app.ResId;
import lib.core.app.ResLayout;
import lib.core.app.ResStyle;
import lib.core.app.util.DeviceUtils;
import lib.core.app.ui.features.Discovery;
import lib.core.app.ui.features.Pairing;
import lib.core.app.ui.features.Sessions;
import lib.core.app.ui.features.Sharing;
import lib.core.app.ui.features.Wizard;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ads.PurchaseHelper;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.util.UUID;

public class NewConnectionFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // The window can be null, hence the check; the feature is requested here because
            // window features must be requested before the dialog's content is set.
            dialog.getWindow().requestFeature(STYLE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(ResLayout.new_conn_fragment, container, false);

        ConnectionTypeAdapter adapter = new ConnectionTypeAdapter(getActivity());

        GridView gridView = (GridView)view.findViewById(ResId.new_conn_gridview);
        gridView.setNumColumns(3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Passes the item id on, which handleItemClick uses to choose the action.
                handleItemClick(adapterView, view, i, id);
            }
        });

        final ImageButton backButton = (ImageButton)view.findViewById(ResId.new_conn_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without creating any connection.
                dismiss();
            }
        });

        return view;
    }

    private void handleItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Stays Unknown for any Samba entry whose id is not 0, 1, 2 or 4; for example, id 3
        // reaches the final branch and keeps Unknown.
        Connection.ServerOs serverOs = Connection.ServerOs.Unknown;


        // Used only by the pairing branch, which checks the paid version directly instead of
        // counting connections.
        PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
        if (id == 5) {
            // The wizard is started without the connection-limit check.
            Wizard.start(getActivity());
            dismiss();
        } else if (id == 6) {
            if (canAddConnection()) {
                Connection connection = new Connection();
                // A random UUID gives each new connection a distinct id before its settings are
                // edited.
                connection.setId(UUID.randomUUID().toString());
                connection.setProtocolType(ProtocolType.ProtocolTypeFTP);
                openConnectionSettings(connection);
            }
        } else if (id == 7) {
            if (canAddConnection()) {
                Connection connection = new Connection();
                connection.setId(UUID.randomUUID().toString());
                connection.setProtocolType(ProtocolType.ProtocolTypeSFTP);
                openConnectionSettings(connection);
            }
        } else if (id == 8) {
            if (canAddConnection()) {
                Connection connection = new Connection();
                connection.setId(UUID.randomUUID().toString());
                connection.setProtocolType(ProtocolType.ProtocolTypeWebdav);
                openConnectionSettings(connection);
            }
        } else if (id == 9) {
            if (canAddConnection()) {
                Connection connection = new Connection();
                connection.setId(UUID.randomUUID().toString());
                connection.setProtocolType(ProtocolType.ProtocolTypeOwnCloud);
                openConnectionSettings(connection);
            }
        } else if (id == 10) {
            if (canAddConnection()) {
                Sessions.disconnectAll();
                dismiss();
            }
        } else if (id == 11) {
            if (canAddConnection()) {
                Discovery.start(getContext());
                dismiss();
            }
        } else if (id == 12) {
            if (canAddConnection()) {
                Sharing sharing = new Sharing();
                sharing.open();
                dismiss();
            }
            // Runs outside the limit check, so the dialog closes whether or not sharing was
            // allowed.
            dismiss();
        } else if (id == 13) {
            // On the unpaid version this returns early, leaving this dialog open behind the
            // upgrade dialog.
            if (!purchaseHelper.isPaidVersion()) {
                purchaseHelper.showUpgradeDialog();
                return;
            }
            Pairing pairing = new Pairing();
            pairing.open();
            dismiss();
        } else if (canAddConnection()) {
            if (id == 4) {
                serverOs = Connection.ServerOs.Redfish;
            } else if (id == 0) {
                serverOs = Connection.ServerOs.Windows;
            } else if (id == 1) {
                serverOs = Connection.ServerOs.Mac;
            } else if (id == 2) {
                serverOs = Connection.ServerOs.Linux;
            }

            Connection connection = new Connection();
            connection.setId(UUID.randomUUID().toString());
            connection.setProtocolType(ProtocolType.ProtocolTypeSamba);
            showConnectionSettings(connection, serverOs);
        }
    }

    private void openConnectionSettings(Connection connection) {
        // Passes Unknown as the server OS; only the Samba branch chooses a specific OS.
        showConnectionSettings(connection, Connection.ServerOs.Unknown);
    }

    private void showConnectionSettings(Connection connection, Connection.ServerOs serverOs) {
        ConnectionSettingsFragment dialogFragment = new ConnectionSettingsFragment();
        // The new dialog's fields are set directly before show(), and editing = false marks the
        // connection as new rather than existing.
        dialogFragment.connection = connection;
        dialogFragment.editing = false;
        dialogFragment.serverOs = serverOs;
        // Phones get the full dialog theme, while tablets keep the default dialog style.
        if (!DeviceUtils.isTablet()) {
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ResStyle.AppDialogFragmentTheme);
        }
        // Links the settings dialog to this fragment under request code 10030.
        dialogFragment.setTargetFragment(this, 10030);
        dialogFragment.show(getFragmentManager(), "ConnectionSettingsFragment");
    }

    // The free version allows at most 5 connections, external storage not counted.
    private boolean canAddConnection() {
        // With the paid version, canAdd stays true and no count is made.
        PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
        boolean purchased = purchaseHelper.isPaidVersion();
        boolean canAdd = true;
        if (!purchased) {
            // The cast requires the host activity to be MainActivity, or it throws
            // ClassCastException.
            MainActivity mainActivity = (MainActivity) getActivity();
            int connCount = 0;
            for (Connection connection : mainActivity.getConnections()) {
                // External-storage connections do not count toward the limit. For example, 4 other
                // connections plus 2 external ones gives a count of 4, which is allowed.
                if (connection.getProtocolType() != ProtocolType.ProtocolTypeExternalStorage) {
                    connCount++;
                }
            }

            // A count of exactly 5 already refuses, so a sixth counted connection can never be
            // added here.
            if (connCount >= 5) {
                canAdd = false;
            }

            if (!canAdd) {
                purchaseHelper.showUpgradeDialog();
            }
        }
        return canAdd;
    }
}
