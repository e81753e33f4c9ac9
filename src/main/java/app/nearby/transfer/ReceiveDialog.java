/*
 * Shows a full-screen receive dialog that advertises this device over network service discovery
 * and runs a ReceiveTask to accept files; the service and the task both use port 4713. On view
 * creation it fills in the title, device name and save location, builds the NSD listener, then
 * registers the service and starts the task. The task's callbacks arrive on the main thread. The
 * first one (server ready) unregisters the service and replaces the wave animation with the file
 * list; later ones add rows or refresh a visible row in place. Destroying the view unregisters the
 * service, closes the sockets and cancels the task.
 */
package app.nearby.transfer;

import app.files.AppPreferences;
import app.files.DeviceNames;
import app.model2.ColorIds;
import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.util.MediaTypes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

public class ReceiveDialog extends DialogFragment {
    /**
     * Set by createRegistrationListener and cleared by stopNsd; registered is true from the
     * registerService call until unregistration, so stopNsd unregisters at most once.
     */
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    private boolean registered;
    private ReceiveTask receiveTask;
    /**
     * Null until the server reports ready; file callbacks rely on the ready callback coming first,
     * which the task ensures by publishing it before reading any command.
     */
    private FileListAdapter itemAdapter;

    public ReceiveDialog() {
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Dropping the title has to happen here, before the dialog's content view is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), ColorIds.barColor));
            window.setStatusBarColor(getResources().getColor(ColorIds.barColor));
            // Lets the layout draw behind the status and navigation bars, which are tinted with
            // the same bar color.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        return inflater.inflate(LayoutIds2.receiveDialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters first, then closes the sockets; closing them makes the background thread's
        // blocked accept or read fail, so the task can end instead of waiting for a client.
        stopNsd();

        if (receiveTask != null) {
            receiveTask.stopServer();
            receiveTask.cancel(true);
        }

        // Once the file list is shown, the wave is already stopped and hidden, so it is stopped
        // here only while it is still visible.
        WaveView waveView = (WaveView) getView().findViewById(ViewIds.waveView);
        if (waveView.getVisibility() != View.GONE) {
            waveView.stop();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView title = getView().findViewById(ViewIds.title);
        title.setText(StringIds.receiveTitle);

        final ImageButton ibDismiss = getView().findViewById(ViewIds.closeButton);
        ibDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceiveDialog.this.dismiss();
            }
        });

        WaveView waveView = getView().findViewById(ViewIds.waveView);
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(Color.WHITE);
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();

        TextView tvDeviceName = getView().findViewById(ViewIds.deviceName);
        tvDeviceName.setText(DeviceNames.getDeviceName());

        // Order matters: createRegistrationListener sets nsdManager and the listener that
        // startReceiving passes to registerService.
        showSaveLocation();
        createRegistrationListener();
        startReceiving();
    }

    private void showSaveLocation() {
        // Uses the same rule as ReceiveTask's constructor (the saved preference, or else the
        // public Downloads folder), so the footer names the folder the files really go to.
        String saveLocation = AppPreferences.getString2("NEARBY_RECEIVE_LOCATION");
        if (saveLocation == null) {
            saveLocation =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }

        ListView lvFiles = getView().findViewById(ViewIds.fileList);
        View footerView = LayoutInflater.from(getActivity()).inflate(LayoutIds2.receiveFooter, lvFiles, false);
        TextView tvSaveLocation = footerView.findViewById(ViewIds.saveLocation);
        tvSaveLocation.setText(String.format(getString(StringIds.saveLocationFormat), saveLocation));
        lvFiles.addFooterView(footerView);
    }

    private void createRegistrationListener() {
        nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);
        // None of the callbacks act on the outcome; registered is set when registerService is
        // called, not when this listener confirms it.
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                String serviceName = nsdServiceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
            }
        };
    }

    /**
     * Static forwarders called from the task's listener; each one just calls the matching private
     * method on the given dialog.
     */
    static void onServerStarted(ReceiveDialog it) {
        it.showFileList();
    }

    static void onItemUpdated(ReceiveDialog it, TransferItem transferItem) {
        it.updateItemView(transferItem);
    }

    private void updateItemView(TransferItem item) {
        List items = itemAdapter.getItems();
        // Items are matched by reference, since TransferItem does not override equals; the task
        // passes the same object to every callback for one file.
        if (items.contains(item)) {
            int idx = items.indexOf(item);

            ListView lvFiles = getView().findViewById(ViewIds.fileList);
            // child views are indexed from the first visible row
            View viewUpdate = lvFiles.getChildAt(idx - lvFiles.getFirstVisiblePosition());
            // Rows scrolled out of view have no child and are skipped; getView redraws them from
            // the item's state when they come back. For example, with rows 5 to 9 visible, index 7
            // maps to child 2 and index 12 to null.
            if (viewUpdate != null) {
                ProgressBar progress = (ProgressBar) viewUpdate.findViewById(ViewIds.fileProgress);
                if (progress != null) {
                    if (item.getState() == TransferItem.TransferState.Complete) {
                        progress.setVisibility(View.GONE);
                        TextView tvStatus = viewUpdate.findViewById(ViewIds.fileStatus);
                        if (tvStatus != null) {
                            tvStatus.setText(StringIds.statusComplete);
                        }
                    } else if (item.getState() == TransferItem.TransferState.Failure) {
                        progress.setVisibility(View.GONE);
                        TextView tvStatus = viewUpdate.findViewById(ViewIds.fileStatus);
                        if (tvStatus != null) {
                            tvStatus.setText(StringIds.statusFailed);
                        }
                    } else {
                        if (progress.getVisibility() == View.GONE) {
                            progress.setVisibility(View.VISIBLE);
                        }

                        // Percentage from bytes so far over total size, e.g. 512 of 2048 bytes
                        // gives 25.
                        progress.setProgress((int) (((float) item.getTransferred() / (float) item.getSize()) * 100));
                        TextView tvStatus = viewUpdate.findViewById(ViewIds.fileStatus);
                        if (tvStatus != null) {
                            tvStatus.setText(StringIds.statusReceiving);
                        }
                    }
                }
            }
        }
    }

    static void onItemAdded(ReceiveDialog it, TransferItem transferItem) {
        it.addItemToAdapter(transferItem);
    }

    private void addItemToAdapter(TransferItem item) {
        itemAdapter.addItem(item);
        itemAdapter.notifyDataSetChanged();
    }

    private void startReceiving() {
        if (registered) {
            MediaTypes.logDebug("NSD service is registered! It shouldn't be registered again.");
            return;
        }

        showTitle(StringIds.receiveStarting);

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(DeviceNames.getDeviceName());
        serviceInfo.setServiceType("_nsdnearby._tcp.");
        // The advertised port must match the port ReceiveTask's server socket listens on.
        serviceInfo.setPort(4713);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        registered = true;

        receiveTask = new ReceiveTask();
        receiveTask.setListener(new ReceiveTask.ReceiveListener() {
            @Override
            public void onServerReady() {
                // A client has connected, so the service is unregistered to stop advertising, then
                // the wave gives way to the empty file list that later callbacks fill.
                ReceiveDialog.onServerStopped(ReceiveDialog.this);
                ReceiveDialog.onServerStarted(ReceiveDialog.this);
            }

            @Override
            public void onFileStarted(TransferItem transferItem) {
                ReceiveDialog.onItemAdded(ReceiveDialog.this, transferItem);
            }

            @Override
            public void onFileProgress(TransferItem transferItem) {
                ReceiveDialog.onItemUpdated(ReceiveDialog.this, transferItem);
            }
        });
        // Runs on the thread pool so this long-lived task is not queued behind other AsyncTasks on
        // the default serial executor.
        receiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showTitle(int stringId) {
        final TextView title = getView().findViewById(ViewIds.statusTitle);
        title.setText(stringId);
    }

    private void showFileList() {
        WaveView waveView = getView().findViewById(ViewIds.waveView);
        waveView.stop();
        waveView.setVisibility(View.GONE);

        ListView lvFiles = getView().findViewById(ViewIds.fileList);
        lvFiles.setVisibility(View.VISIBLE);

        // A new adapter is made on each server start, so any earlier rows are discarded.
        itemAdapter = new FileListAdapter(getActivity());
        lvFiles.setAdapter(itemAdapter);
    }

    static void onServerStopped(ReceiveDialog it) {
        it.stopNsd();
    }

    private void stopNsd() {
        // Nulling nsdManager makes later calls do nothing, e.g. the one from onDestroyView after
        // the ready callback already unregistered.
        if (nsdManager != null && registered) {
            nsdManager.unregisterService(registrationListener);
            registered = false;
            nsdManager = null;
        }
    }
}
