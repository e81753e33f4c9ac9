/*
 * Drives a RecyclerView of FileEntry rows for one ServerConnection, with optional header and
 * footer views stacked before and after the data rows. Adapter positions are split into a header
 * range, a data range and a footer range. The header and footer views are keyed in
 * SparseArrayCompat maps whose keys also serve as view types. Binding fills each row from the
 * entry and picks an icon: a cached thumbnail from disk, a fixed drawable, or an asynchronous load
 * run on a SerialExecutor. Callbacks re-check the executorStale flag and the ImageView tag before
 * touching views, so results for replaced lists or recycled rows are dropped. A selection list,
 * shared with the row binder, records which entries are checked in selection mode.
 */
package app.dialogs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.files.AppPreferences;
import app.files.FileTypeResolver;
import app.files.FileUtils2;
import app.files.TaskRunner;
import app.model2.AppConstants;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.store.SyncInfo;
import app.store.SyncInfoStore;
import app.store.SyncUtils;
import app.util.BitmapLoader;
import app.util.Cancellable;
import app.util.FileHelper;
import app.util.MediaTypes;
import app.util.SerialExecutor;

/**
 * Positions run headers first, then items, then footers; with 1 header, 3 items and 1 footer the
 * count is 5, position 0 is the header, positions 1 to 3 map to item indexes 0 to 2, and position
 * 4 is footer index 0.
 */
public class FileListAdapter2 extends RecyclerView.Adapter {
    /**
     * When set, binding a footer schedules a delayed refresh of its folder and file summary.
     */
    boolean animateBind;
    private Context context;
    private ServerConnection connection;
    /**
     * Set by resetExecutor; pending tasks and their view callbacks check it and return early, and
     * the next postToExecutor swaps in a fresh executor and clears it.
     */
    private boolean executorStale;
    private OnItemClickListener itemClickListener;
    private OnItemButtonClickListener buttonClickListener;
    private AppConstants.LayoutManagerType viewMode;
    /**
     * Header keys are 100000 plus the insertion index and footer keys are 200000 plus the
     * insertion index; the same keys are returned as view types.
     */
    private SparseArrayCompat headerViews = new SparseArrayCompat();
    private SparseArrayCompat footerViews = new SparseArrayCompat();
    /**
     * Holds only data rows, so indexes here are adapter positions minus the header count.
     */
    private List items = new ArrayList();
    /**
     * Entries are added only after a contains check, so each entry appears at most once as long as
     * callers go through these methods.
     */
    private List selectedItems = new ArrayList();
    /**
     * Runs thumbnail and APK icon work one task at a time off the binding call.
     */
    private SerialExecutor executor = new SerialExecutor();
    private boolean selectionMode;

    public FileListAdapter2(ServerConnection connection, Context context) {
        this.connection = connection;
        this.context = context;
        setHasStableIds(true);
    }

    private int getDataCount() {
        return items.size();
    }

    /**
     * Negative results clamp to 0, so any header position maps to data index 0; callers that must
     * tell headers apart check isHeaderPosition first.
     */
    private int toDataPosition(int viewPosition) {
        return (viewPosition - getHeaderCount()) >= 0 ? (viewPosition - getHeaderCount()) : 0;
    }

    /**
     * Anything at or past the end of the data range counts as footer, including positions beyond
     * getItemCount.
     */
    private boolean isFooterPosition(int position) {
        return position >= getHeaderCount() + getDataCount();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    /**
     * Recreating the executor here, rather than in resetExecutor, means cancelled work and new
     * work never share one executor.
     */
    private void postToExecutor(Runnable task) {
        if (executorStale) {
            executor = new SerialExecutor();
            executorStale = false;
        }
        executor.execute(task);
    }

    /**
     * Reads the icon out of an APK that is already on local storage, saves it as a PNG thumbnail,
     * and then sets it on the view. Nothing is downloaded here: a remote entry with no cached copy
     * is skipped.
     */
    private void loadApkIcon(final FileEntry file, final ImageView imageView) {
        try {
            postToExecutor(new Runnable() {
                public void run() {
                    try {
                        // The list may have been replaced after this task was queued; stop before
                        // doing disk or package work for it.
                        if (executorStale) {
                            return;
                        }

                        // Local entries are read in place; remote entries are looked up at their
                        // cache location, where a previously fetched copy would sit.
                        String localPath = null;
                        if (ProtocolType.ProtocolTypeLocal.equals(file.getProtocolType())) {
                            localPath = file.getNormalizedPath();
                        } else {
                            FileEntry cacheFile = FileSystemFactory.toCachePath(file, connection);
                            localPath = cacheFile.getNormalizedPath();
                        }

                        // A missing file leaves the generic type icon set by bindIcon unchanged.
                        if (localPath == null || !new File(localPath).exists()) {
                            return;
                        }

                        Drawable iconDrawable = null;
                        PackageManager packageManager = null;
                        PackageInfo packageInfo = null;

                        packageManager = context.getPackageManager();
                        // Parses the archive without installing it; a null result means the file
                        // could not be read as a package and the fallback APK icon is used.
                        packageInfo = packageManager.getPackageArchiveInfo(localPath,
                                PackageManager.GET_ACTIVITIES);

                        if (packageInfo != null) {
                            ApplicationInfo appInfo = packageInfo.applicationInfo;
                            // The archive is not installed, so point the app info at the file to load its icon
                            appInfo.sourceDir = localPath;
                            appInfo.publicSourceDir = localPath;
                            iconDrawable = appInfo.loadIcon(packageManager);
                            // Only a bitmap-backed icon can be written out; saving it to the
                            // thumbnail path lets the next bindIcon find it on disk and skip this
                            // work.
                            if (iconDrawable instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                                if (bitmap != null) {
                                    FileEntry thumbPath = FileSystemFactory.toThumbnailPath(file, connection);
                                    BitmapLoader bitmapLoader = new BitmapLoader(bitmap);
                                    bitmapLoader.saveToPng(thumbPath.getNormalizedPath());
                                }
                            }
                        }

                        // Copied into a final local so the listener can read it after the task
                        // returns.
                        final Drawable pDrawable = iconDrawable;
                        TaskRunner.executeSimple(new TaskRunner.Listener() {
                            public void onDone() {
                                if (executorStale) {
                                    return;
                                }
                                // The tag was set to the entry in bindIcon; if the row has since
                                // been rebound to another entry, the icon is dropped so it cannot
                                // land on the wrong row.
                                if (!file.equals(imageView.getTag())) {
                                    return;
                                }
                                if (pDrawable != null) {
                                    imageView.setImageDrawable(pDrawable);
                                } else {
                                    imageView.setImageResource(DrawableIds.icApk);
                                }
                            }
                        });
                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures raised while queueing the task; failures inside the task are logged
            // by the inner catch.
            MediaTypes.logDebug("Failed to generate thumbnail: " + e);
        }
    }

    /**
     * The thumbnail is only set if the holder or view still shows the same entry when the result
     * arrives.
     */
    private void loadThumbnail(final FileViewHolder fileViewHolder, final FileEntry file,
                               final ImageView imageView) {

        // Loads a thumbnail for one holder. It tries the on-disk thumbnail first. Otherwise it
        // creates a FileSystem provider and uses the data from getFileInfo as the bitmap. cancel
        // stops the provider only if one was already created.
        class ThumbnailLoader implements Runnable, Cancellable {

            private FileSystem loadingTask;

            public ThumbnailLoader() {
                this.loadingTask = null;
            }

            private void applyBitmap(FileViewHolder fileViewHolder, FileEntry file, ImageView imageView,
                                     Bitmap bitmap) {
                if (executorStale) {
                    return;
                }

                // Uses reference identity, matching how bindItem stores the entry, so a rebound
                // holder ignores late results.
                if (fileViewHolder.item == file) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            public void cancel() {
                if (loadingTask != null) {
                    loadingTask.cancel();
                }
            }

            @Override
            public void run() {
                if (executorStale) {
                    return;
                }

                // Skips the work entirely when the holder was recycled for another entry while
                // this task waited in the queue.
                if (fileViewHolder.item != file) {
                    return;
                }

                FileEntry thumbPath2 = FileSystemFactory.toThumbnailPath(file, connection);
                File destFile = new File(thumbPath2.getNormalizedPath());
                // A zero-length file is treated as absent so a failed earlier write does not count
                // as a cached thumbnail.
                if (destFile.exists() && destFile.length() > 0) {
                    Bitmap bitmap = FileUtils2.decodeBitmapFile(thumbPath2.getNormalizedPath());
                    if (bitmap != null) {
                        TaskRunner.executeSimple(() -> applyBitmap(fileViewHolder, file,
                                imageView, bitmap));
                    } else {
                        try {
                            // An unreadable thumbnail is removed so a later bind does not keep
                            // decoding it; this run still returns without fetching.
                            destFile.delete();
                        } catch (Exception e) {
                        }
                    }
                    return;
                }

                Bitmap bitmap = null;
                try {
                    FileEntry thumbPath = thumbPath2;
                    File thumbFile = new File(thumbPath.getNormalizedPath());
                    FileHelper.ensureParentDir(thumbPath.getNormalizedPath());
                    // Stored in the field before the call so cancel can reach the provider while
                    // getFileInfo is running.
                    loadingTask = FileSystemFactory.createProvider(context, connection);
                    OperationResult result = loadingTask.getFileInfo(file);
                    // Only a successful result with non-null data is used, and the data is cast to
                    // Bitmap, so any other payload type would throw into the catch below.
                    if (result != null && result.success && result.data != null) {
                        bitmap = (Bitmap) result.data;
                    }
                } catch (Exception e) {
                    MediaTypes.logException(e);
                }

                Bitmap loadedBitmap = bitmap;
                TaskRunner.executeSimple(new TaskRunner.Listener() {
                    public void onDone() {
                        if (executorStale) {
                            return;
                        }

                        if (loadedBitmap != null) {
                            Object tag = imageView.getTag();
                            if (tag != null && tag instanceof FileEntry) {
                                FileEntry currentFile = (FileEntry) tag;
                                // Compares with equals on the tag here, unlike the identity check
                                // in applyBitmap, so an equal but distinct entry on the rebound
                                // view still receives the bitmap.
                                if (tag.equals(file)) {
                                    imageView.setImageBitmap(loadedBitmap);
                                }
                            }
                        }
                    }
                });
            }
        }

        // Queued behind earlier thumbnail and APK tasks; the executor runs them one at a time.
        postToExecutor(new ThumbnailLoader());
    }

    private int getFooterCount() {
        return footerViews.size();
    }

    private int getHeaderCount() {
        return headerViews.size();
    }

    /**
     * indexOf returns -1 for an absent entry, so the result is the header count minus 1; with no
     * headers that is -1, with 2 headers it is 1.
     */
    public int getPosition(FileEntry item) {
        return items.indexOf(item) + getHeaderCount();
    }

    public List getSelectedList() {
        return selectedItems;
    }

    /**
     * Takes an adapter position; because of the clamp in toDataPosition, a header position reports
     * the selection state of data index 0.
     */
    public boolean isSelectedAt(int position) {
        FileEntry item = getItemAt(position);
        return item != null && selectedItems.contains(item);
    }

    /**
     * Adds only entries not already selected, so calling it twice leaves no duplicates.
     */
    public void selectAll() {
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileEntry item = (FileEntry) iter.next();
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        }
    }

    /**
     * Adds the entry if absent, otherwise removes it; uses equals through contains and remove.
     */
    public void toggleSelection(FileEntry item) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
    }

    /**
     * Both ends are adapter positions and inclusive; footer positions map past the data range and
     * give null, so they are skipped. For example, 2 to 4 with 1 header touches item indexes 1 to
     * 3.
     */
    public void setSelectionRange(int startPos, int endPos, boolean select) {
        for (int position = startPos; position <= endPos; position++) {
            FileEntry item = getItemAt(position);
            if (item != null) {
                if (select) {
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                    }
                } else if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                }
            }
        }
    }

    /**
     * Resets the executor first so queued loads for the previous list are cancelled and their
     * callbacks ignore the new rows.
     */
    public void setItems(List files) {
        resetExecutor();
        items.clear();
        items.addAll(files);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setViewMode(AppConstants.LayoutManagerType mode) {
        viewMode = mode;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setButtonClickListener(OnItemButtonClickListener listener) {
        buttonClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Every header and footer is one position, so the total is a plain sum of the three
        // ranges.
        return getHeaderCount() + getFooterCount() + getDataCount();
    }

    /**
     * Stable ids are enabled in the constructor. Data rows use FileEntry.hashCode as their id, so
     * two entries with equal hashes share one id. Header lookups use position + 100000, which
     * matches the keys from addHeaderView. Footer lookups use 200000 plus the footer index, which
     * matches the keys from addFooterView, and fall back to the position when nothing is stored there.
     */
    @Override
    public long getItemId(int position) {
        // Header view keys start at 100000, footer view keys at 200000
        if (isHeaderPosition(position)) {
            Object tag = headerViews.get(position + 100000);
            if (tag == null) {
                return position;
            }

            return tag.hashCode();
        } else if (isFooterPosition(position)) {
            // With 2 headers and 5 items, position 7 is footer index 0, giving key 200000, the key
            // addFooterView used for the first footer.
            Object tag = footerViews.get(position - getHeaderCount() - getDataCount() + 100000 + 100000);
            if (tag == null) {
                return position;
            }

            return tag.hashCode();
        } else {
            FileEntry item = getItemAt(position);
            if (item == null) {
                return position;
            }

            return item.hashCode();
        }
    }

    /**
     * Data rows use the base class type, 0 by default, while header and footer rows return their
     * map keys, so the two groups never collide in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return headerViews.keyAt(position);
        } else if (isFooterPosition(position)) {
            return footerViews.keyAt(position - getHeaderCount() - getDataCount());
        } else {
            return super.getItemViewType(position - getHeaderCount());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            // Replaces the span lookup but keeps the previous one, so data rows still follow
            // whatever span rule was already set.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    // The view type of a header or footer is its map key, so a non-null lookup
                    // here identifies those rows and makes them span the full width.
                    if (headerViews.get(viewType) != null) {
                        return gridLayoutManager.getSpanCount();
                    } else if (footerViews.get(viewType) != null) {
                        return gridLayoutManager.getSpanCount();
                    } else if (spanSizeLookup != null) {
                        return spanSizeLookup.getSpanSize(position);
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header views are supplied ready-made and need no binding.
        if (isHeaderPosition(position)) {
            return;
        } else if (isFooterPosition(position)) {
            // The footer holder is a FileViewHolder built in onCreateViewHolder, so the cast in
            // the listener holds; the summary reads the item list at the time the delay ends.
            if (animateBind) {
                TaskRunner.sleepThen(500, new TaskRunner.Listener() {
                    @Override
                    public void onDone() {
                        FileViewHolder fileHolder = (FileViewHolder) holder;
                        fileHolder.updateSummary();
                    }
                });
            }

            return;
        }
        // Positions reaching this point are inside the data range, so the index is within items.
        int actualPosition = toDataPosition(position);
        FileEntry item = (FileEntry) items.get(actualPosition);
        FileViewHolder fileHolder = (FileViewHolder) holder;
        fileHolder.bindItem(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer views are wrapped as-is; the same View object is reused for every
        // holder of that type.
        if (headerViews.get(viewType) != null) {
            return new FileViewHolder((View) headerViews.get(viewType));
        } else if (footerViews.get(viewType) != null) {
            return new FileViewHolder((View) footerViews.get(viewType));
        }

        View itemView;
        // Only the grid mode gets the grid layout; any other or unset mode inflates the list
        // layout, and bindItem looks up ids by the same rule.
        if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.fileItemGrid,
                    parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.fileItemList,
                    parent, false);
        }
        FileViewHolder fileHolder = new FileViewHolder(itemView);
        return fileHolder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Uses the layout position because the holder has just been laid out; this covers
        // StaggeredGridLayoutManager, which the span lookup above does not reach.
        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams != null
                    && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                lp.setFullSpan(true);
            }
        }
    }

    public void addFooterView(View view) {
        // The key uses the current count as the index, so the first footer gets 200000, the next
        // 200001; getItemId and getItemViewType depend on this numbering.
        footerViews.put(footerViews.size() + 100000 + 100000, view);
    }

    public void addHeaderView(View view) {
        // The first header gets key 100000, the next 100001, matching the position plus 100000
        // lookup in getItemId.
        headerViews.put(headerViews.size() + 100000, view);
    }

    /**
     * Appends without resetting the executor, so loads queued for the existing rows keep running.
     */
    public void addItems(List files) {
        items.addAll(files);
    }

    /**
     * Cancels queued work and marks it stale; the new executor is only created on the next
     * postToExecutor call.
     */
    public void resetExecutor() {
        executorStale = true;
        executor.cancelAll();
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    public List getItemList() {
        return items;
    }

    /**
     * Returns null for footer positions and any position past the data range; header positions
     * clamp to data index 0.
     */
    public FileEntry getItemAt(int position) {
        int actualPosition = toDataPosition(position);
        if (actualPosition < items.size()) {
            return (FileEntry) items.get(actualPosition);
        }

        return null;
    }

    /**
     * Positions passed to these callbacks are adapter positions and include the header offset.
     */
    public interface OnItemClickListener {
        public void onItemClick(View itemView, int position);

        public void onItemLongClick(View itemView, int position);
    }

    /**
     * Called for the per-row menu button with the adapter position at click time.
     */
    public interface OnItemButtonClickListener {
        public void onButtonClick(View buttonView, int position);
    }

    /**
     * Serves both file rows and the header and footer wrappers; only file rows call bindItem, and
     * only footers call updateSummary.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        /**
         * The entry last bound; compared by reference to decide whether the icon must be redrawn
         * and whether async results still apply.
         */
        private FileEntry item;
        /**
         * False until the first bindIcon, which forces the icon to be bound on the first bind of
         * each holder.
         */
        private boolean thumbnailLoaded;
        private View rootView;

        public FileViewHolder(View view) {
            super(view);
            rootView = view;
        }

        /**
         * Picks an icon for a synced folder from its remote server: Samba servers by their OS
         * type, others by protocol, and the plain folder icon for any protocol not listed.
         */
        private int getIconResource(SyncInfo syncInfo) {
            int iconId = DrawableIds.icFolder;
            ServerConnection serverConnection = syncInfo.remoteServer;
            if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeSamba) {
                if (serverConnection.getServerOsType() == ServerConnection.OsType.Windows) {
                    iconId = DrawableIds.icServerWindows;
                } else if (serverConnection.getServerOsType() == ServerConnection.OsType.Mac) {
                    iconId = DrawableIds.icServerMac;
                } else if (serverConnection.getServerOsType() == ServerConnection.OsType.Linux
                        || serverConnection.getServerOsType() == ServerConnection.OsType.Unix) {
                    iconId = DrawableIds.icServerLinux;
                } else {
                    // Covers Samba servers whose OS type is none of the four checked above.
                    iconId = DrawableIds.icServerOther;
                }
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive) {
                iconId = DrawableIds.icGoogleDrive;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeDropbox) {
                iconId = DrawableIds.icDropbox;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeOneDrive) {
                iconId = DrawableIds.icOneDrive;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeBox) {
                iconId = DrawableIds.icBox;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeWebdav) {
                iconId = DrawableIds.icWebdav;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeOwnCloud) {
                iconId = DrawableIds.icOwnCloud;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeFTP) {
                iconId = DrawableIds.icFtp;
            } else if (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeSFTP) {
                iconId = DrawableIds.icSftp;
            }
            return iconId;
        }

        /**
         * Tags the view with the entry before choosing an icon, so late async callbacks can tell
         * whether the view still shows this entry.
         */
        private void bindIcon(FileEntry item) {
            thumbnailLoaded = true;
            ImageView imageView;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                imageView = (ImageView) rootView.findViewById(ViewIds.gridThumbnail);
            } else {
                imageView = (ImageView) rootView.findViewById(ViewIds.listThumbnail);
            }
            // Must run before any async load is queued below, because the loaders compare against
            // this tag.
            imageView.setTag(item);
            if (item.isFolder()) {
                if (item.getProtocolType().equals(ProtocolType.ProtocolTypeLocal)) {
                    // Only local folders with these exact names get the special icons; the match
                    // is case-sensitive.
                    if (item.getName().equals("Download")) {
                        imageView.setImageResource(DrawableIds.icDownloadFolder);
                    } else if (item.getName().equals("Synced")) {
                        imageView.setImageResource(DrawableIds.icSyncedFolder);
                    } else {
                        // A local folder inside the sync folder path gets its remote server's icon
                        // when a SyncInfo record exists for it; otherwise it falls through to the
                        // plain folder icon.
                        if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeLocal)) {
                            if (item.getNormalizedPath().contains(SyncUtils.getSyncFolderPath())) {
                                SyncInfoStore syncInfoStore = SyncInfoStore.getInstance();
                                SyncInfo syncInfo = syncInfoStore.findByLocalPath(connection, item);
                                if (syncInfo != null) {
                                    int resId = getIconResource(syncInfo);
                                    imageView.setImageResource(resId);
                                    return;
                                }
                            }
                        }
                        imageView.setImageResource(DrawableIds.icFolder);
                    }
                } else {
                    imageView.setImageResource(DrawableIds.icFolder);
                }
            } else {
                // Decodes a cached thumbnail synchronously during binding; a missing, empty or
                // undecodable file falls back to the type icon.
                FileEntry thumbPath = FileSystemFactory.toThumbnailPath(item, connection);
                File cacheFile = new File(thumbPath.getNormalizedPath());
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    Bitmap bitmap = FileUtils2.decodeBitmapFile(thumbPath.getNormalizedPath());
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        return;
                    }
                }
                // The type icon is shown first and stays if no async load succeeds; images, audio
                // and video take the thumbnail loader, and APKs only the icon loader.
                imageView.setImageResource(FileTypeResolver.getFileTypeIcon(item.getName()));
                if (canGenerateThumbnail(item)) {
                    loadThumbnail(this, item, imageView);
                } else if (MediaTypes.isApk(item.getName())) {
                    loadApkIcon(item, imageView);
                }
            }
        }

        /**
         * Returns false for null entries, entries with a hash, or when automatic thumbnails are
         * turned off in preferences; otherwise only image, audio and video names qualify.
         */
        private boolean canGenerateThumbnail(FileEntry file) {
            if (file == null || file.getHash() != null || !AppPreferences.isAutoGenThumbsEnabled()) {
                return false;
            }

            if (MediaTypes.isImage(file.getName())) {
                return true;
            }

            if (MediaTypes.isAudio(file.getName())) {
                return true;
            }

            if (MediaTypes.isVideo(file.getName())) {
                return true;
            }

            return false;
        }

        /**
         * Before the first icon bind it always reports a change; after that only a different
         * object counts, so rebinding the same instance leaves the icon as is.
         */
        private boolean isItemChanged(FileEntry oldItem, FileEntry newItem) {
            if (thumbnailLoaded) {
                return newItem != oldItem;
            }

            return true;
        }

        public void bindItem(FileEntry item) {
            // Checked against the old entry before the field is overwritten; the order matters
            // because the check needs both values.
            boolean itemChanged = isItemChanged(this.item, item);
            this.item = item;
            if (itemChanged) {
                bindIcon(item);
            }

            TextView textView;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                textView = (TextView) rootView.findViewById(ViewIds.gridName);
            } else {
                textView = (TextView) rootView.findViewById(ViewIds.listName);
            }

            // Both conditions are needed: a non-empty hash on an FTP entry shows name and hash
            // joined by an arrow, and every other entry shows its name alone.
            if (!TextUtils.isEmpty(item.getHash())
                    && item.getProtocolType() == ProtocolType.ProtocolTypeFTP) {
                textView.setText(item.getName() + " -> " + item.getHash());
            } else {
                textView.setText(item.getName());
            }

            ImageView iconView;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                iconView = (ImageView) rootView.findViewById(ViewIds.gridLinkIndicator);
            } else {
                iconView = (ImageView) rootView.findViewById(ViewIds.listLinkIndicator);
            }

            // The layout may lack this view, so it is only updated when found; INVISIBLE keeps its
            // space so the row does not shift.
            if (iconView != null) {
                if (!TextUtils.isEmpty(item.getHash())) {
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.INVISIBLE);
                }
            }

            DateFormat dateFormat;
            TextView dateField;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                dateField = (TextView) rootView.findViewById(ViewIds.gridDate);
            } else {
                dateFormat = DateFormat.getDateTimeInstance();
                dateField = (TextView) rootView.findViewById(ViewIds.listDate);
            }

            // A zero or negative timestamp shows blank; grid rows use a short date, list rows a
            // full date and time.
            if (item.getLastModified() > 0) {
                dateField.setText(dateFormat.format(new Date(item.getLastModified())));
            } else {
                dateField.setText("");
            }

            // Runs after the date is set so that, for Samba folders with no timestamp, this string
            // replaces the blank.
            if (item.getProtocolType() == ProtocolType.ProtocolTypeSamba
                    && item.isFolder() && item.getLastModified() <= 0) {
                dateField.setText(StringIds.sambaFolderNoDate);
            }

            TextView textView1;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                textView1 = (TextView) rootView.findViewById(ViewIds.gridSize);
            } else {
                textView1 = (TextView) rootView.findViewById(ViewIds.listSize);
            }

            // Size is shown only for files without a hash; folders and entries with a hash get an
            // empty size field.
            if (!item.isFolder() && item.getHash() == null) {
                textView1.setText(MediaTypes.formatSize(item.getSize()));
            } else {
                textView1.setText("");
            }

            View itemMenu;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                itemMenu = (ImageButton) rootView.findViewById(ViewIds.gridMenuButton);
            } else {
                itemMenu = (ImageButton) rootView.findViewById(ViewIds.listMenuButton);
            }

            ImageView selectionMark;
            if (viewMode == AppConstants.LayoutManagerType.GRID_LAYOUT_MANAGER) {
                selectionMark = (ImageView) rootView.findViewById(ViewIds.gridSelectionMark);
            } else {
                selectionMark = (ImageView) rootView.findViewById(ViewIds.listSelectionMark);
            }

            // In selection mode the menu is removed from layout and the check mark shows whether
            // selectedItems contains this entry by equals.
            if (selectionMode) {
                itemMenu.setVisibility(View.GONE);
                selectionMark.setVisibility(View.VISIBLE);
                if (selectedItems.contains(item)) {
                    selectionMark.setImageResource(DrawableIds.icChecked);
                } else {
                    selectionMark.setImageResource(DrawableIds.icUnchecked);
                }
            } else {
                // Reads this.item, which was set to the new entry at the top of the method, so it
                // is the same entry as item.
                if (ProtocolType.ProtocolTypeMediaStore.equals(this.item.getProtocolType())) {
                    itemMenu.setVisibility(View.INVISIBLE);
                } else {
                    itemMenu.setVisibility(View.VISIBLE);
                }

                selectionMark.setVisibility(View.GONE);
            }

            // Runs after the selection branch, so a local entry named Synced always ends with an
            // invisible menu, even in selection mode where it was GONE.
            if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeLocal)) {
                if (item.getName().equals("Synced")) {
                    itemMenu.setVisibility(View.INVISIBLE);
                }
            }

            // Listeners are set on every bind and read the position when clicked, so they follow
            // the holder's current position rather than the one at bind time.
            rootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // If the holder has no adapter position the value is -1, which is below any
                    // header count, so isHeaderPosition is true and the click is ignored.
                    int position = getAdapterPosition();
                    if (itemClickListener != null && !isHeaderPosition(position) && !isFooterPosition(position)) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (itemClickListener != null && !isHeaderPosition(position) && !isFooterPosition(position)) {
                        itemClickListener.onItemLongClick(v, position);
                        return true;
                    }

                    return false;
                }
            });
            itemMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (buttonClickListener != null && !isHeaderPosition(position) && !isFooterPosition(position)) {
                        buttonClickListener.onButtonClick(v, position);
                    }
                }
            });
        }

        /**
         * Counts folders and files in the whole item list and writes a summary, or the
         * empty-folder string when the list is empty.
         */
        public void updateSummary() {
            TextView textView = (TextView) rootView.findViewById(ViewIds.footerSummary);
            int numFolders = 0;
            int numFiles = 0;
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                FileEntry file = (FileEntry) iter.next();
                if (file.isFolder()) {
                    numFolders++;
                } else {
                    numFiles++;
                }
            }

            // The two counts are then written in order, folders first; for 1 folder and 3 files
            // the text is 1, the singular folder string, a comma, then 3 and the plural files
            // string.
            if (numFolders == 0 && numFiles == 0) {
                textView.setText(StringIds.emptyFolder);
            } else {
                StringBuilder sb = new StringBuilder();
                // Only counts above 1 take the plural string, so 0 folders with 2 files yields 0
                // with the singular folder string, then 2 with the plural files string.
                if (numFolders > 1) {
                    String text = context.getResources().getString(StringIds.foldersPlural);
                    sb.append(numFolders);
                    sb.append(" ");
                    sb.append(text);
                    sb.append(", ");
                } else {
                    String text = context.getResources().getString(StringIds.folderSingular);
                    sb.append(numFolders);
                    sb.append(" ");
                    sb.append(text);
                    sb.append(", ");
                }
                if (numFiles > 1) {
                    String text = context.getResources().getString(StringIds.filesPlural);
                    sb.append(numFiles);
                    sb.append(" ");
                    sb.append(text);
                } else {
                    String text = context.getResources().getString(StringIds.fileSingular);
                    sb.append(numFiles);
                    sb.append(" ");
                    sb.append(text);
                }
                textView.setText(sb);
            }
        }
    }
}
