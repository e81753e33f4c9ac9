/*
 * Displays one folder of one connection, held in serverInfo and currentFolder, as a list or grid,
 * and runs the actions offered on its entries. onActivityCreated sets up the adapter, its headers
 * and the listeners, then calls loadFolder. The provider callback from loadFolder reaches
 * onFileTaskResult, which sorts the entries into files and rebinds the adapter. Each subfolder is
 * a new instance added to the back stack under FileUtils2.getFullName of its folder; breadcrumbs
 * pop back to those names, and isFolderScreenActive lets only the top instance drive the options
 * menu. Copies, syncs, backups and saves to the device are queued on TransferManager, while moves
 * within one connection run as a FileTransferItem.
 */
package app.dialogs;

import app.filesystem.FileOperation;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;

import app.storage.FtpFileSystem;
import app.storage.ProviderException;
import app.storage.SafFileProvider;
import app.storage.ShellFileProvider;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alrinex.fileexplorer.ads.PurchaseHelper;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.AppConstants;
import app.model2.AppConstants.LayoutManagerType;
import app.model2.ColorIds;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.MenuIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.StyleIds;
import app.model2.ViewIds;

import app.backup.BackupInfoDialog;
import app.backup.BackupRecord;
import app.backup.BackupRecordDao;
import app.backup.BackupTransferTask;

import app.fileactions.ActionGridDialog;
import app.fileactions.FileActions;

import app.dialog.ServerListDialog;
import app.dialog.StorageSourceFragment;

import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.StorageLocations;
import app.files.TaskRunner;

import app.util.FileHelper;
import app.util.MediaTypes;

import app.store.SyncInfo;
import app.store.SyncInfoStore;
import app.store.SyncTask;
import app.store.SyncUtils;

import app.transfer.FileTransferItem;
import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask;

import app.nearby.transfer.NearbyDeviceDialog;

import app.storage2.FavoritesDao;
import app.storage2.ServerStore;

import app.selection.SelectionHelper;
import app.selection.SelectionTouchHelper;

import app.sorting.SortOptions.SortField;
import app.sorting.SortOptions.SortOrder;

import app.ui.SharedState;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FolderListFragment extends Fragment {
    /**
     * Entries of the loaded folder, replaced as a whole by onFileTaskResult after each successful
     * load. Sorting, uniqueFileName, FileActions and the search dialog all read this list, so it
     * stays empty until the first listing arrives.
     */
    private List files = new ArrayList<>();
    private FileListAdapter2 adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Set by openFolder on the new instance before it is added, or restored from saved state in
     * onCreateView. Most operations dereference it without a null check, while loadFolder simply
     * does nothing while it is null.
     */
    public FileEntry currentFolder;
    /**
     * The connection that every provider here is created for. onActivityCreated and the menus read
     * it without null checks, so it has to be assigned before the view is created, as openFolder
     * does.
     */
    public ServerConnection serverInfo;
    /**
     * Set only by onDestroy. Late provider callbacks in onFileTaskResult and in the new-folder
     * dialog check it and drop their result instead of touching a finished fragment.
     */
    private boolean destroyed;
    /**
     * Default sort settings, used until onCreate reads the SORT_TYPE and SORT_ORDER preferences
     * that sortBy writes.
     */
    private SortField sortField = SortField.SortByName;
    private SortOrder sortOrder = SortOrder.SortOrderAscending;
    /**
     * True while multi-select is active. It decides which options menu is inflated, whether a tap
     * toggles an entry or opens it, and whether a breadcrumb tap first clears the selection.
     */
    private boolean selectionMode = false;
    /**
     * Toolbar title stashed by enterSelectionMode while the toolbar shows the selection count.
     * clearSelectionMode restores it and sets it back to null, and it skips the toolbar and drawer
     * work while it is null.
     */
    private CharSequence savedTitle;
    private SelectionHelper selectionHelper;
    private SelectionTouchHelper selectionTouchHelper;
    /**
     * Grid by default. onCreate may replace it from the LAYOUT_TYPE preference, and the layout
     * toggle button flips it and saves it.
     */
    private LayoutManagerType layoutType = LayoutManagerType.GRID_LAYOUT_MANAGER;
    /**
     * Set when the user is sent to the all-files-access settings screen, so that onResume reloads
     * the folder once on return and then clears the flag.
     */
    private boolean refreshOnResume;
    /**
     * The last provider created by resolveFile. The loading cancel button calls cancel on it and
     * onDestroy calls setCancelled(true); setLoadingVisible(true) clears it, so each new indicator
     * starts without a provider from an earlier download.
     */
    private FileSystem currentTask = null;
    /**
     * True after the cancel button was pressed. It goes back to false each time setLoadingVisible
     * runs while a view is present.
     */
    private boolean loadingCancelled = false;

    /**
     * Only logs the text through MediaTypes.logDebug, so nothing reaches the user. A null message
     * is ignored.
     */
    private void showMessage(String msg) {
        if (msg == null) return;

        MediaTypes.logDebug(msg);
    }

    /**
     * Selection-bar compress action. A null or empty selection only shows a toast; otherwise the
     * selected entries go to the archive-name dialog.
     */
    private void compressSelected() {
        List files = this.adapter.getSelectedList();
        if (files != null && files.size() > 0) {
            this.showZipDialog(files);
        } else {
            Toast.makeText(this.getActivity(), "Please select items", 0).show();
        }

    }

    /**
     * Selection-bar share action. The selection goes to emailFiles, which itself refuses the whole
     * share if any folder is in it.
     */
    private void shareSelected() {
        List files = this.adapter.getSelectedList();
        if (files != null && files.size() > 0) {
            this.emailFiles(files);
        } else {
            Toast.makeText(this.getActivity(), "Please select items", 0).show();
        }

    }

    /**
     * Opens the nearby-send dialog full screen with the given entries. A null or empty list shows
     * the same toast as the other selection actions.
     */
    private void shareViaNearby(List files) {
        if (files != null && files.size() > 0) {
            NearbyDeviceDialog sendFragment = new NearbyDeviceDialog();
            sendFragment.setFiles(files);
            sendFragment.setStyle(0, StyleIds.fullScreenDialog);
            sendFragment.show(this.getParentFragmentManager(), "NearbySendFragment");
        } else {
            Toast.makeText(this.getActivity(), "Please select items", 0).show();
        }

    }

    /**
     * Every tap flips the order, even when a different column is chosen: tapping Date while Name
     * is ascending gives Date descending. Both values are saved as enum names, which onCreate
     * later reads back with valueOf. The loaded files list is sorted in place before the adapter
     * is reset with it.
     */
    private void sortBy(View root, SortField type) {
        this.sortField = type;
        if (this.sortOrder.equals(SortOrder.SortOrderAscending)) {
            this.sortOrder = SortOrder.SortOrderDescending;
        } else {
            this.sortOrder = SortOrder.SortOrderAscending;
        }

        AppPreferences.saveString("SORT_TYPE", this.sortField.toString());
        AppPreferences.saveString("SORT_ORDER", this.sortOrder.toString());
        this.updateSortHeaders(root);
        FileUtils2.sortFiles(this.files, this.sortField, this.sortOrder);
        this.adapter.setItems(this.files);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Handles a tap on a non-folder entry. FileActions receives the connection, the current folder
     * and the whole loaded list along with the tapped entry.
     */
    private void startFileTask(FileEntry file) {
        FileActions fileActions = new FileActions(this, this.serverInfo, this.currentFolder, this.files);
        fileActions.handleItemClick(file);
    }

    /**
     * Each subfolder gets its own fragment instance. The transaction adds rather than replaces, so
     * this instance stays beneath the new one. The back stack name from getFullName is the key
     * that breadcrumb taps pop to and that isFolderScreenActive compares against.
     */
    private void openFolder(FileEntry folder) {
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = this.serverInfo;
        fragment.currentFolder = folder;
        FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
        transaction.add(ViewIds.fragmentContainer, fragment);
        String uniqueId = FileUtils2.getFullName(folder);
        transaction.addToBackStack(uniqueId);
        transaction.commit();
    }

    /**
     * setDisplayName starts the rename, and showLoading follows it. The callback hides the
     * indicator and reloads on Successed. On Failed it shows the exception's message in place of
     * the generic rename-failed text, and any other status changes nothing but the indicator.
     */
    private void renameFile(FileEntry fileEntry, String newName) {
        FileSystemFactory.createProvider(this.getActivity(), this.serverInfo, new FileOperation() {
            public void execute(FileSystem provider, FileOperation.OperationStatus status, Object data) {
                try {
                    hideLoading();
                    if (status == FileOperation.OperationStatus.Successed) {
                        Toast.makeText(getActivity(), StringIds.renameSucceeded, 0).show();
                        refreshFolder();
                    } else if (status == FileOperation.OperationStatus.Failed) {
                        String msg = FolderListFragment.this.getString(StringIds.renameFailed);
                        if (data != null && data instanceof Exception) {
                            Exception ex = (Exception) data;
                            msg = ex.getMessage();
                        }

                        MediaTypes.showAlertText(getActivity(), FolderListFragment.this.getString(StringIds.error), msg);
                    }
                } catch (Exception e) {
                    showMessage(e.toString());
                }

            }
        }).setDisplayName(fileEntry, newName);
        this.showLoading();
    }

    private void setLayoutManager(LayoutManagerType layoutType) {
        // The grid's column count depends on device class and rotation. For rotation values 1 and
        // 3 the wider counts apply: a phone gets 5 columns instead of 3, and a tablet 6 instead of
        // 4. Any other layout type falls back to a linear list.
        int spanCount = 3;
        switch(layoutType) {
            case GRID_LAYOUT_MANAGER:
                Display display = ((WindowManager)this.getActivity().getSystemService("window")).getDefaultDisplay();
                if (FileUtils2.isTablet(this.getContext())) {
                    if (display.getRotation() != 1 && display.getRotation() != 3) {
                        spanCount = 4;
                    } else {
                        spanCount = 6;
                    }
                } else if (display.getRotation() != 1 && display.getRotation() != 3) {
                    spanCount = 3;
                } else {
                    spanCount = 5;
                }

                this.layoutManager = new GridLayoutManager(this.getActivity(), spanCount);
                this.layoutType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                this.layoutManager = new LinearLayoutManager(this.getActivity());
                this.layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                this.layoutManager = new LinearLayoutManager(this.getActivity());
                this.layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        // A new layout manager is made on every call, so the layout toggle and
        // onConfigurationChanged set the adapter again afterwards to rebind the rows.
        this.recyclerView.setLayoutManager(this.layoutManager);
    }

    /**
     * root is the sort header inflated in onActivityCreated and added to the adapter as a header.
     * It is passed on to sortBy so that the arrow labels in that same view are redrawn after each
     * sort.
     */
    private void setupToolbarButtons(final View root) {
        TextView sortNameBtn = (TextView)root.findViewById(ViewIds.sortByName);
        sortNameBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortBy(root, SortField.SortByName);
            }
        });
        TextView sortDateBtn = (TextView)root.findViewById(ViewIds.sortByDate);
        sortDateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortBy(root, SortField.SortByDate);
            }
        });
        TextView sortSizeBtn = (TextView)root.findViewById(ViewIds.sortBySize);
        sortSizeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortBy(root, SortField.SortBySize);
            }
        });
        TextView sortTypeBtn = (TextView)root.findViewById(ViewIds.sortByType);
        sortTypeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortBy(root, SortField.SortByType);
            }
        });
        // The toggle's icon shows the current layout: the list icon for linear and the grid icon
        // otherwise.
        final ImageButton viewChangeBtn = (ImageButton)root.findViewById(ViewIds.layoutToggle);
        if (this.layoutType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) {
            viewChangeBtn.setImageResource(DrawableIds.viewList);
        } else {
            viewChangeBtn.setImageResource(DrawableIds.viewGrid);
        }

        // Flipping the layout saves it to LAYOUT_TYPE, builds the matching layout manager and
        // switches the adapter's view mode. The adapter is then set again so every row is rebound
        // with the new item view.
        viewChangeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (layoutType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) {
                    layoutType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                    viewChangeBtn.setImageResource(DrawableIds.viewGrid);
                } else {
                    layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                    viewChangeBtn.setImageResource(DrawableIds.viewList);
                }

                AppPreferences.saveString("LAYOUT_TYPE", layoutType.toString());
                setLayoutManager(layoutType);
                adapter.setViewMode(layoutType);
                recyclerView.setAdapter(adapter);
            }
        });
    }

    /**
     * Shares files through a SEND_MULTIPLE chooser. Each file becomes a content URI built from the
     * package name plus ".provider" and the entry's normalized path. A single folder anywhere in
     * the list stops the whole share with a toast before any URI is built.
     */
    private void emailFiles(final List files) {
        Iterator var3 = files.iterator();

        while(var3.hasNext()) {
            FileEntry file = (FileEntry)var3.next();
            if (file.isFolder()) {
                Toast.makeText(this.getActivity(), StringIds.cannotSendFolders, 0).show();
                return;
            }
        }

        final Intent shareIntent = new Intent("android.intent.action.SEND_MULTIPLE");
        shareIntent.setType("*/*");
        shareIntent.addFlags(1);
        final ArrayList uris = new ArrayList();
        // Local entries are turned into URIs directly. An entry whose URI cannot be built is
        // skipped, and the rest are still shared.
        if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            Iterator var7 = files.iterator();

            while(var7.hasNext()) {
                FileEntry file = (FileEntry)var7.next();

                try {
                    MediaTypes.getMimeType(file.getName());
                    String authority = this.getActivity().getApplicationContext().getPackageName() + ".provider";
                    Uri.Builder uriBuilder = (new Uri.Builder()).scheme("content").authority(authority);
                    uriBuilder.path(file.getNormalizedPath());
                    Uri uri = uriBuilder.build();
                    uris.add(uri);
                } catch (Exception var12) {
                }
            }

            shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);

            try {
                // If no activity can handle the chooser, the noAppFound toast is shown instead.
                this.startActivity(Intent.createChooser(shareIntent, this.getString(StringIds.shareVia)));
            } catch (Exception var10) {
                Toast.makeText(this.getActivity(), this.getString(StringIds.noAppFound), 0).show();
            }
        } else {
            // Remote entries must be downloaded first, so the indicator is shown with its cancel
            // button. Only the entry at index 0 is then fetched into the cache by resolveFile on a
            // TaskRunner worker. onComplete hides the indicator and opens the chooser with
            // whatever URIs were collected.
            this.setLoadingVisible(true);
            if (files.size() > 0) {
                final FileEntry firstItem = (FileEntry)files.get(0);
                TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
                    public void doWork() {
                        FileEntry resolveFile = FolderListFragment.this.resolveFile(firstItem);

                        try {
                            String authority = FolderListFragment.this.getActivity().getApplicationContext().getPackageName() + ".provider";
                            Uri uri = (new Uri.Builder()).scheme("content").authority(authority).path(resolveFile.getNormalizedPath()).build();
                            uris.add(uri);
                        } catch (Exception ignored) {

                        }

                    }

                    public void onComplete() {
                        hideLoading();
                        shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);

                        try {
                            startActivity(Intent.createChooser(shareIntent, "Send mail..."));
                        } catch (Exception var2) {
                            Toast.makeText(getActivity(), getActivity().getString(StringIds.noAppFound), 0).show();
                        }

                    }
                });
            }
        }

    }

    /**
     * Used on API 30 and above when all-files access is missing. Granting sets refreshOnResume
     * first, so the folder reloads when the user comes back. The app-specific settings screen,
     * addressed by a package URI, is tried first; if starting it throws, the general
     * all-files-access screen is opened instead.
     */
    private void showAllFilesAccessDialog() {
        (new AlertDialog.Builder(this.getContext())).setTitle(StringIds.permissionRequired).setMessage(StringIds.allFilesAccessMessage).setPositiveButton(StringIds.grantAccess, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                refreshOnResume = true;

                try {
                    Intent permissionIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    permissionIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    permissionIntent.addFlags(268435456);
                    startActivity(permissionIntent);
                } catch (Exception var4) {
                    Intent permissionIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                    permissionIntent.addFlags(268435456);
                    startActivity(permissionIntent);
                }

            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Menu for folders that isCameraRollFolder accepts, offering backup start or stop, backup
     * settings, rename and move. The backup entry depends on the stored BackupRecord for the
     * folder. With no record it leads to a setup prompt, a Running record offers stop, and any
     * other status offers start.
     */
    private void showFileMenu(final FileEntry entry) {
        final ActionGridDialog menuDialog = new ActionGridDialog();
        ActionGridDialog.GridItem item1 = new ActionGridDialog.GridItem();
        final BackupRecord backupRecord = BackupRecordDao.getInstance().findRecord(entry);
        if (backupRecord != null) {
            // The stored record is given this connection and the folder entry before any backup
            // task can use it.
            backupRecord.serverEntry = this.serverInfo;
            backupRecord.localFolder = entry;
            if (BackupRecord.BackupStatus.Running.equals(backupRecord.status)) {
                item1.setup(this.getString(StringIds.backup), DrawableIds.stop, new View.OnClickListener() {
                    public void onClick(View v) {
                        cancelBackupTask(backupRecord);
                        menuDialog.dismiss();
                    }
                });
            } else {
                item1.setup(this.getString(StringIds.backup), DrawableIds.start, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Starting a backup is limited to the paid version. Otherwise the upgrade
                        // dialog is shown, and the menu closes either way.
                        PurchaseHelper helper = new PurchaseHelper(getActivity());
                        if (!helper.isPaidVersion()) {
                            helper.showUpgradeDialog();
                        } else {
                            startBackupTask(backupRecord);
                        }

                        menuDialog.dismiss();
                    }
                });
            }
        } else {
            item1.setup(this.getString(StringIds.backup), DrawableIds.start, new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.dismiss();
                    (new AlertDialog.Builder(getContext())).setTitle(StringIds.backupNotConfigured).setMessage(StringIds.backupNotConfiguredMessage).setPositiveButton(StringIds.setUp, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BackupInfoDialog backupSettings = new BackupInfoDialog();
                            backupSettings.setFolder(entry);
                            backupSettings.show(FolderListFragment.this.getParentFragmentManager(), "BackupSettingsFragment");
                        }
                    }).setNegativeButton(StringIds.cancel, (DialogInterface.OnClickListener)null).create().show();
                }
            });
        }

        menuDialog.addItem(item1);
        ActionGridDialog.GridItem i11 = new ActionGridDialog.GridItem();
        i11.setup(this.getString(StringIds.backupSettings), DrawableIds.settings, new View.OnClickListener() {
            public void onClick(View v) {
                BackupInfoDialog backupSettings = new BackupInfoDialog();
                backupSettings.setFolder(entry);
                backupSettings.show(FolderListFragment.this.getParentFragmentManager(), "BackupSettingsFragment");
                menuDialog.dismiss();
            }
        });
        menuDialog.addItem(i11);
        ActionGridDialog.GridItem item2 = new ActionGridDialog.GridItem();
        item2.setup(this.getResources().getString(StringIds.rename), DrawableIds.rename, new View.OnClickListener() {
            public void onClick(View v) {
                FolderListFragment.this.showRenameDialog(entry);
                menuDialog.dismiss();
            }
        });
        menuDialog.addItem(item2);
        ActionGridDialog.GridItem item3 = new ActionGridDialog.GridItem();
        item3.setup(this.getString(StringIds.move), DrawableIds.move, new View.OnClickListener() {
            public void onClick(View v) {
                menuDialog.dismiss();
                List selectedItems = new ArrayList();
                selectedItems.add(entry);
                moveChooser(selectedItems);
            }
        });
        menuDialog.addItem(item3);
        menuDialog.show(this.getParentFragmentManager(), "PopupMenuFragment");
    }

    /**
     * Sync details are attached only for folders that isDownloaded accepts, that is, synced
     * folders listed directly in the sync root.
     */
    private void showFileInfo(final FileEntry fileEntry) {
        FileInfoDialog infoFragment = new FileInfoDialog();
        infoFragment.setAccount(this.serverInfo);
        infoFragment.setFile(fileEntry);
        if (this.isDownloaded(fileEntry)) {
            infoFragment.setSyncInfo(SyncInfoStore.getInstance().findByLocalPath(this.serverInfo, fileEntry));
        }

        infoFragment.show(this.getParentFragmentManager(), "FileInfoFragment");
    }

    // visible == true also shows the cancel button next to the progress indicator
    void setLoadingVisible(boolean visible) {
        // loadingCancelled is reset to false whenever the indicator is shown and set to true by
        // the cancel button, and resolveFile returns null while it is set. The visibility change
        // goes through runOnUiThread, so it is valid from any thread.
        if (this.getView() != null) {
            this.loadingCancelled = false;
            final View loadingView = this.getView().findViewById(ViewIds.loadingView);
            ImageButton cancelButton = (ImageButton)this.getView().findViewById(ViewIds.cancelLoading);
            if (visible) {
                // Clearing currentTask here means the cancel button can only reach a provider that
                // resolveFile creates after this indicator was shown.
                this.currentTask = null;
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MediaTypes.logDebug("Cancel Loading...");
                        // Cancelling stops the provider that resolveFile stored last. It also sets
                        // the flag, so a download that finishes afterwards is discarded by
                        // resolveFile.
                        if (currentTask != null) {
                            currentTask.cancel();
                        }
                        loadingCancelled = true;
                        hideLoading();
                    }
                });
            } else {
                // Without the cancel button, the indicator from showLoading cannot be dismissed by
                // the user; only hideLoading removes it.
                cancelButton.setVisibility(View.GONE);
                cancelButton.setOnClickListener((View.OnClickListener)null);
            }

            // The visibility change is posted with runOnUiThread, and bringToFront keeps the
            // indicator above the list and its headers.
            if (loadingView != null && loadingView.getVisibility() != 0) {
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        loadingView.setVisibility(View.VISIBLE);
                        loadingView.bringToFront();
                    }
                });
            }
        }

    }

    private void chooseCopyDestination(final List items) {
        // An empty list only shows the noItemsSelected toast, and no picker opens.
        if (items.size() > 0) {
            // On API 30 and above, local connections pick the copy target through
            // StorageSourceFragment with camera roll and favorites hidden. Every other
            // case uses a ServerListDialog rooted at this connection's root.
            if (Build.VERSION.SDK_INT >= 30 && this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                StorageSourceFragment selectSourceFragment = new StorageSourceFragment();
                selectSourceFragment.title = this.getString(StringIds.copyTo);
                selectSourceFragment.showCameraRoll = false;
                selectSourceFragment.showFavorites = false;
                selectSourceFragment.setConnectionCallback(new ServerListDialog.ConnectListener() {
                    public void onConnect(ServerConnection account, FileEntry destFolder) {
                        FolderListFragment.this.checkAndCopy(items, account, destFolder);
                    }
                });
                selectSourceFragment.show(this.getParentFragmentManager(), "LocationPickerFragment");
                return;
            }

            ServerListDialog destinationFragment = new ServerListDialog();
            destinationFragment.setConnection(this.serverInfo);
            // The picker's starting folder comes from a provider made without a callback;
            // getRoot().data is cast straight to FileEntry.
            FileSystem provider = FileSystemFactory.createProvider(this.getActivity(), this.serverInfo, (FileOperation)null);
            FileEntry _root = (FileEntry)provider.getRoot().data;
            destinationFragment.setServer(_root);
            destinationFragment.setTitle2(this.getString(StringIds.copyTo));
            destinationFragment.setListener(new ServerListDialog.ConnectListener() {
                public void onConnect(ServerConnection account, FileEntry destFolder) {
                    FolderListFragment.this.checkAndCopy(items, account, destFolder);
                }
            });
            destinationFragment.show(this.getParentFragmentManager(), "FolderPickerFragment");
        } else {
            Toast.makeText(this.getActivity(), StringIds.noItemsSelected, 0).show();
        }

    }

    /**
     * Shown by loadFolder's callback when the provider fails with
     * ShellFileProvider.RootDeniedException. The dialog has only an OK button.
     */
    private void showPermissionDeniedDialog() {
        (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.rootAccessTitle).setMessage(this.getResources().getString(StringIds.rootAccessMessage)).setNegativeButton(StringIds.ok, (DialogInterface.OnClickListener)null).create().show();
    }

    /**
     * Builds the per-entry action grid. Items are added in a fixed order, and several are
     * conditional: rename and copy are left out for synced folders that isDownloaded reports,
     * duplicate needs isSmallFile, and extract or compress plus nearby need a local connection.
     * Save-to-device needs a remote connection; open-with, share and open-as-text need a file;
     * play needs audio or video; and sync needs canModifyLocal. Favorite, move, info and delete
     * are always present.
     */
    private void showItemMenu(final FileEntry entry) {
        final ActionGridDialog menuDialog = new ActionGridDialog();
        if (!this.isDownloaded(entry)) {
            ActionGridDialog.GridItem renameItem = new ActionGridDialog.GridItem();
            renameItem.setup(this.getResources().getString(StringIds.rename), DrawableIds.rename, new View.OnClickListener() {
                public void onClick(View v) {
                    FolderListFragment.this.showRenameDialog(entry);
                    menuDialog.dismiss();
                }
            });
            menuDialog.addItem(renameItem);
        }

        final ActionGridDialog.GridItem item1 = new ActionGridDialog.GridItem();
        String itemTitle;
        int imageId;
        if (FavoritesDao.isFavorite(entry)) {
            imageId = DrawableIds.favoriteOn;
            itemTitle = this.getResources().getString(StringIds.removeFavorite);
        } else {
            imageId = DrawableIds.favoriteOff;
            itemTitle = this.getResources().getString(StringIds.addFavorite);
        }

        // Tapping the favorite item flips the stored favorite and updates the item's icon through
        // setCount and its title in place. It then refreshes the grid and closes the menu only
        // after a one-second sleep on a worker, so the changed icon stays visible briefly.
        item1.setup(itemTitle, imageId, new View.OnClickListener() {
            public void onClick(View v) {
                if (FavoritesDao.isFavorite(entry)) {
                    FavoritesDao.removeFavorite(entry);
                    item1.setCount(DrawableIds.favoriteOff);
                    item1.setTitle(FolderListFragment.this.getResources().getString(StringIds.addFavorite));
                } else {
                    FavoritesDao.addFavorite(entry);
                    item1.setCount(DrawableIds.favoriteOn);
                    item1.setTitle(FolderListFragment.this.getResources().getString(StringIds.removeFavorite));
                }

                menuDialog.refresh();
                TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
                    public void doWork() {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception var2) {
                        }

                    }

                    public void onComplete() {
                        menuDialog.dismiss();
                    }
                });
            }
        });
        menuDialog.addItem(item1);
        if (this.isSmallFile(entry)) {
            ActionGridDialog.GridItem duplicateItem = new ActionGridDialog.GridItem();
            duplicateItem.setup(this.getResources().getString(StringIds.duplicate), DrawableIds.duplicate, new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.dismiss();
                    // The size check runs again at tap time, before duplicateFile is called.
                    if (isSmallFile(entry)) {
                        duplicateFile(entry);
                    }

                }
            });
            menuDialog.addItem(duplicateItem);
        }

        ActionGridDialog.GridItem item;
        if (this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            // On a local connection an archive gets Extract, handled by
            // FileActions.showExtractMenu with a one-entry list. Every other entry gets Compress,
            // through the same name dialog as the selection bar.
            if (MediaTypes.isArchive(entry.getName())) {
                item = new ActionGridDialog.GridItem();
                item.setup(this.getResources().getString(StringIds.extract), DrawableIds.extract, new View.OnClickListener() {
                    public void onClick(View v) {
                        menuDialog.dismiss();
                        List selectedItems = new ArrayList();
                        selectedItems.add(entry);
                        FileActions fileActions = new FileActions(FolderListFragment.this, FolderListFragment.this.serverInfo, FolderListFragment.this.currentFolder, selectedItems);
                        fileActions.showExtractMenu(entry);
                    }
                });
                menuDialog.addItem(item);
            } else {
                item = new ActionGridDialog.GridItem();
                item.setup(this.getResources().getString(StringIds.compress), DrawableIds.compress, new View.OnClickListener() {
                    public void onClick(View v) {
                        menuDialog.dismiss();
                        List selectedItems = new ArrayList();
                        selectedItems.add(entry);
                        FolderListFragment.this.showZipDialog(selectedItems);
                    }
                });
                menuDialog.addItem(item);
            }

            item = new ActionGridDialog.GridItem();
            item.setup(this.getResources().getString(StringIds.nearbyShare), DrawableIds.nearby, new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.dismiss();
                    List selectedItems = new ArrayList();
                    selectedItems.add(entry);
                    FolderListFragment.this.shareViaNearby(selectedItems);
                }
            });
            menuDialog.addItem(item);
        } else {
            item = new ActionGridDialog.GridItem();
            item.setup(this.getResources().getString(StringIds.saveToDevice), DrawableIds.download, new View.OnClickListener() {
                public void onClick(View v) {
                    // Saving to the device needs storage rights first. On API 30 and above,
                    // missing all-files access opens the explanation dialog; below that, a missing
                    // write permission triggers a permission request with code 2305. Both paths
                    // return with the menu still open, and only a granted state reaches
                    // createLocalItems.
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (!Environment.isExternalStorageManager()) {
                            FolderListFragment.this.showAllFilesAccessDialog();
                            return;
                        }
                    } else if (ContextCompat.checkSelfPermission(FolderListFragment.this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        ActivityCompat.requestPermissions(FolderListFragment.this.getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 2305);
                        return;
                    }

                    List selectedItems = new ArrayList();
                    selectedItems.add(entry);
                    FolderListFragment.this.createLocalItems(selectedItems);
                    menuDialog.dismiss();
                }
            });
            menuDialog.addItem(item);
        }

        item = new ActionGridDialog.GridItem();
        item.setup(this.getString(StringIds.move), DrawableIds.move, new View.OnClickListener() {
            public void onClick(View v) {
                menuDialog.dismiss();
                List selectedItems = new ArrayList();
                selectedItems.add(entry);
                FolderListFragment.this.moveChooser(selectedItems);
            }
        });
        menuDialog.addItem(item);
        if (!this.isDownloaded(entry)) {
            item = new ActionGridDialog.GridItem();
            item.setup(this.getString(StringIds.copyTo), DrawableIds.copy, new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.dismiss();
                    List selectedItems = new ArrayList();
                    selectedItems.add(entry);
                    FolderListFragment.this.chooseCopyDestination(selectedItems);
                }
            });
            menuDialog.addItem(item);
        }

        if (!entry.isFolder()) {
            item = new ActionGridDialog.GridItem();
            item.setup(this.getResources().getString(StringIds.openWith), DrawableIds.openWith, new OpenWithClickListener(this, menuDialog, entry));
            menuDialog.addItem(item);
            item = new ActionGridDialog.GridItem();
            item.setup(this.getResources().getString(StringIds.shareFile), DrawableIds.share, new ShareFileClickListener(this, menuDialog, entry));
            menuDialog.addItem(item);
            item = new ActionGridDialog.GridItem();
            item.setup(this.getResources().getString(StringIds.openAsText), DrawableIds.openAsText, new OpenAsTextClickListener(this, menuDialog, entry));
            menuDialog.addItem(item);
        }

        if (MediaTypes.isVideo(entry.getName()) || MediaTypes.isAudio(entry.getName())) {
            item = new ActionGridDialog.GridItem();
            item.setup(this.getResources().getString(StringIds.play), DrawableIds.play, new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.dismiss();
                    // Playing stops MusicService first. Local media is opened in an external app,
                    // while remote media is streamed by FileActions, which gets a null list here.
                    Intent i = new Intent(FolderListFragment.this.getActivity(), MusicService.class);
                    FolderListFragment.this.getActivity().stopService(i);
                    FileActions fileActions = new FileActions(FolderListFragment.this, FolderListFragment.this.serverInfo, FolderListFragment.this.currentFolder, (List)null);
                    if (FolderListFragment.this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                        fileActions.openExternally(entry);
                    } else {
                        fileActions.playStreamedMedia(entry);
                    }

                }
            });
            menuDialog.addItem(item);
        }

        // The sync entry appears only for entries that canModifyLocal accepts; addSyncItem then
        // chooses between start and stop.
        if (this.canModifyLocal(entry)) {
            this.addSyncItem(entry, menuDialog);
        }

        item = new ActionGridDialog.GridItem();
        item.setup(this.getResources().getString(StringIds.info), DrawableIds.info, new View.OnClickListener() {
            public void onClick(View v) {
                menuDialog.dismiss();
                FolderListFragment.this.showFileInfo(entry);
            }
        });
        menuDialog.addItem(item);
        item = new ActionGridDialog.GridItem();
        item.setup(this.getResources().getString(StringIds.delete), DrawableIds.delete, new View.OnClickListener() {
            public void onClick(View v) {
                // Delete wraps the entry in a one-element list and goes through the same
                // confirmation as a multi-selection.
                List selectedItems = new ArrayList();
                selectedItems.add(entry);
                showDeleteDialog(selectedItems);
                menuDialog.dismiss();
            }
        });
        menuDialog.addItem(item);
        menuDialog.show(this.getParentFragmentManager(), "PopupMenuFragment");
    }

    private void showRenameDialog(final FileEntry fileEntry) {
        View dialogView = LayoutInflater.from(this.getActivity()).inflate(LayoutIds2.fileNameDialog, (ViewGroup)null);
        final EditText name = (EditText)dialogView.findViewById(ViewIds.nameEdit);
        final EditText ext = (EditText)dialogView.findViewById(ViewIds.extensionEdit);
        // A folder name is edited whole, with the extension field hidden. A file name is split
        // with FilenameUtils, so "report.v2.pdf" shows "report.v2" and "pdf".
        if (fileEntry.isFolder()) {
            name.setText(fileEntry.getName());
            name.setHint(StringIds.folderNameHint);
            ext.setVisibility(View.GONE);
        } else {
            name.setText(FilenameUtils.getBaseName(fileEntry.getName()));
            name.setHint(StringIds.fileNameHint);
            ext.setText(FilenameUtils.getExtension(fileEntry.getName()));
            ext.setHint(StringIds.extensionHint);
        }

        // Files are edited as a base name plus an extension, e.g. "notes" and "txt" give
        // "notes.txt". An empty extension gives a name without a dot, and an empty name is
        // ignored.
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.renameTitle).setView(dialogView).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newName;
                if (fileEntry.isFolder()) {
                    newName = name.getText().toString();
                } else {
                    newName = name.getText().toString();
                    String newExt = ext.getText().toString();
                    if (!MediaTypes.isEmpty(newName) && !MediaTypes.isEmpty(newExt)) {
                        newName = newName + "." + newExt;
                    }
                }

                if (!MediaTypes.isEmpty(newName)) {
                    renameFile(fileEntry, newName);
                }

            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        // The whole name is preselected, so typing replaces it.
        Selection.setSelection(name.getText(), 0, name.getText().length());
        // The dialog window's soft input mode is changed once the name field gains focus, not when
        // the dialog is built.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(5);
                }

            }
        });
        dialog.show();
    }

    /**
     * Shown when a load fails with provider error code 12001. Grant opens the system document-tree
     * picker with request code 42, which onActivityResult handles. The help button opens a page on
     * the app's website, and a failure to open it is ignored.
     */
    private void showSafTreeDialog() {
        (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.permissionRequired).setMessage(StringIds.sdCardAccessMessage).setPositiveButton(StringIds.grantAccess, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                startActivityForResult(i, 42);
            }
        }).setNegativeButton(StringIds.notNow, (DialogInterface.OnClickListener)null).setNeutralButton(StringIds.help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(FileUtils2.getWebsiteUrl(getActivity()) + "/fileexplorer/androidhelp/help_android.php?section=sdcard");

                try {
                    FolderListFragment.this.getActivity().startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Exception var5) {
                }

            }
        }).create().show();
    }

    /**
     * Shown for provider error code 11000. Trusting stores TRUSTED_SERVER as "true" in the
     * connection options, saves the connection through ServerStore and reloads, so the next load
     * runs with that option set.
     */
    private void showTrustServerDialog() {
        (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.trustServerTitle).setMessage(StringIds.trustServerMessage).setPositiveButton(StringIds.trust, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                serverInfo.getOptions().put("TRUSTED_SERVER", "true");
                ServerStore.updateServer(serverInfo);
                refreshFolder();
            }
        }).setNegativeButton(StringIds.notNow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    // uploads the given local file into the current folder
    private boolean checkFileExists(FileEntry file) {
        FileSystem httpClient = FileSystemFactory.createProvider(this.getActivity(), this.serverInfo, (FileOperation)null);
        // moveFileWithListener gets no listener, and its OperationResult is read at once, so this
        // call returns only with the provider's outcome. duplicateFile calls it from a TaskRunner
        // worker.
        OperationResult task = httpClient.moveFileWithListener(file, this.currentFolder, null);
        return task.success;
    }

    // downloads the remote file into the local cache; null on failure or when cancelled
    FileEntry resolveFile(final FileEntry fileEntry) {
        // Storing the provider in currentTask before the copy lets the cancel button and onDestroy
        // reach it while copyFile runs. toCachePath names the local cache entry, which is also
        // what a successful call returns; emailFiles and duplicateFile call this from worker
        // threads.
        this.currentTask = FileSystemFactory.createProvider(this.getActivity(), serverInfo, (FileOperation)null);
        FileEntry tempFile = FileSystemFactory.toCachePath(fileEntry, serverInfo);
        boolean ready = this.currentTask.canMove(fileEntry, tempFile) ? this.currentTask.copyFile(fileEntry, tempFile, null).success : true;
        // A completed download is still dropped if the cancel button was pressed in the meantime.
        // When canMove is false, the cached copy is used as it is. Callers treat null as
        // nothing to do.
        if (ready && !this.loadingCancelled) {
            return tempFile;
        }
        return null;
    }

    /**
     * Three ways to duplicate, chosen by protocol type; each time the copy is named by
     * uniqueFileName and placed beside the original. Local files are copied with commons-io, and
     * external storage goes through SafFileProvider. Any other connection downloads the file,
     * copies it in the cache and moves that copy into the current folder through checkFileExists.
     */
    private void duplicateFile(final FileEntry fileEntry) {
        if (this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            String newName = this.uniqueFileName(fileEntry);
            // The new path keeps the source directory: FilenameUtils.getFullPath of
            // "/sd/docs/a.txt" is "/sd/docs/", and concat with "a_1.txt" gives "/sd/docs/a_1.txt".
            String newPath = FilenameUtils.concat(FilenameUtils.getFullPath(fileEntry.getNormalizedPath()), newName);
            File destFile = new File(newPath);
            File srcFile = new File(fileEntry.getNormalizedPath());
            try {
                FileUtils.copyFile(srcFile, destFile);
                this.refreshFolder();
            } catch (IOException e) {
                MediaTypes.showAlertText(this.getActivity(), this.getResources().getString(StringIds.error), e.getMessage());
            }
            return;
        }

        if (this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage) {
            FileEntry copy = new FileEntry();
            copy.setFolder(false);
            copy.setParent(fileEntry.getParent());
            copy.setName(this.uniqueFileName(fileEntry));
            // The copy's path is the parent's normalized path with the new name appended directly;
            // no separator is added here.
            copy.setPath(fileEntry.getParent().getNormalizedPath() + copy.getName());
            SafFileProvider provider = new SafFileProvider();
            provider.setServer(this.serverInfo);
            provider.setContext(this.getActivity());
            if (!provider.copyFile(fileEntry, copy)) {
                MediaTypes.showAlertText(this.getActivity(), this.getResources().getString(StringIds.error), this.getActivity().getResources().getString(StringIds.duplicateFailed));
                return;
            }

            this.refreshFolder();
            return;
        }

        // The download, copy and upload run on a TaskRunner worker under the cancellable
        // indicator. onComplete reloads only when checkFileExists reported success. A null from
        // resolveFile or a failed local copy leaves uploaded false.
        this.setLoadingVisible(true);
        TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
            private boolean uploaded = false;

            public void onComplete() {
                hideLoading();
                if (this.uploaded) {
                    refreshFolder();
                }
            }

            public void doWork() {
                FileEntry localCopy = resolveFile(fileEntry);
                if (localCopy != null) {
                    // uniqueFileName checks against the remote listing in files, not the cache
                    // directory, so the cached copy gets a name that is free in the folder it will
                    // be moved into.
                    String newName = uniqueFileName(localCopy);
                    String newPath = FilenameUtils.concat(FilenameUtils.getFullPath(localCopy.getNormalizedPath()), newName);
                    File destFile = new File(newPath);
                    File srcFile = new File(localCopy.getNormalizedPath());
                    try {
                        FileUtils.copyFile(srcFile, destFile);
                    } catch (IOException e) {
                        return;
                    }

                    localCopy.setName(newName);
                    localCopy.setPath(newPath);
                    this.uploaded = checkFileExists(localCopy);
                }
            }
        });
    }

    /**
     * Copy queues a TransferTask on the shared TransferManager, with the progress dialog
     * registered as a listener.
     */
    private void startCopyTask(ServerConnection sourceServer, ServerConnection account, List files, FileEntry parent, boolean isNewSelect) {
        TransferProgressDialog progress = new TransferProgressDialog(this.getActivity());
        TransferTask task = new TransferTask(this.getContext(), sourceServer, files, account, parent);
        TransferManager manager = TransferManager.getInstance();
        manager.setProgressDialog(progress);
        manager.addItem(task);
        manager.resumeQueue();
        progress.show();
    }

    private void checkAndMove(List items, ServerConnection account, FileEntry parent) {
        boolean samePlace = this.currentFolder.getNormalizedPath().equals(parent.getNormalizedPath());
        boolean add_image = true;
        // Moving into the same folder on the same connection is refused with the subfolder error.
        // Otherwise, the folders moved are checked against the destination by path prefix: moving
        // /a/ into /a/b/ is refused. OneDrive, Box and Google Drive compare the destination's
        // ancestor entries instead of paths.
        if (!samePlace || account == null || this.serverInfo == null || !account.getUuid().equals(this.serverInfo.getUuid())) {
            add_image = false;
            Iterator var5 = items.iterator();

            while(var5.hasNext()) {
                FileEntry file = (FileEntry)var5.next();
                // Only folders are checked, and only when both connections use the same protocol
                // type; files and moves across protocol types pass straight on to startTransfer.
                if (file.isFolder() && this.serverInfo.getProtocolType() == account.getProtocolType()) {
                    if (account.getProtocolType() != ProtocolType.ProtocolTypeOneDrive && account.getProtocolType() != ProtocolType.ProtocolTypeBox && account.getProtocolType() != ProtocolType.ProtocolTypeGoogleDrive) {
                        String destPath = parent.getNormalizedPath();
                        String srcPath = file.getNormalizedPath();
                        if (destPath != null && destPath.startsWith(srcPath)) {
                            add_image = true;
                            break;
                        }
                    } else {
                        // For these three protocol types the walk starts at the destination's
                        // parent and goes up. For example, moving folder X into X/Y finds X as Y's
                        // parent and refuses.
                        for(FileEntry _parent = parent.getParent(); _parent != null; _parent = _parent.getParent()) {
                            String currentPath = _parent.getNormalizedPath();
                            if (currentPath != null && currentPath.equals(file.getNormalizedPath())) {
                                add_image = true;
                                break;
                            }
                        }

                        if (add_image) {
                            break;
                        }
                    }
                }
            }
        }

        if (add_image) {
            MediaTypes.showAlert(this.getActivity(), StringIds.error, StringIds.cannotMoveIntoSubfolder);
        } else {
            // The current connection is passed as the source, and startTransfer refuses any move
            // whose destination connection differs from it.
            this.startTransfer(this.serverInfo, account, items, parent);
        }
    }

    /**
     * Tries base_1.ext, base_2.ext and so on up to base_9999.ext against the names in files, and
     * returns the first one no entry uses. For example, "photo.jpg" with "photo_1.jpg" listed
     * gives "photo_2.jpg". If all 9999 are taken, the original name comes back unchanged.
     */
    private String uniqueFileName(FileEntry fileEntry) {
        String name = FilenameUtils.getBaseName(fileEntry.getName());
        String ext = FilenameUtils.getExtension(fileEntry.getName());
        String uniqueName = fileEntry.getName();

        for(int sub = 1; sub < 10000; ++sub) {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append("_").append(sub).append(".").append(ext);
            boolean hit = false;
            Iterator var7 = this.files.iterator();

            while(var7.hasNext()) {
                FileEntry file = (FileEntry)var7.next();
                if (sb.toString().equals(file.getName())) {
                    hit = true;
                    break;
                }
            }

            if (!hit) {
                uniqueName = sb.toString();
                break;
            }
        }

        return uniqueName;
    }

    /**
     * True only on the "Local~CameraRoll" connection, for a folder whose parent directory is the
     * camera roll root from StorageLocations. Such folders get the backup menu instead of the item
     * menu.
     */
    private boolean isCameraRollFolder(FileEntry fileEntry) {
        if ("Local~CameraRoll".equals(this.serverInfo.getUuid()) && fileEntry.isFolder()) {
            Map map = StorageLocations.getStorageRoots(this.getContext());
            File localF = (File)map.get("Local~CameraRoll");
            if (localF != null && localF.equals((new File(fileEntry.getNormalizedPath())).getParentFile())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A local folder counts as downloaded only when the folder being shown is the sync root itself
     * and SyncInfoStore has a record for that entry. The root path gets a trailing slash before it
     * is compared as a string with currentFolder's normalized path.
     */
    private boolean isDownloaded(final FileEntry fileEntry) {
        if (this.serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeLocal) && fileEntry.isFolder()) {
            String rootFolder = SyncUtils.getSyncFolderPath();
            if (!rootFolder.endsWith("/")) {
                rootFolder = rootFolder + "/";
            }

            if (rootFolder.equals(this.currentFolder.getNormalizedPath())) {
                SyncInfo syncInfo = SyncInfoStore.getInstance().findByLocalPath(this.serverInfo, fileEntry);
                if (syncInfo != null) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateBreadcrumb() {
        // Posted to the RecyclerView because the breadcrumb is an adapter header: when that header
        // is not attached, findViewById returns null and nothing is drawn.
        this.recyclerView.post(new Runnable() {
            public void run() {
                final HorizontalScrollView scrollView = (HorizontalScrollView)recyclerView.findViewById(ViewIds.breadcrumbScroll);
                if (scrollView == null) {
                    return;
                }

                scrollView.setSmoothScrollingEnabled(true);
                ViewGroup container = (ViewGroup)scrollView.findViewById(ViewIds.breadcrumbContainer);
                List path = new LinkedList<>();
                // Walking getParent and inserting at index 0 gives root-first order, so folder c
                // with parents b and a yields a, b, c. This depends on the parent links that
                // onFileTaskResult sets on every listed entry.
                for (FileEntry folder = currentFolder; folder != null; folder = folder.getParent()) {
                    path.add(0, folder);
                }

                container.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View homeView = inflater.inflate(LayoutIds2.breadcrumbItem, null);
                TextView homeText = (TextView)homeView.findViewById(ViewIds.breadcrumbText);
                homeText.setText(StringIds.home);
                homeText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Home pops to the "Home" back stack entry. With no flags, the named entry
                        // itself stays and everything above it is removed.
                        getParentFragmentManager().popBackStack("Home", 0);
                    }
                });
                container.addView(homeView);
                for (final FileEntry folder : (List<FileEntry>)path) {
                    View itemView = inflater.inflate(LayoutIds2.breadcrumbItem, null);
                    TextView itemText = (TextView)itemView.findViewById(ViewIds.breadcrumbText);
                    itemText.setText(folder.getName());
                    itemText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (selectionMode) {
                                clearSelectionMode();
                            }

                            // Each crumb pops to the entry that openFolder named after that
                            // folder, clearing any selection first. The crumb for the current
                            // folder leaves the stack as it is.
                            getParentFragmentManager().popBackStack(FileUtils2.getFullName(folder), 0);
                        }
                    });
                    container.addView(itemView);
                }

                // The final scroll is posted again, so it runs after the new crumbs have been laid
                // out.
                container.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(66);
                    }
                });
            }
        });
    }

    /**
     * A sync pair is looked up by local path on a local connection and by remote folder otherwise.
     * When none exists, a new Initialized SyncInfo is prepared but not yet saved. It pairs the
     * entry with a fresh, uniquely named folder inside the sync root on the
     * "Local~InternalStorage" connection.
     */
    private void addSyncItem(final FileEntry entry, final ActionGridDialog menuDialog) {
        ActionGridDialog.GridItem syncItem = new ActionGridDialog.GridItem();
        final SyncInfoStore store = SyncInfoStore.getInstance();
        SyncInfo syncInfo;
        if (this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            syncInfo = store.findByLocalPath(this.serverInfo, entry);
        } else {
            syncInfo = store.findByRemote(this.serverInfo, entry);
        }

        if (syncInfo == null) {
            File localFolder = FileHelper.uniqueFile(new File(SyncUtils.getSyncFolderPath()), entry.getName());
            syncInfo = new SyncInfo();
            syncInfo.status = SyncInfo.Status.Initialized;
            syncInfo.remoteFolder = entry;
            syncInfo.remoteServer = this.serverInfo;
            syncInfo.localFolder = FileEntry.createLocal(localFolder.getPath(), Boolean.TRUE);
            syncInfo.localServer = ServerStore.getServer("Local~InternalStorage");
        }

        SyncInfo.Status status = syncInfo.status;
        // Waiting and Running pairs get a stop item, and every other status gets a start item.
        if (status != SyncInfo.Status.Waiting && status != SyncInfo.Status.Running) {
            final SyncInfo pendingInfo = syncInfo;
            syncItem.setup(this.getString(StringIds.syncFolder), DrawableIds.start, new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.dismiss();
                    PurchaseHelper helper = new PurchaseHelper(getActivity());
                    if (!helper.isPaidVersion()) {
                        helper.showUpgradeDialog();
                        return;
                    }

                    // Starting is paid-only. The local folder is created if it is missing. A pair
                    // without a syncId gets a random UUID and is inserted, while an existing pair
                    // is reset to Initialized before a SyncTask is queued.
                    File localDir = new File(pendingInfo.localFolder.getNormalizedPath());
                    if (!localDir.exists()) {
                        localDir.mkdirs();
                    }

                    if (pendingInfo.syncId == null) {
                        pendingInfo.syncId = UUID.randomUUID().toString();
                        store.insert(pendingInfo);
                    } else {
                        store.updateStatus(SyncInfo.Status.Initialized, pendingInfo);
                    }

                    TransferProgressDialog progress = new TransferProgressDialog(getContext());
                    SyncTask task = new SyncTask(getContext(), pendingInfo);
                    TransferManager manager = TransferManager.getInstance();
                    manager.setProgressDialog(progress);
                    manager.addItem(task);
                    manager.resumeQueue();
                    progress.show();
                }
            });
        } else {
            final SyncInfo runningInfo = syncInfo;
            syncItem.setup(this.getString(StringIds.syncFolder), DrawableIds.stop, new View.OnClickListener() {
                public void onClick(View v) {
                    TransferManager manager = TransferManager.getInstance();
                    // Stopping cancels the first queued SyncTask with the same syncId; if none
                    // matches, the menu just closes.
                    for (TransferItem task : (List<TransferItem>)manager.getItems()) {
                        if (task instanceof SyncTask && ((SyncTask)task).getTaskInfo().syncId.equals(runningInfo.syncId)) {
                            manager.cancelItem(task);
                            break;
                        }
                    }

                    menuDialog.dismiss();
                }
            });
        }

        menuDialog.addItem(syncItem);
    }

    private void showBottomBar() {
        // The selection bar is inflated into its container anew after removeAllViews, so repeated
        // calls do not stack bars. Copy is hidden on MediaStore connections, and the button with
        // the delete id leads to showOverflowMenu. The More popup with share, nearby and compress
        // exists only on local connections.
        final ViewGroup bottomLayout = (ViewGroup)this.getView().findViewById(ViewIds.selectionBarContainer);
        bottomLayout.removeAllViews();
        bottomLayout.setVisibility(View.VISIBLE);
        View view = LayoutInflater.from(this.getActivity()).inflate(LayoutIds2.selectionBar, bottomLayout);
        bottomLayout.findViewById(ViewIds.moveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List files = adapter.getSelectedList();
                moveChooser(files);
            }
        });
        View view2 = bottomLayout.findViewById(ViewIds.copyButton);
        view2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List files = adapter.getSelectedList();
                chooseCopyDestination(files);
            }
        });
        if (ProtocolType.ProtocolTypeMediaStore.equals(serverInfo.getProtocolType())) {
            view2.setVisibility(View.GONE);
        }

        ProtocolType.ProtocolTypeExternalStorage.equals(this.serverInfo.getProtocolType());
        bottomLayout.findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOverflowMenu();
            }
        });
        if (this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            view.findViewById(ViewIds.moreButton).setVisibility(View.VISIBLE);
            Space space = (Space)view.findViewById(ViewIds.moreSpacer);
            space.setVisibility(View.VISIBLE);
            bottomLayout.findViewById(ViewIds.moreButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(FolderListFragment.this.getActivity(), v);
                    popup.getMenuInflater().inflate(MenuIds2.selectionMore, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == ViewIds.menuShare) {
                                FolderListFragment.this.shareSelected();
                            } else if (item.getItemId() == ViewIds.menuNearby) {
                                List selectedItems = FolderListFragment.this.adapter.getSelectedList();
                                FolderListFragment.this.shareViaNearby(selectedItems);
                            } else if (item.getItemId() == ViewIds.menuCompress) {
                                FolderListFragment.this.compressSelected();
                            }

                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

    }

    /**
     * Confirms and deletes the current selection through showDeleteDialog. A null or empty
     * selection does nothing.
     */
    public void showOverflowMenu() {
        final List items = this.adapter.getSelectedList();
        if (items != null && items.size() > 0) {
            this.showDeleteDialog(items);
        }

    }

    /**
     * Save-to-device: the destination is a FileEntry built by hand for the download path on the
     * "Local~InternalStorage" connection. The entries are queued as a TransferTask from this
     * connection to that one.
     */
    private void createLocalItems(final List items) {
        final ServerConnection droidAccount = ServerStore.getServer("Local~InternalStorage");
        final FileEntry toFolder = new FileEntry();
        String destFolder = StorageLocations.getDownloadPath();
        toFolder.setServerId(droidAccount.getUuid());
        toFolder.setProtocolType(ProtocolType.ProtocolTypeLocal);
        toFolder.setPath(destFolder);
        toFolder.setName(FilenameUtils.getName(destFolder));
        toFolder.setFolder(true);
        this.startMoveTask(this.serverInfo, droidAccount, items, toFolder);
    }

    private void showZipDialog(final List items) {
        View dialogView = LayoutInflater.from(this.getActivity()).inflate(LayoutIds2.fileNameDialog, (ViewGroup)null);
        final EditText name = (EditText)dialogView.findViewById(ViewIds.nameEdit);
        name.setHint(StringIds.fileNameHint);
        final EditText ext = (EditText)dialogView.findViewById(ViewIds.extensionEdit);
        ext.setHint(StringIds.extensionHint);
        ext.setText("zip");
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.compressTitle).setView(dialogView).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The archive name is the two fields joined with a dot, so "photos" and the preset
                // "zip" give "photos.zip". FileActions receives the full list and performs the
                // compression.
                String archiveName = name.getText().toString() + "." + ext.getText().toString();
                FileActions fileActions = new FileActions(FolderListFragment.this, FolderListFragment.this.serverInfo, FolderListFragment.this.currentFolder, FolderListFragment.this.files);
                fileActions.compressItems(items, archiveName);
            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(5);
                }

            }
        });
        dialog.show();
    }

    /**
     * Deletion runs after confirmation through the provider's deleteFiles, whose callback first
     * hides the indicator. On Failed, the exception message replaces the generic deleteFailed
     * text.
     */
    private void showDeleteDialog(final List files) {
        if (files != null && files.size() > 0) {
            (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.deleteTitle).setMessage(StringIds.deleteConfirm).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showLoading();
                    FileSystem provider = FileSystemFactory.createProvider(getActivity(), serverInfo, new FileOperation() {
                        public void execute(FileSystem provider, FileOperation.OperationStatus status, Object data) {
                            hideLoading();
                            if (status == FileOperation.OperationStatus.Successed) {
                                if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                                    String rootFolder = SyncUtils.getSyncFolderPath();
                                    if (!rootFolder.endsWith("/")) {
                                        rootFolder = rootFolder + "/";
                                    }

                                    // Only when the shown folder is the local sync root, the same
                                    // rule isDownloaded uses, does each deleted entry with a
                                    // SyncInfo record also lose that record, so no pair points at
                                    // a removed folder.
                                    if (currentFolder.getNormalizedPath().equals(rootFolder)) {
                                        Iterator var4 = files.iterator();

                                        while(var4.hasNext()) {
                                            FileEntry file = (FileEntry)var4.next();
                                            SyncInfoStore store = SyncInfoStore.getInstance();
                                            SyncInfo existInfo = store.findByLocalPath(serverInfo, file);
                                            if (existInfo != null) {
                                                store.deleteSync(existInfo);
                                            }
                                        }
                                    }
                                }

                                // The count is the size of the requested list, so 3 selected
                                // entries give the deletedCount text formatted with 3. The reload
                                // is delayed 500 ms after selection mode is cleared, and it is
                                // skipped when the view is gone.
                                String msg = String.format(FolderListFragment.this.getString(StringIds.deletedCount), files.size());
                                Toast.makeText(getActivity(), msg, 0).show();
                                clearSelectionMode();
                                if (getView() != null) {
                                    getView().postDelayed(() -> {
                                        refreshAfterDelete();
                                    }, 500L);
                                }
                            } else if (status == FileOperation.OperationStatus.Failed) {
                                String msg = FolderListFragment.this.getString(StringIds.deleteFailed);
                                if (data != null && data instanceof Exception) {
                                    Exception ex = (Exception) data;
                                    msg = ex.getMessage();
                                }

                                MediaTypes.showAlertText(getContext(), FolderListFragment.this.getString(StringIds.error), msg);
                            }

                        }

                        private void refreshAfterDelete() {
                            refreshFolder();
                        }
                    });
                    provider.deleteFiles(files);
                }
            }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        }

    }

    private void moveChooser(final List srcItems) {
        // Moves always pick their destination through StorageSourceFragment, whatever the
        // connection or API level; checkAndMove then validates the choice.
        if (srcItems.size() > 0) {
            StorageSourceFragment selectSourceFragment = new StorageSourceFragment();
            selectSourceFragment.setConnectionCallback(new ServerListDialog.ConnectListener() {
                public void onConnect(ServerConnection account, FileEntry destFolder) {
                    FolderListFragment.this.checkAndMove(srcItems, account, destFolder);
                }
            });
            selectSourceFragment.show(this.getParentFragmentManager(), "LocationPickerFragment");
        } else {
            Toast.makeText(this.getActivity(), StringIds.noItemsSelected, 0).show();
        }
    }

    /**
     * Same queuing as startCopyTask; createLocalItems uses it to save remote entries to the
     * device.
     */
    private void startMoveTask(ServerConnection sourceServer, ServerConnection account, List files, FileEntry parent) {
        FragmentActivity activity = this.getActivity();
        TransferProgressDialog progress = new TransferProgressDialog(activity);
        TransferTask task = new TransferTask(this.getContext(), sourceServer, files, account, parent);
        TransferManager manager = TransferManager.getInstance();
        manager.setProgressDialog(progress);
        manager.addItem(task);
        manager.resumeQueue();
        progress.show();
    }

    /**
     * Cancels at most one task: the first active BackupTransferTask that is Transferring and whose
     * record has the same local folder path.
     */
    private void cancelBackupTask(final BackupRecord backupRecord) {
        TransferManager manager = TransferManager.getInstance();
        Iterator var3 = manager.getActiveItems().iterator();

        while(var3.hasNext()) {
            TransferItem task = (TransferItem)var3.next();
            if (task instanceof BackupTransferTask) {
                BackupTransferTask backupTask = (BackupTransferTask)task;
                if (task.getState().equals(TransferItem.TransferState.Transferring) && backupTask.getRecord().localFolder.getNormalizedPath().equals(backupRecord.localFolder.getNormalizedPath())) {
                    manager.cancelItem(task);
                    break;
                }
            }
        }

    }

    /**
     * Queues a backup on the shared TransferManager with its own progress dialog; showFileMenu
     * calls it only for the paid version.
     */
    private void startBackupTask(BackupRecord backupRecord) {
        TransferProgressDialog progress = new TransferProgressDialog(this.getContext());
        BackupTransferTask task = new BackupTransferTask(this.getContext(), backupRecord);
        TransferManager manager = TransferManager.getInstance();
        manager.setProgressDialog(progress);
        manager.addItem(task);
        manager.resumeQueue();
        progress.show();
    }

    private void startTransfer(ServerConnection sourceServer, final ServerConnection destServer, final List items, final FileEntry parent) {
        // Only a move within the same connection runs here, as a FileTransferItem under an
        // indeterminate, cancellable ProgressDialog. Cancelling the dialog cancels the transfer
        // and reloads the list.
        if (sourceServer.equals(destServer)) {
            final ProgressDialog progress = new ProgressDialog(this.getActivity());
            progress.show();
            TransferItem.TransferItemListener listener = new TransferItem.TransferItemListener() {
                // Finished reports the number of entries requested. Failed shows the error text in
                // an alert when there is one, plus a long toast. Whatever the state, the dialog is
                // then dismissed, the selection cleared, the folder reloaded and MainActivity
                // asked to show the destination folder.
                public void onItemFinished(TransferItem item, String errorMsg) {
                    TransferItem.TransferState state = item.getState();

                    try {
                        if (state == TransferItem.TransferState.Finished) {
                            String msg = items.size() + " " + FolderListFragment.this.getString(StringIds.itemsCopied);
                            Toast.makeText(FolderListFragment.this.getActivity(), msg, 0).show();
                        } else if (state == TransferItem.TransferState.Failed) {
                            String msg2 = FolderListFragment.this.getString(StringIds.copyFailed);
                            if (!MediaTypes.isEmpty(errorMsg)) {
                                MediaTypes.showAlertText(FolderListFragment.this.getActivity(), msg2, errorMsg);
                            }

                            Toast.makeText(FolderListFragment.this.getActivity(), msg2, 1).show();
                        } else if (state == TransferItem.TransferState.Cancelled) {
                            Toast.makeText(FolderListFragment.this.getActivity(), FolderListFragment.this.getString(StringIds.copyCancelled), 0).show();
                        }

                        progress.dismiss();
                        clearSelectionMode();
                        refreshFolder();
                        ((MainActivity)FolderListFragment.this.getActivity()).showLocation(destServer, parent);
                    } catch (Exception e) {
                        showMessage(e.toString());
                    }

                }

                public void onItemUpdated(TransferItem task) {
                }
            };
            // Source and destination of the FileTransferItem are both this.serverInfo; only the
            // destination folder differs.
            final FileTransferItem transferItem = new FileTransferItem(this.getContext(), this.serverInfo, items, this.serverInfo, parent);
            transferItem.setListener(listener);
            transferItem.start();
            progress.setMessage(this.getString(StringIds.copying));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    transferItem.cancel();
                    refreshFolder();
                }
            });
        } else {
            Toast.makeText(this.getActivity(), this.getResources().getString(StringIds.crossServerCopyUnsupported), 0).show();
        }

    }

    // shows the progress indicator without the cancel button
    public void showLoading() {
        this.setLoadingVisible(false);
    }

    /**
     * The GONE change is posted with runOnUiThread, so provider and TaskRunner callbacks can call
     * this directly. With no view present it does nothing.
     */
    public void hideLoading() {
        if (this.getView() != null) {
            final View loadingView = this.getView().findViewById(ViewIds.loadingView);
            if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Runs the same subfolder checks as checkAndMove, with two differences. A destination equal to
     * the current folder's path is refused whatever the connection, and a pass goes to
     * startCopyTask, which queues the copy on TransferManager, so copies between connections
     * proceed.
     */
    public void checkAndCopy(List items, ServerConnection g8Account, FileEntry parent) {
        boolean add_image = true;
        if (!this.currentFolder.getNormalizedPath().equals(parent.getNormalizedPath())) {
            add_image = false;
            Iterator var5 = items.iterator();

            while(var5.hasNext()) {
                FileEntry file = (FileEntry)var5.next();
                if (file.isFolder() && this.serverInfo.getProtocolType() == g8Account.getProtocolType()) {
                    if (g8Account.getProtocolType() != ProtocolType.ProtocolTypeOneDrive && g8Account.getProtocolType() != ProtocolType.ProtocolTypeBox && g8Account.getProtocolType() != ProtocolType.ProtocolTypeGoogleDrive) {
                        String destPath = parent.getNormalizedPath();
                        String srcPath = file.getNormalizedPath();
                        if (destPath != null && destPath.startsWith(srcPath)) {
                            add_image = true;
                            break;
                        }
                    } else {
                        for(FileEntry _parent = parent.getParent(); _parent != null; _parent = _parent.getParent()) {
                            String currentPath = _parent.getNormalizedPath();
                            if (currentPath != null && currentPath.equals(file.getNormalizedPath())) {
                                add_image = true;
                                break;
                            }
                        }

                        if (add_image) {
                            break;
                        }
                    }
                }
            }
        }

        if (add_image) {
            MediaTypes.showAlert(this.getActivity(), StringIds.error, StringIds.cannotCopyIntoSubfolder);
        } else {
            this.startCopyTask(this.serverInfo, g8Account, items, parent, false);
        }

    }

    /**
     * Reloads on the UI thread. Remote connections always reload. Local and MediaStore connections
     * reload below API 30, and on API 30 and above only while all-files access is granted;
     * otherwise nothing happens and no dialog is shown.
     */
    public void refreshFolder() {
        if (this.getActivity() == null) {
            MediaTypes.logMessage("Get Activity is null");
        } else {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (serverInfo.getProtocolType() != ProtocolType.ProtocolTypeLocal && serverInfo.getProtocolType() != ProtocolType.ProtocolTypeMediaStore) {
                        loadFolder(currentFolder);
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= 30) {
                        if (Environment.isExternalStorageManager()) {
                            loadFolder(currentFolder);
                        }

                        return;
                    }

                    loadFolder(currentFolder);
                }
            });
        }

    }

    /**
     * A missing menu item is skipped, and the icon of a present one is tinted with the
     * menuIconTint color.
     */
    private void tintMenuItem(MenuItem item) {
        if (item != null) {
            item.getIcon().setColorFilter(this.getResources().getColor(ColorIds.menuIconTint), PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * Starts an asynchronous listing of fileEntry, filling a missing server id and protocol type
     * from the connection first. invalidate triggers the work. The result comes back through
     * execute, which passes it to onFileTaskResult unless the root shell was refused.
     */
    private void loadFolder(final FileEntry fileEntry) {
        if (fileEntry == null) {
            return;
        }

        try {
            if (fileEntry.getServerId() == null) {
                fileEntry.setServerId(this.serverInfo.getUuid());
            }

            if (fileEntry.getProtocolType() == null) {
                fileEntry.setProtocolType(this.serverInfo.getProtocolType());
            }

            this.selectionMode = false;
            this.showLoading();
            final FileOperation fileOperation = new FileOperation() {
                public void execute(FileSystem provider, FileOperation.OperationStatus status, Object data) {
                    try {
                        // A denied root shell gets its own dialog alone, instead of the generic
                        // failure handling of onFileTaskResult.
                        if (status == FileOperation.OperationStatus.Failed && data instanceof ShellFileProvider.RootDeniedException) {
                            FolderListFragment.this.hideLoading();
                            FolderListFragment.this.showPermissionDeniedDialog();
                        } else {
                            FolderListFragment.this.onFileTaskResult(status, data, fileEntry);
                        }
                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }

                }
            };
            FileSystem httpClient = FileSystemFactory.createProvider(this.getActivity(), this.serverInfo, fileOperation);
            httpClient.invalidate(fileEntry);
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

    /**
     * Saves the toolbar title for clearSelectionMode, locks the drawer and invalidates the options
     * menu so that onCreateOptionsMenu inflates the selection menu. Swipe refresh is disabled
     * while selecting, and the adapter starts with nothing selected.
     */
    private void enterSelectionMode() {
        this.selectionMode = true;
        MainActivity mainAct;
        if (this.getActivity() != null) {
            mainAct = (MainActivity)this.getActivity();
            this.savedTitle = ((Toolbar)mainAct.findViewById(ViewIds.toolbar)).getTitle();
            mainAct.setDrawerEnabled(false);
            mainAct.invalidateOptionsMenu();
        }

        if (this.getView() != null) {
            this.showBottomBar();
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)this.getView().findViewById(ViewIds.swipeRefresh);
            refreshLayout.setEnabled(false);
        }

        this.adapter.setSelectionMode(true);
        this.adapter.clearSelection();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reverses enterSelectionMode. The bar container is made INVISIBLE rather than GONE, so it
     * keeps its space in the layout.
     */
    public void clearSelectionMode() {
        this.selectionMode = false;
        MainActivity mainAct;
        if (this.getActivity() != null && this.savedTitle != null) {
            mainAct = (MainActivity)this.getActivity();
            ((Toolbar)mainAct.findViewById(ViewIds.toolbar)).setTitle(this.savedTitle);
            this.savedTitle = null;
            mainAct.setDrawerEnabled(true);
            mainAct.invalidateOptionsMenu();
        }

        if (this.getView() != null) {
            ViewGroup bottomLayout = (ViewGroup)this.getView().findViewById(ViewIds.selectionBarContainer);
            bottomLayout.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)this.getView().findViewById(ViewIds.swipeRefresh);
            refreshLayout.setEnabled(true);
        }

        this.adapter.setSelectionMode(false);
        this.adapter.clearSelection();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Decides whether the sync item appears: only for folders. On a local connection only synced
     * folders in the sync root qualify; on other connections any folder does, except on
     * MediaStore.
     */
    private boolean canModifyLocal(FileEntry entry) {
        if (!entry.isFolder()) {
            return false;
        } else {
            if (this.serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeLocal)) {
                return this.isDownloaded(entry);
            } else {
                return !this.serverInfo.getProtocolType().equals(ProtocolType.ProtocolTypeMediaStore);
            }
        }
    }

    /**
     * Duplicate is offered only for files that are neither audio nor video and whose size is at
     * most 10485760; larger files and folders are excluded.
     */
    private boolean isSmallFile(FileEntry entry) {
        if (!entry.isFolder() && !MediaTypes.isAudio(entry.getName()) && !MediaTypes.isVideo(entry.getName())) {
            if (entry.getSize() > 10485760L) {
                return false;
            } else {
                this.serverInfo.getProtocolType();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Shown for provider error code 3, with the provider's message. The fields are prefilled from
     * the temporary keys of the last attempt, falling back to the saved ones. Confirming always
     * stores the input as temporary keys for the next load; with the checkbox ticked it also saves
     * them permanently and reloads the server list.
     */
    private void showLoginDialog(ProviderException pex) {
        if (this.getActivity() == null) {
            return;
        }

        final View dialogView = LayoutInflater.from(this.getActivity()).inflate(LayoutIds2.loginDialog, (ViewGroup)null);
        TextView errorView = (TextView)dialogView.findViewById(ViewIds.errorText);
        if (pex != null) {
            errorView.setText(pex.getMessage());
        } else {
            errorView.setVisibility(View.GONE);
        }

        final CheckBox remberCheckBox = (CheckBox)dialogView.findViewById(ViewIds.rememberPassword);
        if (this.serverInfo.getOption("REMEMBER PASSWORD") != null) {
            boolean checked = this.serverInfo.getBooleanOption("REMEMBER PASSWORD");
            remberCheckBox.setChecked(checked);
        }

        final EditText idTxt = (EditText)dialogView.findViewById(ViewIds.userNameEdit);
        idTxt.setHint(StringIds.userNameHint);
        idTxt.setInputType(524288);
        String userId = (String)this.serverInfo.getOptions().get("SMB_TEMP_LOGIN_NAME_KEY");
        if (userId == null) {
            userId = (String)this.serverInfo.getOptions().get("SMB_USER_NAME_KEY");
        }

        if (userId != null) {
            idTxt.setText(userId);
        }

        final EditText pswdTxt = (EditText)dialogView.findViewById(ViewIds.passwordEdit);
        pswdTxt.setHint(StringIds.passwordHint);
        pswdTxt.setInputType(524417);
        String userPswd = (String)this.serverInfo.getOptions().get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (userPswd == null) {
            userPswd = (String)this.serverInfo.getOptions().get("SMB_PASSWORD_KEY");
        }

        if (userPswd != null) {
            pswdTxt.setText(userPswd);
        }

        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.loginTitle).setView(dialogView).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newUserId = idTxt.getText().toString();
                String newPswd = pswdTxt.getText().toString();
                final ServerConnection account = serverInfo;
                if (remberCheckBox.isChecked()) {
                    account.putOption("SMB_USER_NAME_KEY", newUserId);
                    account.putOption("SMB_PASSWORD_KEY", newPswd);
                    account.putOption("REMEMBER PASSWORD", "true");
                    ServerStore.updateServer(account);
                    AppConstants.mainActivity.reloadServerList();
                }

                account.getOptions().put("SMB_TEMP_LOGIN_NAME_KEY", newUserId);
                account.getOptions().put("SMB_TEMP_LOGIN_PASSWD_KEY", newPswd);
                // The reload is posted on the name field, so it runs after the dialog's click
                // handling has returned.
                idTxt.post(new Runnable() {
                    public void run() {
                        try {
                            refreshFolder();
                        } catch (Exception e) {
                            MediaTypes.logException(e);
                        }

                    }
                });
            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        idTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(5);
                }

            }
        });
        dialog.show();
    }

    private void showSearchDialog() {
        // Full-screen search over this connection, starting at the current folder and given the
        // currently loaded entries.
        SearchDialogFragment searchFragment = new SearchDialogFragment();
        searchFragment.serverInfo = this.serverInfo;
        searchFragment.currentFolder = this.currentFolder;
        searchFragment.currentItems = this.files;
        searchFragment.setStyle(0, StyleIds.fullScreenDialog);
        searchFragment.show(this.getParentFragmentManager(), "SearchFragment");
    }

    /**
     * Handles listing results unless the fragment is destroyed. A failure hides the indicator.
     * ProviderException codes 3, 11000 and 12001 open the login, trust and document-tree dialogs
     * and return at once, before the toast and before the temporary login keys are removed.
     */
    private void onFileTaskResult(FileOperation.OperationStatus status, Object data, FileEntry parentFile) {
        if (!this.destroyed) {
            try {
                if (status != FileOperation.OperationStatus.Successed) {
                    this.hideLoading();
                    if (data != null) {
                        if (data instanceof ProviderException) {
                            ProviderException pex = (ProviderException)data;
                            if (pex.getErrorCode() == 3) {
                                this.showLoginDialog(pex);
                                return;
                            }

                            if (pex.getErrorCode() == 11000) {
                                this.showTrustServerDialog();
                                return;
                            }

                            if (pex.getErrorCode() == 12001) {
                                this.showSafTreeDialog();
                                return;
                            }
                        }

                        // Other exceptions are shown with the best text available: the message,
                        // else the cause's message, else toString.
                        if (data instanceof Exception) {
                            Exception ex2 = (Exception)data;
                            String title = this.getString(StringIds.error);
                            String message = null;
                            if (!TextUtils.isEmpty(ex2.getMessage())) {
                                message = ex2.getMessage();
                            } else if (ex2.getCause() != null) {
                                message = ex2.getCause().getMessage();
                            }

                            if (TextUtils.isEmpty(message)) {
                                message = ex2.toString();
                            }

                            MediaTypes.showAlertText(this.getActivity(), title, message);
                        }
                    }

                    // After any other failure the temporary login keys are dropped, so
                    // showLoginDialog prefills the saved values again next time.
                    Toast.makeText(this.getActivity(), StringIds.loadFailed, 1).show();
                    this.serverInfo.getOptions().remove("SMB_TEMP_LOGIN_NAME_KEY");
                    this.serverInfo.getOptions().remove("SMB_TEMP_LOGIN_PASSWD_KEY");
                } else if (data != null && data instanceof List) {
                    final List fileList = (List)data;
                    Iterator var6 = fileList.iterator();

                    // Each listed entry gets parentFile as its parent; updateBreadcrumb relies on
                    // this link when it walks up from a folder opened later.
                    while(var6.hasNext()) {
                        FileEntry file = (FileEntry)var6.next();
                        file.setParent(parentFile);
                    }

                    // large listings are sorted off the UI thread
                    if (fileList.size() > 1000) {
                        TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
                            public void doWork() {
                                FileUtils2.sortFiles(fileList, sortField, sortOrder);
                            }

                            public void onComplete() {
                                files = fileList;
                                adapter.setItems(fileList);
                                adapter.animateBind = true;
                                adapter.notifyDataSetChanged();
                                updateBreadcrumb();
                                hideLoading();
                            }
                        });
                    } else {
                        // Both branches end the same way: files is replaced, the adapter rebinds
                        // with animation, the breadcrumbs are rebuilt and the indicator is hidden.
                        FileUtils2.sortFiles(fileList, this.sortField, this.sortOrder);
                        this.files = fileList;
                        this.adapter.setItems(fileList);
                        this.adapter.animateBind = true;
                        this.adapter.notifyDataSetChanged();
                        this.updateBreadcrumb();
                        this.hideLoading();
                    }
                }
            } catch (Exception e) {
                MediaTypes.logException(e);
            }

        }
    }

    /**
     * Restores the sort field, sort order and layout from preferences. An empty value keeps the
     * default. A stored name that matches no enum constant makes valueOf throw; the exception is
     * caught and the default stays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sortTypeValue = AppPreferences.getString2("SORT_TYPE");
        if (sortTypeValue != null && !sortTypeValue.equals("")) {
            try {
                this.sortField = SortField.valueOf(sortTypeValue);
            } catch (Exception var5) {
            }
        }

        sortTypeValue = AppPreferences.getString2("SORT_ORDER");
        if (sortTypeValue != null && !sortTypeValue.equals("")) {
            try {
                this.sortOrder = SortOrder.valueOf(sortTypeValue);
            } catch (Exception var4) {
            }
        }

        sortTypeValue = AppPreferences.getString2("LAYOUT_TYPE");
        if (sortTypeValue != null && !sortTypeValue.equals("")) {
            try {
                this.layoutType = LayoutManagerType.valueOf(sortTypeValue);
            } catch (Exception var3) {
            }
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options menu is enabled here. When the fragment is recreated from saved state, the
        // connection and folder from the bundle replace the field values, each only when present.
        this.setHasOptionsMenu(true);
        View rootView = inflater.inflate(LayoutIds2.folderList, container, false);
        if (savedInstanceState != null) {
            MediaTypes.logDebug("FolderListFragment restore from saved state");

            try {
                FileEntry folderMetadata = (FileEntry)savedInstanceState.getSerializable("folderMetadata");
                if (folderMetadata != null) {
                    this.currentFolder = folderMetadata;
                }

                ServerConnection account2 = (ServerConnection)savedInstanceState.getSerializable("serverInfo");
                if (account2 != null) {
                    this.serverInfo = account2;
                }
            } catch (Exception var6) {
                MediaTypes.logException(var6);
            }
        }

        return rootView;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Both values are written only when both are set; otherwise neither goes into the
            // bundle.
            if (this.serverInfo != null && this.currentFolder != null) {
                savedInstanceState.putSerializable("serverInfo", this.serverInfo);
                savedInstanceState.putSerializable("folderMetadata", this.currentFolder);
            }

            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception var3) {
            MediaTypes.logException(var3);
        }

    }

    /**
     * Wires the list: the layout manager, the adapter in the stored view mode, the sort header,
     * the breadcrumb header, a footer, the tap handlers and drag selection. It then starts the
     * first load, gated on storage access for local and MediaStore connections.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.recyclerView = (RecyclerView)this.getView().findViewById(ViewIds.fileList);
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.setLayoutManager(this.layoutType);
        this.adapter = new FileListAdapter2(this.serverInfo, this.getActivity());
        this.adapter.setViewMode(this.layoutType);
        LayoutInflater loInflater = LayoutInflater.from(this.getActivity());
        View toolbar = loInflater.inflate(LayoutIds2.sortHeader, this.recyclerView, false);
        // The sort header gets its listeners and arrow labels before it is handed to the adapter.
        this.setupToolbarButtons(toolbar);
        this.updateSortHeaders(toolbar);
        this.adapter.addHeaderView(toolbar);
        View breadcrumb = loInflater.inflate(LayoutIds2.breadcrumbHeader, this.recyclerView, false);
        this.adapter.addHeaderView(breadcrumb);
        View featured = loInflater.inflate(LayoutIds2.listFooter, this.recyclerView, false);
        this.adapter.addFooterView(featured);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setItemClickListener(new FileListAdapter2.OnItemClickListener() {
            public void onItemClick(View view, int position) {
                FileEntry selectedItem = adapter.getItemAt(position);
                if (selectedItem != null) {
                    // resetExecutor is called on every tap before anything else. In selection mode
                    // a tap only toggles the entry and updates the title.
                    adapter.resetExecutor();
                    if (selectionMode) {
                        adapter.toggleSelection(selectedItem);
                        adapter.notifyDataSetChanged();
                        updateSelectionTitle();
                        return;
                    }

                    ProtocolType fileType = serverInfo.getProtocolType();
                    // For FTP and SFTP entries that carry a hash, FTP entries are resolved again
                    // through FtpFileSystem.resolveFile. A non-null result replaces the tapped
                    // entry, and any exception keeps the original.
                    if (selectedItem.getHash() != null && (fileType == ProtocolType.ProtocolTypeFTP || fileType == ProtocolType.ProtocolTypeSFTP)) {
                        FileEntry ftpFile = null;

                        try {
                            if (fileType == ProtocolType.ProtocolTypeFTP) {
                                FtpFileSystem providerType = (FtpFileSystem)FileSystemFactory.createProvider(getContext(), serverInfo, (FileOperation)null);
                                ftpFile = providerType.resolveFile(selectedItem);
                            }

                            if (ftpFile != null) {
                                selectedItem = ftpFile;
                            }
                        } catch (Exception var8) {
                        }
                    }

                    if (selectedItem.isFolder()) {
                        openFolder(selectedItem);
                    } else {
                        startFileTask(selectedItem);
                    }
                }

            }

            public void onItemLongClick(View view, int position) {
                // A long press is ignored in the MediaStore albums root. Otherwise it enters
                // selection mode with the pressed entry selected, and every long press also starts
                // drag selection from that position.
                if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeMediaStore && "/media_store_albums/".equals(currentFolder.getNormalizedPath())) {
                    return;
                }

                if (!selectionMode) {
                    enterSelectionMode();
                    FileEntry selectedItem = adapter.getItemAt(position);
                    adapter.toggleSelection(selectedItem);
                    adapter.notifyDataSetChanged();
                    updateSelectionTitle();
                }

                selectionTouchHelper.startSelection(position);
            }
        });
        this.adapter.setButtonClickListener(new FileListAdapter2.OnItemButtonClickListener() {
            public void onButtonClick(View v, int position) {
                FileEntry selectedItem = adapter.getItemAt(position);
                // Camera roll folders get the backup menu, and everything else gets the item menu.
                if (isCameraRollFolder(selectedItem)) {
                    showFileMenu(selectedItem);
                } else {
                    showItemMenu(selectedItem);
                }

            }
        });
        this.setupSelectionTouch();
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)this.getView().findViewById(ViewIds.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshFolder();
                // The swipe spinner is stopped right away; the fragment's own loading indicator
                // shows the progress instead.
                refreshLayout.setRefreshing(false);
            }
        });
        // First load. Remote connections load at once. Local and MediaStore connections need
        // all-files access on API 30 and above, or the explanation dialog appears. Below that they
        // need write permission; without it only a permission request with code 2305 is made, and
        // no load starts here.
        if (this.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeLocal && this.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeMediaStore) {
            if (this.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive) {
                this.loadFolder(this.currentFolder);
            } else {
                this.loadFolder(this.currentFolder);
            }

        } else if (Build.VERSION.SDK_INT >= 30) {
            if (Environment.isExternalStorageManager()) {
                this.loadFolder(this.currentFolder);
            } else {
                this.showAllFilesAccessDialog();
            }

        } else if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            this.loadFolder(this.currentFolder);
        } else {
            try {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 2305);
            } catch (Exception var4) {
                this.showMessage(var4.getLocalizedMessage());
            }

        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the tree picked in showSafTreeDialog, which used request code 42; other result
        // codes are ignored. The grant is made persistable. Only the connection with uuid "SDCard"
        // is then switched to the external-storage protocol, with the tree URI's host and path
        // stored in its options, saved and reloaded from its new root.
        if (requestCode == 42 && resultCode == -1) {
            Uri fileUri = data.getData();
            this.getActivity().getContentResolver().takePersistableUriPermission(fileUri, 3);
            if ("SDCard".equals(this.serverInfo.getUuid())) {
                this.serverInfo.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
                this.serverInfo.getOptions().put("STORAGE_DOCUMENT_URI_HOST_KEY", fileUri.getHost());
                this.serverInfo.getOptions().put("STORAGE_DOCUMENT_URI_PATH_KEY", fileUri.getPath());
                ServerStore.saveServer(this.serverInfo);
                FileSystem provider = FileSystemFactory.createProvider(this.getContext(), this.serverInfo, (FileOperation)null);
                FileEntry _root = (FileEntry)provider.getRoot().data;
                this.currentFolder = _root;
                this.refreshFolder();
            }
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the layout manager picks the column count for the new rotation. The first
        // fully visible position is read first; GridLayoutManager extends LinearLayoutManager, so
        // the cast holds for both layouts. That position is restored after the adapter is set
        // again, but only when it is above 0.
        int firstPos = 0;
        if (this.recyclerView.getLayoutManager() != null) {
            firstPos = ((LinearLayoutManager)this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        this.setLayoutManager(this.layoutType);
        this.recyclerView.setAdapter(this.adapter);
        if (firstPos > 0) {
            this.recyclerView.scrollToPosition(firstPos);
        }

    }

    /**
     * Drag selection: SelectionTouchHelper is added as an item touch listener and drives
     * SelectionHelper in Simple mode. The helper reads the selection as adapter positions and
     * writes ranges back through setSelectionRange, updating the title each time. onItemLongClick
     * starts a drag with startSelection.
     */
    private void setupSelectionTouch() {
        (this.selectionHelper = new SelectionHelper(new SelectionHelper.Callback() {
            public HashSet getSelection() {
                HashSet selection = new HashSet();
                Iterator var2 = adapter.getSelectedList().iterator();

                while(var2.hasNext()) {
                    FileEntry item = (FileEntry)var2.next();
                    selection.add(adapter.getPosition(item));
                }

                return selection;
            }

            public boolean isSelected(int pos) {
                return adapter.isSelectedAt(pos);
            }

            public void updateSelection(int pos, int adapterPos, boolean selected, boolean anchor) {
                adapter.setSelectionRange(pos, adapterPos, selected);
                adapter.notifyDataSetChanged();
                updateSelectionTitle();
            }
        })).setMode(SelectionHelper.Mode.Simple);
        this.selectionTouchHelper = (new SelectionTouchHelper()).setHelper(this.selectionHelper);
        this.recyclerView.addOnItemTouchListener(this.selectionTouchHelper);
    }

    private void updateSelectionTitle() {
        int count = this.adapter.getSelectedList().size();
        // The toolbar title becomes the selectedCount text formatted with the number of selected
        // entries; for example, 4 selected entries give that text with 4.
        String title = String.format(this.getResources().getString(StringIds.selectedCount), count);
        if (this.getActivity() != null) {
            Toolbar toolbar = (Toolbar)this.getActivity().findViewById(ViewIds.toolbar);
            toolbar.setTitle(title);
        }

    }

    /**
     * Marks the fragment destroyed, so late callbacks are dropped, and flags the provider that
     * resolveFile created last as cancelled.
     */
    public void onDestroy() {
        if (this.currentFolder != null) {
            MediaTypes.logDebug(">>>>>>>> onDestroy Fragment:" + this.currentFolder.getName());
        }

        if (this.adapter != null) {
            this.adapter.resetExecutor();
        }

        this.destroyed = true;
        if (this.currentTask != null) {
            this.currentTask.setCancelled(true);
        }

        super.onDestroy();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the top folder screen reacts; other instances return false, so the menu event can
        // be handled elsewhere. The active one returns true for any item, including items it does
        // not handle.
        if (!this.isFolderScreenActive()) {
            return false;
        } else {
            if (item.getItemId() == ViewIds.menuSelectAll) {
                this.adapter.selectAll();
                this.updateSelectionTitle();
                this.adapter.notifyDataSetChanged();
            } else if (item.getItemId() == ViewIds.menuSelect) {
                this.enterSelectionMode();
            } else if (item.getItemId() == ViewIds.menuNewFolder) {
                this.showNewFolderDialog();
            } else if (item.getItemId() == ViewIds.menuNewTextFile) {
                this.showNewTextFileDialog();
            } else if (item.getItemId() == ViewIds.menuMusicPlayer) {
                if (SharedState.loaded) {
                    Intent intent = new Intent();
                    intent.setClass(this.getActivity(), MusicPlayerActivity.class);
                    this.startActivity(intent);
                }
            } else if (item.getItemId() == ViewIds.menuSearch) {
                this.showSearchDialog();
            }

            return true;
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the active screen clears and inflates the menu. In selection mode the selection
        // menu is used; outside it, MediaStore connections get no menu at all.
        if (this.isFolderScreenActive()) {
            menu.clear();
            if (this.selectionMode) {
                inflater.inflate(MenuIds2.selectionOptions, menu);
            } else if (!ProtocolType.ProtocolTypeMediaStore.equals(this.serverInfo.getProtocolType())) {
                inflater.inflate(MenuIds2.folderOptions, menu);
            }

        }
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // The music player item is removed unless SharedState.loaded is set, and tinted otherwise.
        // The select, new-folder and new-text-file icons are tinted only on API 29 and above.
        if (this.isFolderScreenActive()) {
            if (SharedState.loaded) {
                MenuItem item = menu.findItem(ViewIds.menuMusicPlayer);
                this.tintMenuItem(item);
            } else {
                menu.removeItem(ViewIds.menuMusicPlayer);
            }

            this.tintMenuItem(menu.findItem(ViewIds.menuSearch));
            this.tintMenuItem(menu.findItem(ViewIds.menuMore));
            this.tintMenuItem(menu.findItem(ViewIds.menuSelectAll));
            if (Build.VERSION.SDK_INT >= 29) {
                this.tintMenuItem(menu.findItem(ViewIds.menuSelect));
                this.tintMenuItem(menu.findItem(ViewIds.menuNewFolder));
                this.tintMenuItem(menu.findItem(ViewIds.menuNewTextFile));
            }
        }

    }

    // true when this fragment is the top entry of the back stack
    public boolean isFolderScreenActive() {
        FragmentManager fm = this.getParentFragmentManager();
        if (fm.getBackStackEntryCount() <= 0) {
            return false;
        } else {
            // Because openFolder adds fragments rather than replacing them, earlier folders stay
            // attached. Comparing the top entry's name with this folder's full name picks out the
            // visible one.
            FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            String tag = backEntry != null ? backEntry.getName() : null;
            return tag != null && this.currentFolder != null && tag.equals(FileUtils2.getFullName(this.currentFolder));
        }
    }

    public void onDetach() {
        // Leaving selection mode first restores the toolbar title and drawer, before MainActivity
        // is told this folder fragment is gone.
        super.onDetach();
        if (this.selectionMode) {
            this.clearSelectionMode();
        }

        ((MainActivity)this.getActivity()).onFolderFragmentDetached(this);
    }

    public void onResume() {
        super.onResume();
        // Consumes the flag set by showAllFilesAccessDialog, so the reload happens once after
        // returning from the settings screen.
        if (this.refreshOnResume) {
            this.refreshFolder();
            this.refreshOnResume = false;
        }

    }

    /**
     * The trimmed name and extension are joined, validated and passed with the current folder to
     * the provider's createFolder2 on a TaskRunner worker. A null result shows nothing, a failure
     * shows the error, and success reloads the folder and shows a toast.
     */
    private void showNewTextFileDialog() {
        View dialogView = LayoutInflater.from(this.getActivity()).inflate(LayoutIds2.fileNameDialog, (ViewGroup)null);
        final EditText name = (EditText)dialogView.findViewById(ViewIds.nameEdit);
        name.setHint(StringIds.fileNameHint);
        final EditText ext = (EditText)dialogView.findViewById(ViewIds.extensionEdit);
        ext.setHint(StringIds.extensionHint);
        ext.setText("txt");
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.newTextFile).setView(dialogView).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newName = name.getText().toString().trim();
                String newExt = ext.getText().toString().trim();
                if (!MediaTypes.isEmpty(newName) && !MediaTypes.isEmpty(newExt)) {
                    newName = newName + "." + newExt;
                }

                // Name and extension are trimmed before the join, so " notes " with "txt" gives
                // "notes.txt". The result must then pass MediaTypes.isValidFileName, which refuses
                // an empty name.
                final String fileName = newName;
                if (!MediaTypes.isValidFileName(fileName)) {
                    MediaTypes.showAlert(getActivity(), StringIds.error, StringIds.invalidFileName);
                } else {
                    TaskRunner.TaskCallback task = new TaskRunner.TaskCallback() {
                        OperationResult result = null;

                        public void doWork() {
                            FileSystem providerClient = FileSystemFactory.createProvider(getActivity(), serverInfo, (FileOperation)null);
                            this.result = providerClient.createFolder2(currentFolder, fileName);
                        }

                        public void onComplete() {
                            if (this.result != null) {
                                // A failure without an error object shows createFileFailed.
                                if (!this.result.success) {
                                    String msg = FolderListFragment.this.getString(StringIds.createFileFailed);
                                    if (this.result.error != null) {
                                        msg = this.result.error.getMessage();
                                    }
                                    MediaTypes.showAlertText(FolderListFragment.this.getContext(), FolderListFragment.this.getString(StringIds.error), msg);
                                } else {
                                    refreshFolder();
                                    Toast.makeText(FolderListFragment.this.getActivity(), StringIds.fileCreated, 0).show();
                                }
                            }

                        }
                    };
                    TaskRunner.executeWithCallback(task);
                }

            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(5);
                }

            }
        });
        // Focus is requested as soon as the dialog shows, so the name field's focus listener sets
        // the soft input mode right away.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                name.requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * The trimmed name must pass isValidFileName. setFileName2 on a provider made with a callback
     * then creates the folder in the current folder. The callback ignores results after onDestroy,
     * reloads on success and shows the exception message on failure.
     */
    private void showNewFolderDialog() {
        View dialogView = LayoutInflater.from(this.getActivity()).inflate(LayoutIds2.folderNameDialog, (ViewGroup)null);
        final EditText name = (EditText)dialogView.findViewById(ViewIds.folderNameEdit);
        name.setHint(StringIds.folderNameHint);
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setTitle(StringIds.newFolder).setView(dialogView).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newName = name.getText().toString().trim();
                if (!MediaTypes.isValidFileName(newName)) {
                    MediaTypes.showAlert(getActivity(), StringIds.error, StringIds.invalidFileName);
                } else {
                    FileSystemFactory.createProvider(getActivity(), serverInfo, new FileOperation() {
                        public void execute(FileSystem provider, FileOperation.OperationStatus status, Object data) {
                            if (!destroyed) {
                                try {
                                    String successMsg;
                                    if (status == FileOperation.OperationStatus.Successed) {
                                        successMsg = FolderListFragment.this.getResources().getString(StringIds.folderCreated);
                                        Toast.makeText(getActivity(), successMsg, 0).show();
                                        refreshFolder();
                                    } else if (status == FileOperation.OperationStatus.Failed) {
                                        successMsg = FolderListFragment.this.getString(StringIds.createFolderFailed);
                                        if (data != null && data instanceof Exception) {
                                            Exception ex2 = (Exception)data;
                                            successMsg = ex2.getMessage();
                                        }

                                        MediaTypes.showAlertText(getActivity(), FolderListFragment.this.getString(StringIds.error), successMsg);
                                    }
                                } catch (Exception e) {
                                    showMessage(e.toString());
                                }
                            }

                        }
                    }).setFileName2(currentFolder, newName);
                }
            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(5);
                }

            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                name.requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * All four labels are reset first, and then only the active one gets an arrow, ↑ for ascending
     * or ↓ for descending. For example, a descending size sort shows the sortSize text followed by
     * ↓.
     */
    private void updateSortHeaders(View v) {
        String symbal = this.sortOrder == SortOrder.SortOrderAscending ? "↑" : "↓";
        TextView tx_name = (TextView)v.findViewById(ViewIds.sortByName);
        tx_name.setText(this.getResources().getString(StringIds.sortName));
        TextView tx_type = (TextView)v.findViewById(ViewIds.sortByType);
        tx_type.setText(this.getResources().getString(StringIds.sortType));
        TextView tx_size = (TextView)v.findViewById(ViewIds.sortBySize);
        tx_size.setText(this.getResources().getString(StringIds.sortSize));
        TextView tx_time = (TextView)v.findViewById(ViewIds.sortByDate);
        tx_time.setText(this.getResources().getString(StringIds.sortDate));
        if (this.sortField == SortField.SortByName) {
            tx_name.setText(this.getResources().getString(StringIds.sortName) + symbal);
        } else if (this.sortField == SortField.SortByType) {
            tx_type.setText(this.getResources().getString(StringIds.sortType) + symbal);
        } else if (this.sortField == SortField.SortBySize) {
            tx_size.setText(this.getResources().getString(StringIds.sortSize) + symbal);
        } else if (this.sortField == SortField.SortByDate) {
            tx_time.setText(this.getResources().getString(StringIds.sortDate) + symbal);
        }

    }

}
