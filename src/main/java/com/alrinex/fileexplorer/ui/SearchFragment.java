/*
 * Dialog fragment that searches the files of one server location and lets the user act on the
 * hits. Submitting the query or changing the scope radio button calls startSearch. startSearch
 * cancels the previous task, clears the list and submits a SearchTask to a cached thread pool.
 * That task reads location, rootFile, files, query and searchEngine from this fragment and posts
 * result batches back to adapter on the main thread. A tap opens a result or its folder, and a
 * long click shows a per-item popup menu. Remote files are copied into the local cache through
 * downloadFile before they are opened or shared. location must be set before the view is created,
 * and rootFile and files must be set for the scopes that read them.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.FileItem;
import core.common.files.ProtocolType;
import core.common.files.R;
import core.common.files.ServerInfo;
import core.common.files.ViewSettings;
import core.common.files.manager.ServerManager;
import core.common.files.manager.StarredManager;
import core.common.files.provider.FileSystem;
import core.common.files.provider.FileSystemFactory;
import core.common.files.util.CommonUtils;
import core.common.files.util.PreferenceUtils;
import core.common.files.util.StorageUtils;
import core.common.util.CancellableTask;
import core.common.util.GeneralUtils;
import core.common.util.ResultCallback;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.filetransfer.CopyTask;
import com.alrinex.fileexplorer.filetransfer.Transfer;
import com.alrinex.fileexplorer.filetransfer.TransferManager;
import com.alrinex.fileexplorer.filetransfer.TransferSession;
import com.alrinex.fileexplorer.ui.picker.FolderPickerFragment;
import com.alrinex.fileexplorer.ui.picker.LocationPickerFragment;
import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;
import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment;
import com.alrinex.fileexplorer.ui.widget.TransferProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

/**
 * Dialog that searches the files of a server location.
 */
public class SearchFragment extends DialogFragment {

    /**
     * startSearch reads the scope from the radio group, and any checked id other than the
     * sub-folder or all-folders buttons gives SearchThisFolder.
     */
    enum SearchScope {
        SearchThisFolder,
        SearchSubFolders,
        SearchAllFolders,
    }

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Package-visible so AdapterUpdateCallback can append results to it on the main thread.
     */
    FileListAdapter adapter;
    /**
     * Stays the layout when the preferences hold no usable layout name.
     */
    private ViewSettings.LayoutType layoutType = ViewSettings.LayoutType.GRID_LAYOUT_MANAGER;
    public ServerInfo location;
    public FileItem rootFile;
    /**
     * Files of the folder the search started from; the this-folder scope filters only these in
     * memory, with no file-system call.
     */
    public List<FileItem> files;
    /**
     * Created for location in onViewCreated and used by SearchTask for the sub-folder and
     * all-folders scopes.
     */
    FileSystem searchEngine;
    /**
     * Lower-cased query written by startSearch on the main thread and read by
     * SearchTask.matchesQuery on the worker thread.
     */
    String query;
    /**
     * Runs each submitted SearchTask on a pooled thread; shut down in onDismiss.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Latest submitted task, kept so it can be flagged as cancelled before a new search starts and
     * when the dialog closes.
     */
    private CancellableTask currentSearch;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The title feature is requested while the dialog is created, because
        // Window.requestFeature only takes effect before content is added.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Flags the running task and hides the progress bar, then shuts the pool down; shutdown
        // lets submitted tasks finish but accepts no new ones.
        cancelSearch();
        executor.shutdown();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before the search view is wired, so any search it starts has a file system to
        // query.
        searchEngine = FileSystemFactory.getFileSystem(getActivity(), location);
        setupSearchView();

        // get the view for the recycler view
        recyclerView = view.findViewById(R.id.content_view);
        adapter = new FileListAdapter(location, getActivity());

        // restore the layout type saved in the preferences
        String type = PreferenceUtils.getString("LAYOUT_TYPE");
        // An unknown stored name makes valueOf throw; the exception is swallowed and the grid
        // default is kept.
        if (type != null && !type.equals("")) {
            try {
                layoutType = ViewSettings.LayoutType.valueOf(type);
            } catch (Exception ex) { }
        }

        // Initial linear manager, which applyLayoutType replaces with the manager for the stored
        // layout type.
        layoutManager = new LinearLayoutManager(getActivity());
        applyLayoutType(layoutType);
        adapter.setLayoutType(layoutType);

        // attach the adapter to the recyclerview to populate items
        adapter.selectionEnabled = false;
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(final View view, final int position) {
                recyclerView.requestFocus();
                // The adapter position maps to the shown FileItem; folders open in a folder list
                // and files open through an action dialog.
                final FileItem item = adapter.getItem(position);
                adapter.clearSelection();  // reset selections
                if (item.isDirectory()) {
                    openFolder(item);
                } else {
                    openFile(item);
                }
            }

            @Override
            public void onItemSelect(View view, int position) {
            }
        });

        adapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {

            @Override
            public void onItemLongClick(View v, int position) {
                recyclerView.requestFocus();
                final FileItem item = adapter.getItem(position);
                // A long click shows the per-item popup menu instead of opening the item.
                showItemMenu(item);
            }
        });

        ImageButton back = getView().findViewById(R.id.search_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismiss because hideKeyboard needs the view's
                // window token.
                hideKeyboard();
                dismiss();
            }
        });
    }

    /**
     * Builds the long-click menu for one result; which entries appear depends on the location's
     * protocol and on whether the item is a folder. Every entry except the star dismisses the
     * menu; the star entry updates its own icon and title and refreshes the menu, so it stays
     * open.
     */
    private void showItemMenu(final FileItem item) {
        final PopupMenuFragment menu = new PopupMenuFragment();

        // find enclosing folder
        if (this.location.getProtocolType() != ProtocolType.ProtocolTypeOneDrive &&
                this.location.getProtocolType() != ProtocolType.ProtocolTypeGoogleDrive &&
                this.location.getProtocolType() != ProtocolType.ProtocolTypeBox) {
            // Only built for protocols other than OneDrive, Google Drive and Box; choosing it
            // replaces this dialog with a folder list of the item's parent.
            PopupMenuFragment.MenuItem2 folderItem = new PopupMenuFragment.MenuItem2();
            folderItem.configure(getResources().getString(R.string.menu_enclosing_folder),
                    R.drawable.popup_enclosing_folder,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menu.dismiss();
                            openFolder(item.getParent());
                        }
                    });
            menu.addMenuItem(folderItem);
        }

        // add / remove star
        PopupMenuFragment.MenuItem2 starItem = new PopupMenuFragment.MenuItem2();
        // Icon and title show the star state at the moment the menu is built.
        int resId;
        String title;
        if (StarredManager.isStarred(item)) {
            resId = R.drawable.popup_starred;
            title = getResources().getString(R.string.menu_remove_star);
        } else {
            resId = R.drawable.popup_star;
            title = getResources().getString(R.string.menu_add_star);
        }
        starItem.configure(title, resId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again on each click rather than taken from build time, so
                // repeated clicks alternate between adding and removing the star.
                if (StarredManager.isStarred(item)) {
                    StarredManager.removeStar(item);
                    starItem.setIconRes(R.drawable.popup_star);
                    starItem.setTitle(getResources().getString(R.string.menu_add_star));
                } else {
                    StarredManager.addStar(item);
                    starItem.setIconRes(R.drawable.popup_starred);
                    starItem.setTitle(getResources().getString(R.string.menu_remove_star));
                }
                menu.refresh();
            }
        });
        menu.addMenuItem(starItem);

        // download for  a remote file
        if (this.location.getProtocolType() != ProtocolType.ProtocolTypeLocal) {
            // Only remote locations get a download entry, which copies the item into the device
            // download folder through copyToDevice.
            PopupMenuFragment.MenuItem2 downloadItem = new PopupMenuFragment.MenuItem2();
            downloadItem.configure(getResources().getString(R.string.menu_download),
                    R.drawable.popup_download,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            copyToDevice(item);
                            menu.dismiss();
                        }
                    });
            menu.addMenuItem(downloadItem);
        }

        // copy to another server location
        PopupMenuFragment.MenuItem2 copyToItem = new PopupMenuFragment.MenuItem2();
        // Copy-to lets the user pick a target location and folder, then transfers the item there
        // from this location.
        copyToItem.configure(getString(R.string.folderlist_copy_to),
                R.drawable.popup_copyto,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        copyTo(item);
                    }
                });
        menu.addMenuItem(copyToItem);

        // open with / share
        if (!item.isDirectory()) {
            // Open-in and share are offered only for files; OpenInClickListener downloads remote
            // items before opening them.
            PopupMenuFragment.MenuItem2 openInItem = new PopupMenuFragment.MenuItem2();
            openInItem.configure(getResources().getString(R.string.menu_open_in),
                    R.drawable.popup_openin, new OpenInClickListener(this, menu, item));
            menu.addMenuItem(openInItem);

            // share
            PopupMenuFragment.MenuItem2 shareItem = new PopupMenuFragment.MenuItem2();
            shareItem.configure(getString(R.string.folderlist_share),
                    R.drawable.popup_share,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareFile(item);
                            menu.dismiss();
                        }
                    });
            menu.addMenuItem(shareItem);
        }

        // file properties
        PopupMenuFragment.MenuItem2 propertiesItem = new PopupMenuFragment.MenuItem2();
        propertiesItem.configure(getResources().getString(R.string.menu_fileinfo),
                R.drawable.popup_properties,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        showFileInfo(item);
                    }
                });
        menu.addMenuItem(propertiesItem);

        // Shown on the parent fragment manager, the same one used for the file info, picker and
        // folder list fragments.
        menu.show(getParentFragmentManager(), "PopupMenuFragment");
    }

    /**
     * Package-visible so ProgressHideCallback can call it after a search; it needs a created view,
     * because the bar is looked up through getView.
     */
    final void hideProgressIndicator() {
        ProgressBar indicator = getView().findViewById(R.id.search_indicator);
        indicator.setVisibility(View.INVISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Wires the query box and the scope radio group. Changing the scope reruns the search with the
     * current trimmed text if it is not empty, and submitting text starts a search; typing alone
     * starts nothing. The sub-folder option is hidden for Google Drive, OneDrive, Dropbox and Box
     * locations.
     */
    private void setupSearchView() {
        SearchView searchView = getView().findViewById(R.id.search_searchview);
        searchView.setFocusable(true);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryRefinementEnabled(false);

        RadioGroup searchScope = getView().findViewById(R.id.search_scope);
        searchScope.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Text that is empty or only spaces trims to empty, so a scope change then starts
                // no search.
                String q = searchView.getQuery().toString().trim();
                if (!TextUtils.isEmpty(q)) {
                    startSearch(q);
                }
            }
        });
        if (this.location.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive ||
                this.location.getProtocolType() == ProtocolType.ProtocolTypeOneDrive ||
                this.location.getProtocolType() == ProtocolType.ProtocolTypeDropbox ||
                this.location.getProtocolType() == ProtocolType.ProtocolTypeBox) {
            RadioButton subFolders = getView().findViewById(R.id.search_scope_sub_folders);
            subFolders.setVisibility(View.GONE);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled by this listener; onQueryTextChange
                // returns false, so edits alone do not search.
                if (!TextUtils.isEmpty(query)) {
                    hideKeyboard();
                    startSearch(query.trim());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Focus goes to the query box so the user can type straight away.
        searchView.requestFocus();
    }

    private void showProgressIndicator() {
        ProgressBar indicator = getView().findViewById(R.id.search_indicator);
        indicator.setVisibility(View.VISIBLE);
    }

    /**
     * Shows file details for one result in a separate dialog that is given this fragment's
     * location and the item.
     */
    private void showFileInfo(FileItem file) {
        // show the fileInfo fragment
        FileInfoFragment fragment = new FileInfoFragment();
        fragment.setLocation(location);
        fragment.setItem(file);
        fragment.show(getParentFragmentManager(), "FileInfoFragment");
    }

    /**
     * The action dialog gets the item's parent folder and a one-item list holding the file.
     */
    private void openFile(FileItem item) {
        List<FileItem> items2 = new ArrayList<>();
        items2.add(item);
        ItemActionDialog actionDialog = new ItemActionDialog(this, location, item.getParent(), items2);
        actionDialog.open(item);
    }

    /**
     * Adds a folder list for the item into content_frame, records it on the back stack under the
     * item's file key, and then dismisses this dialog so the folder list is visible.
     */
    private void openFolder(FileItem item) {
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = location;
        fragment.currentFolder = item;
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment);
        transaction.addToBackStack(CommonUtils.getFileKey(item));
        transaction.commit();
        this.dismiss();
    }

    /**
     * Wraps the item in a one-element list and shows a location picker; the transfer starts only
     * when the user selects a folder.
     */
    private void copyTo(final FileItem item) {
        final List<FileItem> itemsSelected = new ArrayList<>();
        itemsSelected.add(item);
        if (itemsSelected.size() > 0) {
            LocationPickerFragment picker = new LocationPickerFragment();
            picker.setCallback(new FolderPickerFragment.FolderSelectListener() {
                @Override
                public void onFolderSelected(ServerInfo location, FileItem folder) {
                    // The callback's location parameter shadows the field, so the source is read
                    // as SearchFragment.this.location.
                    startTransfer(SearchFragment.this.location, location, itemsSelected, folder);
                }
            });

            picker.show(getParentFragmentManager(), "LocationPickerFragment");

        } else {
            Toast.makeText(getActivity(), R.string.folderlist_please_select_items, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * apply the layout to the recyclerview
     */
    private void applyLayoutType(ViewSettings.LayoutType type) {
        // Picks the recycler view's layout manager and keeps layoutType in step with it; unknown
        // types fall back to linear. Grid columns start at 3. Large screens get 4 in portrait and
        // 5 when rotated 90 or 270 degrees, and other screens get 5 only when rotated, so a phone
        // in landscape shows 5 columns.
        switch (type) {
            case GRID_LAYOUT_MANAGER:
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                final Display display = wm.getDefaultDisplay();
                int numColumns = 3;
                if (CommonUtils.isLargeScreen()) {
                    // larger screens get more columns
                    if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                        numColumns = 5;
                    } else {
                        numColumns = 4;
                    }
                } else {
                    // set 5 columns for landscape mode
                    if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                        numColumns = 5;
                    }
                }

                layoutManager = new GridLayoutManager(getActivity(), numColumns);
                layoutType = ViewSettings.LayoutType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = ViewSettings.LayoutType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = ViewSettings.LayoutType.LINEAR_LAYOUT_MANAGER;
                break;
        }
        // The chosen manager only takes effect once it is set on the recycler view.
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Shares a file through the system chooser with a content URI. A local item is shared from its
     * own path. A remote item is downloaded first and then shared from its cached path. If no app
     * can take the intent, a toast is shown instead.
     */
    private void shareFile(final FileItem item) {
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Lets the receiving app read the content URI without holding its own permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final ArrayList<Uri> uris = new ArrayList<>();
        if (this.location.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            intent.setType(GeneralUtils.getMimeType(item.getName()));
            // The URI authority is the app's package name with ".provider" appended, and the URI
            // path is the item's path.
            final String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
            final Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(authority)
                    .path(item.getPath())
                    .build();
            uris.add(uri);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.folderlist_share_title)));
            } catch (Exception ex) {
                Toast.makeText(getActivity(), getString(R.string.err_no_app), Toast.LENGTH_SHORT).show();
            }
        } else {
            downloadFile(item, new ResultCallback() {
                @Override
                public void onResult(Object value) {
                    // The value is the cached copy from downloadFile; the MIME type still comes
                    // from the original item's name.
                    FileItem item2 = (FileItem) value;
                    File shareFile = new File(item2.getPath());
                    // If the cached file is missing after the download, the user gets a no-file
                    // toast instead of a share.
                    if (shareFile.exists()) {
                        String type = GeneralUtils.getMimeType(item.getName());
                        intent.setType(type);
                        final String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
                        final Uri uri = new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(authority)
                                .path(item2.getPath())
                                .build();
                        uris.add(uri);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.folderlist_share_title)));
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), getString(R.string.err_no_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.err_no_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Only sets the flag on the last task, which the task and its listeners check themselves; the
     * progress bar is hidden right away.
     */
    private void cancelSearch()
    {
        if (currentSearch != null) {
            currentSearch.cancel();
        }
        hideProgressIndicator();
    }

    private void startSearch(String q)
    {
        // Any earlier task is flagged as cancelled before the new one is set up.
        cancelSearch();

        if (q == null) {
            return;
        }

        showProgressIndicator();
        // Lower-cased once here so matchesQuery can compare it against lower-cased names.
        this.query = q.toLowerCase();

        // Old results are cleared so the new task's batches start from an empty list.
        if(this.adapter.getItems().size() > 0) {
            this.adapter.setItems(new ArrayList());
            this.adapter.notifyDataSetChanged();
        }

        // With no button checked the group returns -1, which keeps the this-folder scope.
        SearchScope scope = SearchScope.SearchThisFolder;
        RadioGroup searchScope = getView().findViewById(R.id.search_scope);
        int checkedId = searchScope.getCheckedRadioButtonId();
        if (checkedId == R.id.search_scope_sub_folders) {
            scope = SearchScope.SearchSubFolders;
        } else if (checkedId == R.id.search_scope_all_folders) {
            scope = SearchScope.SearchAllFolders;
        }

        SearchTask searchTask = new SearchTask(this, scope);
        // Stored before submit so a later cancelSearch reaches this task.
        currentSearch = searchTask;
        executor.submit(searchTask);
    }

    /**
     * Builds a directory FileItem for the device download path on the internal-storage location
     * and starts a transfer of the file into it. The name is the last path segment, so a path
     * ending in "/Download" gives the name "Download".
     */
    private void copyToDevice(FileItem file) {
        final String downloadPath = StorageUtils.getDownloadPath();
        ServerInfo localLocation = ServerManager.findServer("Local~InternalStorage");
        List<FileItem> items = new ArrayList<>();
        items.add(file);

        FileItem destFile = new FileItem();
        destFile.setServerId(localLocation.getId());
        destFile.setProtocolType(ProtocolType.ProtocolTypeLocal);
        destFile.setPath(downloadPath);
        destFile.setName(FilenameUtils.getName(downloadPath));
        destFile.setDirectory(true);

        startTransfer(location, localLocation, items, destFile);
    }

    /**
     * Creates a new TransferSession, installs it on the shared TransferManager, queues one
     * CopyTask, and starts the manager and then the session.
     */
    private void startTransfer(ServerInfo srcLoc, ServerInfo destLoc, List<FileItem> items, FileItem destFolder) {
        TransferSession session = new TransferSession(getContext());
        CopyTask copyTask = new CopyTask(getContext(), srcLoc, items, destLoc, destFolder);
        TransferManager manager = TransferManager.getInstance();
        manager.setSession(session);
        manager.addTask(copyTask);
        manager.start();
        session.start();
    }

    /**
     * Makes sure a local cached copy of file exists, then hands the cache FileItem to callback. If
     * no download is needed, the callback runs at once on the calling thread. Otherwise a CopyTask
     * fills the cache while a progress dialog is shown, and the callback runs only when the
     * transfer finishes; a failed transfer shows an alert instead.
     */
    final void downloadFile(FileItem file, ResultCallback callback) {
        ServerInfo localLocation = ServerManager.findServer("Local~InternalStorage");
        List<FileItem> items = new ArrayList<>();
        items.add(file);
        FileItem cacheFile = FileSystemFactory.getCacheFile(file, location);
        // Cloned so that cacheFile keeps the full file path for the callback while destFile is
        // turned into the parent folder.
        FileItem destFile = cacheFile.clone();
        // For a cache path such as "/c/srv/a/report.pdf" the last separator comes before
        // "report.pdf", so destFile becomes "/c/srv/a" with the name "a"; with no separator (pos
        // -1) the path is kept.
        int pos = FilenameUtils.indexOfLastSeparator(destFile.getPath());
        if (pos < destFile.getPath().length() && pos >= 0) {
            String downloadPath = destFile.getPath().substring(0, pos);
            destFile.setPath(downloadPath);
            destFile.setName(FilenameUtils.getName(downloadPath));
        }
        destFile.setDirectory(true);

        TransferProgressDialog progressDialog = new TransferProgressDialog(getActivity());
        Transfer.TransferListener listener = new Transfer.TransferListener() {
            @Override
            public void onProgress(Transfer transfer) {
                progressDialog.updateProgress(transfer);
            }

            @Override
            public void onFinished(Transfer transfer, String error) {
                Transfer.TransferState state = transfer.getState();
                if (state == Transfer.TransferState.Finished) {
                    callback.onResult(cacheFile);
                } else if (state == Transfer.TransferState.Failed) {
                    String errMsg = getString(R.string.err_download_failure);
                    if (!GeneralUtils.isEmpty(error)) {
                        // A non-empty error text from the transfer replaces the generic
                        // download-failure message.
                        errMsg = error;
                    }
                    GeneralUtils.showAlert(getActivity(), getString(R.string.error), errMsg);
                }
                // The dialog is closed on every finish, including states other than Finished and
                // Failed, where the callback is not called.
                progressDialog.close();
            }
        };
        FileSystem fileSystem = FileSystemFactory.getFileSystem(getActivity(), location);
        // When the file system reports that no download is needed, the existing cache entry is
        // passed straight to the callback.
        if (fileSystem.needsDownload(file, cacheFile)) {
            CopyTask copyTask = new CopyTask(getActivity(), location, items, localLocation, destFile);
            copyTask.setListener(listener);
            progressDialog.setTask(copyTask);
            // The task is started before the dialog appears; onProgress updates the dialog while
            // the copy runs.
            copyTask.start();
            progressDialog.show();
        } else {
            callback.onResult(cacheFile);
        }
    }
}
