/*
 * Shows one folder of a local or remote server as a scrolling list or grid, and runs the file
 * actions offered on its entries. The fragment needs serverInfo and currentFolder set before its
 * activity is created; loadFolder then asks a FolderLoader from FileOperations for the listing,
 * and handleLoadResult sorts the result into items and hands it to the adapter. Opening a
 * subfolder pushes a new instance of this fragment onto the parent back stack, tagged by
 * AppUtils.getBackStackTag. isCurrentInBackStack compares that tag with the top entry, so only the
 * topmost instance builds the options menu. Popup menus and the selection toolbar route to the
 * dialogs, FolderLoader operations and TransferManager tasks below, and most of them end by
 * calling refresh to reload the folder.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.common.Logger;
import lib.files.core.FileItem;
import lib.files.core.LayoutType;
import lib.files.core.ProtocolType;
import lib.files.core.R;
import lib.files.core.ServerInfo;
import lib.files.core.store.ServerStore;
import lib.files.core.store.StarStore;
import lib.files.core.util.AppUtils;
import lib.files.core.util.FileNames;
import lib.files.core.util.LocalPaths;
import lib.files.core.util.Prefs;
import lib.files.core.util.Tasks;
import lib.files.core.ops.FileOperations;
import lib.files.core.ops.FolderLoader;
import lib.files.core.ops.OperationListener;
import lib.files.core.ops.OperationResult;
import lib.files.core.ops.impl.DuplicateHelper;
import lib.files.core.ops.impl.Errors;
import lib.files.core.ops.impl.ServerException;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alrinex.fileexplorer.ads.AdViewProxy;
import com.alrinex.fileexplorer.ads.PurchaseHelper;
import com.alrinex.fileexplorer.filereaders.MusicState;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.filetransfer.CopyTask;
import com.alrinex.fileexplorer.filetransfer.MoveTask;
import com.alrinex.fileexplorer.filetransfer.Transfer;
import com.alrinex.fileexplorer.filetransfer.TransferManager;
import com.alrinex.fileexplorer.filetransfer.TransferSession;
import com.alrinex.fileexplorer.filetransfer.backup.BackupFolder;
import com.alrinex.fileexplorer.filetransfer.backup.BackupManager;
import com.alrinex.fileexplorer.filetransfer.backup.BackupSettingsFragment;
import com.alrinex.fileexplorer.filetransfer.backup.BackupTask;
import com.alrinex.fileexplorer.filetransfer.sync.SyncInfo;
import com.alrinex.fileexplorer.filetransfer.sync.SyncManager;
import com.alrinex.fileexplorer.filetransfer.sync.SyncRoot;
import com.alrinex.fileexplorer.filetransfer.sync.SyncTransfer;
import com.alrinex.fileexplorer.nearby.NearbySendFragment;
import com.alrinex.fileexplorer.ui.picker.FolderPickerFragment;
import com.alrinex.fileexplorer.ui.picker.LocationPickerFragment;
import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;
import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment;
import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment.PopupMenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 文件列表 Fragment。本地/远程统一文件浏览。
 */
public class FolderListFragment extends Fragment {

    /**
     * Starts as name order, is replaced in onCreate by the SORT_TYPE preference when that holds a
     * valid constant name, and is changed by changeSort. It is read by AppUtils.sortItems in both
     * handleLoadResult and changeSort, so a new listing keeps the last chosen key.
     */
    private SortKey sortKey = SortKey.SortByName;
    /**
     * Paired with sortKey and stored under SORT_ORDER. changeSort flips it on every header click,
     * including a click that switches to a different key.
     */
    private SortOrder sortOrder = SortOrder.SortOrderAscending;
    /**
     * While true, a tap toggles an item's selection instead of opening it, and the options menu
     * shows the selection variant. enterSelectionMode and exitSelectionMode set it together with
     * the toolbar and adapter state. loadFolder only clears the flag.
     */
    private boolean selectionMode = false;
    /**
     * Holds the toolbar title captured when selection mode starts, because the selected-count text
     * overwrites the title during selection. exitSelectionMode restores it only while it is
     * non-null and then clears it, so a second exit leaves the toolbar title alone.
     */
    private CharSequence savedTitle;
    /**
     * Read from the LAYOUT_TYPE preference in onCreate and toggled by the layout button in the
     * sort header. applyLayoutManager writes back the mode it actually applied, so any value other
     * than grid ends up as the linear mode.
     */
    private LayoutType.Mode layoutType = LayoutType.Mode.GRID_LAYOUT_MANAGER;

    /**
     * Public so that openFolder can hand both the server and the folder to a new instance before
     * committing it. Both are also saved in onSaveInstanceState and restored in onCreateView, and
     * most methods dereference serverInfo without a null check.
     */
    public ServerInfo serverInfo;
    public FileItem currentFolder;

    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The listing last delivered by handleLoadResult, already sorted. The list is replaced on
     * every load and sorted in place by changeSort. It is also passed to search, ItemActionDialog
     * and uniqueCopyName, which checks new names against it.
     */
    private List<FileItem> items = new ArrayList<>();
    /**
     * Volatile because resolveTargetFolder assigns it on a background thread while the cancel
     * button reads it on the UI thread. showLoading(true) clears it so that a cancel click cannot
     * reach a loader left over from an earlier operation.
     */
    private volatile FolderLoader currentLoader = null;
    /**
     * Set in onDestroy so that load and create-folder callbacks that arrive after the view is gone
     * return without touching the UI.
     */
    private boolean destroyed;
    /**
     * Volatile because it is written by the cancel button on the UI thread and read by background
     * work in resolveTargetFolder and by duplicateItem's result handler. showLoading resets it at
     * the start of each operation.
     */
    private volatile boolean cancelled = false;

    /**
     * The constant names are stored in preferences through toString and read back with valueOf.
     * Renaming a constant would make the stored value throw on load, and onCreate then keeps the
     * default.
     */
    public enum SortKey { SortByName, SortByDate, SortBySize, SortByType }
    public enum SortOrder { SortOrderAscending, SortOrderDescending }

    // ══════════════════════════════════════
    // 生命周期
    // ══════════════════════════════════════

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for options-menu callbacks. The saved folder and server are read back under
        // the same keys onSaveInstanceState writes, and each is applied only when present, so
        // values set by openFolder are kept when the bundle lacks them. A failed cast or read is
        // logged and the fields stay as they were.
        setHasOptionsMenu(true);
        final View v = inflater.inflate(R.layout.folderlist_fragment, container, false);
        if (savedInstanceState != null) {
            Logger.log("FolderListFragment restore from saved state");
            try {
                FileItem restoredFolder = (FileItem) savedInstanceState.getSerializable("folderMetadata");
                if (restoredFolder != null) currentFolder = restoredFolder;
                ServerInfo restoredServer = (ServerInfo) savedInstanceState.getSerializable("serverInfo");
                if (restoredServer != null) serverInfo = restoredServer;
            } catch (Exception e) { Logger.logException(e); }
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); }

    /**
     * Wires the list once the activity exists, because layout selection and several lookups need
     * getActivity() and getView(). Headers are added in this order: optional ad, sort bar,
     * breadcrumbs. A footer follows, and only then is the adapter attached and the folder loaded.
     * serverInfo must already be set, since the code below dereferences it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = getView().findViewById(R.id.folderlist_contentview);
        layoutManager = new LinearLayoutManager(getActivity());
        applyLayoutManager(layoutType);
        // The adapter receives the server so it can render entries for that protocol, and it takes
        // the same layout mode that applyLayoutManager just settled on.
        adapter = new FileListAdapter(serverInfo, getActivity());
        adapter.setLayoutType(layoutType);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
        // The ad header exists only when ads are due; refreshAd later looks up the same
        // ad_container view through getView().
        if (purchaseHelper.shouldShowAD()) {
            View adHeader = inflater.inflate(R.layout.folderlist_header_ad, recyclerView, false);
            adapter.addHeader(adHeader);
            AdViewProxy adViewProxy = ((MainActivity) getActivity()).getAdViewProxy();
            if (adViewProxy != null) {
                LinearLayout adWidget = adHeader.findViewById(R.id.ad_container);
                adViewProxy.showAd(adWidget);
            }
        }

        final View sortHeader = inflater.inflate(R.layout.folderlist_header_sort, recyclerView, false);
        // Listeners are bound before the labels are drawn, and both act on this one header view,
        // which changeSort later updates again.
        bindHeaderListeners(sortHeader);
        updateSortLabels(sortHeader);
        adapter.addHeader(sortHeader);

        // Inflated empty; updateBreadcrumbs fills its bar after every successful load by finding
        // it inside the RecyclerView.
        View header = inflater.inflate(R.layout.folderlist_header_breadcrumbs, recyclerView, false);
        adapter.addHeader(header);

        View footer = inflater.inflate(R.layout.folderlist_footer, recyclerView, false);
        adapter.addFooter(footer);

        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                FileItem item = adapter.getItem(position);
                adapter.cancelLoading();
                if (selectionMode) {
                    adapter.toggleSelection(item);
                    adapter.notifyDataSetChanged();
                    updateSelectionTitle();
                } else {
                    if (item.isDirectory()) openFolder(item);
                    else openFile(item);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long presses do nothing in the media-store album listing, so selection mode
                // cannot be entered there. Otherwise a long press leaves selection mode if it is
                // on, or enters it with the pressed item as the first selection. The toggle must
                // come after enterSelectionMode, which clears the selection.
                if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeMediaStore
                        && ("/media_store_albums/".equals(currentFolder.getPath()))) {
                    return;
                }
                if (selectionMode) {
                    exitSelectionMode();
                } else {
                    enterSelectionMode();
                    FileItem item = adapter.getItem(position);
                    adapter.toggleSelection(item);
                    adapter.notifyDataSetChanged();
                    updateSelectionTitle();
                }
            }
        });
        adapter.setOnItemMenuClickListener(new FileListAdapter.OnItemMenuClickListener() {
            @Override
            public void onItemMenuClick(View view, int position) {
                // Direct subfolders of the camera-roll root get the backup popup. Every other
                // entry gets the general item popup.
                FileItem item = adapter.getItem(position);
                if (isCameraRollFolder(item)) {
                    showFolderPopup(item);
                } else {
                    showItemPopup(item);
                }
            }
        });

        final SwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.folderlist_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh posts loadFolder to the UI thread, and the library spinner is stopped at
                // once because loadFolder shows its own loading overlay.
                refresh();
                swipeRefresh.setRefreshing(false);
            }
        });

        // Local storage is listed only when write permission is already granted. Otherwise both
        // storage permissions are requested with request code 2305 and this method loads nothing,
        // so the listing waits for a later loadFolder call such as refresh. A request that throws
        // only logs its message.
        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadFolder(currentFolder);
            } else {
                try {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2305);
                } catch (Exception e) {
                    logMessage(e.getLocalizedMessage());
                }
            }
        } else if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive) {
            loadFolder(currentFolder);
        } else {
            loadFolder(currentFolder);
        }
    }

    /**
     * Handles the document-tree pick that showSdCardPermissionDialog starts with request code 42.
     * The read and write grants are made persistable so they survive restarts. For the server with
     * id SDCard, the protocol becomes external storage, the tree URI host and path are stored in
     * its properties and saved, and currentFolder is reset to the new root before reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri treeUri = resultData.getData();
            getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String serverName = serverInfo.getId();
            if ("SDCard".equals(serverName)) {
                serverInfo.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
                serverInfo.getProperties().put("STORAGE_DOCUMENT_URI_HOST_KEY", treeUri.getHost());
                serverInfo.getProperties().put("STORAGE_DOCUMENT_URI_PATH_KEY", treeUri.getPath());
                ServerStore.storeServer(serverInfo);
                // A loader built for the updated serverInfo supplies the root folder of the
                // granted tree, which replaces whatever folder was shown before.
                FolderLoader loader = FileOperations.create(getContext(), serverInfo, null);
                currentFolder = (FileItem) loader.getRootFolder().data;
                refresh();
            }
        }
    }

    /**
     * Rotation changes the grid column count, so the layout manager is rebuilt and the adapter
     * re-attached. The cast is valid for both modes because GridLayoutManager extends
     * LinearLayoutManager. Only a position above 0 is restored; 0 is already the top and -1 means
     * nothing was fully visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int scrollPos = 0;
        if (recyclerView.getLayoutManager() != null) {
            scrollPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        applyLayoutManager(layoutType);
        recyclerView.setAdapter(adapter);
        if (scrollPos > 0) recyclerView.scrollToPosition(scrollPos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference is applied only when it is non-empty and names a valid constant. valueOf
        // throws IllegalArgumentException for an unknown name, and the empty catch keeps the
        // default, for example SortByName.
        String sortType = Prefs.getString("SORT_TYPE");
        if (sortType != null && !sortType.equals("")) {
            try { sortKey = SortKey.valueOf(sortType); } catch (Exception e) {}
        }
        String sortOrdType = Prefs.getString("SORT_ORDER");
        if (sortOrdType != null && !sortOrdType.equals("")) {
            try { sortOrder = SortOrder.valueOf(sortOrdType); } catch (Exception e) {}
        }
        String layoutTypeStr = Prefs.getString("LAYOUT_TYPE");
        if (layoutTypeStr != null && !layoutTypeStr.equals("")) {
            try { layoutType = LayoutType.Mode.valueOf(layoutTypeStr); } catch (Exception e) {}
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Several instances stay stacked because openFolder uses add, so only the instance on top
        // of the back stack may rebuild the shared menu. The menu is cleared first so that items
        // from another instance do not remain. In selection mode the selection menu is used;
        // outside it the media-store protocol gets no menu at all.
        if (!isCurrentInBackStack()) return;
        menu.clear();
        if (selectionMode) {
            inflater.inflate(R.menu.folderlist_option_menu_select, menu);
        } else if (!ProtocolType.ProtocolTypeMediaStore.equals(serverInfo.getProtocolType())) {
            inflater.inflate(R.menu.folderlist_option_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item id while this instance is on top, including ids it does not
        // handle, and false otherwise so other fragments can respond. The now-playing item opens
        // the player only while MusicState reports playback.
        if (isCurrentInBackStack()) {
            if (item.getItemId() == R.id.folderlist_menu_selectall) {
                adapter.selectAll();
                updateSelectionTitle();
                adapter.notifyDataSetChanged();
            } else if (item.getItemId() == R.id.folderlist_menu_select) {
                enterSelectionMode();
            } else if (item.getItemId() == R.id.folderlist_menu_new_folder) {
                showNewFolderDialog();
            } else if (item.getItemId() == R.id.folderlist_menu_new_file) {
                showNewFileDialog();
            } else if (item.getItemId() == R.id.folderlist_menu_now_playing) {
                if (MusicState.isPlaying == true) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MusicPlayerActivity.class);
                    startActivity(intent);
                }
            } else if (item.getItemId() == R.id.folderlist_menu_search) {
                showSearch();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // findItem returns null for ids missing from whichever menu was inflated, which
        // tintMenuIcon tolerates. The now-playing item is removed when nothing plays, and three
        // icons are tinted only on Android Q and later.
        if (!isCurrentInBackStack()) return;
        if (MusicState.isPlaying == true) {
            tintMenuIcon(menu.findItem(R.id.folderlist_menu_now_playing));
        } else {
            menu.removeItem(R.id.folderlist_menu_now_playing);
        }
        tintMenuIcon(menu.findItem(R.id.folderlist_menu_search));
        tintMenuIcon(menu.findItem(R.id.folderlist_menu_more));
        tintMenuIcon(menu.findItem(R.id.folderlist_menu_selectall));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tintMenuIcon(menu.findItem(R.id.folderlist_menu_select));
            tintMenuIcon(menu.findItem(R.id.folderlist_menu_new_folder));
            tintMenuIcon(menu.findItem(R.id.folderlist_menu_new_file));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The pair is written only when both are non-null, under the keys onCreateView reads. Any
        // exception, including one from the superclass call, is logged rather than thrown.
        try {
            if (serverInfo != null && currentFolder != null) {
                bundle.putSerializable("serverInfo", serverInfo);
                bundle.putSerializable("folderMetadata", currentFolder);
            }
            super.onSaveInstanceState(bundle);
        } catch (Exception e) { Logger.logException(e); }
    }

    @Override
    public void onDetach() {
        // Selection mode is ended first so the activity's toolbar title and navigation are
        // restored before MainActivity is told this list is detached.
        super.onDetach();
        if (selectionMode) exitSelectionMode();
        ((MainActivity) getActivity()).onFolderListDetached(this);
    }

    @Override
    public void onDestroy() {
        // Loading is cancelled and destroyed is set before the loader is cancelled, so a result
        // that still arrives is dropped by handleLoadResult. The ad view is removed only when this
        // is not the paid version.
        if (currentFolder != null)
            Logger.log(">>>>>>>> onDestroy Fragment:" + currentFolder.getName());
        if (adapter != null) adapter.cancelLoading();
        destroyed = true;
        if (currentLoader != null) currentLoader.setCancelled(true);
        PurchaseHelper ph = new PurchaseHelper(getActivity());
        if (!ph.isPaidVersion()) {
            AdViewProxy adViewProxy = ((MainActivity) getActivity()).getAdViewProxy();
            if (adViewProxy != null) adViewProxy.removeAd();
        }
        super.onDestroy();
    }

    // ══════════════════════════════════════
    // 公共方法
    // ══════════════════════════════════════

    public boolean isCurrentInBackStack() {
        // True only when the top back-stack entry's name equals the tag openFolder would give
        // currentFolder. With an empty back stack it returns false, so an instance that was never
        // pushed with that tag never builds the options menu.
        FragmentManager fm = getParentFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry currentEntry =
                    fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            String currentTag = currentEntry != null ? currentEntry.getName() : null;
            if (currentTag != null && currentFolder != null) {
                String thisTag = AppUtils.getBackStackTag(currentFolder);
                if (currentTag.equals(thisTag)) return true;
            }
        }
        return false;
    }

    public void refresh() {
        // Posted to the UI thread because callers include loader callbacks and transfer listeners.
        // When the fragment is detached there is no activity; a warning is logged and nothing
        // reloads.
        if (getActivity() == null) { Logger.logWarning("Get Activity is null"); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() { loadFolder(currentFolder); }
        });
    }

    public void refreshAd() {
        // Needs the ad header that onActivityCreated adds only when ads are shown; the container
        // is found through the fragment view.
        PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
        if (purchaseHelper.shouldShowAD()) {
            AdViewProxy adViewProxy = ((MainActivity) getActivity()).getAdViewProxy();
            if (adViewProxy != null) {
                LinearLayout adWidget = getView().findViewById(R.id.ad_container);
                adViewProxy.showAd(adWidget);
            }
        }
    }

    public void exitSelectionMode() {
        // The flag is cleared even when the fragment is detached, but the title, navigation and
        // menu are restored only when an activity exists and a saved title is present. The edit
        // toolbar is hidden with INVISIBLE rather than GONE, and the adapter drops its selection.
        selectionMode = false;
        if (getActivity() != null && savedTitle != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            Toolbar toolbar = mainActivity.findViewById(R.id.toolbar);
            toolbar.setTitle(savedTitle);
            savedTitle = null;
            mainActivity.setNavigationEnabled(true);
            mainActivity.invalidateOptionsMenu();
        }
        if (getView() != null) {
            ViewGroup toolbarContainer = getView().findViewById(R.id.folderlist_toolbarcontainer);
            toolbarContainer.setVisibility(View.INVISIBLE);
        }
        adapter.setSelectionMode(false);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Used for loads, renames and deletes, whose loaders cannot be stopped from the overlay.
     */
    public void showLoadingNoCancel() {
        showLoading(false);
    }

    // ══════════════════════════════════════
    // 加载与核心
    // ══════════════════════════════════════

    private void loadFolder(final FileItem folder) {
        // A null folder is ignored. Missing server id or protocol on the folder are filled from
        // serverInfo before listing. The listener shows a no-root warning for that failure and
        // then still passes every result to handleLoadResult. Exceptions thrown while setting up
        // are logged, and the overlay stays up in that case.
        if (folder == null) return;
        try {
            if (folder.getServerId() == null) folder.setServerId(serverInfo.getId());
            if (folder.getProtocolType() == null) folder.setProtocolType(serverInfo.getProtocolType());

            selectionMode = false;
            showLoadingNoCancel();

            FolderLoader loader = FileOperations.create(getActivity(), serverInfo, new OperationListener() {
                @Override
                public void onResult(FolderLoader loader, OperationListener.Result result, Object error) {
                    try {
                        if (result == OperationListener.Result.Failed
                                && error instanceof Errors.NoRootException) {
                            showNoRootWarning();
                        }
                        handleLoadResult(result, error, folder);
                    } catch (Exception e) { Logger.logException(e); }
                }
            });

            // Samba, FTP and SFTP need some credentials before listing. The login prompt appears
            // only when both temporary keys are absent and both saved values are empty. For
            // example, a saved user name of guest with no password still lets the listing go
            // ahead.
            if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeSamba
                    || serverInfo.getProtocolType() == ProtocolType.ProtocolTypeFTP
                    || serverInfo.getProtocolType() == ProtocolType.ProtocolTypeSFTP) {
                String tempUserName = (String) serverInfo.getProperties().get("SMB_TEMP_LOGIN_NAME_KEY");
                String tempPasswd = (String) serverInfo.getProperties().get("SMB_TEMP_LOGIN_PASSWD_KEY");
                String userName = (String) serverInfo.getProperties().get("SMB_USER_NAME_KEY");
                String passwd = (String) serverInfo.getProperties().get("SMB_PASSWORD_KEY");
                if (tempUserName == null && tempPasswd == null
                        && Logger.isEmpty(userName) && Logger.isEmpty(passwd)) {
                    hideLoading();
                    showLoginPrompt();
                    return;
                }
            }
            // Listing is asynchronous; the folder captured in the listener becomes the parent of
            // each returned entry.
            loader.listFiles(folder);
        } catch (Exception e) { Logger.logException(e); }
    }

    private void openFile(FileItem file) {
        // The current listing is passed along with the file, so ItemActionDialog opens the file in
        // the context of its sibling entries.
        new ItemActionDialog(this, serverInfo, currentFolder, items).openFile(file);
    }

    private void openFolder(FileItem folder) {
        // The new instance receives its server and folder directly, before the commit. Using add
        // rather than replace keeps this instance underneath, which is why menu handling checks
        // isCurrentInBackStack. The back-stack name is the tag that breadcrumbs pop back to.
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = serverInfo;
        fragment.currentFolder = folder;
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment);
        transaction.addToBackStack(AppUtils.getBackStackTag(folder));
        transaction.commit();
    }

    // ══════════════════════════════════════
    // 弹窗 / 对话框
    // ══════════════════════════════════════

    private void showFolderPopup(final FileItem folder) {
        // Builds the camera-roll folder popup: backup, backup settings, rename and copy. The
        // backup item takes one of three forms. Without a configured backup folder it offers to
        // set one up; while a backup runs it offers to stop; otherwise it starts a backup, or
        // shows the upgrade dialog when ads are due.
        final PopupMenuFragment popup = new PopupMenuFragment();
        PopupMenuItem backupMenuItem = new PopupMenuItem();
        BackupFolder bf = BackupManager.getInstance().getBackupFolder(folder);
        if (bf != null) {
            // The stored record is updated with the current server and folder, so startBackup and
            // cancelBackup act on what the user is looking at.
            bf.serverInfo = serverInfo;
            bf.folder = folder;
            if (BackupFolder.BackupState.Running.equals(bf.state)) {
                final BackupFolder backupFolder = bf;
                backupMenuItem.configure(getString(R.string.menu_backup_album), R.drawable.popup_sync_stop,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // cancelBackup matches transfers by this folder's path, so only a
                                // running backup of the same folder is stopped.
                                cancelBackup(backupFolder);
                                popup.dismiss();
                            }
                        });
            } else {
                final BackupFolder backupFolder = bf;
                backupMenuItem.configure(getString(R.string.menu_backup_album), R.drawable.popup_sync,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
                                if (purchaseHelper.shouldShowAD()) {
                                    purchaseHelper.showUpgradeDialog();
                                } else {
                                    startBackup(backupFolder);
                                }
                                popup.dismiss();
                            }
                        });
            }
        } else {
            backupMenuItem.configure(getString(R.string.menu_backup_album), R.drawable.popup_sync,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The popup closes before the confirmation opens. Choosing yes opens
                            // backup settings with this folder as the peer, the same dialog the
                            // settings item shows.
                            popup.dismiss();
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.missing_backup_location)
                                    .setMessage(R.string.missing_backup_location_msg)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BackupSettingsFragment backupSettingsFragment = new BackupSettingsFragment();
                                            backupSettingsFragment.setPeer(folder);
                                            backupSettingsFragment.show(getParentFragmentManager(), "BackupSettingsFragment");
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .create().show();
                        }
                    });
        }
        popup.addMenuItem(backupMenuItem);

        PopupMenuItem mnuitemBakSettings = new PopupMenuItem();
        mnuitemBakSettings.configure(getString(R.string.menu_backup_settings), R.drawable.popup_settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BackupSettingsFragment backupSettingsFragment = new BackupSettingsFragment();
                        backupSettingsFragment.setPeer(folder);
                        backupSettingsFragment.show(getParentFragmentManager(), "BackupSettingsFragment");
                        popup.dismiss();
                    }
                });
        popup.addMenuItem(mnuitemBakSettings);

        PopupMenuItem renameMenu = new PopupMenuItem();
        renameMenu.configure(getResources().getString(R.string.menu_rename), R.drawable.popup_rename,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRenameDialog(folder);
                        popup.dismiss();
                    }
                });
        popup.addMenuItem(renameMenu);

        PopupMenuItem copyToMenu = new PopupMenuItem();
        copyToMenu.configure(getString(R.string.folderlist_copy_to), R.drawable.popup_copyto,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        // Copy goes through the location picker, so the destination may be on any
                        // server; copyItems then applies its self-copy checks.
                        List<FileItem> selectedFiles = new ArrayList<>();
                        selectedFiles.add(folder);
                        pickCopyDestination(selectedFiles);
                    }
                });
        popup.addMenuItem(copyToMenu);

        popup.show(getParentFragmentManager(), "PopupMenuFragment");
    }

    private void showItemPopup(final FileItem fileItem) {
        // Items are added in a fixed order, so the popup lists them that way. Rename and move are
        // omitted for folders that are internal-storage sync roots, so those folders keep their
        // names and places. Archive, unarchive and nearby send appear only on local storage; every
        // other protocol gets download instead.
        final PopupMenuFragment popup = new PopupMenuFragment();

        if (!isInternalStorageRoot(fileItem)) {
            PopupMenuItem renameMenu = new PopupMenuItem();
            renameMenu.configure(getResources().getString(R.string.menu_rename), R.drawable.popup_rename,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRenameDialog(fileItem);
                            popup.dismiss();
                        }
                    });
            popup.addMenuItem(renameMenu);
        }

        final PopupMenuItem starMenuItem = new PopupMenuItem();
        int starIcon;
        String starTitle;
        if (StarStore.isStarred(fileItem)) {
            starIcon = R.drawable.popup_starred;
            starTitle = getResources().getString(R.string.menu_remove_star);
        } else {
            starIcon = R.drawable.popup_star;
            starTitle = getResources().getString(R.string.menu_add_star);
        }
        starMenuItem.configure(starTitle, starIcon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The star state is read again at click time rather than captured when the popup
                // was built. The item's icon and title are swapped in place and the popup redrawn.
                // It is then dismissed after a one-second background sleep, so the new state stays
                // visible briefly.
                if (StarStore.isStarred(fileItem)) {
                    StarStore.removeStar(fileItem);
                    starMenuItem.setIconRes(R.drawable.popup_star);
                    starMenuItem.setTitle(getResources().getString(R.string.menu_add_star));
                } else {
                    StarStore.addStar(fileItem);
                    starMenuItem.setIconRes(R.drawable.popup_starred);
                    starMenuItem.setTitle(getResources().getString(R.string.menu_remove_star));
                }
                popup.refresh();
                Tasks.execute(new Tasks.Task() {
                    @Override
                    public void onPostExecute() { popup.dismiss(); }

                    @Override
                    public void doInBackground() {
                        try { Thread.sleep(1000); } catch (Exception e2) {}
                    }
                });
            }
        });
        popup.addMenuItem(starMenuItem);

        // canDuplicate is checked both when the menu is built and on click, after the popup is
        // dismissed.
        if (canDuplicate(fileItem)) {
            PopupMenuItem dupMenu = new PopupMenuItem();
            dupMenu.configure(getResources().getString(R.string.menu_duplicate), R.drawable.popup_duplicate,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            if (canDuplicate(fileItem)) {
                                duplicateItem(fileItem);
                            }
                        }
                    });
            popup.addMenuItem(dupMenu);
        }

        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            // Whether the entry counts as an archive is decided from its file name alone, and that
            // picks unarchive or archive.
            if (Logger.isArchive(fileItem.getName())) {
                PopupMenuItem unarchiveMenu = new PopupMenuItem();
                unarchiveMenu.configure(getResources().getString(R.string.menu_unarchive), R.drawable.popup_unarchive,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popup.dismiss();
                                List<FileItem> selectedFiles = new ArrayList<>();
                                selectedFiles.add(fileItem);
                                ItemActionDialog itemActionDialog = new ItemActionDialog(
                                        FolderListFragment.this,
                                        serverInfo, currentFolder, selectedFiles);
                                itemActionDialog.unarchive(fileItem);
                            }
                        });
                popup.addMenuItem(unarchiveMenu);
            } else {
                PopupMenuItem archiveMenu = new PopupMenuItem();
                archiveMenu.configure(getResources().getString(R.string.menu_archive), R.drawable.popup_archive,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popup.dismiss();
                                List<FileItem> selectedFiles = new ArrayList<>();
                                selectedFiles.add(fileItem);
                                showArchiveDialog(selectedFiles);
                            }
                        });
                popup.addMenuItem(archiveMenu);
            }

            PopupMenuItem mnuitemNearby = new PopupMenuItem();
            mnuitemNearby.configure(getResources().getString(R.string.nearby_send), R.drawable.popup_nearby,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            List<FileItem> selectedFiles = new ArrayList<>();
                            selectedFiles.add(fileItem);
                            showNearbySend(selectedFiles);
                        }
                    });
            popup.addMenuItem(mnuitemNearby);
        } else {
            PopupMenuItem downloadMenu = new PopupMenuItem();
            downloadMenu.configure(getResources().getString(R.string.menu_download), R.drawable.popup_download,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Downloads to the device's download folder only when write permission
                            // is granted. Otherwise the permission request uses code 2305 and the
                            // popup stays open so the user can tap again after granting.
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                List<FileItem> selectedFiles = new ArrayList<>();
                                selectedFiles.add(fileItem);
                                downloadToLocal(selectedFiles);
                                popup.dismiss();
                            } else {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2305);
                            }
                        }
                    });
            popup.addMenuItem(downloadMenu);
        }

        PopupMenuItem copyToMenu = new PopupMenuItem();
        copyToMenu.configure(getString(R.string.folderlist_copy_to), R.drawable.popup_copyto,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        List<FileItem> selectedFiles = new ArrayList<>();
                        selectedFiles.add(fileItem);
                        pickCopyDestination(selectedFiles);
                    }
                });
        popup.addMenuItem(copyToMenu);

        if (!isInternalStorageRoot(fileItem)) {
            PopupMenuItem moveToMenu = new PopupMenuItem();
            moveToMenu.configure(getString(R.string.folderlist_move_to), R.drawable.popup_moveto,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            List<FileItem> selectedFiles = new ArrayList<>();
                            selectedFiles.add(fileItem);
                            pickMoveDestination(selectedFiles);
                        }
                    });
            popup.addMenuItem(moveToMenu);
        }

        // Open-in, edit-in and share apply only to files, so folders never show these three
        // entries.
        if (!fileItem.isDirectory()) {
            PopupMenuItem openInMenu = new PopupMenuItem();
            openInMenu.configure(getResources().getString(R.string.menu_open_in), R.drawable.popup_openin, new OpenInClickListener(this, popup, fileItem));
            popup.addMenuItem(openInMenu);

            PopupMenuItem editInMenu = new PopupMenuItem();
            editInMenu.configure(getResources().getString(R.string.menu_edit_in_other_app), R.drawable.popup_edit, new EditInOtherAppClickListener(this, popup, fileItem));
            popup.addMenuItem(editInMenu);

            PopupMenuItem shareMenu = new PopupMenuItem();
            shareMenu.configure(getResources().getString(R.string.folderlist_share), R.drawable.popup_share, new ShareClickListener(this, popup, fileItem));
            popup.addMenuItem(shareMenu);
        }

        // Offered for audio and video names. The music service is stopped first so its playback
        // does not run alongside the stream, then the local or remote streaming path is chosen by
        // protocol.
        if (Logger.isVideoFile(fileItem.getName()) || Logger.isAudioFile(fileItem.getName())) {
            PopupMenuItem streamToMenu = new PopupMenuItem();
            streamToMenu.configure(getResources().getString(R.string.menu_stream_to), R.drawable.popup_stream,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            Intent mintent = new Intent(getActivity(), MusicService.class);
                            getActivity().stopService(mintent);
                            ItemActionDialog actionDialog = new ItemActionDialog(
                                    FolderListFragment.this,
                                    serverInfo, currentFolder, null);
                            if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                                actionDialog.streamLocal(fileItem);
                            } else {
                                actionDialog.streamRemote(fileItem);
                            }
                        }
                    });
            popup.addMenuItem(streamToMenu);
        }

        if (canSync(fileItem)) {
            addSyncItem(fileItem, popup);
        }

        PopupMenuItem propertiesMenu = new PopupMenuItem();
        propertiesMenu.configure(getResources().getString(R.string.menu_fileinfo), R.drawable.popup_properties,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        showFileInfo(fileItem);
                    }
                });
        popup.addMenuItem(propertiesMenu);

        PopupMenuItem deleteMenu = new PopupMenuItem();
        // Delete always goes through the confirmation dialog in confirmDelete, even for a single
        // item.
        deleteMenu.configure(getResources().getString(R.string.menu_delete), R.drawable.popup_delete,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<FileItem> selectedFiles = new ArrayList<>();
                        selectedFiles.add(fileItem);
                        confirmDelete(selectedFiles);
                        popup.dismiss();
                    }
                });
        popup.addMenuItem(deleteMenu);

        popup.show(getParentFragmentManager(), "PopupMenuFragment");
    }

    private void downloadToLocal(List<FileItem> fileItems) {
        // The target is a folder entry built by hand on the server with id Local~InternalStorage.
        // Its name is the last path segment, so a download path ending in /Download gets the name
        // Download. It is handed to startCopyTask with the current server as the source.
        ServerInfo targetServer = ServerStore.getServer("Local~InternalStorage");
        FileItem targetFolder = new FileItem();
        String downloadFolder = LocalPaths.getDownloadPath();
        targetFolder.setServerId(targetServer.getId());
        targetFolder.setProtocolType(ProtocolType.ProtocolTypeLocal);
        targetFolder.setPath(downloadFolder);
        targetFolder.setName(FilenameUtils.getName(downloadFolder));
        targetFolder.setDirectory(true);
        startCopyTask(serverInfo, targetServer, fileItems, targetFolder);
    }

    private boolean isCameraRollFolder(FileItem folder) {
        // True only on the camera-roll server, and only for directories whose direct parent is
        // that server's root from LocalPaths. With root /x/DCIM, the folder /x/DCIM/Camera
        // qualifies and /x/DCIM/Camera/Sub does not.
        if ("Local~CameraRoll".equals(serverInfo.getId()) && folder.isDirectory()) {
            File cameraRollFile = (File) LocalPaths.getLocalRoots().get("Local~CameraRoll");
            if (cameraRollFile != null) {
                File thisFile = new File(folder.getPath());
                if (cameraRollFile.equals(thisFile.getParentFile())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ══════════════════════════════════════
    // 对话框
    // ══════════════════════════════════════

    private void showNewFileDialog() {
        // The extension field starts as txt. On OK the dot and extension are added only when the
        // extension is non-empty, and the result is trimmed as a whole. So " notes" with txt
        // becomes notes.txt, while "notes " keeps its inner space as "notes .txt". An invalid name
        // shows an alert and nothing is created.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_two_textinput, null);
        final EditText editText1 = (EditText) v.findViewById(R.id.dialog_edit_text_1);
        editText1.setHint(R.string.folderlist_input_file_name);

        final EditText editText2 = (EditText) v.findViewById(R.id.dialog_edit_text_2);
        editText2.setHint(R.string.folderlist_input_extension_name);
        editText2.setText("txt");

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_new_file_menu)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText1.getText().toString();
                        String extName = editText2.getText().toString();
                        if (!Logger.isEmpty(extName)) {
                            newName += "." + extName;
                        }
                        newName = newName.trim();
                        if (!Logger.isValidFileName(newName)) {
                            Logger.showAlert(getActivity(), R.string.error, R.string.folderlist_invalid_filename);
                        } else {
                            final String fileName = newName;
                            // createFile runs on a background thread through a loader with no
                            // listener. onPostExecute then refreshes on success, or shows the
                            // exception's message, falling back to a generic failure text when
                            // there is none. A null result shows nothing.
                            Tasks.execute(new Tasks.Task() {
                                OperationResult<Void> result = null;

                                @Override
                                public void onPostExecute() {
                                    if (result != null) {
                                        if (result.success) {
                                            refresh();
                                            Toast.makeText(getActivity(), R.string.folderlist_create_file_succ, Toast.LENGTH_SHORT).show();
                                        } else {
                                            String errMsg = getString(R.string.folderlist_failed_create_file);
                                            Exception e = result.error;
                                            if (e != null) {
                                                errMsg = e.getMessage();
                                            }
                                            Logger.showAlert(getContext(), getString(R.string.error), errMsg);
                                        }
                                    }
                                }

                                @Override
                                public void doInBackground() {
                                    FolderLoader folderLoader = FileOperations.create(
                                            getActivity(), serverInfo, null);
                                    result = folderLoader.createFile(currentFolder, fileName);
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .create();

        // When the field gains focus the dialog window is told to keep the soft keyboard up; the
        // show listener requests that focus so the keyboard opens with the dialog.
        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                editText1.requestFocus();
            }
        });
        dialog.show();
    }

    private void showNewFolderDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_one_textinput, null);
        final EditText editText = (EditText) v.findViewById(R.id.dialog_text_input);
        editText.setHint(R.string.folderlist_input_folder_name);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_new_folder_menu)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the trimmed name is checked and used. Creation is asynchronous
                        // through the loader listener, which returns without UI work once the
                        // fragment is destroyed. On failure the exception message replaces the
                        // default text when the data is an exception.
                        String newName = editText.getText().toString().trim();
                        if (!Logger.isValidFileName(newName)) {
                            Logger.showAlert(getActivity(), R.string.error, R.string.folderlist_invalid_filename);
                        } else {
                            FolderLoader folderLoader = FileOperations.create(
                                    getActivity(), serverInfo, new OperationListener() {
                                        @Override
                                        public void onResult(FolderLoader loader,
                                                             OperationListener.Result result,
                                                             Object data) {
                                            if (destroyed) return;
                                            try {
                                                if (result == OperationListener.Result.Successed) {
                                                    String msg = getResources()
                                                            .getString(R.string.folderlist_create_folder_succ);
                                                    Toast.makeText(getActivity(), msg,
                                                            Toast.LENGTH_SHORT).show();
                                                    refresh();
                                                } else if (result == OperationListener.Result.Failed) {
                                                    String errMsg = getString(R.string.folderlist_failed_create_folder);
                                                    Exception e = null;
                                                    if (data != null && data instanceof Exception) {
                                                        e = (Exception) data;
                                                        errMsg = e.getMessage();
                                                    }
                                                    Logger.showAlert(getActivity(), getString(R.string.error), errMsg);
                                                }
                                            } catch (Exception e) {
                                                logMessage(e.toString());
                                            }
                                        }
                                    });
                            folderLoader.createFolder(currentFolder, newName);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .create();

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                editText.requestFocus();
            }
        });
        dialog.show();
    }

    private void showArchiveDialog(final List<FileItem> fileItems) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_two_textinput, null);
        final EditText editText1 = (EditText) v.findViewById(R.id.dialog_edit_text_1);
        editText1.setHint(R.string.folderlist_input_file_name);

        final EditText editText2 = (EditText) v.findViewById(R.id.dialog_edit_text_2);
        editText2.setHint(R.string.folderlist_input_extension_name);
        editText2.setText("zip");

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_archive)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The archive name is always name plus a dot plus the extension field;
                        // with the default zip and the name photos it becomes photos.zip. The
                        // files to pack are fileItems, while ItemActionDialog is given the whole
                        // current listing.
                        String name = editText1.getText().toString();
                        String ext = editText2.getText().toString();
                        String zipName = name + "." + ext;
                        ItemActionDialog actionDialog = new ItemActionDialog(
                                FolderListFragment.this,
                                serverInfo, currentFolder, items);
                        actionDialog.archive(fileItems, zipName);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .create();

        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

    private void showNoRootWarning() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(getResources().getString(R.string.folderlist_permission_no_root_message))
                .setNegativeButton(R.string.ok, null)
                .create().show();
    }

    private void showSdCardPermissionDialog() {
        // Grant opens the system document-tree picker with request code 42, which onActivityResult
        // handles. Need help opens a help page on the app's website, and a missing browser is
        // ignored.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_sdcard_title)
                .setMessage(R.string.permission_sdcard_message)
                .setPositiveButton(R.string.permission_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 42);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setNeutralButton(R.string.need_help, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String serverUrl = AppUtils.getWebsiteUrl(getActivity());
                        Uri uri = Uri.parse(serverUrl + "/fileexplorer/androidhelp/help_android.php?section=sdcard");
                        try {
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception e) {}
                    }
                })
                .create().show();
    }

    private void showSearch() {
        // The search dialog gets the server, the folder and the already loaded listing.
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.location = serverInfo;
        searchFragment.rootFile = currentFolder;
        searchFragment.files = items;
        searchFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        searchFragment.show(getParentFragmentManager(), "SearchFragment");
    }

    // ══════════════════════════════════════
    // UI 辅助方法
    // ══════════════════════════════════════

    private void enterSelectionMode() {
        // The current title is saved before updateSelectionTitle overwrites it. Navigation is
        // disabled and the menu invalidated so onCreateOptionsMenu inflates the selection menu.
        // The selection is cleared here, so callers that want a preselected item must toggle it
        // afterwards.
        selectionMode = true;
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            Toolbar toolbar = mainActivity.findViewById(R.id.toolbar);
            savedTitle = toolbar.getTitle();
            mainActivity.setNavigationEnabled(false);
            mainActivity.invalidateOptionsMenu();
        }
        setupEditToolbar();
        adapter.setSelectionMode(true);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    private void updateSelectionTitle() {
        // The toolbar title is the formatted string with the adapter's selected count; it is only
        // applied while an activity exists.
        String text = String.format(getResources().getString(R.string.folderlist_toolbar_selected_item_number),
                adapter.getSelectedItems().size());
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(text);
        }
    }

    private void showRenameDialog(final FileItem file) {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_two_textinput, null);
        final EditText editText1 = (EditText) v.findViewById(R.id.dialog_edit_text_1);
        final EditText editText2 = (EditText) v.findViewById(R.id.dialog_edit_text_2);
        // Folders are renamed as one field with the extension field hidden. Files are split with
        // FilenameUtils, so report.final.pdf shows report.final and pdf. On OK the parts are
        // rejoined, with the dot dropped when the extension is empty, and an empty folder name
        // makes no call.
        if (file.isDirectory()) {
            editText1.setText(file.getName());
            editText1.setHint(R.string.folderlist_input_folder_name);
            editText2.setVisibility(View.GONE);
        } else {
            String str = FilenameUtils.getBaseName(file.getName());
            editText1.setText(str);
            editText1.setHint(R.string.folderlist_input_file_name);

            String ext = FilenameUtils.getExtension(file.getName());
            editText2.setText(ext);
            editText2.setHint(R.string.folderlist_input_extension_name);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_rename_dialog_title)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = null;
                        if (file.isDirectory()) {
                            newName = editText1.getText().toString();
                        } else {
                            newName = editText1.getText().toString();
                            String ext = editText2.getText().toString();
                            if (!Logger.isEmpty(ext))
                                newName += "." + ext;
                        }
                        if (!Logger.isEmpty(newName)) {
                            renameItem(file, newName);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .create();

        // The whole base name starts selected, so typing replaces it.
        Selection.setSelection(editText1.getText(), 0, editText1.getText().length());

        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

    private void updateSortLabels(View sortHeader) {
        // All four labels are reset first, so the arrow from a previous key disappears. The arrow
        // is then appended to the active key: up for ascending, down for descending.
        boolean asc = sortOrder == SortOrder.SortOrderAscending;
        String arrow = asc ? "\u2191" : "\u2193"; // ↑ / ↓

        TextView sortNameTv = sortHeader.findViewById(R.id.folderlist_header_sort_name);
        sortNameTv.setText(getResources().getString(R.string.folderlist_sort_by_name));
        TextView sortTypeTv = sortHeader.findViewById(R.id.folderlist_header_sort_type);
        sortTypeTv.setText(getResources().getString(R.string.folderlist_sort_by_type));
        TextView sortSizeTv = sortHeader.findViewById(R.id.folderlist_header_sort_size);
        sortSizeTv.setText(getResources().getString(R.string.folderlist_sort_by_size));
        TextView sortDateTv = sortHeader.findViewById(R.id.folderlist_header_sort_date);
        sortDateTv.setText(getResources().getString(R.string.folderlist_sort_by_date));
        if (sortKey == SortKey.SortByName) {
            sortNameTv.setText(getResources().getString(R.string.folderlist_sort_by_name) + arrow);
        } else if (sortKey == SortKey.SortByType) {
            sortTypeTv.setText(getResources().getString(R.string.folderlist_sort_by_type) + arrow);
        } else if (sortKey == SortKey.SortBySize) {
            sortSizeTv.setText(getResources().getString(R.string.folderlist_sort_by_size) + arrow);
        } else if (sortKey == SortKey.SortByDate) {
            sortDateTv.setText(getResources().getString(R.string.folderlist_sort_by_date) + arrow);
        }
    }

    public void deleteSelected() {
        // Public entry for deleting the adapter's selection; an empty or null selection does
        // nothing.
        List<FileItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && selectedItems.size() > 0) {
            confirmDelete(selectedItems);
        }
    }

    private void bindHeaderListeners(final View sortHeader) {
        // Each label sorts by its own key. changeSort flips the order on every click, so repeated
        // clicks on one label alternate the direction.
        TextView t1 = sortHeader.findViewById(R.id.folderlist_header_sort_name);
        t1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { changeSort(sortHeader, SortKey.SortByName); }
        });
        TextView t2 = sortHeader.findViewById(R.id.folderlist_header_sort_date);
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { changeSort(sortHeader, SortKey.SortByDate); }
        });
        TextView t3 = sortHeader.findViewById(R.id.folderlist_header_sort_size);
        t3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { changeSort(sortHeader, SortKey.SortBySize); }
        });
        TextView t4 = sortHeader.findViewById(R.id.folderlist_header_sort_type);
        t4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { changeSort(sortHeader, SortKey.SortByType); }
        });

        // The button shows the mode it would switch to: the grid icon while the list is linear,
        // and the list icon otherwise.
        final ImageButton button = sortHeader.findViewById(R.id.folderlist_header_layout_type);
        if (layoutType == LayoutType.Mode.LINEAR_LAYOUT_MANAGER) {
            button.setImageResource(R.drawable.grid_view);
        } else {
            button.setImageResource(R.drawable.list_view);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap switches mode, stores it in preferences, rebuilds the layout manager and
                // tells the adapter. The adapter is then set again so the rows are laid out anew
                // in the new mode.
                if (layoutType == LayoutType.Mode.LINEAR_LAYOUT_MANAGER) {
                    layoutType = LayoutType.Mode.GRID_LAYOUT_MANAGER;
                    button.setImageResource(R.drawable.list_view);
                } else {
                    layoutType = LayoutType.Mode.LINEAR_LAYOUT_MANAGER;
                    button.setImageResource(R.drawable.grid_view);
                }
                Prefs.putString("LAYOUT_TYPE", layoutType.toString());
                applyLayoutManager(layoutType);
                adapter.setLayoutType(layoutType);
                recyclerView.setAdapter(adapter);
            }
        });
    }

    private void applyLayoutManager(LayoutType.Mode lt) {
        // Column counts depend on device class and rotation: tablets get 6 at 90 or 270 degrees
        // and 4 otherwise, other devices 5 and 3. layoutType is rewritten to the mode applied, and
        // the default case falls back to linear. getActivity() must be non-null here.
        switch (lt) {
            case GRID_LAYOUT_MANAGER: {
                Display display = ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
                if (AppUtils.isTablet()) {
                    if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                        layoutManager = new GridLayoutManager(getActivity(), 6);
                    } else {
                        layoutManager = new GridLayoutManager(getActivity(), 4);
                    }
                } else {
                    if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                        layoutManager = new GridLayoutManager(getActivity(), 5);
                    } else {
                        layoutManager = new GridLayoutManager(getActivity(), 3);
                    }
                }
                layoutType = LayoutType.Mode.GRID_LAYOUT_MANAGER;
                break;
            }
            case LINEAR_LAYOUT_MANAGER: {
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutType.Mode.LINEAR_LAYOUT_MANAGER;
                break;
            }
            default: {
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutType.Mode.LINEAR_LAYOUT_MANAGER;
                break;
            }
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    private void changeSort(View sortHeader, SortKey key) {
        // The order flips on every call, even when switching keys: from name ascending, clicking
        // size gives size descending, and clicking size again gives ascending. Both choices are
        // stored, and the loaded list is re-sorted in place without asking the server again.
        sortKey = key;
        if (sortOrder.equals(SortOrder.SortOrderAscending)) {
            sortOrder = SortOrder.SortOrderDescending;
        } else {
            sortOrder = SortOrder.SortOrderAscending;
        }
        Prefs.putString("SORT_TYPE", sortKey.toString());
        Prefs.putString("SORT_ORDER", sortOrder.toString());
        updateSortLabels(sortHeader);
        AppUtils.sortItems(items, sortKey, sortOrder);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    // ══════════════════════════════════════
    // 加载结果与异步
    // ══════════════════════════════════════

    private void handleLoadResult(OperationListener.Result result, Object data, final FileItem folder) {
        // Nothing runs after destruction. On failure the overlay is hidden first. ServerException
        // codes 3, 11000 and 12001 open the login, untrusted-server and SD-card dialogs and return
        // early, which skips the toast and keeps the temporary credentials, so the login dialog
        // can prefill them.
        if (destroyed) return;
        try {
            if (result != OperationListener.Result.Successed) {
                hideLoading();
                if (data != null) {
                    if (data instanceof ServerException) {
                        ServerException serverException = (ServerException) data;
                        if (serverException.getCode() == 3) {
                            showLoginDialog(serverException);
                            return;
                        } else if (serverException.getCode() == 11000) {
                            showUntrustedServerDialog();
                            return;
                        } else if (serverException.getCode() == 12001) {
                            showSdCardPermissionDialog();
                            return;
                        }
                    }
                    if (data instanceof Exception) {
                        Exception exception = (Exception) data;
                        String title = getString(R.string.error);
                        // The message is the exception's own message when non-empty, else its
                        // cause's message, else toString. An exception with message "timeout"
                        // shows timeout whatever its cause.
                        String msg = exception.getCause() == null ? null : exception.getCause().getMessage();
                        if (!TextUtils.isEmpty(exception.getMessage())) {
                            msg = exception.getMessage();
                        }
                        if (TextUtils.isEmpty(msg)) {
                            msg = exception.toString();
                        }
                        Logger.showAlert(getActivity(), title, msg);
                    }
                }
                Toast.makeText(getActivity(), R.string.folderlist_failed_to_get_contents, Toast.LENGTH_LONG).show();

                // Clearing the temporary credentials after any other failure means that, without
                // saved ones, the next loadFolder on Samba, FTP or SFTP prompts for a login.
                serverInfo.getProperties().remove("SMB_TEMP_LOGIN_NAME_KEY");
                serverInfo.getProperties().remove("SMB_TEMP_LOGIN_PASSWD_KEY");
            } else {
                if (data != null && data instanceof List) {
                    final List<FileItem> results = (List<FileItem>) data;
                    // Each entry gets the loaded folder as its parent, which updateBreadcrumbs
                    // walks to build the path.
                    for (FileItem f : results) { f.setParent(folder); }
                    // Lists above 1000 entries are sorted on a background thread and displayed in
                    // onPostExecute, while smaller lists are sorted inline. So 1000 entries sort
                    // inline and 1001 in the background. Both paths end identically: items
                    // replaced, adapter marked loaded, breadcrumbs rebuilt, overlay hidden.
                    if (results.size() > 1000) {
                        Tasks.execute(new Tasks.Task() {
                            @Override
                            public void doInBackground() {
                                AppUtils.sortItems(results, sortKey, sortOrder);
                            }

                            @Override
                            public void onPostExecute() {
                                items = results;
                                adapter.setItems(results);
                                adapter.dataLoaded = true;
                                adapter.notifyDataSetChanged();
                                updateBreadcrumbs();
                                hideLoading();
                            }
                        });
                    } else {
                        AppUtils.sortItems(results, sortKey, sortOrder);
                        items = results;
                        adapter.setItems(items);
                        adapter.dataLoaded = true;
                        adapter.notifyDataSetChanged();
                        updateBreadcrumbs();
                        hideLoading();
                    }
                }
            }
        } catch(Exception e) {
            Logger.logException(e);
        }
    }

    private void updateBreadcrumbs() {
        // Posted so the breadcrumb header is laid out first. If that header is not among the
        // RecyclerView's current children the lookup fails and nothing changes. The chain is built
        // root first by inserting each parent at the front: a current folder C with parent B and
        // grandparent A yields A, B, C.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView beardScroll = recyclerView.findViewById(R.id.folderlist_beardscroll);
                if (beardScroll == null) return;
                beardScroll.setSmoothScrollingEnabled(true);
                ViewGroup beardBar = beardScroll.findViewById(R.id.folderlist_beardbarlayout);

                List<FileItem> files = new LinkedList<>();
                FileItem root = currentFolder;
                while (root != null) {
                    files.add(0, root);
                    root = root.getParent();
                }

                beardBar.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                for (FileItem file : files) {
                    View itemView = inflater.inflate(R.layout.folderlist_breadcrumbs_item, null);
                    final TextView textView = itemView.findViewById(R.id.folderlist_beard_item_textview);
                    textView.setText(file.getName());
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // popBackStack with flags 0 pops down to that folder's entry and
                            // leaves it in place, so its fragment becomes the top of the stack.
                            if (selectionMode) exitSelectionMode();
                            getParentFragmentManager()
                                    .popBackStack(AppUtils.getBackStackTag(file), 0);
                        }
                    });
                    beardBar.addView(itemView);
                }

                // Scrolling waits one more post so the new crumbs have widths, then the bar ends
                // at the current folder.
                beardBar.post(new Runnable() {
                    @Override
                    public void run() {
                        beardScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        });
    }

    private void showLoginDialog(final ServerException exception) {
        // A null exception comes from showLoginPrompt and hides the error line. Fields are
        // prefilled from the temporary credentials, falling back to the saved ones.
        if (getActivity() == null) return;

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.folderlist_ask_user_passwd, null);
        TextView textView = v.findViewById(R.id.account_dialog_error);
        if (exception != null) textView.setText(exception.getMessage());
        else textView.setVisibility(View.GONE);

        final CheckBox checkBox = v.findViewById(R.id.folderlist_remember_passwd);
        checkBox.setChecked(false);

        final EditText userNameText = v.findViewById(R.id.dialog_text_input1);
        userNameText.setHint(R.string.conn_settings_username);
        userNameText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String tempUserName = (String) serverInfo.getProperties().get("SMB_TEMP_LOGIN_NAME_KEY");
        if (tempUserName == null)
            tempUserName = (String) serverInfo.getProperties().get("SMB_USER_NAME_KEY");
        if (tempUserName != null) {
            userNameText.setText(tempUserName);
        }

        final EditText passwdText = v.findViewById(R.id.dialog_text_input2);
        passwdText.setHint(R.string.conn_settings_password);
        passwdText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String tempPasswd = (String) serverInfo.getProperties().get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (tempPasswd == null)
            tempPasswd = (String) serverInfo.getProperties().get("SMB_PASSWORD_KEY");
        if (tempPasswd != null) {
            passwdText.setText(tempPasswd);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_login_dialog_title)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String userName = userNameText.getText().toString();
                        String passwd = passwdText.getText().toString();
                        ServerInfo serverInfo1 = serverInfo;
                        // When remember is checked the pair is saved into the server record. The
                        // temporary keys are set in every case, which lets loadFolder pass its
                        // credential check, and the reload is posted through the view.
                        if (checkBox.isChecked() == true) {
                            serverInfo1.getProperties().put("SMB_USER_NAME_KEY", userName);
                            serverInfo1.getProperties().put("SMB_PASSWORD_KEY", passwd);
                            ServerStore.updateServer(serverInfo1);
                        }
                        serverInfo1.getProperties().put("SMB_TEMP_LOGIN_NAME_KEY", userName);
                        serverInfo1.getProperties().put("SMB_TEMP_LOGIN_PASSWD_KEY", passwd);
                        userNameText.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    refresh();
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .create();

        userNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

    private void showLoginPrompt() {
        showLoginDialog(null);
    }

    // ══════════════════════════════════════
    // 工具方法
    // ══════════════════════════════════════

    private void archiveSelected() {
        // The selection comes from the adapter; an empty one only shows a toast.
        List<FileItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && selectedItems.size() > 0) {
            showArchiveDialog(selectedItems);
        } else {
            Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
        }
    }

    private void showFileInfo(final FileItem file) {
        // The file-info dialog carries sync details only for internal-storage sync roots.
        FileInfoFragment fileInfoFragment = new FileInfoFragment();
        fileInfoFragment.setLocation(serverInfo);
        fileInfoFragment.setItem(file);
        if (isInternalStorageRoot(file)) {
            SyncInfo syncInfo = SyncManager.getInstance().findLocalSync(serverInfo, file);
            fileInfoFragment.setSyncInfo(syncInfo);
        }
        fileInfoFragment.show(getParentFragmentManager(), "FileInfoFragment");
    }

    private void copyItems(List<FileItem> selectedFiles, ServerInfo targetServerInfo, FileItem targetFileItem) {
        // The flag stays true only when the target path equals the current folder and both servers
        // are known and share an id, which is copying into the folder on screen. Otherwise each
        // selected directory on the same protocol type is checked for nesting. The cloud types
        // walk the target's parent chain looking for the source path.
        boolean cannotCopyToItself = true;
        if (!currentFolder.getPath().equals(targetFileItem.getPath())
                || targetServerInfo == null || serverInfo == null
                || !targetServerInfo.getId().equals(serverInfo.getId())) {
            cannotCopyToItself = false;
            for (FileItem sf : selectedFiles) {
                if (sf.isDirectory() && serverInfo.getProtocolType() == targetServerInfo.getProtocolType()) {
                    if (targetServerInfo.getProtocolType() == ProtocolType.ProtocolTypeOneDrive ||
                            targetServerInfo.getProtocolType() == ProtocolType.ProtocolTypeBox ||
                            targetServerInfo.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive) {
                        FileItem parent = targetFileItem.getParent();
                        while(parent != null) {
                            String parentPath2 = parent.getPath();
                            if (parentPath2 != null && parentPath2.equals(sf.getPath())) {
                                cannotCopyToItself = true;
                                break;
                            }
                            parent = parent.getParent();
                        }
                        if (cannotCopyToItself) {
                            break;
                        }
                    } else {
                        String parentPath = targetFileItem.getPath();
                        String sourcePath = sf.getPath();
                        // For local targets the 20-character prefix /storage/emulated/0/ is
                        // rewritten to /sdcard/, so both spellings compare alike. With source
                        // /storage/emulated/0/Music and target /sdcard/Music/Rock, the target
                        // starts with /sdcard/Music and the copy is refused.
                        if (targetFileItem.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                            if (parentPath.startsWith("/storage/emulated/0/")) {
                                parentPath = "/sdcard/" + parentPath.substring(20);
                            }
                            if (sourcePath.startsWith("/storage/emulated/0/")) {
                                sourcePath = "/sdcard/" + sourcePath.substring(20);
                            }
                        }
                        if (parentPath != null && parentPath.startsWith(sourcePath)) {
                            cannotCopyToItself = true;
                            break;
                        }
                    }
                }
            }
        }

        if (cannotCopyToItself) {
            Logger.showAlert(getActivity(), R.string.error, R.string.folderlist_cannot_copy_into_itself);
        } else {
            startTransferTask(serverInfo, targetServerInfo, selectedFiles, targetFileItem, false);
        }
    }

    private void startCopyTask(ServerInfo srcServerInfo, ServerInfo targetServerInfo,
                              List<FileItem> fileItems, FileItem targetFileItem) {
        // The session is created and registered before the task is queued, and the manager starts
        // before the session. downloadToLocal reaches the TransferManager singleton this way.
        FragmentActivity activity = getActivity();
        TransferSession transferSession = new TransferSession(activity);
        CopyTask copyTask = new CopyTask(getContext(), srcServerInfo, fileItems,
                targetServerInfo, targetFileItem);
        TransferManager transferManager = TransferManager.getInstance();
        transferManager.setSession(transferSession);
        transferManager.addTransfer(copyTask);
        transferManager.start();
        transferSession.start();
    }

    private void startTransferTask(ServerInfo srcServerInfo, ServerInfo targetServerInfo,
                                   List<FileItem> fileItems, FileItem targetFileItem,
                                   boolean requiresProgressFeedback) {
        // Builds the same TransferSession and CopyTask sequence as startCopyTask; copyItems uses
        // it.
        TransferSession transferSession = new TransferSession(getActivity());
        CopyTask copyTask = new CopyTask(getContext(), srcServerInfo, fileItems,
                targetServerInfo, targetFileItem);
        TransferManager transferManager = TransferManager.getInstance();
        transferManager.setSession(transferSession);
        transferManager.addTransfer(copyTask);
        transferManager.start();
        transferSession.start();
    }

    private void renameItem(final FileItem fileItem, final String newName) {
        // The listener hides the overlay and then refreshes on success or shows the exception
        // message on failure. rename is started before the overlay appears.
        FolderLoader folderLoader = FileOperations.create(getActivity(), serverInfo,
                new OperationListener() {
                    @Override
                    public void onResult(FolderLoader loader,
                                         OperationListener.Result result, Object data) {
                        try {
                            hideLoading();
                            if (result == OperationListener.Result.Successed) {
                                Toast.makeText(getActivity(),
                                        R.string.folderlist_rename_successfully, Toast.LENGTH_SHORT).show();
                                refresh();
                            } else if (result == OperationListener.Result.Failed) {
                                String errMsg = getString(R.string.folderlist_rename_failed);
                                if (data != null && data instanceof Exception) {
                                    Exception e = (Exception)data;
                                    errMsg = e.getMessage();
                                }
                                Logger.showAlert(getActivity(), getString(R.string.error), errMsg);
                            }
                        } catch (Exception e) {
                            logMessage(e.toString());
                        }
                    }
                });
        folderLoader.rename(fileItem, newName);
        showLoadingNoCancel();
    }

    public void moveItems(List<FileItem> selectedFiles, ServerInfo targetServerInfo,
                          FileItem targetFileItem) {
        // Public, and reached from the move picker. A move into the folder on screen is refused
        // outright by path. Selected directories are then checked with the same nesting rules as
        // copyItems, including the /storage/emulated/0/ to /sdcard/ rewrite for local targets.
        boolean cannotMoveToItself = currentFolder.getPath().equals(targetFileItem.getPath());
        if (!cannotMoveToItself) {
            for (FileItem sf : selectedFiles) {
                if (sf.isDirectory() && serverInfo.getProtocolType() == targetServerInfo.getProtocolType()) {
                    if (targetServerInfo.getProtocolType() == ProtocolType.ProtocolTypeOneDrive ||
                            targetServerInfo.getProtocolType() == ProtocolType.ProtocolTypeBox ||
                            targetServerInfo.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive) {
                        FileItem parent = targetFileItem.getParent();
                        while(parent != null) {
                            String parentPath2 = parent.getPath();
                            if (parentPath2 != null && parentPath2.equals(sf.getPath())) {
                                cannotMoveToItself = true;
                                break;
                            }
                            parent = parent.getParent();
                        }
                        if (cannotMoveToItself) break;
                    } else {
                        String parentPath = targetFileItem.getPath();
                        String sourcePath = sf.getPath();
                        if (targetFileItem.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                            if (parentPath.startsWith("/storage/emulated/0/")) {
                                parentPath = "/sdcard/" + parentPath.substring(20);
                            }
                            if (sourcePath.startsWith("/storage/emulated/0/")) {
                                sourcePath = "/sdcard/" + sourcePath.substring(20);
                            }
                        }
                        if (parentPath != null && parentPath.startsWith(sourcePath)) {
                            cannotMoveToItself = true;
                            break;
                        }
                    }
                }
            }
        }
        if (cannotMoveToItself) {
            Logger.showAlert(getActivity(), R.string.error, R.string.folderlist_cannot_move_into_itself);
        } else {
            moveWithProgress(serverInfo, targetServerInfo, selectedFiles, targetFileItem);
        }
    }

    private void moveWithProgress(final ServerInfo srcServerInfo, final ServerInfo targetServerInfo,
                                  final List<FileItem> selectedFiles, final FileItem targetFileItem) {
        // Only moves within one server are carried out; ServerInfo.equals decides. Anything else
        // gets a toast and stops.
        if (!srcServerInfo.equals(targetServerInfo)) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.folderlist_only_cutpaste_same_server),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentActivity activity = getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.show();
        Transfer.TransferListener transferListener = new Transfer.TransferListener() {
            @Override
            public void onStateChanged(Transfer transfer, String data) {
                // Only Finished, Failed and Cancelled reach the body; progress states are ignored.
                // After a terminal state the dialog closes, selection mode ends, this folder
                // reloads and MainActivity opens the target location.
                Transfer.TransferState state = transfer.getState();
                if (state != Transfer.TransferState.Finished && state != Transfer.TransferState.Failed
                        && state != Transfer.TransferState.Cancelled) return;
                try {
                    if (state == Transfer.TransferState.Finished) {
                        String msg = selectedFiles.size() + " " + getString(R.string.folderlist_items_moved);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } else if (state == Transfer.TransferState.Failed) {
                        String msg = getString(R.string.folderlist_failed_to_move);
                        if (!Logger.isEmpty(data)) {
                            Logger.showAlert(getActivity(), msg, data);
                        }
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    } else if (state == Transfer.TransferState.Cancelled) {
                        Toast.makeText(getActivity(), getString(R.string.folderlist_operation_cancelled),
                                Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                    exitSelectionMode();
                    refresh();
                    ((MainActivity) getActivity()).openLocation(targetServerInfo, targetFileItem);
                } catch (Exception e) {
                    logMessage(e.toString());
                }
            }

            @Override
            public void onProgress(Transfer transfer) {

            }
        };
        MoveTask moveTask = new MoveTask(getContext(), serverInfo,
                selectedFiles, serverInfo, targetFileItem);
        // The listener is attached before the task starts, so a quick finish still closes the
        // dialog. Cancelling the dialog cancels the task and reloads.
        moveTask.setListener(transferListener);
        moveTask.start();
        progressDialog.setMessage(getString(R.string.move_files_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                moveTask.cancel();
                refresh();
            }
        });
    }

    private void duplicateItem(final FileItem item) {
        // Local files are copied on the calling thread, next to the source under a name from
        // uniqueCopyName. External storage uses DuplicateHelper, with the target path built as the
        // parent path plus the new name. Both reload on success and alert on failure.
        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            String tname = uniqueCopyName(item);
            String targetPath = FilenameUtils.concat(FilenameUtils.getFullPath(item.getPath()), tname);
            File dstFile = new File(targetPath);
            File srcFile = new File(item.getPath());
            try {
                FileUtils.copyFile(srcFile, dstFile);
                refresh();
            } catch (IOException e) {
                Logger.showAlert(getActivity(), getResources().getString(R.string.error), e.getMessage());
            }
        } else if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage) {
            FileItem targetItem = new FileItem();
            targetItem.setDirectory(false);
            targetItem.setParent(item.getParent());
            targetItem.setName(uniqueCopyName(item));
            targetItem.setPath(item.getParent().getPath() + targetItem.getName());
            DuplicateHelper duplicateHelper = new DuplicateHelper();
            duplicateHelper.setServerInfo(serverInfo);
            duplicateHelper.setContext(getActivity());
            if (!duplicateHelper.copy(item, targetItem)) {
                Logger.showAlert(getActivity(), getResources().getString(R.string.error),
                        getActivity().getResources().getString(R.string.folderlist_failed_to_duplicate));
            } else {
                refresh();
            }
        } else {
            // Other protocols work on a background thread with a cancelable overlay. The file is
            // fetched into the local cache, copied there under a unique name, then uploaded into
            // currentFolder; only an upload that reports success triggers a reload. A failure is
            // reported unless the user cancelled.
            showLoading(true);
            Tasks.execute(new Tasks.Task() {
                private boolean success = false;
                @Override
                public void onPostExecute() {
                    hideLoading();
                    if (success) {
                        refresh();
                    } else if (!cancelled) {
                        Logger.showAlert(getActivity(), getResources().getString(R.string.error),
                                getResources().getString(R.string.folderlist_failed_to_duplicate));
                    }
                }

                @Override
                public void doInBackground() {
                    FileItem targetFolder = resolveTargetFolder(item);
                    if (targetFolder != null) {
                        String tname = uniqueCopyName(targetFolder);
                        // The unique name is checked against the remote listing in items, and the
                        // cached entry is renamed to it so the upload creates that name.
                        String tp = FilenameUtils.concat(FilenameUtils.getFullPath(targetFolder.getPath()), tname);
                        File dstFile = new File(tp);
                        File srcFile = new File(targetFolder.getPath());
                        try {
                            FileUtils.copyFile(srcFile, dstFile);
                        } catch (IOException e) {
                            return;
                        }
                        targetFolder.setName(tname);
                        targetFolder.setPath(tp);
                        success = canCopyHere(targetFolder);
                    }
                }
            });
        }
    }

    // Returns a local cached copy of the remote file, downloading it first when needed;
    // null if the download failed or loading was cancelled.
    private FileItem resolveTargetFolder(FileItem file) {
        // Stored in currentLoader so the cancel button can reach this loader. Because a cancel may
        // already have happened, it is cancelled straight away when the flag is set.
        currentLoader = FileOperations.create(getActivity(), serverInfo, null);
        if (cancelled) currentLoader.cancel();
        FileItem localFile = FileOperations.getCacheFile(file, serverInfo);
        // A file that needs no download counts as present; otherwise the download's success
        // decides.
        boolean downloaded = currentLoader.needsDownload(file, localFile)
                ? currentLoader.download(file, localFile, null).success : true;
        return downloaded && !cancelled ? localFile : null;
    }

    private void pickMoveDestination(List<FileItem> selectedFiles) {
        // Picks a destination on the current server only, starting at its root. An empty selection
        // only shows a toast.
        if (selectedFiles.size() > 0) {
            FolderPickerFragment fragment = new FolderPickerFragment();
            fragment.setConnection(serverInfo);
            fragment.setCurrentFile((FileItem) FileOperations
                    .create(getActivity(), serverInfo, null).getRootFolder().data);
            fragment.setTitle2(getString(R.string.folderlist_move_to));
            fragment.setCallback(new FolderPickerFragment.FolderSelectListener() {
                @Override
                public void onFolderSelected(ServerInfo dstServerInfo, FileItem dstFolder) {
                    moveItems(selectedFiles, dstServerInfo, dstFolder);
                }
            });
            fragment.show(getParentFragmentManager(), "FolderPickerFragment");
        } else {
            Toast.makeText(getActivity(), R.string.folderlist_please_select_items, Toast.LENGTH_SHORT).show();
        }
    }

    private void pickCopyDestination(List<FileItem> selectedFiles) {
        // The location picker can choose a folder on any server; copyItems then decides between
        // refusing and transferring.
        if (selectedFiles.size() > 0) {
            LocationPickerFragment fragment = new LocationPickerFragment();
            fragment.setCallback(new FolderPickerFragment.FolderSelectListener() {
                @Override
                public void onFolderSelected(ServerInfo dstServerInfo, FileItem dstFolder) {
                    copyItems(selectedFiles, dstServerInfo, dstFolder);
                }
            });
            fragment.show(getParentFragmentManager(), "LocationPickerFragment");
        } else {
            Toast.makeText(getActivity(), R.string.folderlist_please_select_items, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareFiles(List<FileItem> selectedItems) {
        // A single directory in the selection cancels the whole share.
        for (FileItem file : selectedItems) {
            if (file.isDirectory()) {
                Toast.makeText(getActivity(), R.string.folderlist_cannot_share_folder, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("*/*");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final ArrayList<Uri> uris = new ArrayList<>();

        // Local files are shared as content URIs whose authority is the app package name plus
        // .provider and whose path is the file path. The chooser is started with read permission
        // granted on them.
        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            for (FileItem selectItem : selectedItems) {
                try {
                    Logger.getMimeType(selectItem.getName());
                    String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
                    Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(authority).path(selectItem.getPath()).build();
                    uris.add(uri);
                } catch (Exception e) {}
            }
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            try {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.folderlist_share_title)));
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.err_no_app), Toast.LENGTH_SHORT).show();
            }
        } else {
            showLoading(true);
            // Only the first selected item is fetched into the cache and shared as a content URI.
            if (selectedItems.size() > 0) {
                final FileItem selectItem = selectedItems.get(0);
                Tasks.execute(new Tasks.Task() {
                    @Override
                    public void doInBackground() {
                        // The file is fetched into the cache on a background thread, and the URI
                        // is built from the cached path.
                        FileItem targetFolder = resolveTargetFolder(selectItem);
                        try {
                            String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
                            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(authority).path(targetFolder.getPath()).build();
                            uris.add(uri);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onPostExecute() {
                        hideLoading();
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        try {
                            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.err_no_app),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    private void showUntrustedServerDialog() {
        // Accepting stores TRUSTED_SERVER as true in the saved server record and reloads, so the
        // next listing carries that property.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.folderlist_untrusted_ssl_cert)
                .setMessage(R.string.folderlist_untrusted_ssl_cert_message)
                .setPositiveButton(R.string.folderlist_trust, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        serverInfo.getProperties().put("TRUSTED_SERVER", "true");
                        ServerStore.updateServer(serverInfo);
                        refresh();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                }).create().show();
    }

    private void showNearbySend(List<FileItem> selectedFiles) {
        // An empty or null list only shows a toast.
        if (selectedFiles != null && selectedFiles.size() > 0) {
            NearbySendFragment nearbySendFragment = new NearbySendFragment();
            nearbySendFragment.setPeers(selectedFiles);
            nearbySendFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
            nearbySendFragment.show(getParentFragmentManager(), "NearbySendFragment");
        } else {
            Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoading(final boolean cancelable) {
        // Does nothing without a view. Each call resets cancelled. The cancelable form clears
        // currentLoader, so only a loader assigned afterwards can be cancelled, and shows a button
        // that sets the flag, cancels that loader and hides the overlay. The overlay is made
        // visible only when it is not already showing.
        if (getView() == null) return;
        cancelled = false;
        final View container = getView().findViewById(R.id.folderlist_loading_container);
        final ImageButton button = getView().findViewById(R.id.cancel_loading_button);

        if (cancelable) {
            currentLoader = null;
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.log("Cancel Loading...");
                    cancelled = true;
                    FolderLoader loader = currentLoader;
                    if (loader != null) loader.cancel();
                    hideLoading();
                }
            });
        } else {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        }

        if (container != null && container.getVisibility() != View.VISIBLE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.VISIBLE);
                    container.bringToFront();
                }
            });
        }
    }

    public void hideLoading() {
        // Hides the overlay on the UI thread; without a view, or when already gone, it does
        // nothing.
        if (getView() == null) return;
        final View loadingContainer = getView().findViewById(R.id.folderlist_loading_container);
        if (loadingContainer != null && loadingContainer.getVisibility() != View.GONE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setupEditToolbar() {
        // Inflating with the container as root attaches the edit toolbar to it, and v is that
        // container. Copy, move and delete read the adapter's selection at click time. Move is
        // hidden for the media store, and for external storage below Android N.
        ViewGroup toolbarContainer = (ViewGroup) getView().findViewById(R.id.folderlist_toolbarcontainer);
        toolbarContainer.removeAllViews();
        toolbarContainer.setVisibility(View.VISIBLE);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.folderlist_toolbar_edit, toolbarContainer);

        View copyButton = toolbarContainer.findViewById(R.id.folderlist_copybutton);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<FileItem> selectedItems = adapter.getSelectedItems();
                pickCopyDestination(selectedItems);
            }
        });

        View moveButton = toolbarContainer.findViewById(R.id.folderlist_movebutton);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<FileItem> selectedItems = adapter.getSelectedItems();
                pickMoveDestination(selectedItems);
            }
        });

        if (ProtocolType.ProtocolTypeMediaStore.equals(serverInfo.getProtocolType())) {
            moveButton.setVisibility(View.GONE);
        }
        if (ProtocolType.ProtocolTypeExternalStorage.equals(serverInfo.getProtocolType())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                moveButton.setVisibility(View.GONE);
            }
        }

        View deleteButton = toolbarContainer.findViewById(R.id.folderlist_deletebutton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });

        // Only local storage gets the more button, whose popup offers share, nearby send and
        // archive for the selection.
        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            View moreButton = v.findViewById(R.id.folderlist_morebutton);
            moreButton.setVisibility(View.VISIBLE);
            Space moreButtonSpace = v.findViewById(R.id.folderlist_morebutton_space);
            moreButtonSpace.setVisibility(View.VISIBLE);

            View moreButton2 = toolbarContainer.findViewById(R.id.folderlist_morebutton);
            moreButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.folderlist_more_popup, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.folderlist_share_menu) {
                                shareSelectedItems();
                            } else if (item.getItemId() == R.id.folderlist_nearby_send_menu) {
                                showNearbySend(adapter.getSelectedItems());
                            } else if (item.getItemId() == R.id.folderlist_archive_menu) {
                                archiveSelected();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }

    private void shareSelectedItems() {
        // The selection comes from the adapter; an empty one shows a toast.
        List<FileItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && selectedItems.size() > 0) {
            shareFiles(selectedItems);
        } else {
            Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
        }
    }

    private void tintMenuIcon(MenuItem menuItem) {
        // Null items are skipped because the inflated menu may not contain every id. The icon is
        // tinted with menu_icon_color using SRC_ATOP.
        if (menuItem != null) {
            menuItem.getIcon().setColorFilter(
                    getResources().getColor(R.color.menu_icon_color),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    private boolean canDuplicate(FileItem file) {
        // Directories, audio and video are excluded, as are files over 10 * 1024 * 1024 =
        // 10,485,760 bytes, so a 12 MB file is refused. External storage also requires Android N
        // or later.
        if (file.isDirectory() || Logger.isAudioFile(file.getName())
                || Logger.isVideoFile(file.getName())) {
            return false;
        } else {
            if (file.getSize() > 10 * 1024 * 1024) return false;
            if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
            }
            return true;
        }
    }

    private boolean isInternalStorageRoot(FileItem file) {
        // True only for local directories shown directly inside the sync root that also have a
        // local sync record. A slash is appended because the comparison is with currentFolder's
        // path in slash-terminated form: a sync root of /x/Sync matches a current folder of
        // /x/Sync/.
        if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeLocal) && file.isDirectory()) {
            String syncRootStr = SyncRoot.getPath();
            if (!syncRootStr.endsWith("/")) syncRootStr += "/";

            if (syncRootStr.equals(currentFolder.getPath())) {
                SyncInfo syncInfo = SyncManager.getInstance().findLocalSync(serverInfo, file);
                if (syncInfo != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void confirmDelete(final List<FileItem> selectedItems) {
        if (selectedItems != null && selectedItems.size() > 0) {
            // Delete runs only after confirmation, through a loader with a listener. On success in
            // the sync root, the sync records of the deleted folders are removed. A toast shows
            // the count, selection mode ends, and the reload waits 500 ms if the view still
            // exists. Failures show the exception message.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.folderlist_delete_confirm_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showLoadingNoCancel();
                            FolderLoader folderLoader = FileOperations.create(
                                    getActivity(), serverInfo, new OperationListener() {
                                        @Override
                                        public void onResult(FolderLoader loader, OperationListener.Result result, Object data) {
                                            hideLoading();
                                            if (result == OperationListener.Result.Successed) {
                                                if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                                                    String syncRootStr = SyncRoot.getPath();
                                                    if (!syncRootStr.endsWith("/")) syncRootStr += "/";
                                                    if (currentFolder.getPath().equals(syncRootStr)) {
                                                        for (FileItem item : selectedItems) {
                                                            SyncManager manager = SyncManager.getInstance();
                                                            SyncInfo syncInfo = manager.findLocalSync(serverInfo, item);
                                                            if (syncInfo != null) {
                                                                manager.removeSync(syncInfo);
                                                            }
                                                        }
                                                    }
                                                }
                                                String msgformat = getString(R.string.folderlist_delete_items);
                                                String msg = String.format(msgformat, selectedItems.size());
                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                                exitSelectionMode();
                                                if (getView() != null) {
                                                    getView().postDelayed(() -> refresh(), 500);
                                                }
                                            } else if (result == OperationListener.Result.Failed) {
                                                String errMsg = getString(R.string.folderlist_delete_failure);
                                                if (data != null && data instanceof Exception) {
                                                    Exception e = (Exception)data;
                                                    errMsg = e.getMessage();
                                                }
                                                Logger.showAlert(getContext(), getString(R.string.error), errMsg);
                                            }
                                        }
                                    });
                            folderLoader.delete(selectedItems);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    })
                    .create().show();
        }
    }

    private boolean canSync(FileItem folder) {
        // Files never sync. On local storage only sync-root folders qualify, the media store never
        // qualifies, and folders on every other protocol do.
        if (!folder.isDirectory()) return false;
        if (serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeLocal)) {
            return isInternalStorageRoot(folder);
        } else if (!serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeMediaStore)) {
            return true;
        }
        return false;
    }

    private boolean canCopyHere(FileItem file) {
        // The upload runs synchronously, which is why duplicateItem calls this from its background
        // task.
        return FileOperations.create(getActivity(), serverInfo, null).upload(file, currentFolder, null).success;
    }

    private String uniqueCopyName(FileItem file) {
        // Tries base_1.ext, base_2.ext and so on up to base_9999, comparing each candidate with
        // the names in items, case-sensitively. With a.txt and a_1.txt listed, it returns a_2.txt.
        // A name without extension gets no dot, so README becomes README_1. If every candidate is
        // taken, the original name is returned.
        String baseName = FilenameUtils.getBaseName(file.getName());
        String extName = FilenameUtils.getExtension(file.getName());
        String name = file.getName();
        StringBuilder newFileName = new StringBuilder();
        final int maxSize = 10 * 1000;
        int i = 1;
        while (i < maxSize) {
            newFileName.setLength(0);
            newFileName.append(baseName);
            newFileName.append("_");
            newFileName.append(i);
            if (!Logger.isEmpty(extName)) {
                newFileName.append(".");
                newFileName.append(extName);
            }
            boolean buildName = true;
            for (FileItem f : items) {
                if (newFileName.toString().equals(f.getName())) {
                    buildName = false;
                    break;
                }
            }
            if (buildName) {
                return newFileName.toString();
            }
            i++;
        }
        return name;
    }

    private void addSyncItem(final FileItem folder, final PopupMenuFragment popup) {
        PopupMenuItem mnui = new PopupMenuItem();
        // Looks up an existing sync record, local or remote by protocol. For local folders canSync
        // already required a record, so a new Initialized record is only built for remote folders.
        // That record gets a unique folder under the sync root, the Local~InternalStorage server
        // and no id.
        final SyncManager syncManager = SyncManager.getInstance();
        SyncInfo syncInfoTmp = null;
        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            syncInfoTmp = syncManager.findLocalSync(serverInfo, folder);
        } else {
            syncInfoTmp = syncManager.findRemoteSync(serverInfo, folder);
        }
        if (syncInfoTmp == null) {
            File syncDst = FileNames.uniqueFile(new File(SyncRoot.getPath()), folder.getName());
            syncInfoTmp = new SyncInfo();
            syncInfoTmp.state = SyncInfo.SyncState.Initialized;
            syncInfoTmp.remoteFolder = folder;
            syncInfoTmp.remoteServer = serverInfo;
            syncInfoTmp.localFolder = FileItem.create(syncDst.getPath(), true);
            syncInfoTmp.localServer = ServerStore.getServer("Local~InternalStorage");
        }
        final SyncInfo syncInfo = syncInfoTmp;
        // While the sync waits or runs, the item stops it by cancelling the first pending
        // SyncTransfer whose record id matches.
        if (syncInfo.state == SyncInfo.SyncState.Waiting || syncInfo.state == SyncInfo.SyncState.Running) {
            mnui.configure(getString(R.string.menu_sync), R.drawable.popup_sync_stop,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TransferManager tm = TransferManager.getInstance();
                            for (Transfer tfr1 : tm.getPendingTransfers()) {
                                if (tfr1 instanceof SyncTransfer) {
                                    SyncTransfer tfr = (SyncTransfer) tfr1;
                                    if (tfr.getSyncInfo().id.equals(syncInfo.id)) {
                                        tm.cancel(tfr1);
                                        break;
                                    }
                                }
                            }
                            popup.dismiss();
                        }
                    });
        } else {
            mnui.configure(getString(R.string.menu_sync), R.drawable.popup_sync,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();

                            PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());
                            // Syncing requires the paid tier. The local folder is created if
                            // missing. A record without an id gets a random UUID and is
                            // registered; otherwise its state is reset to Initialized before a
                            // SyncTransfer is queued.
                            if (purchaseHelper.shouldShowAD()) {
                                purchaseHelper.showUpgradeDialog();
                            } else {
                                File thisFile = new File(syncInfo.localFolder.getPath());
                                if (!thisFile.exists()) thisFile.mkdirs();

                                if (syncInfo.id == null) {
                                    syncInfo.id = UUID.randomUUID().toString();
                                    syncManager.addSync(syncInfo);
                                } else {
                                    syncManager.updateState(SyncInfo.SyncState.Initialized, syncInfo);
                                }

                                TransferSession transferSession = new TransferSession(getContext());
                                SyncTransfer syncTransfer = new SyncTransfer(getContext(), syncInfo);

                                TransferManager transferManager = TransferManager.getInstance();
                                transferManager.setSession(transferSession);
                                transferManager.addTransfer(syncTransfer);
                                transferManager.start();
                                transferSession.start();
                            }
                        }
                    });
        }
        popup.addMenuItem(mnui);
    }

    private void cancelBackup(final BackupFolder backupFolder) {
        // Only transfers in the Transferring state are considered, and only the first BackupTask
        // whose folder path matches is cancelled.
        TransferManager tm = TransferManager.getInstance();
        for (Transfer tfr : tm.getTransfers()) {
            if (tfr instanceof BackupTask) {
                BackupTask task = (BackupTask) tfr;
                if (tfr.getState().equals(Transfer.TransferState.Transferring)) {
                    if (task.getBackupFolder().folder.getPath().equals(backupFolder.folder.getPath())) {
                        tm.cancel(tfr);
                        break;
                    }
                }
            }
        }
    }

    private void startBackup(final BackupFolder backupFolder) {
        // Follows the same session and manager order as startCopyTask, but queues a BackupTask.
        TransferSession ts = new TransferSession(getContext());
        BackupTask task = new BackupTask(getContext(), backupFolder);
        TransferManager tm = TransferManager.getInstance();
        tm.setSession(ts);
        tm.addTransfer(task);
        tm.start();
        ts.start();
    }

    private void logMessage(String msg) {
        // Null messages are skipped, since some exceptions have no localized message.
        if (msg == null) return;
        Logger.log(msg);
    }
}
