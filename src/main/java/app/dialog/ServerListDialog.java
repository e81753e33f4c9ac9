/*
 * A folder browser over a single ServerConnection. onCreateView sets the title, picks which
 * fragment manager later levels go into, and wires the list and its buttons. onViewCreated then
 * lists currentFile: loadFolderContents creates a FileSystem provider whose callback leads to
 * handleOperationResult. Local and favorite connections are read at once with getInfo; other
 * protocols call invalidate and rely on that callback. Results are reduced to folders, sorted by
 * name and shown. A Samba connection without credentials, or a failure carrying error code 3,
 * opens a login dialog that writes credentials into the connection's options and retries the
 * listing. Save reports the connection and current folder to the listener.
 */
package app.dialog;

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

import app.files.FileUtils2;
import app.filesystem.FileOperation;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.sorting.SortOptions.SortField;
import app.sorting.SortOptions.SortOrder;
import app.storage.ProviderException;
import app.storage2.ServerStore;
import app.ui.dialog.SettingsDialog;
import app.util.MediaTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog for browsing one connection's folders one level at a time. Each deeper level is a new
 * instance added over ViewIds.folderPicker on the back stack. The connection must be set before the
 * view is created, because onCreateView reads its protocol type.
 */
public class ServerListDialog extends DialogFragment {

    /**
     * Connection being browsed. For a favorite connection, each next level instead gets the
     * connection stored under the clicked entry's server id.
     */
    private ServerConnection connection;
    private ConnectListener callback;
    private String title;
    /**
     * Chosen in onCreateView from the parent's type. Later levels are added here, and back pops
     * from here, so both act on the same stack.
     */
    private FragmentManager fragmentManager;

    /**
     * Folder listed at this level, and the folder that Save reports. While it is null, nothing is
     * loaded.
     */
    private FileEntry currentFile;
    /**
     * Replaced as a whole by handleOperationResult and passed to the adapter. Because both hold
     * the same list, a click position indexes the row that was tapped.
     */
    private List<FileEntry> folders = new ArrayList<>();
    private FolderAdapter adapter;

    public interface ConnectListener {
        void onConnect(ServerConnection connection, FileEntry folder);
    }

    public interface DoneCallback {
        void onDone();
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

        View view = inflater.inflate(LayoutIds2.serverListDialog, container, false);

        TextView titleTextView = (TextView)view.findViewById(ViewIds.folderPickerTitleTextview);
        // When no title was given, the default choose-folder text is used.
        if (title == null) {
            titleTextView.setText(StringIds.pickerChooseFolder);
        } else {
            titleTextView.setText(title);
        }

        // `fragmentManager` may be used to add other fragments
        if (getParentFragment() instanceof SettingsDialog) {
            // The SettingsDialog test comes first, so it wins even when that parent is also a
            // DialogFragment. Only other DialogFragment parents share their manager with this
            // level.
            fragmentManager = getChildFragmentManager();
        } else if (getParentFragment() instanceof DialogFragment) {
            fragmentManager = getFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        ListView folderListView = (ListView)view.findViewById(ViewIds.folderPickerListview);
        adapter = new FolderAdapter(getActivity(), connection);
        folderListView.setAdapter(adapter);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry clickedFolder = folders.get(position);
                ServerConnection newConnection = connection;
                // A favorite entry can belong to any stored server, so its server id selects the
                // connection for the next level. If no stored connection is found, the tap does
                // nothing.
                if(connection.getProtocolType() == ProtocolType.ProtocolTypeFavorite)
                    newConnection = ServerStore.getServer(clickedFolder.getServerId());

                if (newConnection == null) {
                    return;
                }

                // Each deeper level receives the same title and listener, so Save at any depth
                // reports to the original listener.
                ServerListDialog subFolderPickerFragment = new ServerListDialog();
                subFolderPickerFragment.setConnection(newConnection);
                subFolderPickerFragment.setServer(clickedFolder);
                subFolderPickerFragment.setTitle2(title);
                subFolderPickerFragment.setListener(callback);
                // Go to the next level
                fragmentManager.beginTransaction()
                        .add(ViewIds.folderPicker, subFolderPickerFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Back button
        ImageButton backButton = (ImageButton)view.findViewById(ViewIds.folderPickerBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside a non-settings DialogFragment parent, back pops one level off the shared
                // stack. Otherwise it closes this dialog.
                if (getParentFragment() instanceof SettingsDialog) {
                    dismiss();
                } else if (getParentFragment() instanceof DialogFragment) {
                    fragmentManager.popBackStack();
                } else {
                    dismiss();
                }
            }
        });

        // Add button
        ImageButton addButton = (ImageButton)view.findViewById(ViewIds.folderPickerAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog();
            }
        });

        // Cancel button
        Button cancelButton = (Button)view.findViewById(ViewIds.folderPickerCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside a non-settings DialogFragment parent, cancel closes the parent dialog
                // rather than only this level.
                if (getParentFragment() instanceof SettingsDialog) {
                    dismiss();
                } else if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    dismiss();
                }
            }
        });

        // Save button
        Button useFolderButton = (Button)view.findViewById(ViewIds.folderPickerSaveButton);
        useFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional. Save closes the dialog in the same way whether or not
                // one is set.
                if (callback != null) {
                    callback.onConnect(connection, currentFile);
                }

                if (getParentFragment() instanceof SettingsDialog) {
                    dismiss();
                } else if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    dismiss();
                }
            }
        });

        // A favorite connection cannot create folders or be saved directly, so the user can only
        // open one of its entries.
        if(connection.getProtocolType() == ProtocolType.ProtocolTypeFavorite) {
            addButton.setVisibility(View.GONE);
            useFolderButton.setTextColor(Color.GRAY);
            useFolderButton.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading starts once the view exists, so showLoading can find the progress bar. A null
        // currentFile leaves the list empty.
        loadFolderContents(currentFile);
    }

    /**
     * Lists a folder and shows only its sub-folders. A null folder does nothing. Missing server id
     * and protocol are copied from the connection onto the passed FileEntry itself, so the caller's
     * object is changed.
     */
    private void loadFolderContents(final FileEntry folder) {
        if (folder == null) {
            return;
        }

        try {
            if (folder.getServerId() == null) {
                folder.setServerId(connection.getUuid());
            }

            if (folder.getProtocolType() == null) {
                folder.setProtocolType(connection.getProtocolType());
            }

            // A local connection without the write permission requests both storage permissions
            // and returns before the spinner is shown, so the list stays as it was. 2305 is the
            // request code that comes back with the permission result.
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

            // The spinner is shown before the provider starts, so it is visible while an
            // asynchronous listing is running.
            showLoading();

            FileSystem operation = FileSystemFactory.createProvider(getActivity(), connection, new FileOperation() {
                @Override
                public void execute(FileSystem operation, FileOperation.OperationStatus successed, Object ret) {
                    handleOperationResult(successed, ret, folder);
                }
            });

            if (connection.getProtocolType() == ProtocolType.ProtocolTypeLocal ||
                    connection.getProtocolType() == ProtocolType.ProtocolTypeFavorite) {
                // Synchronous path: the status is Successed only when info, its data and its
                // success flag are all present. For example, success true with null data becomes
                // Failed with a null payload, which ends in the load-failed toast.
                OperationResult info = operation.getInfo(folder);
                FileOperation.OperationStatus result = FileOperation.OperationStatus.Failed;
                if(info != null && info.data != null && info.success)
                    result = FileOperation.OperationStatus.Successed;
                handleOperationResult(result, info != null ? info.data : null, folder);
            } else if(connection.getProtocolType() == ProtocolType.ProtocolTypeSamba) {

                // The temporary keys hold what was typed into the login dialog, and the others
                // hold saved credentials. The prompt opens only when both temporary values are
                // null and both saved values are empty. A saved user name alone is enough to
                // attempt the listing.
                String usrName1 = (String)connection.getOptions().get("SMB_TEMP_LOGIN_NAME_KEY");
                String passwd1 = (String)connection.getOptions().get("SMB_TEMP_LOGIN_PASSWD_KEY");
                String usrName2 = (String)connection.getOptions().get("SMB_USER_NAME_KEY");
                String passwd2 = (String)connection.getOptions().get("SMB_PASSWORD_KEY");

                if (usrName1 == null && passwd1 == null) {
                    if (MediaTypes.isEmpty(usrName2) &&
                            MediaTypes.isEmpty(passwd2)) {
                        promptLogin();
                        return;
                    }
                }

                operation.invalidate(folder);
            } else {
                operation.invalidate(folder);
            }

        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

    /**
     * Passing null hides the error line in the login dialog.
     */
    private void promptLogin() {
        showLoginDialog(null);
    }

    /**
     * Asks for a name and hands it to the provider together with currentFile. The typed text, even
     * when empty, is passed as is. The callback shows a toast for each status and, on success,
     * reloads this level so the new folder appears.
     */
    private void showNewFolderDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutIds2.folderNameDialog, null);

        final EditText nameInput = (EditText)view.findViewById(ViewIds.folderNameEdit);
        nameInput.setHint(StringIds.folderNameHint);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.newFolder)
                .setView(view)
                .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String folderName = nameInput.getText().toString();

                        FileSystem operation = FileSystemFactory.createProvider(getActivity(),
                                connection,
                                new FileOperation() {
                                    @Override
                                    public void execute(FileSystem operation, FileOperation.OperationStatus successed, Object ret) {
                                        if (successed == FileOperation.OperationStatus.Successed) {
                                            String msg = getResources().getString(StringIds.folderCreated);
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                            loadFolderContents(currentFile);
                                        } else if (successed == FileOperation.OperationStatus.Failed) {
                                            String msg = getResources().getString(StringIds.createFolderFailed);
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        } else if (successed == FileOperation.OperationStatus.Cancelled) {
                                            String msg = getResources().getString(StringIds.operationCancelled);
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                        // The outcome arrives in the callback above, not here.
                        operation.setFileName2(currentFile, folderName);
                    }
                }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).create();
        // Keeps the soft keyboard open while the name field has focus. The dialog's window is
        // available because create() has already run.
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

    public void setListener(ConnectListener callback) {
        this.callback = callback;
    }

    public void setConnection(ServerConnection connection) {
        this.connection = connection;
    }

    /**
     * Sets the folder that this level lists and that Save reports.
     */
    public void setServer(FileEntry currentFile) {
        this.currentFile = currentFile;
    }

    /**
     * null keeps the default choose-folder title.
     */
    public void setTitle2(String title) {
        this.title = title;
    }

// ===============
// Request Results
// ===============

    private void handleOperationResult(FileOperation.OperationStatus successed, Object ret, FileEntry oldFolder) {
        // The spinner is hidden first, so every outcome clears it, including the login prompt and
        // error alerts.
        hideLoading();

        try {
            // Failure handling: a ProviderException with code 3 opens the login dialog. Any other
            // non-null payload is treated as an Exception, and its message, or the load-failed
            // text when empty, is shown in an alert. A null payload produces a long toast. A
            // payload of any other type ends in the catch below and is only logged.
            if (successed != FileOperation.OperationStatus.Successed) {
                if (ret != null) {
                    if (ret instanceof ProviderException) {
                        ProviderException e = (ProviderException) ret;

                        // Error code 3 asks for a login
                        if (e.getErrorCode() == 3) {
                            showLoginDialog(e);
                            return;
                        }
                    }

                    String errMsgStr = ((Exception) ret).getMessage();
                    if (MediaTypes.isEmpty(errMsgStr)) {
                        errMsgStr = getString(StringIds.loadFailed);
                    }

                    String title = getResources().getString(StringIds.error);
                    MediaTypes.showAlertText(getActivity(), title, errMsgStr);

                } else {
                    Toast.makeText(getActivity(), StringIds.loadFailed, Toast.LENGTH_LONG).show();
                }
            } else {
                // Only a List payload changes the list. Files are dropped and each kept folder
                // gets this level's folder as its parent. For example, [docs/, a.txt, bin/]
                // becomes bin, docs after sorting by name.
                if (ret != null && ret instanceof List) {
                    List<FileEntry> directories = new ArrayList<>();

                    Iterator<FileEntry> it = ((List<FileEntry>) ret).iterator();
                    while(it.hasNext()) {
                        FileEntry item = it.next();
                        if (item.isFolder()) {
                            item.setParent(oldFolder);
                            directories.add(item);
                        }
                    }

                    // The same list object becomes both the field and the adapter's data, keeping
                    // click positions in step with the rows.
                    folders = directories;
                    FileUtils2.sortFiles(folders, SortField.SortByName,
                            SortOrder.SortOrderAscending);
                    adapter.setItems(folders);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

// =================
// Loading Indicator
// =================

    public void showLoading() {
        // With no view, for example when a result arrives after the view is gone, this does
        // nothing.
        if (getView() == null) {
            return;
        }

        ProgressBar loading = (ProgressBar)getView().findViewById(ViewIds.folderPickerLoadingIndicator);
        if (loading != null && loading.getVisibility() != View.VISIBLE) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        // Same guard as showLoading, for results arriving after the view is destroyed.
        if (getView() == null) {
            return;
        }

        ProgressBar loading = (ProgressBar)getView().findViewById(ViewIds.folderPickerLoadingIndicator);
        if (loading != null && loading.getVisibility() != View.GONE) {
            loading.setVisibility(View.GONE);
        }
    }

// ================
//  Ask Samba Login
// ================

    private void showLoginDialog(ProviderException smbError) {
        // The error line shows the provider's message when there is one. The name and password
        // fields are prefilled from the temporary keys first and fall back to the saved keys.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutIds2.loginDialog, null);

        TextView errorMsgTextView = (TextView)view.findViewById(ViewIds.errorText);
        if (smbError != null) {
            errorMsgTextView.setText(smbError.getMessage());
        } else {
            errorMsgTextView.setVisibility(View.GONE);
        }

        final CheckBox rememberPasswordCheckBox = (CheckBox)view.findViewById(ViewIds.rememberPassword);
        // Remember starts unchecked every time, so saving credentials always needs an explicit
        // tick.
        rememberPasswordCheckBox.setChecked(false);

        final EditText nameInput = (EditText)view.findViewById(ViewIds.userNameEdit);
        nameInput.setHint(StringIds.userNameHint);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String name = (String)connection.getOptions().get("SMB_TEMP_LOGIN_NAME_KEY");
        if (name == null) {
            name = (String)connection.getOptions().get("SMB_USER_NAME_KEY");
        }
        if (name != null) {
            nameInput.setText(name);
        }

        final EditText passwordInput = (EditText)view.findViewById(ViewIds.passwordEdit);
        passwordInput.setHint(StringIds.passwordHint);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String passwd = (String)connection.getOptions().get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (passwd == null) {
            passwd = (String)connection.getOptions().get("SMB_PASSWORD_KEY");
        }
        if (passwd != null) {
            passwordInput.setText(passwd);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.loginTitle)
                .setView(view)
                .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = nameInput.getText().toString();
                        final String passwd = passwordInput.getText().toString();

                        // Save username and password
                        ServerConnection newConnection = connection;

                        // newConnection is the same object as connection, so these writes change
                        // this dialog's connection. Only when remember is ticked are the saved
                        // keys updated and the connection stored through ServerStore.saveServer.
                        if (rememberPasswordCheckBox.isChecked()) {
                            newConnection.getOptions().put("SMB_USER_NAME_KEY", name);
                            newConnection.getOptions().put("SMB_PASSWORD_KEY", passwd);
                            ServerStore.saveServer(newConnection);
                        }

                        // Temporary save username and password
                        newConnection.getOptions().put("SMB_TEMP_LOGIN_NAME_KEY", name);
                        newConnection.getOptions().put("SMB_TEMP_LOGIN_PASSWD_KEY", passwd);

                        // Try again
                        nameInput.post(new Runnable() {
                            @Override
                            public void run() {
                                loadFolderContents(currentFile);
                            }
                        });
                    }
                }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).create();
        // Keeps the soft keyboard open while the user-name field has focus.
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
