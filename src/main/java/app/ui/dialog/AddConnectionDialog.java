/*
 * Shows a grid of connection types and turns a tap into the matching setup step. The grid's item
 * id picks the branch. Windows, macOS, Linux, NAS and Redfish become Samba connections, and FTP,
 * SFTP, WebDAV and ownCloud get their own protocol. Each of these gets a fresh ServerConnection
 * with a random UUID and is handed to ServerEditDialog. External Storage, Dropbox, OneDrive and
 * Box hand off to their providers and close this dialog. Except for External Storage and Box,
 * every branch first passes canAddConnection, which caps how many connections free users can have.
 */
package app.ui.dialog;

import app.files.FileUtils2;

import app.storage.DropboxProvider;
import app.storage.OneDriveStorage;
import app.storage.SafFileProvider;
import app.storage.BoxProvider;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ads.PurchaseHelper;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.util.List;
import java.util.UUID;

import app.model2.ColorIds2;
import app.model2.ProtocolType;
import app.model2.ViewIds;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;

/**
 * Dialog for adding server connections.
 * Offers local, network, and cloud storage options in one grid.
 */
public class AddConnectionDialog extends DialogFragment {

    /**
     * On the paid version this returns true without counting. Otherwise it counts the host
     * activity's connections, skipping external-storage entries, and refuses once two or more
     * exist, showing the upgrade dialog before returning false. Example: one SFTP connection plus
     * one external-storage connection counts as 1, so a new one is allowed; two FTP connections
     * count as 2 and block it. The host activity must be a MainActivity or the cast fails.
     */
    private boolean canAddConnection() {
        PurchaseHelper products = new PurchaseHelper(getActivity());
        boolean allowed = true;
        if (!products.isPaidVersion()) {
            int connectionCount = 0;
            List<ServerConnection> connections = ((MainActivity)getActivity()).getServerConnections();
            for (ServerConnection curConn : connections) {
                if (curConn.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage) {
                    continue;
                }
                connectionCount++;
            }
            if (connectionCount >= 2) {
                allowed = false;
            }
            if (allowed == false) {
                products.showUpgradeDialog();
            }
        }
        return allowed;
    }

    /**
     * The id comes from ProtocolGridAdapter.getItemId, which returns the grid position, so each
     * number here matches the label the adapter draws at that position.
     */
    private void onProtocolSelected(AdapterView<?> adapterView, View view, int position, long id) {
        PurchaseHelper helper = new PurchaseHelper(getActivity());

        // External storage skips canAddConnection, so it stays reachable even at the free-version
        // cap.
        if (id == 5) { // External Storage
            SafFileProvider.showStoragePermissionDialog(getActivity());
            dismiss();
        } else if (id == 6) { // FTP
            if (canAddConnection()) {
                ServerConnection serverInfo = new ServerConnection();
                serverInfo.setUuid(UUID.randomUUID().toString());
                serverInfo.setProtocolType(ProtocolType.ProtocolTypeFTP);
                openConnectionSettings(serverInfo);
            }
        } else if (id == 7) { // SFTP
            if (canAddConnection()) {
                ServerConnection serverInfo = new ServerConnection();
                serverInfo.setUuid(UUID.randomUUID().toString());
                serverInfo.setProtocolType(ProtocolType.ProtocolTypeSFTP);
                openConnectionSettings(serverInfo);
            }
        } else if (id == 8) { // WebDAV
            if (canAddConnection()) {
                ServerConnection serverInfo = new ServerConnection();
                serverInfo.setUuid(UUID.randomUUID().toString());
                serverInfo.setProtocolType(ProtocolType.ProtocolTypeWebdav);
                openConnectionSettings(serverInfo);
            }
        } else if (id == 9) { // ownCloud
            if (canAddConnection()) {
                ServerConnection owncloudServer = new ServerConnection();
                owncloudServer.setUuid(UUID.randomUUID().toString());
                owncloudServer.setProtocolType(ProtocolType.ProtocolTypeOwnCloud);
                openConnectionSettings(owncloudServer);
            }
        } else if (id == 10) { // Dropbox
            if (canAddConnection()) {
                // Dropbox setup goes through OAuth in its provider; no ServerConnection is created
                // here.
                DropboxProvider.startOAuth(getContext());
                dismiss();
            }
        } else if (id == 11) { // OneDrive
            if (canAddConnection()) {
                OneDriveStorage os = new OneDriveStorage();
                os.login();
                dismiss();
            }
            // Reached whether or not the limit check passed, so the dialog always closes after a
            // OneDrive tap.
            dismiss();
        } else if (id == 12) { // Box
            // Box checks the paid flag directly instead of the connection count, so free users
            // never reach the Box login, however few connections they have.
            if (helper.isPaidVersion()) {
                BoxProvider provider = new BoxProvider();
                provider.login();
                dismiss();
            } else {
                helper.showUpgradeDialog();
            }
        } else {
            // Handles ids 0 to 4 and any other unmatched id: all become Samba connections, and the
            // id only chooses the OS hint. Example: id 3 (NAS) matches none of the branches below
            // and keeps OsType.Unknown.
            if (canAddConnection()) {
                ServerConnection.OsType osType = ServerConnection.OsType.Unknown;
                if (id == 0) {
                    osType = ServerConnection.OsType.Windows;
                } else if (id == 1) {
                    osType = ServerConnection.OsType.Mac;
                } else if (id == 2) {
                    osType = ServerConnection.OsType.Linux;
                } else if (id == 4) {
                    osType = ServerConnection.OsType.Redfish;
                }
                ServerConnection serverInfo = new ServerConnection();
                serverInfo.setUuid(UUID.randomUUID().toString());
                serverInfo.setProtocolType(ProtocolType.ProtocolTypeSamba);
                showConnectionSettings(serverInfo, osType);
            }
        }
    }

    /**
     * Used by the non-Samba protocols, which carry no OS hint.
     */
    private void openConnectionSettings(ServerConnection mServerInfo) {
        showConnectionSettings(mServerInfo, ServerConnection.OsType.Unknown);
    }

    /**
     * Hands the new connection to ServerEditDialog by setting its fields directly before showing
     * it; isExistingServer set to false marks it as a new entry. Phones get the phone dialog
     * style, while tablets keep the default look. This fragment is set as the target so the editor
     * can address its result here under request code 10030.
     */
    private void showConnectionSettings(ServerConnection mServerInfo, ServerConnection.OsType mOSType) {
        ServerEditDialog csf = new ServerEditDialog();
        csf.serverInfo = mServerInfo;
        csf.isExistingServer = false;
        csf.osType = mOSType;
        if (!FileUtils2.isTablet(getContext())) {
            csf.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.phoneDialogStyle);
        }
        csf.setTargetFragment(this, 10030);
        csf.show(getFragmentManager(), "ConnectionSettingsFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature must run before any content is set on the window, which is why it
            // happens here and not in onCreateView.
            dialog.getWindow().requestFeature(1); // Request a "no titlebar" window
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewInflated = inflater.inflate(LayoutIds2.addConnectionDialog, container, false);
        ProtocolGridAdapter adapter = new ProtocolGridAdapter(getActivity());

        GridView grid = (GridView)viewInflated.findViewById(ViewIds.protocolGrid);
        // Thirteen entries in three columns give five rows, and the last row holds only Box.
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onProtocolSelected(adapterView, view, position, id);
            }
        });

        // Close button
        ImageButton cancelBtn = (ImageButton)viewInflated.findViewById(ViewIds.addConnectionCloseButton);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return viewInflated;
    }
}
