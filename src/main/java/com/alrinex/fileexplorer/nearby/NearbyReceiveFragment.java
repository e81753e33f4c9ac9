/*
 * Runs the receiving side of a nearby transfer: the device advertises itself over network service
 * discovery and runs a ReceiveTask that takes in the files. onViewCreated sets up the title, back
 * button, wave animation, device name and a footer naming the save folder. It then calls initNsd
 * and then startReceiving, in that order, because startReceiving uses the manager and listener
 * that initNsd creates. ReceiveTask's listener first swaps the wave for a progress list, then adds
 * a row for each transfer and updates the rows as progress changes. onDestroyView unregisters the
 * service and stops the task.
 */
package com.alrinex.fileexplorer.nearby;

import common.lib.base.Logger;
import common.lib.core.Colors;
import common.lib.core.Ids;
import common.lib.core.Layouts;
import common.lib.core.Strings;
import common.lib.core.util.DeviceInfo;
import common.lib.core.util.Preferences;

import android.app.Dialog;
import android.graphics.Paint;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.alrinex.fileexplorer.ui.widget.WaveView;

import java.util.List;

public class NearbyReceiveFragment extends DialogFragment {
    /**
     * Created by startReceiving, and stopped and cancelled in onDestroyView.
     */
    private ReceiveTask receiveTask;
    /**
     * Null until the first transfer starts. The add and update handlers use it, so they rely on
     * onTransferStarted arriving first.
     */
    private ProgressAdapter progressAdapter;
    private NsdManager.RegistrationListener registrationListener;
    private NsdManager nsdManager;
    /**
     * True from the moment registration is requested until a registration fails. It blocks a
     * second registration and decides whether onDestroyView unregisters.
     */
    private boolean registered;

    private void startReceiving() {
        if (this.registered) {
            Logger.log("NSD service is registered! It shouldn't be registered again.");
            return;
        }
        // The service is registered under the device name, the nearby service type and the fixed
        // port 4713, so a sender discovering that type can list this device by name.
        setStatusText(Strings.nearby_status_wait_for_sender);
        NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(DeviceInfo.getDeviceName());
        nsdServiceInfo.setServiceType("_nsdnearby._tcp.");
        nsdServiceInfo.setPort(4713);
        // NsdManager.PROTOCOL_DNS_SD
        this.nsdManager.registerService(nsdServiceInfo, 1, this.registrationListener);
        // The flag is set right after the request, before the listener reports success; a later
        // registration failure clears it again.
        this.registered = true;
        this.receiveTask = new ReceiveTask();
        this.receiveTask.setListener(new ReceiveTask.ReceiveListener() {
            @Override
            public void onTransferStarted() {
                NearbyReceiveFragment.this.showProgressList();
            }

            @Override
            public void onProgressChanged(TransferProgress transferProgress) {
                NearbyReceiveFragment.this.updateProgressView(transferProgress);
            }

            @Override
            public void onTransferAdded(TransferProgress transferProgress) {
                NearbyReceiveFragment.this.updateProgressItem(transferProgress);
            }
        });
        // Runs on the shared thread pool instead of the serial default executor, so it does not
        // wait behind other AsyncTasks.
        this.receiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void showProgressList() {
        // The wave is stopped and hidden (8 is View.GONE) and the list is shown (0 is
        // View.VISIBLE). A fresh adapter replaces any earlier one, so rows from before are
        // dropped.
        WaveView waveView = (WaveView) getView().findViewById(Ids.nearby_receive_waveview);
        waveView.stop();
        waveView.setVisibility(8);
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
        // The bars are coloured with the nearby background and the immersive flags applied only
        // when the dialog window exists.
        if (!(getDialog() == null || getDialog().getWindow() == null)) {
            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), Colors.nearby_bg_color));
            window.setStatusBarColor(getResources().getColor(Colors.nearby_bg_color));
            // Layout stable, hide navigation, fullscreen and immersive flags
            window.getDecorView().setSystemUiVisibility(256 | 3584);
        }
        return layoutInflater.inflate(Layouts.nearby_receive_fragment, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering only while the flag is set avoids passing a listener that has no active
        // registration.
        NsdManager manager = this.nsdManager;
        if (manager != null && this.registered) {
            manager.unregisterService(this.registrationListener);
        }
        ReceiveTask task = this.receiveTask;
        if (task != null) {
            // The task's own stop is called first, then cancel(true), which also interrupts the
            // task's thread if it is running.
            task.stop();
            this.receiveTask.cancel(true);
        }
        WaveView waveView = getView().findViewById(Ids.nearby_receive_waveview);
        // When the wave is already gone, showProgressList has stopped it.
        if (waveView.getVisibility() != 8) {
            waveView.stop();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        ((TextView) getView().findViewById(Ids.nearby_receive_title)).setText(Strings.nearby_receive);
        ((ImageButton) getView().findViewById(Ids.nearby_receive_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NearbyReceiveFragment.this.dismiss();
            }
        });
        WaveView waveView = getView().findViewById(Ids.nearby_receive_waveview);
        // The wave runs a five-second cycle, filled in white (-1 is opaque white as an ARGB int),
        // easing with a linear-out-slow-in curve.
        waveView.setDuration(5000L);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(-1);
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();
        ((TextView) view.findViewById(Ids.nearby_receive_device_name)).setText(DeviceInfo.getDeviceName());
        addLocationFooter();
        initNsd();
        startReceiving();
    }

    private void updateProgressItem(TransferProgress transferProgress) {
        this.progressAdapter.addProgress(transferProgress);
        this.progressAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the visible row for this transfer in place instead of rebuilding the list. The child
     * index is the item's index in the adapter minus the first visible position. For example, item
     * 5 with position 3 first on screen is child 2. A row that is off screen yields no child, and
     * the update is skipped.
     */
    private void updateProgressView(TransferProgress transferProgress) {
        List<TransferProgress> progressList = this.progressAdapter.getProgressList();
        if (progressList.contains(transferProgress)) {
            int indexOf = progressList.indexOf(transferProgress);
            ListView listView = (ListView) getView().findViewById(Ids.nearby_progress_listview);
            View childAt = listView.getChildAt(indexOf - listView.getFirstVisiblePosition());
            if (childAt != null) {
                ProgressBar progressBar = (ProgressBar) childAt.findViewById(Ids.nearby_progress_item_progress);
                if (progressBar != null) {
                    // Complete and Failure hide the bar and show a final message; any other state
                    // shows the bar with a percentage.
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
                        // The percent is completed size over total size in float, times 100, then
                        // truncated; for example, 250 of 1000 gives 25.
                        progressBar.setProgress((int) ((((float) transferProgress.getCompletedSize()) / ((float) transferProgress.getTotalSize())) * 100.0f));
                        TextView textView3 = (TextView) childAt.findViewById(Ids.nearby_progress_item_description);
                        if (textView3 != null) {
                            textView3.setText(Strings.nearby_transfer_receiving);
                        }
                    }
                }
            }
        }
    }

    private void initNsd() {
        // "servicediscovery" is the value of Context.NSD_SERVICE.
        this.nsdManager = (NsdManager) getActivity().getSystemService("servicediscovery");
        // The callbacks take no action, except that a failed registration clears the registered flag.
        this.registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                nsdServiceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                NearbyReceiveFragment.this.registered = false;
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
            }
        };
    }

    private void setStatusText(int i) {
        ((TextView) getView().findViewById(Ids.nearby_receive_status)).setText(i);
    }

    private void addLocationFooter() {
        // A saved receive folder takes priority; without one, the footer names the public
        // Downloads directory.
        String location = Preferences.getString("NEARBY_RECEIVE_LOCATION");
        if (location == null) {
            location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        ListView listView = (ListView) getView().findViewById(Ids.nearby_progress_listview);
        View footerView = LayoutInflater.from(getActivity()).inflate(Layouts.nearby_progress_footer, listView, false);
        ((TextView) footerView.findViewById(Ids.nearby_progress_footer_textview)).setText(String.format(getString(Strings.nearby_progress_footer), new Object[]{location}));
        // The footer is added before any adapter is set, so it sits under the rows once
        // showProgressList attaches its adapter.
        listView.addFooterView(footerView);
    }
}
