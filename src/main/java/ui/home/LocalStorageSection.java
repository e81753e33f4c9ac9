/*
 * Supplies the home list's storage rows: internal storage first and, when a removable SD card is
 * found at construction, an SD card row second. Each bound row shows used and total space from
 * StatFs, resolves a ServerConnection from ServerStore, computes that connection's root folder,
 * and passes both to the listener on click. hasSdCard also drives the row count and HomeFragment's
 * span lookup.
 */
package ui.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.io.File;

import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.filesystem.FileSystemFactory;
import app.storage2.ServerStore;
import app.util.MediaTypes;

public class LocalStorageSection extends Section {
  interface StorageClickListener {
    void onStorageClick(ServerConnection connection, FileEntry currentFolder);
  }

  private Context context;
  private StorageClickListener listener;
  /**
   * Root of the removable SD card volume, found once in the constructor; null means no SD card
   * row, and a card inserted later is not picked up by this instance.
   */
  private File sdCardDirectory;

  LocalStorageSection(Context context, StorageClickListener listener) {
    // Only an item layout is given, so this section has no header.
    super(SectionParameters.builder()
        .itemResourceId(LayoutIds2.homeStorageItem)
        .build());
    this.context = context;
    this.listener = listener;
    sdCardDirectory = findSdCardDirectory();
  }

  @Override
  public int getContentItemsTotal() {
    // Row count follows hasSdCard: 2 with an SD card, otherwise 1.
    if (hasSdCard()) {
      return 2;
    }

    return 1;
  }

  @Override
  public RecyclerView.ViewHolder getItemViewHolder(View view) {
    return new ItemViewHolder(view);
  }

  @Override
  public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemViewHolder itemHolder = (ItemViewHolder) holder;
    ServerConnection connection = null;

    itemHolder.subtitleText.setVisibility(View.VISIBLE);

    // Position 1 exists only when an SD card was found; position 0 is internal storage.
    if (position == 1) {
      itemHolder.icon.setImageResource(DrawableIds.sdCardIcon);
      itemHolder.titleText.setText(StringIds.sdCard);
      itemHolder.subtitleText.setText(getStorageUsage(sdCardDirectory));
      connection = ServerStore.getServer("SDCard");

      // With no stored SD card entry, an unsaved connection with uuid SDCard and the external
      // storage protocol is built for this bind.
      if (connection == null) {
        // no saved sd card connection yet
        connection = new ServerConnection();
        connection.setUuid("SDCard");
        connection.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
        connection.setName(context.getString(StringIds.sdCard));
      }
    } else {
      // The internal storage icon comes from a theme attribute, so it follows the current theme;
      // the TypedArray is recycled once the id is read.
      TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{LayoutIds.internalStorageIcon});
      int resID = ta.getResourceId(0, 0);
      ta.recycle();
      itemHolder.icon.setImageResource(resID);
      itemHolder.titleText.setText(StringIds.internalStorage);
      java.io.File internalDirectory = Environment.getExternalStorageDirectory();
      itemHolder.subtitleText.setText(getStorageUsage(internalDirectory));
      // Internal storage is read from the store without the fallback used for the SD card.
      connection = ServerStore.getServer("Local~InternalStorage");
    }

    FileEntry currentFolder = null;
    // The root folder is computed on each bind from the connection's provider and captured with
    // the connection for the click handler.
    currentFolder = (FileEntry) FileSystemFactory.createProvider(context, connection).getRoot().data;

    ServerConnection finalConnection = connection;
    FileEntry finalCurrentFolder = currentFolder;

    itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onStorageClick(finalConnection, finalCurrentFolder);
      }
    });
  }

  private File findSdCardDirectory() {
    if (context == null) {
      return null;
    }

    // Asks for the app's DCIM directory on every external volume; with a single entry there is no
    // second volume to check.
    File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);

    if (dirs.length > 1) {
      // more than one storage: look for the removable one
      for (File dir : dirs) {
        if (dir == null) {
          continue;
        }

        if (Environment.isExternalStorageRemovable(dir)) {
          // found sd card
          String dirPath = dir.getPath();
          // On the first removable volume the path is cut before the app data part, e.g.
          // /storage/card/Android/data/pkg/files/DCIM gives /storage/card.
          String[] dirParts = dirPath.split("/Android/data");

          // If the marker is missing, the search stops and null is returned.
          if (dirParts.length > 1) {
            // keep the storage root, drop the app data path
            return new File(dirParts[0]);
          }

          // something is wrong, break
          break;
        }
      }
    }

    return null;
  }

  /**
   * Returns used/total formatted sizes, or an empty string when StatFs rejects the path. Example:
   * 1,000 free blocks of 4,096 bytes is 4,096,000 free; with 10,000,000 total, used is 5,904,000.
   */
  private String getStorageUsage(File directory) {
    StatFs root = null;

    try {
      root = new StatFs(directory.getPath());
    } catch (IllegalArgumentException e) {
      MediaTypes.logException(e);
    }

    if (root != null) {
      long rootAvailBlocks = root.getAvailableBlocksLong();
      long rootBlockSize = root.getBlockSizeLong();
      long rootFreeBytes = rootAvailBlocks * rootBlockSize;
      long rootTotalBytes = root.getTotalBytes();
      String rootTotalStr = Formatter.formatFileSize(context, rootTotalBytes);
      String rootUsedStr = Formatter.formatFileSize(context, rootTotalBytes - rootFreeBytes);
      return rootUsedStr + "/" + rootTotalStr;
    }

    return "";
  }

  /**
   * Also read by HomeFragment's span lookup to halve the storage row width.
   */
  public boolean hasSdCard() {
    return sdCardDirectory != null;
  }
}
