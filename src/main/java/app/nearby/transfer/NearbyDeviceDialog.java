/*
 * Lets the user pick a nearby device and send it the files given through setFiles. onViewCreated
 * starts a radar animation and NsdManager discovery for "_nsdnearby._tcp." services. Found and
 * lost services arrive off the UI thread, are posted to it, are kept in foundServices and are
 * drawn on fixed radar slots. Tapping a device resolves its address and starts a FileSendTask,
 * whose listener swaps the radar for a transfer list and updates each row's progress. Each posted
 * callback is dropped once the activity or view is gone, and onDestroyView stops discovery and
 * closes and cancels the task.
 */
package app.nearby.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ui.widget.RadarView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model2.ColorIds;
import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.util.MediaTypes;

public class NearbyDeviceDialog extends DialogFragment {

    private IntentFilter filter = new IntentFilter();

    /**
     * Set just before discovery is requested and cleared only when it fails to start;
     * onDestroyView stops discovery only while it is true.
     */
    private boolean discovering;
    /**
     * Services in the order found; the first twelve map in order onto the radar slots.
     */
    private List foundServices = new ArrayList();
    /**
     * Twelve slots, so at most twelve devices are drawn. initRadarPositions fills them before
     * discovery starts.
     */
    private int[] radarX = new int[12];
    private int[] radarY = new int[12];

    /**
     * Only the task most recently started by startSending; onDestroyView closes and cancels it.
     */
    private FileSendTask transferTask;
    /**
     * Created by showTransferList on the task's start action. That action is published before any
     * file action, so addTransferItem and updateProgress find the adapter set.
     */
    private FileListAdapter adapter;
    private NsdManager nsdManager;
    private NsdManager.ResolveListener resolveListener;
    private NsdManager.DiscoveryListener discoveryListener;
    private List files;

    public NearbyDeviceDialog() {
    }

    /**
     * Services of any other type are ignored. A new resolve listener is created for every resolve,
     * since the platform rejects a listener that is still in use.
     */
    private void resolveService(final NsdServiceInfo serviceInfo) {
        if (serviceInfo.getServiceType().equals("_nsdnearby._tcp.")) {
            if (resolveListener == null) {
                resolveListener = new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        MediaTypes.logDebug("Resolve failed" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                        MediaTypes.logDebug("Service resolved " + serviceInfo.getServiceName());
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A post that runs after the view is destroyed does nothing, so no
                                // task starts for a closed dialog.
                                if (getView() == null) {
                                    return;
                                }
                                startSending(serviceInfo);
                            }
                        });
                    }
                };
            }
            // The resolved info carries the host address that startSending connects to.
            nsdManager.resolveService(serviceInfo, resolveListener);
            resolveListener = null;
        }
    }

    /**
     * The flag is set right before the request, so a second call logs and returns instead of
     * registering the same listener with NsdManager again.
     */
    private void startDiscovery() {
        if (discovering) {
            MediaTypes.logDebug("NSD discovery service is started! It shouldn't be started again");
            return;
        }

        setStatusText(StringIds.searchingDevices);
        discovering = true;
        // Protocol 1 is DNS-SD; results arrive on the discoveryListener built in initDiscovery.
        nsdManager.discoverServices("_nsdnearby._tcp.", 1, discoveryListener);
    }

    /**
     * There is no duplicate check, so a service reported twice gets two radar entries.
     */
    private void addFoundService(NsdServiceInfo serviceInfo) {
        foundServices.add(serviceInfo);
        refreshServiceViews();
    }

    // Fixed slots on the radar where found devices are placed
    private int[] initRadarPositions() {
        // Margins are in pixels: three columns (x 100, 300, 500) by four rows (y 50, 250, 450,
        // 650). The middle column fills first, then 100, then 500, each starting at y 250.
        radarX[0] = 300;
        radarY[0] = 250;
        radarX[1] = 300;
        radarY[1] = 50;
        radarX[2] = 300;
        radarY[2] = 450;
        radarX[3] = 300;
        radarY[3] = 650;

        radarX[4] = 100;
        radarY[4] = 250;
        radarX[5] = 100;
        radarY[5] = 50;
        radarX[6] = 100;
        radarY[6] = 450;
        radarX[7] = 100;
        radarY[7] = 650;

        radarX[8] = 500;
        radarY[8] = 250;
        radarX[9] = 500;
        radarY[9] = 50;
        radarX[10] = 500;
        radarY[10] = 450;
        radarX[11] = 500;
        radarY[11] = 650;

        return radarX;
    }

    /**
     * Must run before startDiscovery, which passes the discoveryListener created here;
     * resolveService and onDestroyView also use nsdManager.
     */
    private void initDiscovery() {
        nsdManager = (NsdManager)getActivity().getSystemService(Context.NSD_SERVICE);

        final WifiManager wifi = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("multicastLock");
        // The lock is reference counted, so each acquire in onDiscoveryStarted needs one matching
        // release in a stop callback.
        multicastLock.setReferenceCounted(true);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                multicastLock.acquire();
                MediaTypes.logDebug("Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                MediaTypes.logDebug("Discovery stopped: " + serviceType);
                // Releases the lock taken when discovery started.
                multicastLock.release();
            }

            @Override
            public void onServiceFound(final NsdServiceInfo serviceInfo) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        addFoundService(serviceInfo);
                    }
                });
            }

            @Override
            public void onServiceLost(final NsdServiceInfo serviceInfo) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        removeFoundService(serviceInfo);
                    }
                });
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                MediaTypes.logDebug("Start discovery failed: Error code:" + errorCode);
                discovering = false;
                // The lock is only acquired once discovery has started
                if (multicastLock.isHeld()) {
                    multicastLock.release();
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                MediaTypes.logDebug("Stop discovery failed: Error code:" + errorCode);
                multicastLock.release();
            }
        };
    }

    /**
     * Rebuilds every device view from foundServices. All container children except the RadarView
     * are removed, walking backwards so each removal doesn't shift the indices still to visit.
     */
    private void refreshServiceViews() {
        int count = 0;
        RelativeLayout rlt = (RelativeLayout)getView().findViewById(ViewIds.radarContainer);
        for (int i = rlt.getChildCount() - 1; i >= 0; i--) {
            View child = rlt.getChildAt(i);
            if (!(child instanceof RadarView)) {
                rlt.removeView(child);
            }
        }

        Iterator itr = foundServices.iterator();
        for (; itr.hasNext();) {
            // With 13 services the loop stops at count 12, and the 13th is not drawn.
            if (count >= radarX.length || count >= radarY.length) {
                break;
            }
            final NsdServiceInfo serviceInfo = (NsdServiceInfo)itr.next();
            // While the radar is hidden, no view is added and count stays 0.
            if (((RadarView)getView().findViewById(ViewIds.radarView)).getVisibility() == View.VISIBLE) {
                View serviceView = LayoutInflater.from(getActivity()).inflate(LayoutIds2.nearbyDeviceItem, rlt, false);
                TextView nameTextView = (TextView)serviceView.findViewById(ViewIds.deviceName);
                nameTextView.setText(serviceInfo.getServiceName());

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = radarX[count];
                lp.topMargin = radarY[count];
                rlt.addView(serviceView, lp);

                // Each view captures its own service, so a tap resolves the device shown.
                serviceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resolveService(serviceInfo);
                    }
                });

                count++;
            }
        }
    }

    /**
     * Matches by service name rather than by object and removes the first match only. The radar is
     * redrawn even when nothing matched.
     */
    private void removeFoundService(NsdServiceInfo serviceInfo) {
        Iterator itr = foundServices.iterator();
        NsdServiceInfo toRemove = null;
        for (; itr.hasNext();) {
            NsdServiceInfo item = (NsdServiceInfo)itr.next();
            if (item.getServiceName().equals(serviceInfo.getServiceName())) {
                toRemove = item;
                break;
            }
        }
        if (toRemove != null) {
            foundServices.remove(toRemove);
        }

        refreshServiceViews();
    }

    /**
     * The item's position in the adapter list, counted from the first visible row, is the
     * ListView child index. getChildAt returns null when no row view exists at that index, and
     * then the update is skipped.
     */
    private void updateProgress(TransferItem item) {
        List files = adapter.getItems();
        if (files.contains(item)) {
            int index = files.indexOf(item);
            ListView fileList = (ListView)getView().findViewById(ViewIds.transferList);
            View itemView = fileList.getChildAt(index - fileList.getFirstVisiblePosition());
            if (itemView != null) {
                ProgressBar progressBar = (ProgressBar)itemView.findViewById(ViewIds.fileProgress);
                if (progressBar != null) {
                    if (item.getState() == TransferItem.TransferState.Complete) {
                        progressBar.setVisibility(View.GONE);
                        TextView textView = (TextView)itemView.findViewById(ViewIds.fileStatus);
                        if (textView != null) {
                            textView.setText(StringIds.transferComplete);
                        }
                    }
                    else if (item.getState() == TransferItem.TransferState.Failure) {
                        progressBar.setVisibility(View.GONE);
                        TextView textView = (TextView)itemView.findViewById(ViewIds.fileStatus);
                        if (textView != null) {
                            textView.setText(StringIds.transferFailed);
                        }
                    }
                    else {
                        // A bar hidden earlier is shown again while the item is still in progress.
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        // 524,288 of 2,097,152 bytes gives 0.25 and a bar at 25. The size is never
                        // zero because FileSendTask skips empty files.
                        float f = (float) item.getTransferred() / item.getSize();
                        int progress = (int) (f * 100);
                        progressBar.setProgress(progress);

                        TextView textView = (TextView)itemView.findViewById(ViewIds.fileStatus);
                        if (textView != null) {
                            textView.setText(StringIds.transferring);
                        }
                    }
                }
            }
        }
    }

    /**
     * Notifying the adapter creates a row for the item, which updateProgress later finds by its
     * position.
     */
    private void addTransferItem(TransferItem item) {
        adapter.addItem(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * The host comes from the resolved service and the files from setFiles. THREAD_POOL_EXECUTOR
     * runs the task in parallel instead of queuing it behind other AsyncTasks on the default
     * serial executor. Listener callbacks reach the UI thread through onProgressUpdate.
     */
    private void startSending(NsdServiceInfo serviceInfo) {
        transferTask = new FileSendTask(serviceInfo.getHost(), getFiles());
        transferTask.setListener(new FileSendTask.TransferListener() {
            @Override
            public void onStart() {
                showTransferList();
            }

            @Override
            public void onFileStarted(TransferItem transfer) {
                addTransferItem(transfer);
            }

            @Override
            public void onFileProgress(TransferItem transfer) {
                updateProgress(transfer);
            }
        });
        transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void setStatusText(int str) {
        ((TextView)getView().findViewById(ViewIds.statusText)).setText(str);
    }

    /**
     * Runs on the task's start action and installs a new adapter, so rows from an earlier send are
     * dropped.
     */
    private void showTransferList() {
        getView().findViewById(ViewIds.radarContainer).setVisibility(View.GONE);
        ((RadarView)getView().findViewById(ViewIds.radarView)).stopScan();

        ListView fileList = (ListView)getView().findViewById(ViewIds.transferList);
        fileList.setVisibility(View.VISIBLE);
        adapter = new FileListAdapter(getActivity());
        fileList.setAdapter(adapter);
    }

    public List getFiles() {
        return files;
    }

    /**
     * Window features must be requested before the dialog's content is added, which is why the
     * title is removed here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These flags let the layout extend behind the status and navigation bars, whose colors
        // are set above.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window dialogWindow = getDialog().getWindow();
            dialogWindow.setNavigationBarColor(ContextCompat.getColor(getContext(), ColorIds.systemBarColor));
            dialogWindow.setStatusBarColor(getResources().getColor(ColorIds.systemBarColor));
            View decorView = dialogWindow.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        View view = inflater.inflate(LayoutIds2.nearbyDeviceDialog, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // NsdManager rejects stopping with a listener that isn't registered, so discovery is
        // stopped only when it was started.
        if (nsdManager != null && discovering) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }

        // The socket is closed before cancel(true), so a background thread blocked in a read or
        // write is released by an IOException.
        if (transferTask != null) {
            transferTask.closeSocket();
            transferTask.cancel(true);
        }

        ((RadarView)getView().findViewById(ViewIds.radarView)).stopScan();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Slots must be set before discovery can place any device.
        initRadarPositions();

        TextView titleTextView = (TextView)getView().findViewById(ViewIds.titleText);
        titleTextView.setText(StringIds.nearbyDialogTitle);

        ImageButton cancelButton = (ImageButton)getView().findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        RadarView radarView = (RadarView)getView().findViewById(ViewIds.radarView);
        radarView.setDirection(1);
        radarView.startScan();

        // Must precede startDiscovery, which uses the listener created here.
        initDiscovery();

        startDiscovery();
    }

    /**
     * Must be set before a device is tapped. FileSendTask reads each element as a FileEntry and
     * takes the first one's folder as the base for the paths it sends.
     */
    public void setFiles(List files) {
        this.files = files;
    }
}
