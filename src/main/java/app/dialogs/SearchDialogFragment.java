/*
 * Runs the file search dialog: a SearchView and a scope radio group start a SearchTask on a cached
 * thread pool, and that task streams matching entries into a FileListAdapter2 shown as a grid or a
 * list. Tapping a result opens the file or navigates to the folder, and the row button opens an
 * action grid with favorite, download, copy, open-with, share and info actions. Remote files are
 * first copied into a local cache path by a TransferTask before they are shared. serverInfo must
 * be set before the view is created, because onViewCreated and setupSearchView read it; SearchTask
 * later reads currentFolder and currentItems.
 */
package app.dialogs;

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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.MediaTypes;
import app.util.ResultCallback;
import app.util.Task;

import app.model2.AppConstants;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;

import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.StorageLocations;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;

import app.fileactions.ActionGridDialog;
import app.fileactions.FileActions;
import app.fileactions.TaskProgressHelper;

import app.dialog.ServerListDialog;
import app.dialog.StorageSourceFragment;

import app.storage2.FavoritesDao;
import app.storage2.ServerStore;

import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask;

import org.apache.commons.io.FilenameUtils;

public class SearchDialogFragment extends DialogFragment
{
      private RecyclerView recyclerView;
      /**
       * Package-private so UpdateResultsTask can append result batches and refresh the list.
       */
      FileListAdapter2 adapter;
      private RecyclerView.LayoutManager layoutManager;
      /**
       * Starts as grid in the constructor; onViewCreated may replace it with the LAYOUT_TYPE
       * preference.
       */
      private AppConstants.LayoutManagerType layoutType;
      /**
       * Entries of the folder being browsed; the this-folder scope only filters this list and
       * never queries the file system.
       */
      public List currentItems;
      public ServerConnection serverInfo;
      /**
       * Starting folder for the sub-folder scope.
       */
      public FileEntry currentFolder;
      /**
       * Lower-cased copy of the submitted query, read by SearchTask.matchesQuery on the worker
       * thread.
       */
      String searchQuery;
      /**
       * Provider built in onViewCreated; SearchTask calls its searchFiles and getRoot.
       */
      FileSystem searcher;
      /**
       * Latest search, kept so cancelSearch can flag it before a new one starts or when the dialog
       * closes.
       */
      private Task searchTask;
      /**
       * A cached pool, so each search gets a thread without waiting for an earlier one to finish.
       */
      private ExecutorService executor;
      
      /**
       * Mirrors the scope radio buttons; startSearch falls back to SearchThisFolder for any other
       * checked id.
       */
      enum SearchScope
      {
            SearchThisFolder,
            SearchSubFolders,
            SearchAllFolders
      }
      
      public SearchDialogFragment()
      {
            executor = Executors.newCachedThreadPool();
            layoutType = AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER;
      }
      
      /**
       * Builds the layout manager for the requested type and records that type. Unknown values
       * fall back to a linear list. A rotation of 90 or 270 degrees counts as landscape, so a
       * phone held upright gets 3 columns and a tablet upright gets 4.
       */
      private void applyLayoutManager(final AppConstants.LayoutManagerType type) {
        GridLayoutManager layoutManager = null;
        switch(type) {
        case GRID_LAYOUT_MANAGER: {
              Display display = ((WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
              // landscape always gets five columns, portrait fewer on phones
              if (FileUtils2.isTablet(getContext()))
                    layoutManager = new GridLayoutManager(this.getActivity(), (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) ? 5 : 4);
              else
                    layoutManager = new GridLayoutManager(this.getActivity(), (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) ? 5 : 3);
            this.layoutManager = layoutManager;
            this.layoutType = AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER;
            break;
        }
        case LINEAR_LAYOUT_MANAGER: {
            this.layoutManager = new LinearLayoutManager(this.getActivity());
            this.layoutType = AppConstants.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
            break;
        }
        // Any other enum value is treated as the list layout.
        default: {
            this.layoutManager = new LinearLayoutManager(this.getActivity());
            this.layoutType = AppConstants.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
            break;
        }
        }
          // recyclerView must already be assigned, which onViewCreated does before calling this.
          recyclerView.setLayoutManager(this.layoutManager);
    }
      
      /**
       * Local files are shared at once through a content URI. Remote files are first downloaded
       * into the cache by downloadFile, and the share intent is finished in the callback once the
       * copy exists on disk.
       */
      private void shareFile(final FileEntry entry)
      {
            // SEND_MULTIPLE is used with a one-element URI list, so both branches fill the same
            // ArrayList extra.
            final Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
            // Without the read grant the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final ArrayList uris = new ArrayList();
            if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
              intent.setType(MediaTypes.getMimeType(entry.getName()));
              String providerPath = getActivity().getApplicationContext().getPackageName() + ".provider";
              // The authority is the package name plus ".provider", and the URI path is the file's
              // normalized path.
              Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(providerPath).path(entry.getNormalizedPath()).build();
              uris.add(uri);
              intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // A failure to launch the chooser is shown as a short toast instead of being
                // thrown.
                try {
                    this.startActivity(Intent.createChooser(intent, getString(StringIds.SHARE_VIA)));
                }
                catch (Exception ex) {
                    Toast.makeText(getActivity(), getString(StringIds.SHARE_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                  // Receives the cached FileEntry; if the transfer produced no file, a not-found
                  // toast is shown instead of a share sheet.
                  ResultCallback callback = new ResultCallback() {
                  @Override
                  public void onResult(Object userData) {
                        final FileEntry newFile = (FileEntry)userData;
                        final File file = new File(newFile.getNormalizedPath());
                        if (file.exists()) {
                          // The MIME type comes from the original entry's name, since the cached
                          // copy may be named differently.
                          final String mimeType = MediaTypes.getMimeType(entry.getName());
                          intent.setType(mimeType);
                          final String providerPath = getActivity().getApplicationContext().getPackageName() + ".provider";
                          final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(providerPath).path(newFile.getNormalizedPath()).build();
                          uris.add(uri);
                          intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            try {
                                startActivity(Intent.createChooser(intent, getString(StringIds.SHARE_VIA)));
                            }
                            catch (Exception ex) {
                                Toast.makeText(getActivity(), getString(StringIds.SHARE_FAILED), Toast.LENGTH_SHORT).show();
                            }
                      }
                      else
                        Toast.makeText(getActivity(), getString(StringIds.FILE_NOT_FOUND), Toast.LENGTH_SHORT).show();
                  }
              };
              this.downloadFile(entry, callback);
            }
      }
      
      /**
       * Opens StorageSourceFragment so the user picks a destination server and folder, then queues
       * a copy of this single entry there.
       */
      private void pickDestination(final FileEntry entry)
      {
            final List list = new ArrayList();
            list.add(entry);
            if (list.size() > 0) {
                  final StorageSourceFragment fragment = new StorageSourceFragment();
                  fragment.setConnectionCallback(new ServerListDialog.ConnectListener() {
                  @Override
                  public void onConnect(final ServerConnection serverInfo, final FileEntry folder) {
                  // The callback's serverInfo parameter shadows the field: the dialog's field is
                  // the copy source and the parameter is the chosen destination.
                  SearchDialogFragment.this.startTransferTask(SearchDialogFragment.this.serverInfo, serverInfo, list, folder);
                        }
                  });
                fragment.show(getParentFragmentManager(), "LocationPickerFragment");
            } else {
                  Toast.makeText(getActivity(), StringIds.NO_FILE_SELECTED, Toast.LENGTH_SHORT).show();
            }
      }
      
      private void showFileInfo(final FileEntry entry)
      {
          final FileInfoDialog dialog = new FileInfoDialog();
          dialog.setAccount(this.serverInfo);
            dialog.setFile(entry);
            dialog.show(getParentFragmentManager(), "FileInfoFragment");
      }
      
      /**
       * Builds an action grid for one search result, adding items in display order. Every item
       * except the favorite toggle dismisses the grid before or after running its action.
       */
      private void showPopupMenu(final FileEntry entry) {
          final ActionGridDialog actionGrid = new ActionGridDialog();
            // OneDrive, Google Drive and Box connections get no open-folder item; it opens the
            // entry's parent folder, not the entry.
            if (this.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeOneDrive && this.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeGoogleDrive && this.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeBox) {
              ActionGridDialog.GridItem item = new ActionGridDialog.GridItem();
              item.setup(this.getResources().getString(StringIds.OPEN_FOLDER), DrawableIds.OPEN_FOLDER, new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                  actionGrid.dismiss();
                    SearchDialogFragment.this.openFolder(entry.getParent());
                }
              });
            actionGrid.addItem(item);
          }
          
          final ActionGridDialog.GridItem item = new ActionGridDialog.GridItem();
          String itemTitle = "";
          int itemRes;
            // The label and icon reflect the favorite state when the menu opens; the click handler
            // checks the state again, so repeated taps keep toggling it.
            if (FavoritesDao.isFavorite(entry)) {
                itemTitle = this.getResources().getString(StringIds.REMOVE_FAVORITE);
                itemRes = DrawableIds.FAVORITE_ON;
            }
            else {
                itemTitle = this.getResources().getString(StringIds.ADD_FAVORITE);
                itemRes = DrawableIds.FAVORITE_OFF;
            }
            item.setup(itemTitle, itemRes, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                int innerRes;
                    if (FavoritesDao.isFavorite(entry)) {
                    FavoritesDao.removeFavorite(entry);
                        innerRes = DrawableIds.FAVORITE_OFF;
                    item.setCount(innerRes);
                        item.setTitle(getResources().getString(StringIds.ADD_FAVORITE));
                    }
                    else {
                    FavoritesDao.addFavorite(entry);
                    item.setCount(DrawableIds.FAVORITE_ON);
                        item.setTitle(getResources().getString(StringIds.REMOVE_FAVORITE));
                    }
                    // Redraws the grid in place so the new label shows without closing the menu.
                    actionGrid.refresh();
            }
            });
            actionGrid.addItem(item);
          
            // Download is offered only for remote connections, because local files are already on
            // the device.
            if (this.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeLocal) {
              ActionGridDialog.GridItem downloadItem = new ActionGridDialog.GridItem();
              downloadItem.setup(this.getResources().getString(StringIds.DOWNLOAD), DrawableIds.DOWNLOAD, new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                  SearchDialogFragment.this.copyToLocal(entry);
                    actionGrid.dismiss();
                }
              });
                actionGrid.addItem(downloadItem);
          }
          
          ActionGridDialog.GridItem copyItem = new ActionGridDialog.GridItem();
          copyItem.setup(this.getString(StringIds.COPY_TO), DrawableIds.COPY, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                actionGrid.dismiss();
                SearchDialogFragment.this.pickDestination(entry);
            }
          });
          actionGrid.addItem(copyItem);
          
          // Open-with and share make sense only for files, so folders skip both items.
          if (!entry.isFolder()) {
            ActionGridDialog.GridItem openWithItem = new ActionGridDialog.GridItem();
            // ShareClickListener receives this fragment, the grid and the entry.
            openWithItem.setup(this.getResources().getString(StringIds.OPEN_WITH), DrawableIds.OPEN_WITH, new ShareClickListener(this, actionGrid, entry));
            actionGrid.addItem(openWithItem);
            ActionGridDialog.GridItem shareItem = new ActionGridDialog.GridItem();
            shareItem.setup(this.getString(StringIds.SHARE), DrawableIds.SHARE, new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                  SearchDialogFragment.this.shareFile(entry);
                    actionGrid.dismiss();
                }
              });
            actionGrid.addItem(shareItem);
          }
          
          ActionGridDialog.GridItem infoItem = new ActionGridDialog.GridItem();
          infoItem.setup(this.getResources().getString(StringIds.INFO), DrawableIds.INFO, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionGrid.dismiss();
                SearchDialogFragment.this.showFileInfo(entry);
            }
          });
          actionGrid.addItem(infoItem);
          actionGrid.show(this.getParentFragmentManager(), "PopupMenuFragment");
    }
      
      private void showProgress()
      {
            // Needs the dialog view to exist, so it is only valid between onCreateView and view
            // destruction.
            final ProgressBar progress = (ProgressBar)this.getView().findViewById(ViewIds.SEARCH_PROGRESS);
            progress.setVisibility(View.VISIBLE);
      }
      
      /**
       * Flags any running search as cancelled before starting another, so a stale worker stops
       * adding rows to the new results. A null query leaves the progress bar hidden and starts
       * nothing.
       */
      private void startSearch(String query)
      {
            this.cancelSearch();
            if (query == null) {
              return;
          }
          this.showProgress();
          // Lower-casing here lets matchesQuery compare case-insensitively. For example, "Rep"
          // becomes "rep" and matches "Report.pdf".
          query = query.toLowerCase();
          searchQuery = query;
          // Existing results are replaced by an empty list so the new search's batches start on a
          // clear view.
          if (adapter.getItemList().size() > 0) {
              final List data = new ArrayList();
              adapter.setItems(data);
              adapter.notifyDataSetChanged();
          }
          
        final RadioGroup radioGroup = (RadioGroup)getView().findViewById(ViewIds.SEARCH_SCOPE_GROUP);
        final int checkedId = radioGroup.getCheckedRadioButtonId();
        SearchScope scope;
            // The checked radio id picks the scope, and anything unrecognised means the current
            // folder only.
            if (checkedId == ViewIds.SCOPE_SUBFOLDERS) {
              scope = SearchScope.SearchSubFolders;
          }
            else if (checkedId == ViewIds.SCOPE_ALL_FOLDERS) {
              scope = SearchScope.SearchAllFolders;
          }
            else {
              scope = SearchScope.SearchThisFolder;
          }
          
          // Each search gets a fresh SearchTask, so cancelling an old one never affects the new
          // one.
          final SearchTask searchTask = new SearchTask(this, scope);
          this.searchTask = searchTask;
          executor.submit(searchTask);
      }
      
      /**
       * execute() on SearchTask only sets its cancelled flag. The worker notices it at the start
       * of run or through its callbacks' isCancelled, and no thread is interrupted.
       */
      private void cancelSearch()
      {
            if (searchTask != null) {
              searchTask.execute();
          }
          hideProgress();
      }
      
      /**
       * Queues a copy of items from the first connection into currentFolder on the second. The
       * task is handed to the TransferManager singleton, the queue is resumed, and the shared
       * progress dialog is shown.
       */
      private void startTransferTask(final ServerConnection serverInfo, final ServerConnection serverConnection, final List items, final FileEntry currentFolder) {
          final TransferProgressDialog progressDialog = new TransferProgressDialog(this.getContext());
          final TransferTask task = new TransferTask(this.getContext(), serverInfo, items, serverConnection, currentFolder);
          final TransferManager transferManager = TransferManager.getInstance();
          transferManager.setProgressDialog(progressDialog);
          transferManager.addItem(task);
          transferManager.resumeQueue();
          progressDialog.show();
      }
      
      /**
       * Copies one entry into the internal-storage download folder. The destination entry is built
       * by hand from the "Local~InternalStorage" server and StorageLocations.getDownloadPath.
       */
      private void copyToLocal(final FileEntry entry)
      {
            final ServerConnection serverInfo = ServerStore.getServer("Local~InternalStorage");
            final FileEntry entry2 = new FileEntry();
            String path = StorageLocations.getDownloadPath();
            entry2.setServerId(serverInfo.getUuid());
            entry2.setProtocolType(ProtocolType.ProtocolTypeLocal);
            entry2.setPath(path);
            // The folder's display name is the last path segment; a download path ending in
            // /Download gives the name Download.
            path = FilenameUtils.getName(path);
            entry2.setName(path);
            entry2.setFolder(true);
            final List list = new ArrayList();
          list.add(entry);
            this.startTransferTask(this.serverInfo, serverInfo, list, entry2);
      }
      
      /**
       * Brings a remote entry into its local cache location and reports that cache entry to
       * callback. The transfer targets the cache file's parent folder, and callback runs only when
       * the state is Finished.
       */
      void downloadFile(final FileEntry entry, final ResultCallback callback)
      {
            final ServerConnection serverInfo = ServerStore.getServer("Local~InternalStorage");
      final List list = new ArrayList();
        list.add(entry);
      
      final FileEntry cachePath = FileSystemFactory.toCachePath(entry, this.serverInfo);
      final FileEntry clone = cachePath.clone();
      // The destination folder is derived from the cache path. For /cache/srv/a/b.txt the last
      // separator gives the path /cache/srv/a and the name a. With no separator the clone keeps
      // the file path and is only marked as a folder.
      int index = FilenameUtils.indexOfLastSeparator(clone.getNormalizedPath());
      if (index >= 0 && index < clone.getNormalizedPath().length()) {
        final String parent = clone.getNormalizedPath().substring(0, index);
        clone.setPath(parent);
        final String name = FilenameUtils.getName(parent);
        clone.setName(name);
      }
      clone.setFolder(true);
        
      final TaskProgressHelper progress = new TaskProgressHelper(getActivity());
      // Progress updates go to the helper dialog. On failure, an alert shows the transfer's own
      // message when one is given, or the generic transfer-failed text. The helper is dismissed
      // whatever the final state.
      final TransferItem.TransferItemListener listener = new TransferItem.TransferItemListener() {
      @Override
      public void onItemUpdated(final TransferItem transferItem) {
            progress.updateItem(transferItem);
      }
              
      @Override
      public void onItemFinished(final TransferItem transferItem, final String s) {
            final TransferItem.TransferState state = transferItem.getState();
            if (state == TransferItem.TransferState.Finished) {
              callback.onResult(cachePath);
            }
            else if (state == TransferItem.TransferState.Failed) {
              String message = getString(StringIds.TRANSFER_FAILED);
              if (!MediaTypes.isEmpty(s)) {
                message = s;
            }
              MediaTypes.showAlertText(SearchDialogFragment.this.getActivity(), SearchDialogFragment.this.getString(StringIds.ERROR), message);
            }
            progress.dismiss();
            }
          };
            
      FileSystem searcher = FileSystemFactory.createProvider(this.getActivity(), this.serverInfo);
      // When canMove returns false, no transfer runs and the cache entry is handed back at once.
      // Callers such as shareFile therefore check the file exists before using it.
      if (searcher.canMove(entry, cachePath)) {
        final TransferTask task = new TransferTask(this.getActivity(), this.serverInfo, list, serverInfo, clone);
        task.setListener(listener);
        progress.attachTask(task);
        task.start();
          progress.show();
      }
      else {
        callback.onResult(cachePath);
      }
      }
      
      /**
       * INVISIBLE keeps the bar's layout space, so the list does not jump. HideProgressTask and
       * cancelSearch both call this, and both need the view to exist.
       */
      void hideProgress()
      {
            final ProgressBar progress = (ProgressBar)this.getView().findViewById(ViewIds.SEARCH_PROGRESS);
            progress.setVisibility(View.INVISIBLE);
      }
      
      private void hideKeyboard()
      {
            final View view = this.getView();
            final InputMethodManager manager = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
      
      /**
       * Wires the query box and scope group. Changing scope reruns the search with the current
       * trimmed text when it is non-empty, and searches start only on submit, never while typing.
       */
      private void setupSearchView() {
          final SearchView searchView = (SearchView)getView().findViewById(ViewIds.SEARCH_VIEW);
          searchView.setFocusable(true);
          searchView.setIconifiedByDefault(false);
          searchView.setQueryRefinementEnabled(false);
        ((RadioGroup)getView().findViewById(ViewIds.SEARCH_SCOPE_GROUP)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup radioGroup, final int n) {
            final String string = searchView.getQuery().toString().trim();
            if (!TextUtils.isEmpty((CharSequence)string)) {
              startSearch(string);
          }
          }
        });
            // The sub-folder option is hidden for Google Drive, OneDrive, Dropbox and Box;
            // SearchTask also skips sub-folder search for these four.
            if (serverInfo.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive || serverInfo.getProtocolType() == ProtocolType.ProtocolTypeOneDrive || serverInfo.getProtocolType() == ProtocolType.ProtocolTypeDropbox || serverInfo.getProtocolType()
          == ProtocolType.ProtocolTypeBox) {
              ((RadioButton)getView().findViewById(ViewIds.SCOPE_SUBFOLDERS)).setVisibility(View.GONE);
          }
          searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(final String query) {
              // A blank or whitespace-only submission is ignored, and true is still returned so
              // the SearchView takes no default action.
              if (!TextUtils.isEmpty((CharSequence)query.trim())) {
                  hideKeyboard();
                  startSearch(query.trim());
              }
              return true;
          }
              
          @Override
          public boolean onQueryTextChange(final String s) {
              // Returning false leaves text edits to the SearchView, so typing alone never
              // triggers a search.
              return false;
          }
          });
            searchView.requestFocus();
      }
      
      /**
       * FileActions is given the entry's parent and a one-item list, so its item handling sees
       * only this file.
       */
      private void openItem(final FileEntry entry) {
          final List list = new ArrayList();
        list.add(entry);
          final FileActions fileActions = new FileActions(this, this.serverInfo, entry.getParent(), list);
        fileActions.handleItemClick(entry);
    }
      
      /**
       * Adds a FolderListFragment for the folder on the back stack under the folder's full name,
       * then closes the dialog so the new listing is visible.
       */
      private void openFolder(final FileEntry currentFolder)
      {
            final FolderListFragment folderListFragment = new FolderListFragment();
          folderListFragment.serverInfo = this.serverInfo;
          folderListFragment.currentFolder = currentFolder;
          final FragmentTransaction beginTransaction = this.getParentFragmentManager().beginTransaction();
          beginTransaction.add(ViewIds.FRAGMENT_CONTAINER, folderListFragment);
          beginTransaction.addToBackStack(FileUtils2.getFullName(currentFolder));
          beginTransaction.commit();
            this.dismiss();
      }
      
      @Override
      public Dialog onCreateDialog(final Bundle savedInstanceState)
      {
            // FEATURE_NO_TITLE has to be requested before content is attached, which is why it is
            // done here and not in onCreateView.
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog.getWindow() != null) {
              dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
          }
          return dialog;
      }
      
      @Override
      public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState)
      {
            // Only serverInfo is restored. A missing or unreadable value is logged and the current
            // field is kept.
            if (savedInstanceState != null) {
              try {
                final ServerConnection savedServer = (ServerConnection)savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_SERVER_INFO");
                if (savedServer != null) {
                  serverInfo = savedServer;
              }
          }
          catch (Exception ex) {
                MediaTypes.logException(ex);
            }
          }
            return inflater.inflate(LayoutIds2.SEARCH_DIALOG, viewGroup, false);
      }
      
      @Override
      public void onDismiss(final DialogInterface dialogInterface)
      {
            // Stops the background search so it does not keep publishing results to a dismissed
            // dialog.
            this.cancelSearch();
            super.onDismiss(dialogInterface);
      }
      
      @Override
      public void onSaveInstanceState(final Bundle outState)
      {
            // Only the connection is saved; query, scope and results are not kept across
            // recreation.
            try {
              if (serverInfo != null) {
                  outState.putSerializable("SAVED_STATE_INSTANCE_SERVER_INFO", serverInfo);
              }
              super.onSaveInstanceState(outState);
          }
          catch (Exception ex) {
              MediaTypes.logException(ex);
          }
        }
      
      @Override
      public void onViewCreated(final View view, final Bundle savedInstanceState)
      {
            super.onViewCreated(view, savedInstanceState);
          // The provider must exist before any search starts, and setupSearchView's listeners can
          // start one.
          searcher = FileSystemFactory.createProvider(this.getActivity(), this.serverInfo);
          setupSearchView();
            recyclerView = (RecyclerView)view.findViewById(ViewIds.FILE_LIST);
            adapter = new FileListAdapter2(serverInfo, this.getActivity());
            final String preferenceString = AppPreferences.getString2("LAYOUT_TYPE");
            // The preference holds an enum name. Empty, missing or unknown values leave the grid
            // default in place.
            if (preferenceString != null && !preferenceString.equals("")) {
            try {
                this.layoutType = AppConstants.LayoutManagerType.valueOf(preferenceString);
            }
            catch (Exception ex2) {}
        }
          // This temporary list manager is replaced immediately by applyLayoutManager for the
          // chosen type.
          this.layoutManager = (RecyclerView.LayoutManager)new LinearLayoutManager((Context)this.getActivity());
          this.applyLayoutManager(this.layoutType);
          adapter.setViewMode(this.layoutType);
        this.adapter.animateBind = false;
        this.recyclerView.setAdapter((RecyclerView.Adapter)this.adapter);
          adapter.setItemClickListener(new FileListAdapter2.OnItemClickListener() {
          @Override
          public void onItemLongClick(final View view, final int n) {
          }
              
          @Override
          public void onItemClick(final View view, final int n) {
              recyclerView.requestFocus();
              final FileEntry itemAt = SearchDialogFragment.this.adapter.getItemAt(n);
              // The adapter's executor is reset before navigation. A folder tap opens the folder
              // itself, unlike the menu's open-folder action, which opens the parent.
              adapter.resetExecutor();
              if (itemAt.isFolder()) {
                  openFolder(itemAt);
              }
              else {
                  openItem(itemAt);
              }
          }
          });
          // The per-row button opens the action grid for that row's entry.
          this.adapter.setButtonClickListener(new FileListAdapter2.OnItemButtonClickListener() {
            @Override
            public void onButtonClick(final View view, final int n) {
                recyclerView.requestFocus();
                final FileEntry itemAt = SearchDialogFragment.this.adapter.getItemAt(n);
                showPopupMenu(itemAt);
            }
          });
          ((ImageButton)this.getView().findViewById(ViewIds.CLOSE_BUTTON)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
              hideKeyboard();
                SearchDialogFragment.this.dismiss();
            }
          });
      }
}
