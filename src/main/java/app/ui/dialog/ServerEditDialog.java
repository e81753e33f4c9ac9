/*
 * Provides the dialog that creates or edits one remote server connection (Samba, FTP, SFTP,
 * WebDAV-style or other) held in serverInfo. onCreateView picks a layout by protocol type.
 * onViewCreated wires the buttons and then either fills the form from serverInfo when
 * isExistingServer is set, or starts network scans that list discovered servers for the user to
 * pick. Radio buttons and pickers write into serverInfo's options map as the user clicks;
 * saveServerInfo copies the text fields into the same map, validates them, stores the connection
 * through ServerStore and reports to MainActivity. The dismissed flag and the scanner field let
 * onDismiss stop scan callbacks from touching views that are gone.
 */
package app.ui.dialog;

import app.dialog.ItemPickerDialog;
import app.dialog.LocalFilePickerFragment;

import app.files.AppPreferences;
import app.files.PortScanner;

import app.storage.RemoteFileSystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.nbt.FoundNewServersHandler;
import com.alrinex.fileexplorer.nbt.NbtInfo;
import com.alrinex.fileexplorer.nbt.NbtScanner;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.ArrayIds;
import app.model2.ColorIds;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;

import app.storage2.ServerStore;

import app.util.MediaTypes;

/**
 * Callers set serverInfo, and optionally isExistingServer and osType, before the view is created,
 * because onViewCreated reads serverInfo.getProtocolType() with no null check. All form state
 * lives in the views and in the options map from serverInfo.getOptions(); nothing is persisted
 * until saveServerInfo or a discovered-server menu choice calls ServerStore.
 */
public class ServerEditDialog extends DialogFragment {

    // Server being configured; kept across saved instance states.
    public ServerConnection serverInfo;
    /**
     * When true, onViewCreated fills the form from serverInfo, save calls ServerStore.updateServer
     * and MainActivity.onServerUpdated. When false, discovery runs instead and save calls
     * saveServer and onServerAdded.
     */
    public boolean isExistingServer;
    /**
     * Chooses the icon of discovered Samba rows, the scan variant in scanNetworkServers and the
     * SMB_SERVER_OS_TYPE option. A null value gives the generic computer icon and writes no OS
     * type option.
     */
    public ServerConnection.OsType osType;
    /**
     * Set once in onDismiss; every scan callback checks it before building rows, because getView()
     * no longer has a table to add to after dismissal.
     */
    private boolean dismissed;
    /**
     * Holds only the NbtScanner started by scanNetworkServers, so onDismiss can cancel it; the
     * PortScanner instances of the FTP and SFTP scans are local and are not stored here.
     */
    private NbtScanner scanner;
    /**
     * Rows added by addDiscoveredServers and addDiscoveredServerRow, kept so removeDiscoveredViews
     * can take them out of the table before each NBT rebuild.
     */
    private List discoveredViews = new ArrayList();
    /**
     * The "searching" row most recently added by addSearchingRow; removeExtraView takes it out so
     * a new one can be appended last.
     */
    private View extraView = null;

    /**
     * The parameter shadows the field: for a discovered server it is a new ServerConnection, not
     * serverInfo. Which activity callback runs depends only on isExistingServer, not on the
     * argument.
     */
    private void finishWithServer(ServerConnection serverInfo) {
        // getActivity() is null once the fragment is detached; then no callback runs, but the
        // dialog is still dismissed below.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            if (isExistingServer) {
                mainActivity.onServerUpdated();
            } else {
                mainActivity.onServerAdded(serverInfo);
            }
        }

        // dismiss() leads to onDismiss, which sets dismissed and cancels the NBT scan, so no
        // further rows are added after this.
        dismiss();
        // A target fragment, when one is set, is cast to AddConnectionDialog and closed as well,
        // so the user returns past the protocol choice; any other fragment type would throw
        // ClassCastException here.
        if (getTargetFragment() != null) {
            ((AddConnectionDialog) getTargetFragment()).dismiss();
        }
    }

    /**
     * Called from the FTP and SFTP port scans. Each NbtInfo becomes one row labelled "name:port";
     * the port picks icon and detail text: 21 gives the FTP icon and ftpLabel, 990 the FTP icon
     * and ftpsLabel, 22 the SFTP icon and sftpLabel, and any other port the FTP icon with an empty
     * detail. Rows are appended to what is already shown; this method removes nothing.
     */
    private void addDiscoveredServers(NbtInfo[] servers) {
        for (final NbtInfo server : servers) {
            // getView() is looked up per server; it is non-null here only because callers skip
            // this call after dismissal.
            TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
            // Inflating with a null parent means the row's own root layout params are not applied;
            // the row takes the TableLayout defaults when added.
            View serverRow = getActivity().getLayoutInflater().inflate(LayoutIds2.serverRow, null);
            TextView serverText = (TextView) serverRow.findViewById(ViewIds.serverRowName);
            serverText.setText(server.computerName + ":" + server.port);

            // Default for ports that match none of the cases below.
            int drawable = DrawableIds.iconFtp;
            String port = "";
            TextView portLabel = (TextView) serverRow.findViewById(ViewIds.serverRowDetail);
            // Example: a server answering on 990 gets the FTP icon and the ftpsLabel text, and
            // picking it later creates an implicit-TLS FTP connection in showDiscoveredServerMenu.
            if (server.port == 21) {
                drawable = DrawableIds.iconFtp;
                port = getResources().getString(StringIds.ftpLabel);
            } else if (server.port == 990) {
                drawable = DrawableIds.iconFtp;
                port = getResources().getString(StringIds.ftpsLabel);
            } else if (server.port == 22) {
                drawable = DrawableIds.iconSftp;
                port = getResources().getString(StringIds.sftpLabel);
            }

            ImageView serverIcon = (ImageView) serverRow.findViewById(ViewIds.serverRowIcon);
            serverIcon.setImageResource(drawable);

            portLabel.setText(port);

            // A click on the row shows a menu to add the server.
            serverRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDiscoveredServerMenu(server);
                }
            });

            // Tracked so removeDiscoveredViews can remove it; port-scan rows are removed only when
            // an NBT callback rebuilds the list.
            discoveredViews.add(serverRow);
            serverTable.addView(serverRow);

        }
    }

    /**
     * Offers the three FTP protocol choices and marks the one matching the stored FTP_PROTOCOL
     * value, defaulting to plain FTP. The choice is handled asynchronously in onFtpProtocolPicked,
     * which receives the same options map.
     */
    private void showFtpProtocolPicker() {

        ArrayList<ItemPickerDialog.Item> items = new ArrayList<ItemPickerDialog.Item>();

        // Declared final so the listener lambda below can capture it.
        final Map options = serverInfo.getOptions();

        // Use UTF-8 if not set
        String charset = (String) options.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }

        String protocol = (String) options.get("FTP_PROTOCOL");
        // A missing or empty option is treated as plain FTP, matching the default in
        // populateFtpFields.
        if (protocol == null || protocol.isEmpty()) {
            protocol = "FTP_PROTOCOL_PLAIN";
        }


        ItemPickerDialog.Item item = new ItemPickerDialog.Item();
        item.setLabel(getResources().getString(StringIds.ftpProtocolPlain));
        item.setValue("FTP_PROTOCOL_PLAIN");
        items.add(item);

        item = new ItemPickerDialog.Item();
        item.setLabel(getResources().getString(StringIds.ftpProtocolExplicitTls));
        item.setValue("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS");
        items.add(item);


        item = new ItemPickerDialog.Item();
        item.setLabel(getResources().getString(StringIds.ftpProtocolImplicitTls));
        item.setValue("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
        items.add(item);

        // Exactly one item is marked when the stored value is one of the three offered values; a
        // stored FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL, which other methods here recognize, leaves
        // every item unmarked.
        for (ItemPickerDialog.Item pickerItem : items) {
            pickerItem.setSelected(pickerItem.getValue().equals(protocol));
        }


        ItemPickerDialog ftpProtocolPicker = new ItemPickerDialog();
        ftpProtocolPicker.setItems(items);
        ftpProtocolPicker.setSelectedIndex(103);
        ftpProtocolPicker.setListener((selectorIndex, item2) -> onFtpProtocolPicked(options, selectorIndex, item2));
        // The charset picker uses the same tag "ItemPickerFragment".
        ftpProtocolPicker.show(getFragmentManager(), "ItemPickerFragment");
    }


    /**
     * Store selected FTP protocol in server options.
     */
    private void onFtpProtocolPicked(Map options, int selectorIndex, ItemPickerDialog.Item item) {
        // Stores the picked protocol, updates the button text and resets the port field. Example:
        // picking implicit TLS stores FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS, shows
        // ftpProtocolImplicitTls and sets the port to 990; plain or explicit TLS sets 21. A port
        // the user typed earlier is overwritten on every pick.
        if (item == null) {
            return;
        }

        if (item.getValue() == null) {
            return;
        }

        String value = (String) item.getValue();
        // The raw value is stored before the normalization below, so an empty value is kept empty
        // in the options map.
        options.put("FTP_PROTOCOL", (String) value);

        Button ftpProtocolButton = (Button) getView().findViewById(ViewIds.ftpProtocolButton);

        // The reassignment only affects the local variable used for the port choice; an empty
        // value is still handled as plain and gets port 21.
        if (value.isEmpty() || value.equals("FTP_PROTOCOL_PLAIN")) {
            ftpProtocolButton.setText(StringIds.ftpProtocolPlain);
            value = "FTP_PROTOCOL_PLAIN";
        } else if (value.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            ftpProtocolButton.setText(StringIds.ftpProtocolExplicitTls);
        } else if (value.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            ftpProtocolButton.setText(StringIds.ftpProtocolImplicitTls);
        }

        // Despite the variable name this is the serverPort field that every protocol layout uses
        // for its port.
        EditText smbPort = (EditText) getView().findViewById(ViewIds.serverPort);

        // FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL is not offered by the picker but is accepted here, so
        // a stored value of that kind still maps to 21.
        if (value.equals("FTP_PROTOCOL_PLAIN") ||
                value.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL") ||
                value.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            smbPort.setText("21");
        } else if (value.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            smbPort.setText("990");
        }

    }


    /**
     * Handles a click on the TLS 1.2 radio button.
     */
    private void onTlsVersion12Clicked(View v) {
        // Forwards to onTlsRadioClicked, which decides by the view id, not by which wrapper was
        // called.
        onTlsRadioClicked(v);
    }

    /**
     * Handles a click on the TLS 1.3 radio button.
     */
    private void onTlsVersion13Clicked(View v) {
        onTlsRadioClicked(v);
    }

    /**
     * Select an SFTP private key file from local storage.
     */
    private void onKeyPathClicked(View v) {

        // The picker reports asynchronously; the chosen files arrive in onKeyFileSelected, which
        // writes SFTP_KEY_PATH.
        LocalFilePickerFragment localFilePickerFragment = new LocalFilePickerFragment();
        localFilePickerFragment.setSelectionListener((selectedFiles) -> onKeyFileSelected(selectedFiles));
        localFilePickerFragment.show(getFragmentManager(), LocalFilePickerFragment.TAG);
    }

    /**
     * Select the FTP Protocol.
     */
    private void onFtpProtocolButtonClicked(View v) {

        // Wired to the FTP layout's charset button; the SFTP layout goes through
        // onCharsetRadioClicked to the same picker.
        showFtpProtocolPicker();
    }

    /**
     * Select the Character Set.
     */
    private void onCharsetButtonClicked(View v) {

        showCharsetPicker();
    }

    /**
     * Handles a click on the active mode radio button.
     */
    private void onPassiveOnClicked(View v) {
        // Attached to activeModeRadio in onViewCreated; onPassiveModeClicked picks the mode from
        // the view id, so it selects active mode when that button is checked.
        onPassiveModeClicked(v);
    }

    /**
     * Handles a click on the passive mode radio button.
     */
    private void onPassiveOffClicked(View v) {
        // Attached to passiveModeRadio in onViewCreated.
        onPassiveModeClicked(v);
    }

    /**
     * Select the Character Set.
     */
    private void onCharsetRadioClicked(View v) {
        // Wired to the SFTP layout's charset button.
        showCharsetPicker();
    }

    /**
     * Handles a click on the normal logon radio button.
     */
    private void onLogonNormalClicked(View v) {
        // Both logon wrappers forward to onLogonTypeClicked, which decides by the view id.
        onLogonTypeClicked(v);
    }

    /**
     * Handles a click on the private key logon radio button.
     */
    private void onLogonKeyClicked(View v) {
        onLogonTypeClicked(v);
    }


    /**
     * Stores the first selected file as the SFTP key path.
     *
     * @param selectedFiles list of file entry
     */
    private void onKeyFileSelected(List selectedFiles) {
        // Null or empty lists are ignored, and only the first entry is used. The label shows just
        // the file name while SFTP_KEY_PATH keeps the full normalized path; SFTP_LOGON_TYPE is not
        // changed here.
        if (selectedFiles == null) {
            return;
        }

        if (selectedFiles.size() < 1) {
            return;
        }

        // The picker's list entries are expected to be FileEntry objects; another type would throw
        // ClassCastException.
        FileEntry file = (FileEntry) selectedFiles.get(0);
        String key_path = file.getNormalizedPath();
        MediaTypes.logDebug("Selected: " + key_path);

        // An entry whose normalized path is empty leaves both the label and the option unchanged.
        if (MediaTypes.isEmpty(key_path)) {
            return;
        }

        TextView keyPath = (TextView) getView().findViewById(ViewIds.sftpKeyPath);
        keyPath.setText(MediaTypes.getFileName(key_path));
        Map options = serverInfo.getOptions();
        options.put("SFTP_KEY_PATH", key_path);

    }


    /**
     * Store selected character set in server options.
     */
    private void onCharsetPicked(Map options, int selectorIndex, ItemPickerDialog.Item item) {
        // Stores the charset's canonical name, as set by showCharsetPicker, under SERVER_CHARSET.
        // A null item or value leaves both the option and the button unchanged.
        if (item == null) {
            return;
        }

        if (item.getValue() == null) {
            return;
        }

        options.put("SERVER_CHARSET", (String) item.getValue());

        Button charsetButton = (Button) getView().findViewById(ViewIds.charsetButton);

        // The button text comes from item.getName(), while populateFtpFields and
        // populateSftpFields show the stored charset name directly.
        charsetButton.setText(item.getName());
    }

    /**
     * Set the logon type and change the styles of the radio button selection
     */
    private void onLogonTypeClicked(View view) {

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        // Only a button that is now checked changes the mode.
        if (view.getId() == ViewIds.logonNormalRadio) {
                // A click that leaves the button unchecked selects nothing, and ids other than the
                // two logon radios do nothing.
                if (checked)
                    selectNormalLogon();
        } else if (view.getId() == ViewIds.logonKeyRadio) {
                if (checked)
                    selectKeyLogon();
        }
    }


    /**
     * The cast requires the clicked view to be a RadioButton. Only a checked TLS 1.2 or TLS 1.3
     * radio changes the selection; other ids are ignored.
     */
    private void onTlsRadioClicked(View view) {

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        if (view.getId() == ViewIds.tls12Radio) {
                if (checked)
                    selectTlsVersion12();
        } else if (view.getId() == ViewIds.tls13Radio) {
                if (checked)
                    selectTlsVersion13();
        }
    }

    /**
     * Same pattern as onTlsRadioClicked: a checked active-mode radio selects active mode, a
     * checked passive-mode radio selects passive mode.
     */
    private void onPassiveModeClicked(View view) {

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        if (view.getId() == ViewIds.activeModeRadio) {
                if (checked)
                    selectActiveMode();
        } else if (view.getId() == ViewIds.passiveModeRadio) {
                if (checked)
                    selectPassiveMode();
        }
    }

    /**
     * Styles the two radios as a segmented control and records the mode. The chosen side gets the
     * right-hand selected drawable and white text (-1 as an ARGB int is opaque white); the other
     * side loses its drawable and gets the normal segment text color.
     */
    private void selectPassiveMode() {

        RadioButton activeModeRadio = (RadioButton) getView().findViewById(ViewIds.activeModeRadio);
        RadioButton passiveModeRadio = (RadioButton) getView().findViewById(ViewIds.passiveModeRadio);

        passiveModeRadio.setBackground(getResources().getDrawable(DrawableIds.segmentRightSelected));
        passiveModeRadio.setTextColor(-1);
        // Clearing the drawable and then setting a transparent color removes the selected look
        // left by a previous selectActiveMode call.
        activeModeRadio.setBackground(null);
        activeModeRadio.setBackgroundColor(Color.TRANSPARENT);
        activeModeRadio.setTextColor(getResources().getColor(ColorIds.segmentText));

        Map options = serverInfo.getOptions();
        // Stored as the string "true"; onViewCreated reads it back with equalsIgnoreCase("true").
        options.put("FTP_PASSIVE_MODE", "true");
    }

    /**
     * Removes every tracked row from the table and clears the list, so a later NBT callback can
     * rebuild it from scratch; null entries are skipped.
     */
    private void removeDiscoveredViews() {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        for (int nAt = 0; nAt < discoveredViews.size(); nAt++) {
            View aView = (View) discoveredViews.get(nAt);
            if (aView != null)
                serverTable.removeView(aView);
        }
        discoveredViews.clear();
    }

    private void removeExtraView() {
        // extraView keeps its reference after removal; addSearchingRow replaces it with the next
        // row.
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        if (extraView != null)
            serverTable.removeView(extraView);
    }

    /**
     * Removes the layout's header row. After the first removal findViewById no longer finds it, so
     * later callbacks skip the removal.
     */
    private void removeHeaderView() {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        View firstTableRow = getView().findViewById(ViewIds.serverListHeader);
        if (firstTableRow != null)
            serverTable.removeView(firstTableRow);
    }

    /**
     * Copies the form into serverInfo according to its protocol type, then stores it and closes
     * the dialog. A failed check shows an error dialog and returns before anything is stored,
     * leaving this dialog open so the user can correct the field.
     */
    private void saveServerInfo() {

        if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
            String serverAddr = ((TextView) getView().findViewById(ViewIds.serverHost)).getText().toString();

            // Example: a blank host field shows hostRequired and nothing is saved.
            if (MediaTypes.isEmpty(serverAddr)) {
                showErrorDialog(StringIds.errorTitle, StringIds.hostRequired);
                return;
            }
            Map options = serverInfo.getOptions();
            options.put("HOST", serverAddr);

            String serverName = ((EditText) getView().findViewById(ViewIds.serverTitle)).getText().toString();

            // Example: host "fileserver" with a blank title saves the connection under the name
            // "fileserver".
            if (MediaTypes.isEmpty(serverName))
                serverName = serverAddr;
            serverInfo.setName(serverName);

            String path = ((EditText) getView().findViewById(ViewIds.serverPath)).getText().toString();
            // Clearing the path field removes PATH from the options, so a previously stored path
            // is not kept.
            if (MediaTypes.isEmpty(path) == false)
                options.put("PATH", path);
            else
                options.remove("PATH");

            String port = ((EditText) getView().findViewById(ViewIds.serverPort)).getText().toString();
            // Only a number from 0 to 65535 is stored. Example: "445" is stored as the string
            // "445"; "70000" or "abc" stores nothing, and a blank field stores nothing either, so
            // an earlier SMB_SERVER_PORT value stays in the options.
            if (MediaTypes.isEmpty(port) == false) {
                try {
                    int portNumber = Integer.parseInt(port);
                    if (portNumber < 0 || portNumber > 65535)
                        port = null;
                } catch (NumberFormatException e) {
                    port = null;
                }
                if (port != null) {
                    options.put("SMB_SERVER_PORT", port);
                }
            }

            // Adds the admin-shares flag, the credentials and the OS type from the form and from
            // osType.
            putSambaOptions(serverInfo);

        } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeWebdav) ||
                serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeOwnCloud)) {
            // WebDAV and ProtocolTypeOwnCloud share one layout and one validation path.
            EditText serverUrlEditText = (EditText) getView().findViewById(ViewIds.serverUrl);
            String serverUrl = serverUrlEditText.getText().toString();

            if (MediaTypes.isEmpty(serverUrl)) {
                showErrorDialog(StringIds.errorTitle, StringIds.urlRequired);
                return;
            }

            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                showErrorDialog(StringIds.errorTitle, StringIds.urlSchemeRequired);
                return;
            }

            // Customization for ownCloud or WebDAV
            putWebdavOptions(serverInfo);

        } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeFTP) ||
                serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {

            // Runs before the host check, so it happens even when the save is then aborted.
            RemoteFileSystem.clearKeyFiles();

            String serverAddr = ((TextView) getView().findViewById(ViewIds.serverHost)).getText().toString();

            if (MediaTypes.isEmpty(serverAddr)) {
                showErrorDialog(StringIds.errorTitle, StringIds.hostRequired);
                return;
            }
            Map options = serverInfo.getOptions();

            // Store the Host address in the server connection options.
            options.put("HOST", serverAddr);

            // Same fallback as the Samba branch: a blank title takes the host text as the name.
            String serverName = ((EditText) getView().findViewById(ViewIds.serverTitle)).getText().toString();

            if (MediaTypes.isEmpty(serverName)) {
                serverName = serverAddr;
            }
            // Set the name of the server connection.
            serverInfo.setName(serverName);

            // Store the initial Path in the server connection options.
            String path = ((EditText) getView().findViewById(ViewIds.serverPath)).getText().toString();
            if (MediaTypes.isEmpty(path) == false)
                options.put("PATH", path);
            else
                options.remove("PATH");

            // Store the Port in the server connection options.
            String port = ((EditText) getView().findViewById(ViewIds.serverPort)).getText().toString();
            // Same range check as the Samba branch; the port from a URL-style host below can
            // override what is stored here.
            if (MediaTypes.isEmpty(port) == false) {
                try {
                    int portNumber = Integer.parseInt(port);
                    if (portNumber < 0 || portNumber > 65535)
                        port = null;
                } catch (NumberFormatException e) {
                    port = null;
                }

                if (port != null) {
                    options.put("SMB_SERVER_PORT", port);
                }
            }

            // A host entered as a URL is split into host, port and path.
            try {
                if (serverAddr.indexOf("/") > 0) {
                    // The scheme is dropped whatever it is; only the text after "://" is kept.
                    int schemeEnd = serverAddr.indexOf("://");
                    if (schemeEnd > 0) {
                        serverAddr = serverAddr.substring(schemeEnd + 3);
                    }
                    // The URL's path is joined in front of the path field before the host is cut
                    // at the first "/".
                    int pathStart = serverAddr.indexOf("/");
                    if (pathStart > 0) {
                        path = MediaTypes.joinPath(serverAddr.substring(pathStart), path);
                        serverAddr = serverAddr.substring(0, pathStart);
                    }
                    // The port is split off only after the path is removed, so a colon inside the
                    // path cannot be taken for a port.
                    int portStart = serverAddr.indexOf(":");
                    if (portStart > 0) {
                        String hostPort = serverAddr.substring(portStart + 1);
                        serverAddr = serverAddr.substring(0, portStart);
                        try {
                            int portNumber = Integer.parseInt(hostPort);
                            // An out-of-range or non-numeric URL port is dropped, leaving the port
                            // from the port field in place.
                            if (portNumber >= 0 && portNumber <= 65535) {
                                options.put("SMB_SERVER_PORT", hostPort);
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                    // HOST and PATH are rewritten from the split URL; PATH is written even when it
                    // ends up empty.
                    options.put("HOST", serverAddr);
                    options.put("PATH", path);
                }
            } catch (Exception e) {
            }

            // Store the Username and Password in the server connection options.
            String user_name = ((TextView) getView().findViewById(ViewIds.userName)).getText().toString();
            // Username and password are stored as typed, empty strings included, for both FTP and
            // SFTP.
            options.put("SMB_USER_NAME_KEY", user_name);

            String password = ((TextView) getView().findViewById(ViewIds.password)).getText().toString();
            options.put("SMB_PASSWORD_KEY", password);

        } else {
            // Other protocols only store the name.
            String serverName = ((EditText) getView().findViewById(ViewIds.serverTitle)).getText().toString();
            // The name is stored exactly as typed, with no fallback when it is blank.
            serverInfo.setName(serverName);
        }

        // Every successful branch ends here, so the store call and finishWithServer run once per
        // successful save.
        if (isExistingServer) {
            ServerStore.updateServer(serverInfo);
        } else {
            ServerStore.saveServer(serverInfo);
        }
        // Passes the field itself, so MainActivity.onServerAdded receives the same object that was
        // stored.
        finishWithServer(serverInfo);
    }

    /**
     * Probes ports 21 and 990 and lists responders through addDiscoveredServers. The PortScanner
     * is not kept in the scanner field, so onDismiss does not cancel it; the dismissed check in
     * the callback stops it from adding rows afterwards.
     */
    private void scanFtpServers() {
        PortScanner scanner = new PortScanner();
        int ports[] = {21, 990};
        scanner.startScan(ports, new FoundNewServersHandler() {
            @Override
            public void updateKnownServers(NbtInfo[] servers) {
                // Empty results add nothing, so an earlier list stays on screen.
                if (servers.length > 0) {
                    if (!dismissed)
                        addDiscoveredServers(servers);
                }
            }
        });
    }

    /**
     * Starts the NBT scan, using scanNetworkRedfish when osType is OsType.Redfish and scanNetwork
     * otherwise. Each non-empty callback is treated as the complete current list: the table is
     * cleared of header, searching row and earlier rows, then rebuilt. Example: a first callback
     * [A] shows A and the searching row; a second [A, B] removes A and shows A, B and the
     * searching row.
     */
    private void scanNetworkServers() {
        if (osType == ServerConnection.OsType.Redfish) {
            NbtScanner scanner = new NbtScanner();
            scanner.scanNetworkRedfish(new FoundNewServersHandler() {
                @Override
                public void updateKnownServers(NbtInfo[] servers) {
                    if (servers.length > 0) {
                        if (!dismissed) {
                            // The order keeps the searching row last: it is removed with the old
                            // rows and appended again after the new ones.
                            removeHeaderView();
                            removeExtraView();
                            removeDiscoveredViews();
                            for (NbtInfo aServer : servers) {
                                addDiscoveredServerRow(aServer);
                            }
                            addSearchingRow();
                        }
                    }
                }
            });
            // Stored after the scan starts so onDismiss can cancel it; the Redfish and normal
            // branches differ only in the scan call.
            this.scanner = scanner;
        } else {
            NbtScanner scanner = new NbtScanner();
            scanner.scanNetwork(new FoundNewServersHandler() {
                @Override
                public void updateKnownServers(NbtInfo[] servers) {
                    if (servers.length > 0) {
                        if (!dismissed) {
                            removeHeaderView();
                            removeExtraView();
                            removeDiscoveredViews();
                            for (NbtInfo aServer : servers) {
                                addDiscoveredServerRow(aServer);
                            }
                            addSearchingRow();
                        }
                    }
                }
            });
            this.scanner = scanner;
        }
    }

    /**
     * Probes port 22 only; its rows get the SFTP icon in addDiscoveredServers. As with the FTP
     * scan, the PortScanner is not stored, and only the dismissed flag stops late callbacks.
     */
    private void scanSftpServers() {
        PortScanner scanner = new PortScanner();
        int ports[] = {22};
        scanner.startScan(ports, new FoundNewServersHandler() {
            @Override
            public void updateKnownServers(NbtInfo[] servers) {
                if (servers.length > 0) {
                    if (!dismissed)
                        addDiscoveredServers(servers);
                }
            }
        });
    }

    /**
     * Lists every charset the JVM reports, labelled by display name and valued by canonical name,
     * and marks the one equal to the stored SERVER_CHARSET (default "UTF-8").
     * Charset.availableCharsets() returns the charsets sorted by canonical name, and UTF-8 is then
     * moved to index 0. A stored alias such as "utf8" matches no canonical name, so nothing is
     * marked.
     */
    private void showCharsetPicker() {

        // Get the list of Character Sets supported by the system.

        ArrayList<ItemPickerDialog.Item> items = new ArrayList<ItemPickerDialog.Item>();

        // Final so the listener lambda can pass it to onCharsetPicked.
        final Map options = serverInfo.getOptions();

        // Use UTF-8 if not set
        String charset = (String) options.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }

        Map<String, Charset> charsets = Charset.availableCharsets();
        for (Charset aSet : charsets.values()) {
            ItemPickerDialog.Item item = new ItemPickerDialog.Item();
            item.setLabel(aSet.displayName());
            item.setValue(aSet.name());
            item.setSelected(aSet.name().equals(charset));

            // Always put UTF-8 at the top of the list.
            if ( aSet.name().equals( "UTF-8" ))
                items.add(0,item);
            else
                items.add(item);
        }

        ItemPickerDialog charsetPicker = new ItemPickerDialog();
        charsetPicker.setItems(items);
        charsetPicker.setSelectedIndex( 101 );
        // The picked item arrives in onCharsetPicked together with the captured options map.
        charsetPicker.setListener((selectorIndex, item) -> onCharsetPicked(options, selectorIndex, item));
        charsetPicker.show(getFragmentManager(), "ItemPickerFragment");
    }

    /**
     * Used for protocol types without a dedicated populate method; only the title is filled.
     */
    private void populateBasicFields() {

        if (serverInfo == null)
            return;
        EditText titleEditText = (EditText) getView().findViewById(ViewIds.serverTitle);
        titleEditText.setText(serverInfo.getName());
    }

    /**
     * Fills the FTP form from the options map. Username and password fields are set only when the
     * stored values are non-empty, so otherwise the layout's contents stay.
     */
    private void populateFtpFields() {

        if (serverInfo == null)
            return;

        String value;

        Map options = serverInfo.getOptions();

        // FTP server host
        EditText hostTextEdit = (EditText) getView().findViewById( ViewIds.serverHost );
        // HOST is shown as stored; a missing value gives an empty field.
        hostTextEdit.setText((CharSequence) options.get("HOST"));

        // Link title (Name) - not the same as file server name
        EditText titleTextEdit = (EditText) getView().findViewById( ViewIds.serverTitle );
        titleTextEdit.setText(serverInfo.getName());


        String path = (String) options.get("PATH");
        if (MediaTypes.isEmpty(path) == false) {
            EditText pathTextEdit = (EditText) getView().findViewById( ViewIds.serverPath );
            pathTextEdit.setText(path);
        }


        // Pre-select FTP protocol button
        String ftp_protocol = (String) options.get("FTP_PROTOCOL");
        Button ftpProtocolButton = (Button) getView().findViewById( ViewIds.ftpProtocolButton );
        // A stored value outside the three handled ones leaves the button with its layout text and
        // also gets no default port below.
        if (ftp_protocol == null || ftp_protocol.isEmpty() || ftp_protocol.equals("FTP_PROTOCOL_PLAIN")) {
            // If nothing has been entered, the default is 'plain unencrypted'.
            ftp_protocol = "FTP_PROTOCOL_PLAIN";
            ftpProtocolButton.setText(StringIds.ftpProtocolPlain);
        } else if (ftp_protocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            ftpProtocolButton.setText(StringIds.ftpProtocolExplicitTls);
        } else if (ftp_protocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            ftpProtocolButton.setText(StringIds.ftpProtocolImplicitTls);
        }


        // Pre-select the charset button.
        String charset = (String) options.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            // If nothing has been entered, the default is 'UTF-8'.
            charset = "UTF-8";
        }
        Button charsetButton = (Button) getView().findViewById(ViewIds.charsetButton);
        // Shows the raw charset name, for example "UTF-8", not the display name shown in the
        // picker list.
        charsetButton.setText( charset );


        // FTP port number
        value = (String) options.get("SMB_SERVER_PORT");
        EditText serverPortEditText = (EditText) getView().findViewById( ViewIds.serverPort );
        // A stored port always wins. Otherwise the protocol decides: example, no stored port with
        // FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS shows 990, while plain or explicit TLS shows 21.
        if (MediaTypes.isEmpty(value) == false) {
            serverPortEditText.setText(value);
        } else {
            // Set the default value based on the selected FTP protocol.
            if (ftp_protocol.equals("FTP_PROTOCOL_PLAIN") ||
                    ftp_protocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL") ||
                    ftp_protocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                serverPortEditText.setText("21");
            } else if (ftp_protocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                serverPortEditText.setText("990");
            }
        }

        // FTP user logon
        String title = (String) options.get("SMB_USER_NAME_KEY");
        if (title != null && !title.isEmpty()) {
            EditText usernameEditText = (EditText) getView().findViewById( ViewIds.userName );
            usernameEditText.setText(title);
        }

        // FTP user password
        String password = (String) options.get("SMB_PASSWORD_KEY");
        if (password != null && !password.isEmpty()) {
            EditText passwordEditText = (EditText) getView().findViewById( ViewIds.password );
            passwordEditText.setText(password);
        }


    }


    /**
     * Fills the SFTP form; the logon radios were already set by onViewCreated before this runs, so
     * only the texts are filled here.
     */
    private void populateSftpFields() {

        if (serverInfo == null)
            return;

        String value;

        Map options = serverInfo.getOptions();

        // SFTP server host
        EditText hostTextEdit = (EditText) getView().findViewById( ViewIds.serverHost );
        hostTextEdit.setText((CharSequence) options.get("HOST"));

        // Link title (Name) - not the same as file server name
        EditText titleTextEdit = (EditText) getView().findViewById( ViewIds.serverTitle );
        titleTextEdit.setText(serverInfo.getName());


        String path = (String) options.get("PATH");
        // A missing or empty PATH leaves the path field as the layout defines it.
        if (MediaTypes.isEmpty(path) == false) {
            EditText pathTextEdit = (EditText) getView().findViewById( ViewIds.serverPath );
            pathTextEdit.setText(path);
        }


        // Pre-select the charset button.
        String charset = (String) options.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            // If nothing has been entered, the default is 'UTF-8'.
            charset = "UTF-8";
        }
        Button charsetButton = (Button) getView().findViewById(ViewIds.charsetButton);
        charsetButton.setText( charset );


        // SFTP port number, 22 by default
        value = (String) options.get("SMB_SERVER_PORT");
        EditText serverPortEditText = (EditText) getView().findViewById( ViewIds.serverPort );
        if (MediaTypes.isEmpty(value) == false) {
            serverPortEditText.setText(value);
        } else {
            // With no stored port the field shows 22.
            serverPortEditText.setText("22");

        }

        // SFTP user logon
        String title = (String) options.get("SMB_USER_NAME_KEY");
        if (title != null && !title.isEmpty()) {
            EditText usernameEditText = (EditText) getView().findViewById( ViewIds.userName );
            usernameEditText.setText(title);
        }

        // SFTP user password
        String password = (String) options.get("SMB_PASSWORD_KEY");
        if (password != null && !password.isEmpty()) {
            EditText passwordEditText = (EditText) getView().findViewById( ViewIds.password );
            passwordEditText.setText(password);
        }


        // The label shows only the file name; the full path stays in SFTP_KEY_PATH.
        String key_path = (String) options.get("SFTP_KEY_PATH");
        TextView keyPath = (TextView) getView().findViewById( ViewIds.sftpKeyPath );
        if (key_path == null || key_path.isEmpty()) {
            // If nothing has been entered, show the Select File label.
            keyPath.setText(getResources().getText(StringIds.selectKeyFile));
        } else {
            keyPath.setText(MediaTypes.getFileName(key_path));
        }


    }


    /**
     * The argument decides which connection's options are written, but the checkbox, username and
     * password are always read from this dialog's form. In showDiscoveredServerMenu that means a
     * new discovered server takes whatever is typed here at that moment.
     */
    private void putSambaOptions(ServerConnection serverInfo) {
        Map options = serverInfo.getOptions();
        // Stored as the strings "true" or "false"; populateSambaFields reads it back with
        // equalsIgnoreCase.
        boolean value = ((CheckBox) getView().findViewById( ViewIds.showAdminShares )).isChecked();
        options.put("SMB_SHOW_ADMIN_SHARES", value ? "true" : "false");

        String title = ((TextView) getView().findViewById( ViewIds.userName )).getText().toString();
        if (title != null)
            options.put("SMB_USER_NAME_KEY", title);

        String password = ((TextView) getView().findViewById( ViewIds.password )).getText().toString();
        if (password != null)
            options.put("SMB_PASSWORD_KEY", password);

        // osType maps to a fixed string, for example OsType.Mac to "darwin" and OsType.Unix to
        // "unix"; a null osType writes no SMB_SERVER_OS_TYPE at all, and any other value writes
        // "unknown".
        if (osType != null) {
            if (osType.equals(ServerConnection.OsType.Windows))
                options.put("SMB_SERVER_OS_TYPE", "windows");
            else if (osType.equals(ServerConnection.OsType.Mac))
                options.put("SMB_SERVER_OS_TYPE", "darwin");
            else if (osType.equals(ServerConnection.OsType.Linux))
                options.put("SMB_SERVER_OS_TYPE", "linux");
            else if (osType.equals(ServerConnection.OsType.Unix))
                options.put("SMB_SERVER_OS_TYPE", "unix");
            else if (osType.equals(ServerConnection.OsType.Redfish))
                options.put("SMB_SERVER_OS_TYPE", "redfish");
            else
                options.put("SMB_SERVER_OS_TYPE", "unknown");
        }

        // Hands the same map back to the connection after the writes above.
        serverInfo.setOptions(options);
    }

    /**
     * Fills the Samba form. Port, path, username, password and the admin-shares checkbox change
     * only when their option is non-empty; the checkbox is checked for "true" in any letter case.
     */
    private void populateSambaFields() {
        if (serverInfo == null)
            return;

        Map options = serverInfo.getOptions();

        TextView serverAddressTextEdit = (TextView) getView().findViewById( ViewIds.serverHost );
        // The Samba host field is read as a TextView here and in saveServerInfo.
        serverAddressTextEdit.setText((CharSequence) options.get("HOST"));

        EditText titleTextEdit = (EditText) getView().findViewById( ViewIds.serverTitle );
        titleTextEdit.setText(serverInfo.getName());

        String path = (String) options.get("PATH");
        if (MediaTypes.isEmpty(path) == false) {
            EditText pathTextEdit = (EditText) getView().findViewById( ViewIds.serverPath );
            pathTextEdit.setText(path);
        }

        String port = (String) options.get("SMB_SERVER_PORT");
        if (MediaTypes.isEmpty(port) == false) {
            EditText portEditText = (EditText) getView().findViewById( ViewIds.serverPort );
            portEditText.setText(port);
        }

        String value = (String) options.get("SMB_SHOW_ADMIN_SHARES");
        if (value != null && !value.isEmpty()) {
            boolean show = value.equalsIgnoreCase("true");
            ((CheckBox) getView().findViewById( ViewIds.showAdminShares )).setChecked(show);
        }

        String title = (String) options.get("SMB_USER_NAME_KEY");
        if (title != null && !title.isEmpty()) {
            EditText usernameEditText = (EditText) getView().findViewById( ViewIds.userName );
            usernameEditText.setText(title);
        }

        String password = (String) options.get("SMB_PASSWORD_KEY");
        if (password != null && !password.isEmpty()) {
            EditText passwordEditText = (EditText) getView().findViewById( ViewIds.password );
            passwordEditText.setText(password);
        }
    }

    /**
     * The name and options are written to this.serverInfo while the default name is chosen from
     * the argument's protocol type; saveServerInfo passes the field itself, so both refer to the
     * same connection. A blank title gets a fixed default name per protocol type.
     */
    private void putWebdavOptions(ServerConnection serverInfo) {

        // Begin customization for ownCloud/WebDAV

        EditText titleTextEdit = (EditText) getView().findViewById(ViewIds.serverTitle);
        String title = titleTextEdit.getText().toString();
        if (MediaTypes.isEmpty(title)) {
            if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeOwnCloud) {
                title = "ownCloud";
            } else {
                title = "WebDAV";
            }
        }
        // Store the display name of the server connection.
        this.serverInfo.setName(title);

        Map options = this.serverInfo.getOptions();

        EditText serverUrlEditText = (EditText) getView().findViewById(ViewIds.serverUrl);
        options.put("SERVER_URL", serverUrlEditText.getText().toString());

        String user_name = ((TextView) getView().findViewById(ViewIds.userName)).getText().toString();
        // Credentials are stored as typed, empty strings included, replacing any earlier values.
        options.put("SMB_USER_NAME_KEY", user_name);

        String password = ((TextView) getView().findViewById(ViewIds.password)).getText().toString();
        options.put("SMB_PASSWORD_KEY", password);

        // End customization for ownCloud/WebDAV
    }

    /**
     * Fills the WebDAV form; the URL field is always set, even to empty, while username and
     * password are set only when their stored values are non-empty.
     */
    private void populateWebdavFields() {
        // Begin customization for ownCloud/WebDAV

        if (serverInfo == null)
            return;

        EditText titleTextEdit = (EditText) getView().findViewById(ViewIds.serverTitle);
        titleTextEdit.setText(serverInfo.getName());

        Map options = serverInfo.getOptions();

        EditText serverUrlEditText = (EditText) getView().findViewById(ViewIds.serverUrl);
        CharSequence value = (CharSequence) options.get("SERVER_URL");
        serverUrlEditText.setText(value);

        String title = (String) options.get("SMB_USER_NAME_KEY");
        if (title != null && !title.isEmpty()) {
            EditText usernameEditText = (EditText) getView().findViewById(ViewIds.userName);
            usernameEditText.setText(title);
        }

        String password = (String) options.get("SMB_PASSWORD_KEY");
        if (password != null && !password.isEmpty()) {
            EditText passwordEditText = (EditText) getView().findViewById(ViewIds.password);
            passwordEditText.setText(password);
        }

        // End customization for ownCloud/WebDAV
    }

    /**
     * requireContext() throws IllegalStateException if the fragment is not attached. Selects the
     * left segment, hides the key label and row, relabels the secret field as a password and
     * records SFTP_LOGON_TYPE_NORMAL. SFTP_KEY_PATH is left in the options, so switching back to
     * key logon shows the earlier file again.
     */
    private void selectNormalLogon() {

        Context context = this.requireContext();

        RadioButton normalLogonRadio = (RadioButton) getView().findViewById(ViewIds.logonNormalRadio);
        RadioButton keyLogonRadio = (RadioButton) getView().findViewById(ViewIds.logonKeyRadio);

        normalLogonRadio.setBackground(context.getDrawable(DrawableIds.segmentLeftSelected));
        normalLogonRadio.setTextColor(-1);
        keyLogonRadio.setBackground(null);
        keyLogonRadio.setBackgroundColor(Color.TRANSPARENT);
        keyLogonRadio.setTextColor(context.getColor(ColorIds.segmentText));

        // Normal logon: hide the private key path - show password label.
        View pathLabel;
        View pathEdit;
        pathLabel = (View) getView().findViewById(ViewIds.sftpKeyLabel);
        pathEdit = (View) getView().findViewById(ViewIds.sftpKeyRow);
        pathLabel.setVisibility(View.GONE);
        pathEdit.setVisibility(View.GONE);

        TextView textUsername = (TextView) getView().findViewById(ViewIds.passwordLabel);
        // The variable name aside, this relabels the password field's label, not the username.
        textUsername.setText(StringIds.passwordLabel);

        Map options = serverInfo.getOptions();

        // Store the logon type in the server connection options.
        options.put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
    }

    /**
     * Selects the right segment, shows the key label and row, relabels the secret field as a
     * passphrase and records SFTP_LOGON_TYPE_KEY. The key label shows the stored file name, or the
     * selectKeyFile prompt when SFTP_KEY_PATH is empty.
     */
    private void selectKeyLogon() {

        Context context = this.requireContext();

        RadioButton normalLogonRadio = (RadioButton) getView().findViewById(ViewIds.logonNormalRadio);
        RadioButton keyLogonRadio = (RadioButton) getView().findViewById(ViewIds.logonKeyRadio);

        keyLogonRadio.setBackground(context.getDrawable(DrawableIds.segmentRightSelected));
        keyLogonRadio.setTextColor(-1);
        normalLogonRadio.setBackground(null);
        normalLogonRadio.setBackgroundColor(Color.TRANSPARENT);
        normalLogonRadio.setTextColor(context.getColor(ColorIds.segmentText));

        // Show the file name of the stored key path.
        TextView fileKeyPathTextView = (TextView) getView().findViewById(ViewIds.sftpKeyPath);
        fileKeyPathTextView.setText(StringIds.selectKeyFile);


        // The stored key path is read here, so choosing key logon never clears a previously picked
        // file.
        Map options = serverInfo.getOptions();
        String key_path = (String) options.get("SFTP_KEY_PATH");

        if (MediaTypes.isEmpty(key_path)) {
            fileKeyPathTextView.setText(StringIds.selectKeyFile);
        } else {
            fileKeyPathTextView.setText(MediaTypes.getFileName(key_path));
        }

        // Private Key logon: show the private key path.
        View pathLabel;
        View pathEdit;
        pathLabel = (View) getView().findViewById(ViewIds.sftpKeyLabel);
        pathEdit = (View) getView().findViewById(ViewIds.sftpKeyRow);
        pathLabel.setVisibility(View.VISIBLE);
        pathEdit.setVisibility(View.VISIBLE);


        TextView textUsername = (TextView) getView().findViewById(ViewIds.passwordLabel);
        textUsername.setText(StringIds.passphraseLabel);

        // Store the logon type in the server connection options.
        options.put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
    }

    /**
     * Builds and saves a brand-new connection straight from a discovered server, without going
     * through the form's save path. The port picks the protocol: 21 gives plain FTP, 990
     * implicit-TLS FTP, 22 SFTP with normal logon, anything else Samba. Menu item 0 saves it as
     * is; item 1 first sets the username "guest" with an empty password.
     */
    private void showDiscoveredServerMenu(final NbtInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(info.computerName);
        builder.setItems(ArrayIds.discoveredServerActions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ServerConnection server = new ServerConnection();

                // Set the name of the server connection.
                server.setName(info.computerName);
                // Each discovered pick gets a fresh random UUID, so picking the same server twice
                // stores two separate connections.
                server.setUuid(UUID.randomUUID().toString());

                if (info.port == 21) {
                    server.setProtocolType(ProtocolType.ProtocolTypeFTP);
                    server.getOptions().put("FTP_PROTOCOL", "FTP_PROTOCOL_PLAIN");
                } else if (info.port == 990) {
                    server.setProtocolType(ProtocolType.ProtocolTypeFTP);
                    server.getOptions().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
                } else if (info.port == 22) {
                    server.setProtocolType(ProtocolType.ProtocolTypeSFTP);
                    server.getOptions().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
                } else {
                    server.setProtocolType(ProtocolType.ProtocolTypeSamba);
                    // The port is set before putSambaOptions, which writes no port, so it
                    // survives.
                    if (osType == ServerConnection.OsType.Redfish)
                        server.getOptions().put("SMB_SERVER_PORT", "20445");
                    // Copies the admin-shares checkbox, username and password currently in the
                    // form onto the new server, and its OS type from osType.
                    putSambaOptions(server);
                }

                // HOST is required since the server is saved without further input.

                Map map = server.getOptions();

                // The computer name is preferred over the IP; with neither, the method returns and
                // nothing is saved, though the menu has already closed.
                if (!MediaTypes.isEmpty(info.computerName))
                    map.put("HOST", info.computerName);
                else if (!MediaTypes.isEmpty(info.ip))
                    map.put("HOST", info.ip);
                else {
                    MediaTypes.logDebug("lost hostname or ip");
					return;
				}


                // which is the position of the chosen entry in ArrayIds.discoveredServerActions;
                // any position other than 0 or 1 saves nothing.
                switch (which) {
                    case 0:
                        // Discovery only runs when isExistingServer is false, so finishWithServer
                        // reports this as a new server through onServerAdded.
                        ServerStore.saveServer(server);
                        finishWithServer(server);
                        break;
                    case 1:
                        // Log on as 'guest' without a password.
                        map.put("SMB_USER_NAME_KEY", "guest");
                        // These assignments overwrite whatever putSambaOptions copied from the
                        // form.
                        map.put("SMB_PASSWORD_KEY", "");
                        ServerStore.saveServer(server);
                        finishWithServer(server);
                        break;
                }
            }
        });
        // A null listener means Cancel only closes the menu.
        builder.setNegativeButton(StringIds.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds one NBT result row showing the computer name and IP. The icon comes from the
     * dialog-wide osType, not from the server, so every row in one scan gets the same icon; a null
     * or unmatched osType keeps the generic computer icon.
     */
    private void addDiscoveredServerRow(final NbtInfo info) {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        View serverRow = getActivity().getLayoutInflater().inflate(LayoutIds2.serverRow, null);
        int icon = DrawableIds.iconComputer;
        if (osType != null) {
            if (osType.equals(ServerConnection.OsType.Windows))
                icon = DrawableIds.iconWindows;
            else if (osType.equals(ServerConnection.OsType.Mac))
                icon = DrawableIds.iconMac;
            else if (osType.equals(ServerConnection.OsType.Linux) || osType.equals(ServerConnection.OsType.Unix))
                icon = DrawableIds.iconLinux;
            else if (osType.equals(ServerConnection.OsType.Redfish))
                icon = DrawableIds.iconRedfish;
        }
        ImageView serverIcon = (ImageView) serverRow.findViewById(ViewIds.serverRowIcon);
        serverIcon.setImageResource(icon);
        TextView serverText = (TextView) serverRow.findViewById(ViewIds.serverRowName);
        serverText.setText(info.computerName);

        TextView ipText = (TextView) serverRow.findViewById(ViewIds.serverRowDetail);
        ipText.setText(info.ip);

        // A click on the row shows a menu to add the server.
        serverRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscoveredServerMenu(info);
            }
        });

        // Tracked so the next NBT callback can remove it before rebuilding.
        discoveredViews.add(serverRow);
        serverTable.addView(serverRow);

    }

    /**
     * Overwrites extraView with the new row; callers run removeExtraView first so the previous
     * searching row does not stay in the table.
     */
    private void addSearchingRow() {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        extraView = getActivity().getLayoutInflater().inflate(LayoutIds2.searchingRow, null);
        serverTable.addView(extraView);
    }

    /**
     * Not tracked, so it stays in the table for the life of the dialog while discovered rows are
     * rebuilt around it.
     */
    private void addNoticeRow() {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        View warnRow = getActivity().getLayoutInflater().inflate(LayoutIds2.noticeRow, null);
        serverTable.addView(warnRow);
    }

    /**
     * Adds the "discovered servers" title row; it is not the serverListHeader that
     * removeHeaderView removes, so it stays when results arrive.
     */
    private void addInfoRow() {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds.serverList);
        View infoRow = getActivity().getLayoutInflater().inflate(LayoutIds2.infoRow, null);
        TextView infoText = (TextView) infoRow.findViewById(ViewIds.infoText);
        infoText.setText(StringIds.discoveredServers);
        serverTable.addView(infoRow);
    }

    /**
     * Both arguments are string resource ids. The OK button only closes the alert; the edit dialog
     * stays open with its fields intact.
     */
    private void showErrorDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringIds.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same segmented styling as the mode radios: the left TLS segment is shown selected and
     * SETTING_FTP_TLS_VER becomes SETTING_FTP_TLS_VER_1_2.
     */
    private void selectTlsVersion12() {

        RadioButton tlsVersion12Radio = (RadioButton) getView().findViewById(ViewIds.tls12Radio);
        RadioButton tlsVersion13Radio = (RadioButton) getView().findViewById(ViewIds.tls13Radio);

        tlsVersion12Radio.setBackground(getResources().getDrawable(DrawableIds.segmentLeftSelected));
        tlsVersion12Radio.setTextColor(-1);
        tlsVersion13Radio.setBackground(null);
        tlsVersion13Radio.setBackgroundColor(Color.TRANSPARENT);
        tlsVersion13Radio.setTextColor(getResources().getColor(ColorIds.segmentText));

        Map options = serverInfo.getOptions();
        options.put("SETTING_FTP_TLS_VER", "SETTING_FTP_TLS_VER_1_2");
    }

    /**
     * Mirror of selectTlsVersion12 for the right segment, storing SETTING_FTP_TLS_VER_1_3.
     */
    private void selectTlsVersion13() {
        RadioButton tlsVersion12Radio = (RadioButton) getView().findViewById(ViewIds.tls12Radio);
        RadioButton tlsVersion13Radio = (RadioButton) getView().findViewById(ViewIds.tls13Radio);

        tlsVersion13Radio.setBackground(getResources().getDrawable(DrawableIds.segmentRightSelected));
        tlsVersion13Radio.setTextColor(-1);
        tlsVersion12Radio.setBackground(null);
        tlsVersion12Radio.setBackgroundColor(Color.TRANSPARENT);
        tlsVersion12Radio.setTextColor(getResources().getColor(ColorIds.segmentText));

        Map options = serverInfo.getOptions();
        options.put("SETTING_FTP_TLS_VER", "SETTING_FTP_TLS_VER_1_3");
    }

    /**
     * Mirror of selectPassiveMode with the left segment selected; stores "false", which
     * onViewCreated reads back as active mode.
     */
    private void selectActiveMode() {
        RadioButton activeModeRadio = (RadioButton) getView().findViewById(ViewIds.activeModeRadio);
        RadioButton passiveModeRadio = (RadioButton) getView().findViewById(ViewIds.passiveModeRadio);

        activeModeRadio.setBackground(getResources().getDrawable(DrawableIds.segmentLeftSelected));
        activeModeRadio.setTextColor(-1);
        passiveModeRadio.setBackground(null);
        passiveModeRadio.setBackgroundColor(Color.TRANSPARENT);
        passiveModeRadio.setTextColor(getResources().getColor(ColorIds.segmentText));

        Map options = serverInfo.getOptions();
        options.put("FTP_PASSIVE_MODE", "false");
    }

    /**
     * Window features must be requested before the dialog's content is set, so the request is made
     * here while the dialog is being created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Request no window title bar.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * A saved ServerConnection, when present, replaces whatever serverInfo was assigned; a failed
     * restore is logged and the current value is kept. The layout then follows the protocol type:
     * Samba, a shared WebDAV/ProtocolTypeOwnCloud layout, FTP, SFTP, and the generic serverDialog
     * for other types or a null serverInfo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // Retrieve instance state
            if (savedInstanceState != null) {
                // The key matches the one written in onSaveInstanceState.
                ServerConnection si = (ServerConnection) savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_SERVER_INFO");
                if (si != null)
                    serverInfo = si;
            }
        } catch (Exception e) {
            MediaTypes.logException( e );
        }

        View rootView = null;
        if (serverInfo != null) {
            if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
                rootView = inflater.inflate(LayoutIds2.sambaServerDialog, container, false);
            } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeWebdav)
                    || serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeOwnCloud)) {
                rootView = inflater.inflate(LayoutIds2.webdavServerDialog, container, false);
            } else {

                if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
                    // Use the FTPS dialog for FTP protocol.
                    rootView = inflater.inflate(LayoutIds2.ftpServerDialog, container, false);
                } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
                    // Use the SFTP dialog for SFTP protocol.
                    rootView = inflater.inflate(LayoutIds2.sftpServerDialog, container, false);
                } else {
                    rootView = inflater.inflate(LayoutIds2.serverDialog, container, false);
                }
            }
        } else {
            rootView = inflater.inflate(LayoutIds2.serverDialog, container, false);
        }
        return rootView;
    }

    // Stop the network scan once the dialog is dismissed.
	@Override
	public void onDismiss(final DialogInterface dialog) {
		// The super call runs first; then the flag stops pending callbacks from adding rows, and
		// the NBT scan, the only one kept in the field, is cancelled.
		super.onDismiss(dialog);
		dismissed = true;
		if (scanner != null) {
			scanner.cancelScan();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle map) {
        // After recreation the fragment's isExistingServer and osType are back to false and null,
        // so onViewCreated starts discovery instead of filling the fields, and a save goes through
        // saveServer.
        try {
            // Only serverInfo is kept across recreation; isExistingServer and osType are not written to
            // the bundle.
            if (serverInfo != null)
                map.putSerializable("SAVED_STATE_INSTANCE_SERVER_INFO", serverInfo);
            // Runs inside the try, so an exception from the put above skips the super call and is
            // only logged.
            super.onSaveInstanceState(map);

        } catch (Exception e) {
            MediaTypes.logException( e );
        }
    }

    /**
     * Wires cancel and save for every protocol, then the FTP or SFTP controls, restores their
     * selections from the options map, and finally fills the form or starts discovery. The select
     * calls write their defaults into the options even before the user touches anything: an FTP
     * connection with no stored mode gets FTP_PASSIVE_MODE "true" and SETTING_FTP_TLS_VER_1_2.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All protocols.
        // Cancel button
        ((ImageButton) getView().findViewById(ViewIds.cancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling ServerStore; values the radios and pickers already wrote
                // into serverInfo's options stay in that object.
                dismiss();
            }
        });

        // All protocols.
        // Save button
        ((ImageButton) getView().findViewById(ViewIds.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServerInfo();
            }
        });


        if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {

            // TLS version radio buttons

            RadioButton tlsVersion12Radio = (RadioButton) getView().findViewById(ViewIds.tls12Radio);
            RadioButton tlsVersion13Radio = (RadioButton) getView().findViewById(ViewIds.tls13Radio);

            // The listeners are attached only when both radios exist in the inflated layout.
            if (tlsVersion12Radio != null && tlsVersion13Radio != null) {
                tlsVersion12Radio.setOnClickListener((theView) -> onTlsVersion12Clicked(theView));
                tlsVersion13Radio.setOnClickListener((theView) -> onTlsVersion13Clicked(theView));
            }


            // Any stored value other than SETTING_FTP_TLS_VER_1_3 selects TLS 1.2.
            String value = (String) serverInfo.getOptions().get("SETTING_FTP_TLS_VER");
            if (value == null || value.isEmpty()) {
                selectTlsVersion12();
            } else {
                if (value.equals("SETTING_FTP_TLS_VER_1_3")) {
                    selectTlsVersion13();
                } else {
                    selectTlsVersion12();
                }
            }


            // No null check: the FTP layout must contain both the protocol and charset buttons.
            Button ftpProtocolButton = (Button) getView().findViewById(ViewIds.ftpProtocolButton);
            ftpProtocolButton.setOnClickListener((theView) -> onFtpProtocolButtonClicked(theView));


            Button charsetButton = (Button) getView().findViewById(ViewIds.charsetButton);
            charsetButton.setOnClickListener((theView) -> onCharsetButtonClicked(theView));




            // Transfer mode radio buttons

            RadioButton activeModeRadio = (RadioButton) getView().findViewById(ViewIds.activeModeRadio);
            RadioButton passiveModeRadio = (RadioButton) getView().findViewById(ViewIds.passiveModeRadio);

            if (activeModeRadio != null && passiveModeRadio != null) {
                activeModeRadio.setOnClickListener((theView) -> onPassiveOnClicked(theView));
                passiveModeRadio.setOnClickListener((theView) -> onPassiveOffClicked(theView));
            }



            // retrieve passive mode state (false, true)
            value = (String) serverInfo.getOptions().get("FTP_PASSIVE_MODE");
            // Only "true" in any letter case, or a missing value, selects passive; example: "TRUE"
            // gives passive, "no" gives active.
            if (value == null || value.isEmpty()) {
                // set passive mode button
                selectPassiveMode();
            } else {
                if (value.equalsIgnoreCase("true")) {
                    // set passive mode button
                    selectPassiveMode();
                } else {
                    // set active mode button
                    selectActiveMode();
                }
            }

        } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {

            Button charsetButton = (Button) getView().findViewById(ViewIds.charsetButton);
            charsetButton.setOnClickListener((theView) -> onCharsetRadioClicked(theView));



            // Logon type radio buttons

            RadioButton normalLogonRadio = (RadioButton) getView().findViewById(ViewIds.logonNormalRadio);
            RadioButton keyLogonRadio = (RadioButton) getView().findViewById(ViewIds.logonKeyRadio);

            if (normalLogonRadio != null && keyLogonRadio != null) {
                normalLogonRadio.setOnClickListener((theView) -> onLogonNormalClicked(theView));
                keyLogonRadio.setOnClickListener((theView) -> onLogonKeyClicked(theView));
            }

            // Set logon type from the SFTP server options
            String value = (String) serverInfo.getOptions().get("SFTP_LOGON_TYPE");
            // A stored value other than the two known ones selects neither logon type, leaving the
            // radios and the key row as the layout shows them.
            if (value == null || value.isEmpty()) {
                // set normal logon type
                selectNormalLogon();
            } else {
                if (value.equals("SFTP_LOGON_TYPE_NORMAL")) {
                    // set normal logon type
                    selectNormalLogon();
                } else if (value.equals("SFTP_LOGON_TYPE_KEY")) {
                    // set private key logon type
                    selectKeyLogon();
                }
            }

            // Tapping the key label opens the local file picker.
            TextView keyPathTextView = (TextView) getView().findViewById(ViewIds.sftpKeyPath);
            if (keyPathTextView != null) {
                keyPathTextView.setOnClickListener((theView) -> onKeyPathClicked(theView));
            }



        }

        // With isExistingServer set, the fields are filled from serverInfo. Otherwise, for Samba, FTP
        // and SFTP, the discovered server list is built instead.
        if (isExistingServer) {
            // Fill in the fields from the given server connection.
            if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
                populateSambaFields();
            } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
                populateFtpFields();
            } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
                populateSftpFields();
            } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeWebdav) ||
                    serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeOwnCloud)) {
                // Customization for ownCloud/WebDAV
                populateWebdavFields();
            } else {
                // Other protocols only show the name.
                populateBasicFields();
            }
        } else {
            // Discovery runs only for new Samba, FTP and SFTP connections; other protocol types
            // get an empty form.
            if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
                // Add "Discovered Servers" title
                addInfoRow();
                // Prefills the port for OsType.Redfish, matching the port showDiscoveredServerMenu
                // stores for such servers.
                if (osType == ServerConnection.OsType.Redfish)
                    ((EditText) getView().findViewById(ViewIds.serverPort)).setText("20445");
                // The info row is added whatever the preference says; the notice row and the scan
                // only when network discovery is enabled.
                if (AppPreferences.isNetworkDiscoveryEnabled()) {
					addNoticeRow();
					scanNetworkServers();
				}
            } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
                if (AppPreferences.isNetworkDiscoveryEnabled()) {
					scanFtpServers();
				}
            } else if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
                // Searches for an SFTP service on port 22.
                if (AppPreferences.isNetworkDiscoveryEnabled())
                    scanSftpServers();
            }
        }
    }

}
