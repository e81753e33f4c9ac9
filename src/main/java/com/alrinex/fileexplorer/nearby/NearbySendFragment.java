/*
 * Runs the sending side of a nearby transfer: it discovers receivers that advertise the nearby
 * service type and draws each one as a tappable view over a radar. On a tap, it resolves that
 * service and runs a SendTask that sends the items given through setPeers to the resolved host.
 * onViewCreated fills the offset tables, starts the radar, creates the discovery listener and then
 * starts discovery, in that order because startDiscovery uses both the manager and the listener.
 * SendTask's listener swaps the scan view for a progress list, then adds rows and updates them.
 * onDestroyView stops discovery and the task.
 */
package com.alrinex.fileexplorer.nearby;

import common.lib.base.Logger;
import common.lib.core.Colors;
import common.lib.core.FileItem;
import common.lib.core.Ids;
import common.lib.core.Layouts;
import common.lib.core.Strings;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ui.widget.RadarView;

import java.util.ArrayList;
import java.util.List;

public class NearbySendFragment extends DialogFragment {
    private ProgressAdapter progressAdapter;
    private SendTask sendTask;
    /**
     * The items to send, supplied through setPeers before the dialog is shown. They are passed
     * unchanged to SendTask, which gets null if setPeers was never called.
     */
    private List<FileItem> peers;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.ResolveListener resolveListener;
    /**
     * True from the discovery request until a start failure. It prevents starting discovery twice
     * and decides whether onDestroyView stops it.
     */
    private boolean discovering;
    /**
     * Holds every service reported by discovery, in arrival order, with no check for repeats;
     * addPeerView redraws from this list.
     */
    private List<NsdServiceInfo> discoveredServices = new ArrayList<>();
    /**
     * Left margins here, and top margins below, in pixels for each peer slot, filled by
     * initPositions. Their length of 12 caps how many peers are drawn.
     */
    private int[] xOffsets = new int[12];
    private int[] yOffsets = new int[12];

    public NearbySendFragment() {
        new IntentFilter();
    }

    private void initDiscoveryListener() {
        this.nsdManager = (NsdManager) getActivity().getSystemService("servicediscovery");
        this.discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String str) {
                Logger.log("Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String str) {
                Logger.log("Discovery stopped: " + str);
            }

            // View changes must happen on the UI thread, so adding the peer view is posted there.
            @Override
            public void onServiceFound(final NsdServiceInfo nsdServiceInfo) {
                NearbySendFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NearbySendFragment.this.addPeerView(nsdServiceInfo);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                Logger.log("service lost " + nsdServiceInfo);
            }

            // Clearing the flag lets onDestroyView skip stopping a discovery that did not start.
            @Override
            public void onStartDiscoveryFailed(String str, int i) {
                Logger.log("Start discovery failed: Error code:" + i);
                NearbySendFragment.this.discovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String str, int i) {
                Logger.log("Stop discovery failed: Error code:" + i);
            }
        };
    }

    private void showPeerList() {
        // Hides the scan area (8 is View.GONE), stops the radar and shows the list with a fresh
        // adapter, which also drops any rows from an earlier transfer.
        getView().findViewById(Ids.nearby_send_scanview).setVisibility(8);
        ((RadarView) getView().findViewById(Ids.nearby_send_radarview)).stop();
        ListView listView = (ListView) getView().findViewById(Ids.nearby_progress_listview);
        listView.setVisibility(0);
        ProgressAdapter adapter = new ProgressAdapter(getActivity());
        this.progressAdapter = adapter;
        listView.setAdapter(adapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Window.FEATURE_NO_TITLE
            dialog.getWindow().requestFeature(1);
        }
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle bundle) {
        if (!(getDialog() == null || getDialog().getWindow() == null)) {
            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), Colors.nearby_bg_color));
            window.setStatusBarColor(getResources().getColor(Colors.nearby_bg_color));
            // Layout stable, hide navigation, fullscreen and immersive flags
            window.getDecorView().setSystemUiVisibility(256 | 3584);
        }
        return layoutInflater.inflate(Layouts.nearby_send_fragment, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NsdManager manager = this.nsdManager;
        // Discovery is stopped only while the flag says it is running, so a listener whose
        // discovery failed to start is not passed.
        if (manager != null && this.discovering) {
            manager.stopServiceDiscovery(this.discoveryListener);
        }
        SendTask task = this.sendTask;
        if (task != null) {
            // The task's own stop is called first, then cancel(true), which interrupts its thread
            // if it is still running.
            task.stop();
            this.sendTask.cancel(true);
        }
        ((RadarView) getView().findViewById(Ids.nearby_send_radarview)).stop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The offsets must be filled before any peer view can be placed, which happens once
        // discovery reports a service.
        initPositions();
        ((TextView) getView().findViewById(Ids.nearby_send_title)).setText(Strings.nearby_send);
        ((ImageButton) getView().findViewById(Ids.nearby_send_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NearbySendFragment.this.dismiss();
            }
        });
        RadarView radarView = (RadarView) getView().findViewById(Ids.nearby_send_radarview);
        // The radar starts sweeping before discovery begins and keeps going until a transfer
        // starts or the view is destroyed.
        radarView.setDirection(1);
        radarView.start();
        initDiscoveryListener();
        startDiscovery();
    }

    private void startTransfer(NsdServiceInfo nsdServiceInfo) {
        // getHost is the address that resolution filled in; the task gets it together with the
        // items from setPeers.
        this.sendTask = new SendTask(nsdServiceInfo.getHost(), getPeers());
        this.sendTask.setListener(new SendTask.SendListener() {
            @Override
            public void onTransferStarted() {
                NearbySendFragment.this.showPeerList();
            }

            @Override
            public void onTransferAdded(TransferProgress transferProgress) {
                NearbySendFragment.this.updateProgressItem(transferProgress);
            }

            @Override
            public void onProgressChanged(TransferProgress transferProgress) {
                NearbySendFragment.this.updateProgressView(transferProgress);
            }
        });
        this.sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void updateProgressItem(TransferProgress transferProgress) {
        this.progressAdapter.addProgress(transferProgress);
        this.progressAdapter.notifyDataSetChanged();
    }

    public void setPeers(List<FileItem> list) {
        this.peers = list;
    }

    /**
     * Rebuilds all peer views each time instead of adding one. The new service is appended, every
     * child that is not a RadarView is removed, and the list is laid out again in slot order. For
     * example, the third service found lands in slot 2, at left 300 and top 450.
     */
    private void addPeerView(NsdServiceInfo nsdServiceInfo) {
        this.discoveredServices.add(nsdServiceInfo);
        RelativeLayout layout = (RelativeLayout) getView().findViewById(Ids.nearby_send_scanview);
        // Remove the previous peer views, keeping only the radar
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View childAt = layout.getChildAt(i);
            if (!(childAt instanceof RadarView)) {
                layout.removeView(childAt);
            }
        }
        int index = 0;
        for (NsdServiceInfo service : this.discoveredServices) {
            // Services past the twelfth slot are not drawn.
            if (index >= this.xOffsets.length || index >= this.yOffsets.length) {
                break;
            }
            // Views are added only while the radar's own visibility is View.VISIBLE (0). Otherwise
            // nothing is placed and the slot index stays where it is.
            if (((RadarView) getView().findViewById(Ids.nearby_send_radarview)).getVisibility() == 0) {
                View peerView = LayoutInflater.from(getActivity()).inflate(Layouts.nearby_send_peer, layout, false);
                ((TextView) peerView.findViewById(Ids.nearby_send_peer_name)).setText(service.getServiceName());
                // -2 is WRAP_CONTENT, so the peer view keeps its own size and the margins alone
                // set its position inside the layout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                params.leftMargin = this.xOffsets[index];
                params.topMargin = this.yOffsets[index];
                layout.addView(peerView, params);
                // Each view captures its own service, so tapping it resolves that service.
                peerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NearbySendFragment.this.resolveService(service);
                    }
                });
                index++;
            }
        }
    }

    // Fixed screen positions for up to twelve peer views
    private int[] initPositions() {
        // Slots 0 to 3 fill the middle column (left 300), 4 to 7 the left column (100) and 8 to 11
        // the right column (500). Within each column the tops run 250, 50, 450, 650, so the first
        // peer in a column sits in the second row.
        int[] xs = this.xOffsets;
        xs[0] = 300;
        int[] ys = this.yOffsets;
        ys[0] = 250;
        xs[1] = 300;
        ys[1] = 50;
        xs[2] = 300;
        ys[2] = 450;
        xs[3] = 300;
        ys[3] = 650;
        xs[4] = 100;
        ys[4] = 250;
        xs[5] = 100;
        ys[5] = 50;
        xs[6] = 100;
        ys[6] = 450;
        xs[7] = 100;
        ys[7] = 650;
        xs[8] = 500;
        ys[8] = 250;
        xs[9] = 500;
        ys[9] = 50;
        xs[10] = 500;
        ys[10] = 450;
        xs[11] = 500;
        ys[11] = 650;
        return xs;
    }

    public List<FileItem> getPeers() {
        return this.peers;
    }

    /**
     * Updates the row for this transfer in place; a transfer not yet in the adapter's list is
     * ignored.
     */
    private void updateProgressView(TransferProgress transferProgress) {
        List<TransferProgress> progressList = this.progressAdapter.getProgressList();
        if (progressList.contains(transferProgress)) {
            int indexOf = progressList.indexOf(transferProgress);
            // The row is looked up by its position among the visible children. When no child view
            // exists there, the update is dropped.
            ListView listView = (ListView) getView().findViewById(Ids.nearby_progress_listview);
            View childAt = listView.getChildAt(indexOf - listView.getFirstVisiblePosition());
            if (childAt != null) {
                ProgressBar progressBar = (ProgressBar) childAt.findViewById(Ids.nearby_progress_item_progress);
                if (progressBar != null) {
                    // Complete and Failure hide the bar and show a final message; other states
                    // show the bar with its percentage and the sending text.
                    if (transferProgress.getState() == TransferProgress.TransferState.Complete) {
                        progressBar.setVisibility(8);
                        TextView textView = (TextView) childAt.findViewById(Ids.nearby_progress_item_description);
                        if (textView != null) {
                            textView.setText(Strings.nearby_transfer_complete);
                        }
                    } else if (transferProgress.getState() == TransferProgress.TransferState.Failure) {
                        progressBar.setVisibility(8);
                        TextView textView2 = (TextView) childAt.findViewById(Ids.nearby_progress_item_description);
                        if (textView2 != null) {
                            textView2.setText(Strings.nearby_transfer_failure);
                        }
                    } else {
                        if (progressBar.getVisibility() == 8) {
                            progressBar.setVisibility(0);
                        }
                        // Completed size over total size, in float, times 100 and truncated; for
                        // example, 1 of 3 gives 33.
                        progressBar.setProgress((int) ((((float) transferProgress.getCompletedSize()) / ((float) transferProgress.getTotalSize())) * 100.0f));
                        TextView textView3 = (TextView) childAt.findViewById(Ids.nearby_progress_item_description);
                        if (textView3 != null) {
                            textView3.setText(Strings.nearby_transfer_sending);
                        }
                    }
                }
            }
        }
    }

    private void startDiscovery() {
        // Guards against a second discoverServices call with the same listener.
        if (this.discovering) {
            Logger.log("NSD discovery service is started! It shouldn't be started again");
            return;
        }
        setStatusText(Strings.nearby_status_wait_for_receiver);
        // NsdManager.PROTOCOL_DNS_SD
        this.nsdManager.discoverServices("_nsdnearby._tcp.", 1, this.discoveryListener);
        // Set without waiting for onDiscoveryStarted; a start failure clears it again.
        this.discovering = true;
    }

    private void resolveService(NsdServiceInfo nsdServiceInfo) {
        // Services of any other type are ignored without a log entry.
        if (nsdServiceInfo.getServiceType().equals("_nsdnearby._tcp.")) {
            // A new listener is created for each resolve, since a listener still in use is rejected.
            if (this.resolveListener == null) {
                this.resolveListener = new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                        Logger.log("Resolve failed" + i);
                    }

                    @Override
                    public void onServiceResolved(final NsdServiceInfo nsdServiceInfo) {
                        Logger.log("Service resolved " + nsdServiceInfo.getServiceName());
                        // The activity and view checks drop the result if the fragment was
                        // detached or its view destroyed before resolution finished, since
                        // startTransfer and the list it shows need both.
                        final Activity activity = NearbySendFragment.this.getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (NearbySendFragment.this.getView() == null) {
                                    return;
                                }
                                NearbySendFragment.this.startTransfer(nsdServiceInfo);
                            }
                        });
                    }
                };
            }
            this.nsdManager.resolveService(nsdServiceInfo, this.resolveListener);
            this.resolveListener = null;
        }
    }

    private void setStatusText(int i) {
        ((TextView) getView().findViewById(Ids.nearby_send_status)).setText(i);
    }
}
