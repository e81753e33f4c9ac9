/*
 * Shows a dialog that browses local storage one folder at a time and lets the user tick files, and
 * folders when `allowFolderSelection` is set, to hand to a listener. After the view is built,
 * `loadFiles` checks storage permission, lists the current path through `LocalFileProvider` and
 * sorts the entries by name ascending. If permission is missing it requests it, and
 * `onRequestPermissionsResult` reloads once it is granted. Tapping a folder stacks a new instance
 * for that folder, copying the two selection flags and the listener. Each level keeps its own
 * selection list, and the select button reports only the current level's list.
 */
package com.alrinex.fileexplorer.ui.picker;

import lib.explorer.common.CommonUtils;
import lib.explorer.core.FileInfo;
import lib.explorer.core.R;
import lib.explorer.core.provider.Result;
import lib.explorer.core.provider.local.LocalFileProvider;
import lib.explorer.core.util.FileIcons;
import lib.explorer.core.util.FileSorter;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alrinex.fileexplorer.ui.FolderListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFilePickerFragment extends DialogFragment {
    /**
     * Resolved in `onCreateView`. The root picker uses its child manager, and nested pickers,
     * whose parent is the root, use their parent's manager. As a result, every level is added to
     * the same manager and back stack.
     */
    private FragmentManager fragmentManager;
    public boolean allowMultiple = false;
    public boolean allowFolderSelection = false;
    public String selectButtonText = null;
    /**
     * An empty value means no folder has been chosen yet. `loadFiles` then replaces it with the
     * external storage root, and the title falls back to a fixed string.
     */
    private String currentPath = "";
    private FileSelectionListener listener = null;
    private BaseAdapter adapter;
    private List<FileInfo> entries = new ArrayList<FileInfo>();
    /**
     * Membership is tested with `contains`/`remove`, so `FileInfo` equality decides whether a tap
     * adds or removes an entry. The list is cleared whenever the user descends into a folder.
     */
    private List<FileInfo> selectedFiles = new ArrayList<FileInfo>();
    private TextView titleView = null;
    private Button selectButton = null;
    public static String TAG = "LocalFilePickerFragment";

    public interface FileSelectionListener {
        void onFilesSelected(List<FileInfo> files);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.localfile_picker_fragment, container, false);
        titleView = (TextView)view.findViewById(R.id.localfile_picker_title_textview);
        // This runs before `loadFiles` (called from `onViewCreated`). So a root picker opened with
        // an empty path keeps the fixed title even after the path is resolved.
        if (CommonUtils.isEmpty(currentPath)) {
            titleView.setText(R.string.nearby_send);
        } else {
            String title = new File(currentPath).getName();
            titleView.setText(title);
        }

        // This choice drives `closePicker` and the back button too. When the parent is a picker
        // dialog, this instance counts as nested.
        if (getParentFragment() instanceof DialogFragment) {
            fragmentManager = this.getFragmentManager();
        } else {
            fragmentManager = this.getChildFragmentManager();
        }

        ListView listView = (ListView)view.findViewById(R.id.localfile_picker_listview);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                try {
                    // Recycled rows are reused, so every field below must be set on each bind and
                    // none may be left over from an earlier position.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.localfile_picker_item, parent, false);
                    }

                    TextView titleTextView = (TextView)convertView.findViewById(R.id.localfile_picker_item_filename);
                    final FileInfo file = entries.get(position);
                    titleTextView.setText(file.getName());

                    ImageView iconView = (ImageView)convertView.findViewById(R.id.localfile_picker_item_icon);
                    if (file.isDirectory()) {
                        iconView.setImageResource(R.drawable.file_folder);
                    } else {
                        iconView.setImageResource(FileIcons.getIconResource(file.getName()));
                    }

                    ImageView checkBox = (ImageView)convertView.findViewById(R.id.localfile_picker_item_selection);
                    // The checkbox is hidden under the same rule that makes `toggleSelection`
                    // ignore folders, so a hidden box is never tappable.
                    if (file.isDirectory() && !allowFolderSelection) {
                        checkBox.setVisibility(View.GONE);
                    } else {
                        checkBox.setVisibility(View.VISIBLE);
                        if (selectedFiles.contains(file)) {
                            checkBox.setImageResource(R.drawable.check_box_selected);
                        } else {
                            checkBox.setImageResource(R.drawable.check_box);
                        }

                        // The listener is replaced on every bind because the row may be recycled.
                        // It captures the file now shown at this position.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleSelection(file);
                            }
                        });
                    }

                } catch (Exception e) {
                    // A failure while binding is only logged, and the row is still returned with
                    // whatever fields were set before the error.
                    CommonUtils.logException(e);
                }

                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                FileInfo file = entries.get(position);
                if (file.isDirectory()) {
                    // Open the folder in a nested picker that shares this picker's settings
                    LocalFilePickerFragment fragment = new LocalFilePickerFragment();
                    fragment.allowMultiple = allowMultiple;
                    fragment.allowFolderSelection = allowFolderSelection;
                    fragment.listener = listener;
                    fragment.setCurrentPath(file.getPath());
                    // The nested picker goes into the `localfile_picker` container with a
                    // back-stack entry, which the back button later pops.
                    fragmentManager.beginTransaction().add(R.id.localfile_picker, fragment).addToBackStack(null).commit();
                    // The selection made at this level is dropped when leaving it. Returning via
                    // back shows it empty.
                    selectedFiles.clear();
                    refreshList();
                } else {
                    toggleSelection(file);
                }
            }
        });

        ImageButton backButton = (ImageButton)view.findViewById(R.id.localfile_picker_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A nested level pops one entry and returns to its parent folder. The root level
                // closes the whole picker instead.
                if (getParentFragment() instanceof DialogFragment) {
                    fragmentManager.popBackStack();
                } else {
                    closePicker();
                }
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.localfile_picker_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePicker();
            }
        });

        selectButton = (Button)view.findViewById(R.id.localfile_picker_select_button);
        if (!CommonUtils.isEmpty(selectButtonText)) {
            selectButton.setText(selectButtonText);
        }

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the button just closes the picker. Otherwise the listener
                // gets this level's `selectedFiles` list itself before the dialog closes.
                if (listener != null) {
                    listener.onFilesSelected(selectedFiles);
                }

                closePicker();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading waits until here because `refreshList` needs the adapter created in
        // `onCreateView`.
        loadFiles();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A reload happens only for this picker's request code and only if write permission is now
        // granted. Read permission alone is not enough, because `loadFiles` checks write
        // permission.
        if (requestCode == 2305 && getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        }
    }

    private void loadFiles() {

        if (CommonUtils.isEmpty(currentPath)) {
            // If the storage directory is null, the path stays empty and the listing is attempted
            // with it.
            if (Environment.getExternalStorageDirectory() != null) {
                currentPath = Environment.getExternalStorageDirectory().getPath();
            }
        }

        // Only write permission is checked, though both read and write are requested below.
        final int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            try {
                FileInfo folder = new FileInfo();
                folder.setPath(currentPath);
                folder.setDirectory(true);
                Result result2 = new LocalFileProvider().listFiles(folder);
                // A failed result or null data yields an empty list plus a toast. The adapter is
                // refreshed either way.
                if (result2.success && result2.data != null) {
                    List<FileInfo> folderEntries = (List<FileInfo>) result2.data;
                    FileSorter.sort(folderEntries, FolderListFragment.SortKey.SortByName, FolderListFragment.SortOrder.SortOrderAscending);
                    // The list reference is replaced rather than filled in. The adapter reads
                    // `entries` on every call, so it sees the new list after `refreshList`.
                    entries = folderEntries;
                } else {
                    entries = new ArrayList<FileInfo>();
                    Toast.makeText(getActivity(), R.string.folderlist_failed_to_get_contents, Toast.LENGTH_LONG).show();
                }

                refreshList();
            } catch (Exception e) {
                // Any exception leaves `entries` unchanged and skips the refresh.
                CommonUtils.logException(e);
            }
        } else {
            // 2305 is the request code for the storage permission request
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2305);
        }
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public void setListener(FileSelectionListener listener) {
        this.listener = listener;
    }

    public void setCurrentPath(String path) {
        this.currentPath = path;
    }

    public void closePicker() {
        // A nested picker dismisses its parent dialog, which closes every level at once. A root
        // picker dismisses itself.
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment)getParentFragment()).dismiss();
        } else {
            dismiss();
        }
    }

    private void toggleSelection(FileInfo file) {
        // Folders are ignored unless folder selection is allowed, matching the hidden checkbox in
        // `getView`.
        if (file.isDirectory() && !allowFolderSelection) {
            return;
        }

        // In multiple mode a tap toggles membership. In single mode the list is replaced, so
        // tapping the selected file again keeps it selected rather than clearing it.
        if (allowMultiple) {
            if (selectedFiles.contains(file)) {
                selectedFiles.remove(file);
            } else {
                selectedFiles.add(file);
            }
        } else {
            selectedFiles.clear();
            selectedFiles.add(file);
        }

        // After a toggle, the button is enabled only while something is selected. In single mode
        // that is always true at this point.
        if (selectedFiles.size() > 0) {
            selectButton.setEnabled(true);
        } else {
            selectButton.setEnabled(false);
        }

        refreshList();
    }
}
