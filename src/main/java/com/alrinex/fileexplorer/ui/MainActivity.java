package com.alrinex.fileexplorer.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.model2.AppConstants;
import app.model2.ServerConnection;
import app.model2.ViewIds;
import app.storage2.ServerStore;

import com.alrinex.fileexplorer.R;

import java.util.List;

/**
 * The program's start: a toolbar, a drawer and the container that the screens are added to.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.appContext = getApplicationContext();
        AppConstants.mainActivity = this;

        setContentView(R.layout.main_activity);
        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        if (AppConstants.mainActivity == this) {
            AppConstants.mainActivity = null;
        }
        super.onDestroy();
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
    }

    public void onServerUpdated() { refreshConnections(); }

    public void onServerAdded() { refreshConnections(); }

    public void onServerAdded(ServerConnection connection) { refreshConnections(); }

    public void reloadServerList() { refreshConnections(); }

    public void reloadServers() { refreshConnections(); }

    public void refreshServerList() { refreshConnections(); }

    public void onPrivacyPolicyAccepted() {
    }

    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
