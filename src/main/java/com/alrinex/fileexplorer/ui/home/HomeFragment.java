/*
 * Builds the home screen as a sectioned grid of storage, locations, saved connections and actions,
 * plus an options menu and a button for new connections. Picking a storage, location or connection
 * replaces content_frame with a FolderListFragment or FavoritesFragment and sets the toolbar
 * title. The connection section is in the adapter only while loadConnections returns entries, and
 * hasConnectionSection records that so refreshConnections can insert or drop it at index 2. The
 * connection popup edits, duplicates or deletes a connection; duplicating is capped for unpaid
 * users, and deleting signs out or revokes access before removal.
 */
package com.alrinex.fileexplorer.ui.home;

import lib.files.core.FileMetadata;
import lib.files.core.ProtocolType;
import lib.files.core.R;
import lib.files.core.ServerInfo;
import lib.files.core.protocol.client.BoxClient;
import lib.files.core.protocol.client.ExternalStorageClient;
import lib.files.core.protocol.client.OneDriveClient;
import lib.files.core.store.ConnectionStore;
import lib.files.core.util.CommonUtils;
import lib.files.ftp.FtpServer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alrinex.fileexplorer.ads.PurchaseHelper;
import com.alrinex.fileexplorer.filetransfer.FileTransferFragment;
import com.alrinex.fileexplorer.filetransfer.TransferManager;
import com.alrinex.fileexplorer.nearby.NearbyReceiveFragment;
import com.alrinex.fileexplorer.nearby.NearbySendFragment;
import com.alrinex.fileexplorer.ui.AboutFragment;
import com.alrinex.fileexplorer.ui.FavoritesFragment;
import com.alrinex.fileexplorer.ui.FolderListFragment;
import com.alrinex.fileexplorer.ui.MainActivity;
import com.alrinex.fileexplorer.ui.picker.LocalFilePickerFragment;
import com.alrinex.fileexplorer.ui.settings.ConnectionSettingsFragment;
import com.alrinex.fileexplorer.ui.settings.NewConnectionFragment;
import com.alrinex.fileexplorer.ui.settings.SettingsFragment;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Rebuilt with a new GridLayoutManager on each configuration change, because the span count
     * depends on display rotation.
     */
    private RecyclerView recyclerView;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * True only while connectionSection sits in the adapter, which keeps refreshConnections from
     * adding it twice or removing it when absent.
     */
    private boolean hasConnectionSection;
    /**
     * Always created in onCreateView, even with no connections, so refreshConnections can insert
     * it later without rebuilding.
     */
    private ConnectionSection connectionSection;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu callbacks are
        // not called.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.home_fragment, container, false);

        // The order of addSection calls fixes the on-screen order: storage, locations, connections
        // when present, actions. refreshConnections inserts at index 2 on the strength of that
        // order.
        sectionAdapter = new SectionedRecyclerViewAdapter();
        StorageSection section1 = new StorageSection(getContext(), new StorageSection.Listener() {

            @Override
            public void onStorageSelected(ServerInfo server, FileMetadata folder) {
                openFolder(server, folder);
            }
        });
        sectionAdapter.addSection(section1);

        LocationSection section2 = new LocationSection(getContext(), new LocationSection.Listener(){
            @Override
            public void onLocationSelected(ServerInfo server, FileMetadata folder) {
                // Favorite-type locations open the favorites list; every other protocol opens a
                // plain folder listing.
                if (server.getProtocolType().equals(ProtocolType.ProtocolTypeFavorite)) {
                    openFavorites(server, folder);
                } else {
                    openFolder(server, folder);
                }
            }
        });
        sectionAdapter.addSection(section2);

        List<ServerInfo> serverInfos = loadConnections();
        connectionSection = new ConnectionSection(getContext(), new ConnectionSection.Listener(){
            @Override
            public void onConnectionSelected(ServerInfo server, FileMetadata folder) {
                openFolder(server, folder);
            }

            @Override
            public void onConnectionMenuClicked(View anchor, ServerInfo server) {
                showConnectionPopup(anchor, server);
            }
        });
        // With no connections the section is left out entirely, so no empty header is shown.
        if (serverInfos.size() > 0) {
            connectionSection.setConnections(serverInfos);
            sectionAdapter.addSection(connectionSection);
            hasConnectionSection = true;
        }
        ActionSection section4 = new ActionSection(getContext(), new ActionSection.Listener() {
            @Override
            public void onActionSelected(int index) {
                // Indices 0 to 3 map to picker, nearby receive, file transfer and FTP server; any
                // other index does nothing.
                if (index == 0) {
                    showFilePicker();
                } else if (index == 1) {
                    showNearbyReceive();
                } else if (index == 2) {
                    showFileTransfer();
                } else if (index == 3){
                    showFtpServer();
                }
            }
        });
        sectionAdapter.addSection(section4);

        recyclerView = view.findViewById(R.id.home_recyclerview);
        GridLayoutManager layoutManager = createGridLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sectionAdapter);

        FloatingActionButton newBtn = (FloatingActionButton) view.findViewById(R.id.main_new_connection_button);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = new NewConnectionFragment();
                // Phones get the full-screen AppDialogFragmentTheme style; tablets keep the
                // default dialog style. The same pattern repeats in the other show methods.
                if (!CommonUtils.isTablet()) {
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
                }
                fragment.show(getParentFragmentManager(), "NewConnectionFragment");
            }
        });

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // More and settings are always tinted, the other three only on API 29 and above.
        // tintMenuIcon skips items the menu lacks.
        tintMenuIcon(menu.findItem(R.id.home_option_menu_more));
        tintMenuIcon(menu.findItem(R.id.home_option_menu_settings));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tintMenuIcon(menu.findItem(R.id.home_option_menu_help));
            tintMenuIcon(menu.findItem(R.id.home_option_menu_about));
            tintMenuIcon(menu.findItem(R.id.home_option_menu_upgrade));
        }
        PurchaseHelper purchaseHelper = new PurchaseHelper(getContext());
        if (purchaseHelper.isPaidVersion()) {
            // Paid users lose the upgrade entry from the More submenu, so this needs the more item
            // to have a submenu.
            menu.findItem(R.id.home_option_menu_more).getSubMenu().removeItem(R.id.home_option_menu_upgrade);
        }
    }

    private void tintMenuIcon(MenuItem item) {
        if (item != null) {
            item.getIcon().setColorFilter(
                    getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Span count comes from rotation, not from size: rotations of 90 or 270 degrees give 6,
     * otherwise tablets get 5 and phones 4. Example: a phone at ROTATION_0 gets 4 spans.
     */
    private GridLayoutManager createGridLayoutManager() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int spanCount;
        if (CommonUtils.isTablet()) {
            spanCount = display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270 ? 6 : 5;
        } else {
            spanCount = display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270 ? 6 : 4;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 is a section header and spans the whole row. Storage items take half
                // the row by integer division, so 4 spans give 2 per item and 5 spans also give 2,
                // leaving one column spare. Every other item takes one span.
                if (sectionAdapter.getSectionItemViewType(position) == 0) {
                    // header view
                    return layoutManager.getSpanCount();
                } else {
                    Section section = sectionAdapter.getSectionForPosition(position);
                    if (section instanceof StorageSection) {
                        return layoutManager.getSpanCount() / 2;
                    } else {
                        // normal item
                        return 1;
                    }
                }
            }
        });
        return layoutManager;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.home_option_menu_settings) {
            showSettings();
        } else if (item.getItemId() == R.id.home_option_menu_about) {
            showAbout();
        } else if (item.getItemId() == R.id.home_option_menu_help) {
            showHelp();
        } else if (item.getItemId() == R.id.home_option_menu_upgrade) {
            PurchaseHelper purchaseHelper = new PurchaseHelper(getContext());
            purchaseHelper.showUpgradeDialog();
        }
        // Returns true for every item, unknown ids included, so the event is always consumed here.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.home_option_menu, menu);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cast holds because GridLayoutManager extends LinearLayoutManager. A result of -1
        // (nothing fully visible) or 0 skips the scroll below, leaving the new manager at the top.
        int firstPos = 0;
        if (recyclerView.getLayoutManager() != null) {
            firstPos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // A new manager is needed because its span count was fixed from the rotation when it was
        // built.
        GridLayoutManager layoutManager = createGridLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        if (firstPos > 0) {
            recyclerView.scrollToPosition(firstPos);
        }
    }

    private void showFileTransfer() {
        FileTransferFragment fragment = new FileTransferFragment();
        if (!CommonUtils.isTablet()) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }
        // TransferManager is handed the fragment before it is shown.
        TransferManager.getInstance().setFragment(fragment);
        fragment.show(getParentFragmentManager(), "FileTransferFragment");
    }

    private void showAbout() {
        AboutFragment fragment = new AboutFragment();
        if (!CommonUtils.isTablet()) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }
        fragment.show(getParentFragmentManager(), "AboutFragment");
    }

    private void showSettings() {
        SettingsFragment fragment = new SettingsFragment();
        if (!CommonUtils.isTablet()) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }
        fragment.show(getParentFragmentManager(), "SettingsFragment");
    }

    private void showHelp() {
        // The help address is the site base URL plus a fixed path. Any failure to start the view
        // intent, such as no handling app, is silently ignored.
        Uri uri = Uri.parse(CommonUtils.getWebsiteUrl(getActivity()) + "/fileexplorer/androidhelp/index.php");
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(webIntent);
        } catch (Exception e) {
        }
    }

    private void showFilePicker() {
        LocalFilePickerFragment fragment = new LocalFilePickerFragment();
        // Folders and several items can be picked. A null result returns without sending, while an
        // empty list reaches sendNearby, which shows a toast.
        fragment.allowFolderSelection = true;
        fragment.allowMultiple = true;
        fragment.selectButtonText = getResources().getString(R.string.nearby_send_button_title);
        fragment.setListener(items -> {
            if (items == null) {
                return;
            }
            sendNearby(items);
        });
        fragment.show(getParentFragmentManager(), LocalFilePickerFragment.TAG);
    }

    private void showNearbyReceive() {
        NearbyReceiveFragment fragment = new NearbyReceiveFragment();
        if (!CommonUtils.isTablet()) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }
        fragment.show(getParentFragmentManager(), "NearbyReceiveFragment");
    }

    private void showFtpServer() {
        FtpServer server = FtpServer.getInstance();
        // The server starts before the dialog appears, so it is already running while the IP and
        // port are shown. Stop calls stop on the same instance; Keep running closes the dialog and
        // leaves it running.
        server.start();

        StringBuilder message = new StringBuilder();
        message.append(getResources().getText(R.string.ftpserver_ip)).append(": ");
        message.append(CommonUtils.getIpAddress(getActivity())).append("\n");
        // The message has two lines: the IP label with the device address, then the port label
        // with the server's port.
        message.append(getResources().getText(R.string.ftpserver_port)).append(": ").append(String.valueOf(server.getPort()));

        new AlertDialog.Builder(getActivity()).setTitle(R.string.ftpserver_started).setMessage(message).
                setPositiveButton(R.string.ftpserver_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        server.stop();
                    }
                }).setNegativeButton(R.string.ftpserver_keep_running, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Same flow as openFolder but with FavoritesFragment.
     */
    private void openFavorites(ServerInfo serverInfo, FileMetadata startFolder) {
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.location = serverInfo;
        fragment.currentFolder = startFolder;

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction = transaction.replace(R.id.content_frame, fragment);
        if (startFolder != null ) {
            String title = CommonUtils.getDisplayName(startFolder);
            transaction = transaction.addToBackStack(title);
        }
        transaction.commit();
        setToolbarTitle(serverInfo.getDisplayName());
    }

    /**
     * A back-stack entry named after the start folder is added only when one is given; with a null
     * start folder the replace is committed without a back-stack entry. The toolbar shows the
     * server's display name, not the folder's.
     */
    private void openFolder(ServerInfo serverInfo, FileMetadata startFolder) {
        FolderListFragment folderListFragment = new FolderListFragment();
        folderListFragment.serverInfo = serverInfo;
        folderListFragment.currentFolder = startFolder;

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction = transaction.replace(R.id.content_frame, folderListFragment);
        if (startFolder != null ) {
            String title = CommonUtils.getDisplayName(startFolder);
            transaction = transaction.addToBackStack(title);
        }
        transaction.commit();
        setToolbarTitle(serverInfo.getDisplayName());
    }

    final void showConnectionSettings(ServerInfo connectionInfo) {
        ConnectionSettingsFragment fragment = new ConnectionSettingsFragment();
        fragment.connection = connectionInfo;
        // Setting editing to true opens the settings fragment on this existing connection.
        fragment.editing = true;
        if (!CommonUtils.isTablet()) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }
        fragment.show(getParentFragmentManager(), "ConnectionSettingsFragment");
    }

    private void sendNearby(List<FileMetadata> items) {
        // Null or empty selections only show a toast. This dialog uses the full-screen style on
        // every device, tablets included.
        if (items == null || items.size() <= 0) {
            Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
            return;
        }
        NearbySendFragment fragment = new NearbySendFragment();
        fragment.setPeers(items);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        fragment.show(getParentFragmentManager(), "NearbySendFragment");
    }

    private void setToolbarTitle(String title) {
        // Skipped when the fragment is detached; the toolbar lookup needs the host activity.
        if (getActivity() != null) {
            Toolbar myToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            myToolbar.setTitle(title);
        }
    }

    /**
     * Drops the external-storage connection whose identifier is "SDCard" before returning the
     * list. If several match, the loop keeps the last one and only that one is removed.
     */
    private List<ServerInfo> loadConnections() {
        List<ServerInfo> serverInfos = ConnectionStore.loadAll();
        ServerInfo hideConnection = null;
        for(ServerInfo connectionInfo : serverInfos) {
            if (connectionInfo.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage && connectionInfo.getIdentifier().equals("SDCard")) {
                hideConnection = connectionInfo;
            }
        }
        if (hideConnection != null) {
            serverInfos.remove(hideConnection);
        }
        return serverInfos;
    }

    private void duplicateConnection(ServerInfo connection) {
        if (canAddConnection()) {
            // The clone is stored, not the original, and MainActivity.onConnectionsChanged is then
            // called. canAddConnection may show the upgrade dialog and block the copy.
            connection = (ServerInfo)connection.clone();
            ConnectionStore.add(connection);
            ((MainActivity)getActivity()).onConnectionsChanged();
        }
    }

    private void showConnectionPopup(View v, ServerInfo connectionInfo) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Popup icons are forced visible only on API 29 and above.
            popup.setForceShowIcon(true);
        }
        popup.getMenuInflater().inflate(R.menu.connection_item_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_edit_connection) {
                    showConnectionSettings(connectionInfo);
                } else if (menuItem.getItemId() == R.id.menu_duplicate_connection) {
                    duplicateConnection(connectionInfo);
                } else if (menuItem.getItemId() == R.id.menu_delete_connection) {
                    // Deletion needs confirmation first; the message is formatted with the
                    // connection's display name, and only Yes calls removeConnection.
                    String message = String.format(getResources().getString(R.string.connection_delete_confirm_message), connectionInfo.getDisplayName());
                    new AlertDialog.Builder(getContext())
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeConnection(connectionInfo);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setTitle(R.string.connection_delete).setMessage(message).show();
                }
                return true;
            }
        });
        popup.show();
    }

    private boolean canAddConnection() {
        PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
        // The count is taken after the SDCard filter. Unpaid users with 4 connections may add one
        // more, while 5 or more block it and show the upgrade dialog.
        if (!purchaseHelper.isPaidVersion() && loadConnections().size() >= 5) {
            purchaseHelper.showUpgradeDialog();
            return false;
        }
        return true;
    }

    /**
     * Inserts the section at index 2, between locations and actions, when connections appear, and
     * removes it when none remain. With an empty list and no section, nothing happens.
     * setConnections runs after the insert so the section's data is current before
     * notifyDataSetChanged.
     */
    public void refreshConnections() {
        List<ServerInfo> serverInfos = loadConnections();

        if (serverInfos.size() > 0) {
            if (!hasConnectionSection) {
                sectionAdapter.addSection(2, connectionSection);
                hasConnectionSection = true;
            }
            connectionSection.setConnections(serverInfos);
            sectionAdapter.notifyDataSetChanged();
        } else if(hasConnectionSection) {
            sectionAdapter.removeSection(connectionSection);
            sectionAdapter.notifyDataSetChanged();
            hasConnectionSection = false;
        }
    }

    /**
     * OneDrive and Box connections are signed out and external storage has its access revoked
     * before the connection is removed from the store. A null protocol type skips these steps, but
     * the connection is still removed and MainActivity is still told.
     */
    private void removeConnection(ServerInfo connectionInfo) {
        if (connectionInfo.getProtocolType() != null) {
            if (connectionInfo.getProtocolType().equals(ProtocolType.ProtocolTypeOneDrive)) {
                (new OneDriveClient()).signOut(connectionInfo);
            } else if (connectionInfo.getProtocolType().equals(ProtocolType.ProtocolTypeBox)) {
                (new BoxClient()).signOut(connectionInfo);
            } else if (connectionInfo.getProtocolType().equals(ProtocolType.ProtocolTypeExternalStorage)) {
                ExternalStorageClient externalStorage = new ExternalStorageClient();
                externalStorage.setContext(getContext());
                externalStorage.setServerInfo(connectionInfo);
                externalStorage.revokeAccess();
            }
        }
        ConnectionStore.remove(connectionInfo);
        ((MainActivity)getActivity()).onConnectionsChanged();
    }
}
