/*
 * Shows a dialog listing places to pick a folder from: storage volumes, then a favorites entry,
 * then saved servers. Tapping a place creates a provider for it, takes its root file and stacks a
 * `FolderPickerFragment` inside this dialog with the title and selection callback. The back key
 * pops those nested pickers before the dialog itself handles back. Closing through the buttons or
 * by cancelling notifies the cancel listener.
 */
package com.alrinex.fileexplorer.ui.picker;

import lib.explorer.core.FileInfo;
import lib.explorer.core.R;
import lib.explorer.core.ServerInfo;
import lib.explorer.core.data.ServerInfoManager;
import lib.explorer.core.provider.ProviderFactory;
import lib.explorer.core.util.StorageLocator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocationPickerFragment extends DialogFragment {
    /**
     * Built in `onCreateView`. Its indices match the adapter rows, so click positions index into
     * it directly.
     */
    private List<ServerInfo> locations;
    private FolderPickerFragment.FolderSelectListener callback;
    private FolderPickerFragment.CompletionListener cancelListener;
    public String title;
    /**
     * Read only in `buildLocations` during `onCreateView`, so it must be set before the view is
     * created.
     */
    public boolean showStorages = true;
    public boolean showFavorites = true;

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // `onCancel` runs for system cancels such as back or an outside touch, but not for
        // `dismiss`. That is why the close and cancel buttons notify the listener themselves.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onComplete();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Back first returns from a nested folder picker to the location list.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Returning false leaves non-back keys, and back with no nested picker, to the
                // dialog's default handling, which cancels it.
                if (keyCode != KeyEvent.KEYCODE_BACK || getChildFragmentManager().getBackStackEntryCount() == 0) {
                    return false;
                }
                // Both the down and up events are consumed, but the pop happens only on up, so one
                // press removes exactly one nested level.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    getChildFragmentManager().popBackStack();
                }
                return true;
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_picker_fragment, container, false);

        if (title == null) {
            // A null title defaults to the copy-to string, and the same title is passed to every
            // nested folder picker.
            title = getString(R.string.folderlist_copy_to);
        }

        TextView textView = (TextView)view.findViewById(R.id.location_picker_title_textview);
        textView.setText(title);

        locations = buildLocations();
        ListView listView = (ListView)view.findViewById(R.id.location_picker_listview);
        LocationAdapter adapter = new LocationAdapter(getActivity());
        adapter.setLocations(locations);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ServerInfo loc;
                loc = locations.get(position);
                // Two temporary login properties are removed from the chosen location before a
                // provider is created from it.
                loc.getProperties().remove("SMB_TEMP_LOGIN_NAME_KEY");
                loc.getProperties().remove("SMB_TEMP_LOGIN_PASSWD_KEY");

                FolderPickerFragment fragment = new FolderPickerFragment();
                fragment.setConnection(loc);

                // The provider's root file, taken from the result's `data`, becomes the nested
                // picker's starting folder.
                FileInfo folder = (FileInfo) ProviderFactory.create(getActivity(), loc, null).getRootFile().data;
                fragment.setCurrentFile(folder);
                fragment.setTitle2(title);
                fragment.setCallback(callback);
                // The nested picker gets a back-stack entry in the child manager, which the key
                // listener counts and pops.
                getChildFragmentManager().beginTransaction().add(R.id.location_picker, fragment).addToBackStack(null).commit();
            }
        });

        final ImageButton closeButton = (ImageButton)view.findViewById(R.id.location_picker_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onComplete();
                }
                dismiss();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.location_picker_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onComplete();
                }
                dismiss();
            }
        });

        return view;
    }

    public void setCallback(FolderPickerFragment.FolderSelectListener callback) {
        this.callback = callback;
    }

    public void setCancelListener(FolderPickerFragment.CompletionListener listener) {
        cancelListener = listener;
    }

    private List<ServerInfo> buildLocations() {
        List<ServerInfo> items = new ArrayList<ServerInfo>();

        // One local location is created per storage key, in the map's iteration order.
        if (showStorages) {
            Map<String,File> devices = StorageLocator.getStorages();
            for (Map.Entry<String, File> entry : devices.entrySet()) {
                ServerInfo loc;
                loc = ServerInfoManager.createLocalServerInfo(entry.getKey(), getContext());
                items.add(loc);
            }
        }

        if (showFavorites) {
            ServerInfo loc;
            loc = ServerInfoManager.createLocalServerInfo("FAVORITE", getContext());
            items.add(loc);
        }

        // Saved servers are always appended last, whatever the two flags say.
        items.addAll(ServerInfoManager.getSavedServers());

        return items;
    }
}
