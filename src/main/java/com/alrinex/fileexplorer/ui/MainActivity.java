package com.alrinex.fileexplorer.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.FolderListFragment;
import app.dialogs.PrivacyPolicyDialog;
import app.files.FileUtils2;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.ViewIds;
import app.storage.DropboxProvider;
import app.storage.OneDriveStorage;
import app.storage2.ServerStore;
import app.util.MediaTypes;

import com.alrinex.fileexplorer.R;

import java.util.List;
import java.util.UUID;

import ui.home.HomeFragment;

/**
 * The program's start: a toolbar, a drawer and the container that the screens are added to.
 * HomeFragment is the first screen, in a back-stack entry named "Home"; folder screens are added
 * on top of it.
 */
public class MainActivity extends AppCompatActivity {

    static {
        FileUtils2.loadNativeLibraries();
    }

    private static final String HOME_TAG = "Home";

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.appContext = getApplicationContext();
        AppConstants.mainActivity = this;
        AppConstants.packageName = getPackageName();
        // The OneDrive client application is created once, ahead of the first sign-in.
        OneDriveStorage.createAccountApp();

        setContentView(R.layout.main_activity);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // After a recreation the fragment manager restores Home, the folder screens and the
        // policy dialog by itself.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
            if (prefs.getInt("PRIVACY_POLICY_VERSION_KEY", 0) < 1) {
                PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "PrivacyPolicyFragment");
            } else {
                showHome();
            }
        }
    }

    /**
     * Puts HomeFragment into the container in a back-stack entry named "Home", which the
     * breadcrumb of the folder screens pops back to.
     */
    private void showHome() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(HOME_TAG) != null) {
            return;
        }
        fm.beginTransaction()
                .add(ViewIds.fragmentContainer, new HomeFragment(), HOME_TAG)
                .addToBackStack(HOME_TAG)
                .commit();
        toolbar.setTitle(getTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the Dropbox sign-in page: saves the new connection when the sign-in
        // succeeded.
        DropboxProvider.finishOAuth();
    }

    @Override
    protected void onDestroy() {
        if (AppConstants.mainActivity == this) {
            AppConstants.mainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        // Popping the "Home" entry would leave an empty screen: Back on Home leaves the app.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 142: the document tree picked for a new external-storage connection
        // (SafFileProvider.showStoragePermissionDialog).
        if (requestCode == 142 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            ServerConnection connection = new ServerConnection();
            connection.setUuid(UUID.randomUUID().toString());
            connection.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
            connection.setName(getTreeName(treeUri));
            connection.getOptions().put("STORAGE_DOCUMENT_URI_HOST_KEY", treeUri.getHost());
            connection.getOptions().put("STORAGE_DOCUMENT_URI_PATH_KEY", treeUri.getPath());
            ServerStore.saveServer(connection);
            onServerAdded(connection);
        }
    }

    /**
     * The last part of the tree's document id ("primary:Music" gives "Music"), or the storage
     * name ("primary") for the whole volume.
     */
    private String getTreeName(Uri treeUri) {
        String name = null;
        try {
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            int colon = documentId.indexOf(':');
            name = colon >= 0 && colon < documentId.length() - 1 ? documentId.substring(colon + 1)
                    : colon >= 0 ? documentId.substring(0, colon) : documentId;
            int slash = name.lastIndexOf('/');
            if (slash >= 0 && slash < name.length() - 1) {
                name = name.substring(slash + 1);
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        if (MediaTypes.isEmpty(name)) {
            name = "External Storage";
        }
        return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2305: the storage permission asked for by a folder screen; the screen on top loads
        // again now that it may read.
        if (requestCode == 2305) {
            Fragment top = getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
            if (top instanceof FolderListFragment) {
                ((FolderListFragment) top).refreshFolder();
            } else if (top instanceof HomeFragment) {
                ((HomeFragment) top).refreshConnections();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public List<ServerConnection> getServerConnections() {
        return ServerStore.loadServers();
    }

    /**
     * Reloads the saved connections and refreshes Home. The other reload names below are the
     * same job under the names their callers use.
     */
    public void refreshConnections() {
        Fragment home = getSupportFragmentManager().findFragmentByTag(HOME_TAG);
        // While a folder screen has replaced Home, its view is gone; Home reads the saved
        // connections again when it comes back.
        if (home instanceof HomeFragment && home.getView() != null) {
            ((HomeFragment) home).refreshConnections();
        }
    }

    public void onServerUpdated() { refreshConnections(); }

    public void onServerAdded() { refreshConnections(); }

    public void onServerAdded(ServerConnection connection) { refreshConnections(); }

    public void reloadServerList() { refreshConnections(); }

    public void reloadServers() { refreshConnections(); }

    public void refreshServerList() { refreshConnections(); }

    public void onPrivacyPolicyAccepted() {
        showHome();
    }

    /**
     * Shows a folder of a connection as a new screen on top, as a folder screen opens a
     * sub-folder.
     */
    public void showLocation(ServerConnection server, FileEntry folder) {
        if (server == null || folder == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        String name = FileUtils2.getFullName(folder);
        int count = fm.getBackStackEntryCount();
        if (count > 0 && name.equals(fm.getBackStackEntryAt(count - 1).getName())) {
            // the screen on top already shows it
            return;
        }
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = server;
        fragment.currentFolder = folder;
        fm.beginTransaction()
                .add(ViewIds.fragmentContainer, fragment)
                .addToBackStack(name)
                .commit();
        toolbar.setTitle(server.getName());
    }

    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * A folder screen went away: once the fragment transaction has finished, the toolbar shows
     * the title of the screen now on top (its connection's name, or the app's title on Home).
     */
    public void onFolderFragmentDetached(final FolderListFragment detached) {
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed() || getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                Fragment top = getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
                if (top == detached) {
                    return;
                }
                if (top instanceof FolderListFragment) {
                    ServerConnection server = ((FolderListFragment) top).serverInfo;
                    if (server != null) {
                        toolbar.setTitle(server.getName());
                    }
                } else if (top instanceof HomeFragment) {
                    toolbar.setTitle(getTitle());
                }
            }
        });
    }
}
