/*
 * Runs an Android service that starts a remote sync server when it receives a start command
 * carrying a specific action extra, passing along the server connection and file entry from that
 * intent. A full-mode Wi-Fi lock is taken in onCreate and released in onDestroy, so Wi-Fi stays on
 * while the service lives. Destroying the service stops the server. Binding returns a binder with
 * no methods.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import app.sync.RemoteSyncManager;
import app.model2.FileEntry;
import app.model2.ServerConnection;

public class VideoService extends Service {
    public VideoService() {}
    
    private IBinder binder;
    private WifiManager.WifiLock wifiLock;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // One binder is created per service instance, so every onBind call returns this same
        // object.
        binder = new VideoBinder();
        
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"FE_Video_WIFI_LOCK");
        // The lock is held for the service's whole lifetime and is released in onDestroy.
        wifiLock.acquire();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The server is stopped here even if no start command ever reached onStartCommand.
        RemoteSyncManager.getInstance().stopServer();
        
        wifiLock.release();
    }
    
    public class VideoBinder extends Binder {
        public VideoBinder() { }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        // After the system restarts a sticky service, the intent can be null; there is nothing to
        // start, and the service stays sticky.
        if (intent == null) return Service.START_STICKY;
        
        final String action = intent.getStringExtra("INTENT_EXTRA_SERVICE_ACTION");
        if (action != null && action.equals("com.alrinex.fileexplorer.START_VIDEO_SERVICE")){
            
            // A missing extra gives null here, and that null is passed on to startServer
            // unchanged.
            ServerConnection serverInfo = (ServerConnection)intent.getSerializableExtra("INTENT_EXTRA_SERVER_INFO");
            FileEntry metaData = (FileEntry)intent.getSerializableExtra("INTENT_EXTRA_METADATA");
            
            RemoteSyncManager.getInstance().startServer(serverInfo, metaData);
        }
        
        return Service.START_STICKY;
    }
    
    
}
