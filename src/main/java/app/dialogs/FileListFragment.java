/*
 * Lists favorites in a RecyclerView whose grid or list form comes from the LAYOUT_TYPE preference.
 * loadFavorites creates a provider for account and fills currentFolder with its root the first
 * time. It then gets that folder's info in a TaskRunner callback, sorts the entries by name and
 * hands them to the adapter in onComplete. A tap looks up the entry's own connection by server id:
 * folders push a FolderListFragment onto the back stack, and files go to FileActions. The item
 * button opens a grid menu that either removes the favorite and reloads, or shows FileInfoDialog.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.fileactions.ActionGridDialog;
import app.fileactions.FileActions;
import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.TaskRunner;
import app.filesystem.FileOperation;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.model2.AppConstants.LayoutManagerType;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.sorting.SortOptions.SortField;
import app.sorting.SortOptions.SortOrder;
import app.storage2.FavoritesDao;
import app.storage2.ServerStore;
import app.util.MediaTypes;

/**
 * The Favorites screen. account is the favorites connection and currentFolder its root; the
 * favorites provider lists the stored favorites of every connection. Each entry opens with its
 * own connection: a folder in a folder screen added on top, a file like a tap in its folder.
 * The item menu removes the favorite or shows its info.
 */
public class FileListFragment extends Fragment {
    /**
     * Public so the creator can set both before the fragment is attached. loadFavorites does
     * nothing while account is null, and it fills currentFolder from the provider root when
     * currentFolder is null.
     */
    public ServerConnection account;
    public FileEntry currentFolder;
    private FileListAdapter2 adapter;
    /**
     * Stays grid unless the stored preference names another LayoutManagerType constant.
     */
    private LayoutManagerType layoutType = LayoutManagerType.GRID_LAYOUT_MANAGER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String layoutValue = AppPreferences.getString2("LAYOUT_TYPE");
        // A null or empty preference keeps the grid default. valueOf throws on an unknown name,
        // and that exception is swallowed here, which also keeps the grid.
        if (layoutValue != null && !layoutValue.equals("")) {
            try {
                this.layoutType = LayoutManagerType.valueOf(layoutValue);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved value replaces a field only when it is non-null, so values set before recreation
        // survive if the bundle lacks that key.
        if (savedInstanceState != null) {
            try {
                ServerConnection savedAccount = (ServerConnection) savedInstanceState.getSerializable("serverInfo");
                if (savedAccount != null) {
                    this.account = savedAccount;
                }
                FileEntry savedFolder = (FileEntry) savedInstanceState.getSerializable("folderMetadata");
                if (savedFolder != null) {
                    this.currentFolder = savedFolder;
                }
            } catch (Exception e) {
                MediaTypes.logException(e);
            }
        }
        return inflater.inflate(LayoutIds2.folderList, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved or neither is; if only one is set, nothing is written.
        if (this.account != null && this.currentFolder != null) {
            outState.putSerializable("serverInfo", this.account);
            outState.putSerializable("folderMetadata", this.currentFolder);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.fileList);
        recyclerView.setLayoutManager(createLayoutManager());
        this.adapter = new FileListAdapter2(this.account, getActivity());
        this.adapter.setViewMode(this.layoutType);
        this.adapter.addFooterView(LayoutInflater.from(getActivity()).inflate(LayoutIds2.listFooter, recyclerView, false));
        recyclerView.setAdapter(this.adapter);
        this.adapter.setItemClickListener(new FileListAdapter2.OnItemClickListener() {
            public void onItemClick(View itemView, int position) {
                FileEntry entry = adapter.getItemAt(position);
                if (entry != null) {
                    adapter.resetExecutor();
                    openEntry(entry);
                }
            }

            public void onItemLongClick(View itemView, int position) {
            }
        });
        this.adapter.setButtonClickListener(new FileListAdapter2.OnItemButtonClickListener() {
            public void onButtonClick(View buttonView, int position) {
                FileEntry entry = adapter.getItemAt(position);
                if (entry != null) {
                    showItemMenu(entry);
                }
            }
        });
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(ViewIds.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                loadFavorites();
                // The spinner stops at once, because loadFavorites only starts the task; the list
                // updates later, in onComplete.
                refreshLayout.setRefreshing(false);
            }
        });
        loadFavorites();
    }

    @Override
    public void onDestroy() {
        if (this.adapter != null) {
            this.adapter.resetExecutor();
        }
        super.onDestroy();
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        if (this.layoutType == LayoutManagerType.GRID_LAYOUT_MANAGER) {
            // "window" is the window service name, and its display gives the current rotation.
            Display display = ((WindowManager) getActivity().getSystemService("window")).getDefaultDisplay();
            // Rotation values 1 and 3 are the 90 and 270 degree rotations, which means landscape.
            boolean landscape = display.getRotation() == 1 || display.getRotation() == 3;
            int spanCount;
            // Columns are 4 portrait and 6 landscape on a tablet, and 3 and 5 on a phone; for
            // example, a phone turned sideways gets 5 columns.
            if (FileUtils2.isTablet(getContext())) {
                spanCount = landscape ? 6 : 4;
            } else {
                spanCount = landscape ? 5 : 3;
            }
            return new GridLayoutManager(getActivity(), spanCount);
        }
        return new LinearLayoutManager(getActivity());
    }

    /**
     * Lists the favorites off the UI thread and shows them sorted by name.
     */
    public void loadFavorites() {
        if (this.account == null) {
            return;
        }
        final Context context = getActivity();
        TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
            // Stays null when anything throws or the listing fails or holds no List; onComplete
            // then leaves the adapter as it was.
            private List result = null;

            public void doWork() {
                try {
                    FileSystem provider = FileSystemFactory.createProvider(context, account, (FileOperation) null);
                    if (currentFolder == null) {
                        // After the first load, later reloads and the saved state reuse the root
                        // stored here.
                        currentFolder = (FileEntry) provider.getRoot().data;
                    }
                    OperationResult listing = provider.getInfo(currentFolder);
                    if (listing != null && listing.success && listing.data instanceof List) {
                        // The listing is copied into a new list before sorting, so the provider's
                        // own list keeps its order.
                        List entries = new ArrayList((List) listing.data);
                        FileUtils2.sortFiles(entries, SortField.SortByName, SortOrder.SortOrderAscending);
                        this.result = entries;
                    }
                } catch (Exception e) {
                    MediaTypes.logException(e);
                }
            }

            public void onComplete() {
                // The task can finish after the view is gone, so the adapter is updated only while
                // both it and the view still exist.
                if (this.result == null || adapter == null || getView() == null) {
                    return;
                }
                adapter.setItems(this.result);
                adapter.animateBind = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void openEntry(FileEntry entry) {
        // A favorite whose server id has no stored connection cannot be opened and only shows the
        // fileNotFound toast.
        ServerConnection server = ServerStore.getServer(entry.getServerId());
        if (server == null) {
            Toast.makeText(getActivity(), StringIds.fileNotFound, Toast.LENGTH_SHORT).show();
            return;
        }
        if (entry.isFolder()) {
            FolderListFragment fragment = new FolderListFragment();
            fragment.serverInfo = server;
            fragment.currentFolder = entry;
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            // add, not replace, keeps this screen under the new folder screen; the back stack
            // entry, named by the entry's full name, lets Back return here.
            transaction.add(ViewIds.fragmentContainer, fragment);
            transaction.addToBackStack(FileUtils2.getFullName(entry));
            transaction.commit();
        } else {
            // FileActions gets a one-item list and the entry's parent as its folder, so the tap is
            // handled as if the file were tapped in its own folder.
            List items = new ArrayList();
            items.add(entry);
            FileActions fileActions = new FileActions(this, server, entry.getParent(), items);
            fileActions.handleItemClick(entry);
        }
    }

    private void showItemMenu(final FileEntry entry) {
        final ActionGridDialog menuDialog = new ActionGridDialog();
        ActionGridDialog.GridItem removeItem = new ActionGridDialog.GridItem();
        removeItem.setup(getString(StringIds.removeFavorite), DrawableIds.favoriteOn, new View.OnClickListener() {
            public void onClick(View v) {
                menuDialog.dismiss();
                // Removes the stored favorite and then reloads, so the removed entry disappears
                // from the list.
                FavoritesDao.removeFavorite(entry);
                loadFavorites();
            }
        });
        menuDialog.addItem(removeItem);
        ActionGridDialog.GridItem infoItem = new ActionGridDialog.GridItem();
        infoItem.setup(getString(StringIds.info), DrawableIds.info, new View.OnClickListener() {
            public void onClick(View v) {
                menuDialog.dismiss();
                FileInfoDialog infoDialog = new FileInfoDialog();
                // The dialog gets the entry's own connection, not the favorites account. If no
                // connection matches the server id, this is null and the connection line is left
                // out.
                infoDialog.setAccount(ServerStore.getServer(entry.getServerId()));
                infoDialog.setFile(entry);
                infoDialog.show(getParentFragmentManager(), "FileInfoFragment");
            }
        });
        menuDialog.addItem(infoItem);
        menuDialog.show(getParentFragmentManager(), "PopupMenuFragment");
    }
}
