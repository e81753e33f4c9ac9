package com.alrinex.fileexplorer.ui.picker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alrinex.common.CommonUtils;
import com.alrinex.fileexplorer.FileInfo;
import com.alrinex.fileexplorer.ProtocolType;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.database.ServerStore;
import com.alrinex.fileexplorer.operations.FileOperation;
import com.alrinex.fileexplorer.operations.OperationFactory;
import com.alrinex.fileexplorer.operations.OperationListener;
import com.alrinex.fileexplorer.operations.OperationResult;
import com.alrinex.fileexplorer.operations.smb.SmbOperationException;
import com.alrinex.fileexplorer.ui.FolderListFragment;
import com.alrinex.fileexplorer.ui.settings.SettingsFragment;
import com.alrinex.fileexplorer.utils.FileSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog for browsing one connection's folders one level at a time. Each deeper level is a new
 * instance added over R.id.folder_picker on the back stack. The connection must be set before the
 * view is created, because onCreateView reads its protocol type.
 */
public class FolderPickerFragment extends DialogFragment {

    private ServerInfo connection;
    private FolderSelectListener callback;
    private String title;
    private FragmentManager fragmentManager;

    private FileInfo currentFile;
    private List<FileInfo> folders = new ArrayList<>();
    private FolderAdapter adapter;

    public interface FolderSelectListener {
        void onFolderSelected(ServerInfo connection, FileInfo folder);
    }

    public interface CompletionListener {
        void onComplete();
    }

// ===============
// Dialog&Fragment
// ===============

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove title from dialog
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.folder_picker_fragment, container, false);

        TextView titleTextView = (TextView)view.findViewById(R.id.folder_picker_title_textview);
        if (title == null) {
            titleTextView.setText(R.string.picker_choose_folder);
        } else {
            titleTextView.setText(title);
        }

        // `fragmentManager` may be used to add other fragments
        if (getParentFragment() instanceof SettingsFragment) {
            // Where nested levels are added depends on the host. Under a DialogFragment parent
            // they go into that parent's manager, so the back button can pop one level. Otherwise
            // they go into this fragment's own child manager.
            fragmentManager = getChildFragmentManager();
        } else if (getParentFragment() instanceof DialogFragment) {
            fragmentManager = getFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        ListView folderListView = (ListView)view.findViewById(R.id.folder_picker_listview);
        adapter = new FolderAdapter(getActivity(), connection);
        folderListView.setAdapter(adapter);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index matches the adapter because handleOperationResult hands the same list
                // to both.
                FileInfo clickedFolder = folders.get(position);
                ServerInfo newConnection = connection;
                // A favorites listing can mix servers, so the server is looked up from the entry's
                // own id. If the lookup finds no server, the click is ignored.
                if(connection.getProtocolType() == ProtocolType.ProtocolTypeFavorite)
                    newConnection = ServerStore.getServer(clickedFolder.getServerId());

                if (newConnection == null) {
                    return;
                }

                FolderPickerFragment subFolderPickerFragment = new FolderPickerFragment();
                subFolderPickerFragment.setConnection(newConnection);
                subFolderPickerFragment.setCurrentFile(clickedFolder);
                // The title and callback are passed down so every level shows the same title and
                // reports to the same listener.
                subFolderPickerFragment.setTitle2(title);
                subFolderPickerFragment.setCallback(callback);
                // Go to the next level
                fragmentManager.beginTransaction()
                        .add(R.id.folder_picker, subFolderPickerFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Back button
        ImageButton backButton = (ImageButton)view.findViewById(R.id.folder_picker_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside a DialogFragment host this goes up one level. In any other host it closes
                // the picker.
                if (getParentFragment() instanceof SettingsFragment) {
                    dismiss();
                } else if (getParentFragment() instanceof DialogFragment) {
                    fragmentManager.popBackStack();
                } else {
                    dismiss();
                }
            }
        });

        // Add button
        ImageButton addButton = (ImageButton)view.findViewById(R.id.folder_picker_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog();
            }
        });

        // Cancel button
        Button cancelButton = (Button)view.findViewById(R.id.folder_picker_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole hosting dialog, not only the current level.
                if (getParentFragment() instanceof SettingsFragment) {
                    dismiss();
                } else if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    dismiss();
                }
            }
        });

        // Save button
        Button useFolderButton = (Button)view.findViewById(R.id.folder_picker_save_button);
        useFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismissing. It receives currentFile, which is the
                // folder being shown at this level, not any row in the list.
                if (callback != null) {
                    callback.onFolderSelected(connection, currentFile);
                }

                if (getParentFragment() instanceof SettingsFragment) {
                    dismiss();
                } else if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    dismiss();
                }
            }
        });

        // A favorites listing is not a real folder, so creating folders and choosing this level
        // are both turned off.
        if(connection.getProtocolType() == ProtocolType.ProtocolTypeFavorite) {
            addButton.setVisibility(View.GONE);
            useFolderButton.setTextColor(Color.GRAY);
            useFolderButton.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading starts here rather than in onCreateView so that getView() is non-null and the
        // progress bar can be found.
        loadFolderContents(currentFile);
    }

    /**
     * Lists a folder and shows only its sub-folders. A null folder does nothing. Missing server id
     * and protocol are copied from the connection onto the passed FileInfo itself, so the caller's
     * object is changed.
     */
    private void loadFolderContents(final FileInfo folder) {
        if (folder == null) {
            return;
        }

        try {
            if (folder.getServerId() == null) {
                folder.setServerId(connection.getId());
            }

            if (folder.getProtocolType() == null) {
                folder.setProtocolType(connection.getProtocolType());
            }

            // Without write permission on local storage, read and write are requested under
            // request code 2305. This call then stops without listing anything.
            if (connection.getProtocolType() == ProtocolType.ProtocolTypeLocal &&
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2305);
                return;
            }

            showLoading();

            FileOperation operation = OperationFactory.createOperation(getActivity(), connection, new OperationListener() {
                @Override
                public void onOperationFinished(FileOperation operation, OperationListener.Status successed, Object ret) {
                    handleOperationResult(successed, ret, folder);
                }
            });

            // Local and favorites listings run synchronously on the calling thread, and the result
            // goes straight to handleOperationResult. Other protocols report through the listener
            // instead.
            if (connection.getProtocolType() == ProtocolType.ProtocolTypeLocal ||
                    connection.getProtocolType() == ProtocolType.ProtocolTypeFavorite) {
                OperationResult info = operation.listFiles(folder);
                OperationListener.Status result = OperationListener.Status.Failed;
                if(info != null && info.data != null && info.success)
                    result = OperationListener.Status.Successed;
                handleOperationResult(result, info.data, folder);
            } else if(connection.getProtocolType() == ProtocolType.ProtocolTypeSamba) {

                // Temporary login values, set by the login dialog, take precedence over the saved
                // ones.
                String usrName1 = (String)connection.getConnectionInfo().get("SMB_TEMP_LOGIN_NAME_KEY");
                String passwd1 = (String)connection.getConnectionInfo().get("SMB_TEMP_LOGIN_PASSWD_KEY");
                String usrName2 = (String)connection.getConnectionInfo().get("SMB_USER_NAME_KEY");
                String passwd2 = (String)connection.getConnectionInfo().get("SMB_PASSWORD_KEY");

                // The login prompt appears only when both temporary values are absent and both
                // saved values are empty. Any one value present is enough to try listing.
                if (usrName1 == null && passwd1 == null) {
                    if (CommonUtils.isEmpty(usrName2) &&
                            CommonUtils.isEmpty(passwd2)) {
                        promptLogin();
                        return;
                    }
                }

                operation.listFilesAsync(folder);
            } else {
                operation.listFilesAsync(folder);
            }

        } catch (Exception e) {
            // Any failure here is only logged; nothing is shown to the user.
            CommonUtils.logException(e);
        }
    }

    private void promptLogin() {
        showLoginDialog(null);
    }

    /**
     * The typed name is passed as-is, with no trimming or checks. On success the current folder is
     * reloaded so the new folder appears. Any status other than the three handled ones produces no
     * message.
     */
    private void showNewFolderDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_with_one_textinput, null);

        final EditText nameInput = (EditText)view.findViewById(R.id.dialog_text_input);
        nameInput.setHint(R.string.folderlist_input_folder_name);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_new_folder_menu)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String folderName = nameInput.getText().toString();

                        FileOperation operation = OperationFactory.createOperation(getActivity(),
                                connection,
                                new OperationListener() {
                                    @Override
                                    public void onOperationFinished(FileOperation operation, OperationListener.Status successed, Object ret) {
                                        if (successed == OperationListener.Status.Successed) {
                                            String msg = getResources().getString(R.string.folderlist_create_folder_succ);
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                            loadFolderContents(currentFile);
                                        } else if (successed == OperationListener.Status.Failed) {
                                            String msg = getResources().getString(R.string.folderlist_failed_create_folder);
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        } else if (successed == OperationListener.Status.Cancelled) {
                                            String msg = getResources().getString(R.string.folderlist_operation_cancelled);
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                        operation.createFolder(currentFile, folderName);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).create();
        // Forces the keyboard open once the name field has focus, so the user can type at once.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    // =======
    // Setters
    // =======

    public void setCallback(FolderSelectListener callback) {
        this.callback = callback;
    }

    public void setConnection(ServerInfo connection) {
        this.connection = connection;
    }

    public void setCurrentFile(FileInfo currentFile) {
        this.currentFile = currentFile;
    }

    /**
     * A null title makes onCreateView fall back to the default "choose folder" string.
     */
    public void setTitle2(String title) {
        this.title = title;
    }

// ===============
// Request Results
// ===============

    private void handleOperationResult(OperationListener.Status successed, Object ret, FileInfo oldFolder) {
        hideLoading();

        try {
            if (successed != OperationListener.Status.Successed) {
                if (ret != null) {
                    if (ret instanceof SmbOperationException) {
                        SmbOperationException e = (SmbOperationException) ret;

                        // Error code 3 asks for a login
                        if (e.getErrorCode() == 3) {
                            showLoginDialog(e);
                            return;
                        }
                    }

                    String errMsgStr = ((Exception) ret).getMessage();
                    // A null or empty exception message is replaced by the generic "failed to get
                    // contents" text.
                    if (CommonUtils.isEmpty(errMsgStr)) {
                        errMsgStr = getString(R.string.folderlist_failed_to_get_contents);
                    }

                    String title = getResources().getString(R.string.error);
                    CommonUtils.showAlert(getActivity(), title, errMsgStr);

                } else {
                    Toast.makeText(getActivity(), R.string.folderlist_failed_to_get_contents, Toast.LENGTH_LONG).show();
                }
            } else {
                if (ret != null && ret instanceof List) {
                    List<FileInfo> directories = new ArrayList<>();

                    Iterator<FileInfo> it = ((List<FileInfo>) ret).iterator();
                    while(it.hasNext()) {
                        FileInfo item = it.next();
                        // Plain files are dropped. Each kept folder gets the listed folder as its
                        // parent.
                        if (item.isDirectory()) {
                            item.setParent(oldFolder);
                            directories.add(item);
                        }
                    }

                    // The field is replaced before the adapter gets the same list, keeping click
                    // positions aligned with the rows.
                    folders = directories;
                    FileSorter.sort(folders, FolderListFragment.SortType.SortByName,
                            FolderListFragment.SortOrder.SortOrderAscending);
                    adapter.setItems(folders);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

// =================
// Loading Indicator
// =================

    public void showLoading() {
        // getView() is null before the view is created or after it is destroyed, and then this
        // does nothing. The same rule applies to hideLoading.
        if (getView() == null) {
            return;
        }

        ProgressBar loading = (ProgressBar)getView().findViewById(R.id.folder_picker_loading_indicator);
        if (loading != null && loading.getVisibility() != View.VISIBLE) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (getView() == null) {
            return;
        }

        ProgressBar loading = (ProgressBar)getView().findViewById(R.id.folder_picker_loading_indicator);
        if (loading != null && loading.getVisibility() != View.GONE) {
            loading.setVisibility(View.GONE);
        }
    }

// ================
//  Ask Samba Login
// ================

    private void showLoginDialog(SmbOperationException smbError) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.folderlist_ask_user_passwd, null);

        TextView errorMsgTextView = (TextView)view.findViewById(R.id.account_dialog_error);
        if (smbError != null) {
            errorMsgTextView.setText(smbError.getMessage());
        } else {
            errorMsgTextView.setVisibility(View.GONE);
        }

        final CheckBox rememberPasswordCheckBox = (CheckBox)view.findViewById(R.id.folderlist_remember_passwd);
        // Starts unchecked every time, so credentials are saved to the store only when the user
        // ticks the box.
        rememberPasswordCheckBox.setChecked(false);

        final EditText nameInput = (EditText)view.findViewById(R.id.dialog_text_input1);
        nameInput.setHint(R.string.conn_settings_username);
        nameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String name = (String)connection.getConnectionInfo().get("SMB_TEMP_LOGIN_NAME_KEY");
        if (name == null) {
            name = (String)connection.getConnectionInfo().get("SMB_USER_NAME_KEY");
        }
        if (name != null) {
            nameInput.setText(name);
        }

        final EditText passwordInput = (EditText)view.findViewById(R.id.dialog_text_input2);
        passwordInput.setHint(R.string.conn_settings_password);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String passwd = (String)connection.getConnectionInfo().get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (passwd == null) {
            passwd = (String)connection.getConnectionInfo().get("SMB_PASSWORD_KEY");
        }
        if (passwd != null) {
            passwordInput.setText(passwd);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_login_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = nameInput.getText().toString();
                        final String passwd = passwordInput.getText().toString();

                        // Save username and password
                        ServerInfo newConnection = connection;

                        if (rememberPasswordCheckBox.isChecked()) {
                            newConnection.getConnectionInfo().put("SMB_USER_NAME_KEY", name);
                            newConnection.getConnectionInfo().put("SMB_PASSWORD_KEY", passwd);
                            ServerStore.saveServer(newConnection);
                        }

                        // Temporary save username and password
                        newConnection.getConnectionInfo().put("SMB_TEMP_LOGIN_NAME_KEY", name);
                        newConnection.getConnectionInfo().put("SMB_TEMP_LOGIN_PASSWD_KEY", passwd);

                        // Try again
                        nameInput.post(new Runnable() {
                            @Override
                            public void run() {
                                loadFolderContents(currentFile);
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).create();
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

}
