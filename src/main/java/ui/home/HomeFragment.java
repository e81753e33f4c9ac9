/*
 * Builds the home screen as a sectioned grid of local storage, local sources, saved connections
 * (only when some exist) and tools, each section reporting clicks here through a listener. Storage
 * and connection clicks replace the shared fragment container with a folder or file list and
 * retitle the toolbar, while tool clicks open nearby send or receive, the transfer dialog, an FTP
 * server or the upgrade dialog. The connections section is built once and inserted at or removed
 * from index 2 as saved connections appear and vanish. Popup edits, duplicates and deletes change
 * ServerStore, then ask MainActivity to refresh.
 */
package ui.home;

import app.dialog.LocalFilePickerFragment;
import app.dialogs.AboutDialog;
import app.dialogs.FileListFragment;
import app.dialogs.FolderListFragment;
import app.files.FileUtils2;
import app.filesystem.FileSystemFactory;
import app.ftp.FtpServerManager;
import app.model2.ColorIds;
import app.model2.ColorIds2;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.MenuIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.nearby.transfer.NearbyDeviceDialog;
import app.nearby.transfer.ReceiveDialog;
import app.storage.BoxProvider;
import app.storage.OneDriveStorage;
import app.storage.SafFileProvider;
import app.storage2.ServerStore;
import app.transfer.TransferDialogFragment;
import app.transfer.TransferManager;
import app.ui.dialog.AddConnectionDialog;
import app.ui.dialog.ServerEditDialog;
import app.ui.dialog.SettingsDialog;
import app.util.MediaTypes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alrinex.fileexplorer.ads.PurchaseHelper;
import com.alrinex.fileexplorer.ui.MainActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;

public class HomeFragment extends Fragment {
  private SectionedRecyclerViewAdapter adapter;
  private RecyclerView recyclerView;
  /**
   * Built in onCreateView even when there are no saved connections, so refreshConnections can
   * insert this same instance later without rebuilding its listener.
   */
  private SavedSourcesSection connectionsSection;
  /**
   * True exactly while connectionsSection is in the adapter; refreshConnections checks it so the
   * section is not added twice or removed while absent.
   */
  private boolean hasConnectionsSection;

  public HomeFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without this the framework does not call onCreateOptionsMenu or onPrepareOptionsMenu for
    // this fragment.
    setHasOptionsMenu(true);

    View view = inflater.inflate(LayoutIds2.fragmentHome, container, false);

    // add sections
    adapter = new SectionedRecyclerViewAdapter();

    // Sections are added in a fixed order (storage 0, sources 1, connections 2, tools last), which
    // refreshConnections relies on when it reinserts the connections section at index 2.
    LocalStorageSection localStorageSection = new LocalStorageSection(getContext(),
        new LocalStorageSection.StorageClickListener() {
          @Override
          public void onStorageClick(ServerConnection connection, FileEntry currentFolder) {
            openConnection(connection, currentFolder);
          }
        });
    adapter.addSection(localStorageSection);

    LocalSourcesSection localSourcesSection = new LocalSourcesSection(getContext(),
        new LocalSourcesSection.SourceSelectionListener() {
          @Override
          public void onSourceSelected(ServerConnection connection, FileEntry currentFolder) {
            // Favorites point at a saved folder, so they open in a FileListFragment via
            // openFolder; every other source opens in a FolderListFragment.
            if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeFavorite)) {
              openFolder(connection, currentFolder);
            } else {
              openConnection(connection, currentFolder);
            }
          }
        });
    adapter.addSection(localSourcesSection);

    // saved connections
    List<ServerConnection> items = getConnectionsExcludingSdCard();
    connectionsSection = new SavedSourcesSection(getContext(), new SavedSourcesSection.ItemClickListener() {
      @Override
      public void onItemClick(ServerConnection item, FileEntry currentFolder) {
        openConnection(item, currentFolder);
      }

      @Override
      public void onItemMoreClick(View view, ServerConnection connection) {
        showItemMenu(view, connection);
      }
    });

    // With no saved connections the section is not added at all; refreshConnections adds it once
    // items exist.
    if (items.size() > 0) {
      connectionsSection.setItems(items);
      adapter.addSection(connectionsSection);
      hasConnectionsSection = true;
    }

    // tools
    ToolsSection toolsSection = new ToolsSection(getContext(),
        new ToolsSection.ToolClickListener() {
          @Override
          public void onToolClick(int which) {
            // which is the tapped row's position in ToolsSection; row 4 is only shown to unpaid
            // users, so the upgrade branch is not reachable once paid.
            if (which == 0) {
              // send
              showSendPicker();
            } else if (which == 1) {
              // receive
              showNearbyReceive();
            } else if (which == 2) {
              // transfer
              showFileTransfer();
            } else if (which == 3) {
              // ftp
              startFtpServer();
            } else if (which == 4) {
              // removeAd
              new PurchaseHelper(getContext()).showUpgradeDialog();
            }
          }
        });
    adapter.addSection(toolsSection);

    // recyclerView
    recyclerView = (RecyclerView) view.findViewById(ViewIds.homeRecyclerView);
    // The layout manager's span lookup queries the adapter built above to size headers and storage
    // rows.
    GridLayoutManager glm = createGridLayoutManager();

    recyclerView.setLayoutManager(glm);
    recyclerView.setAdapter(adapter);

    // fab
    FloatingActionButton fab = (FloatingActionButton) view.findViewById(ViewIds.addConnectionButton);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // add connection
        DialogFragment dialog = new AddConnectionDialog();

        // Phones get a full-screen dialog style and tablets keep the default floating dialog; the
        // receive, about, settings, transfer and edit dialogs follow the same rule.
        if (!FileUtils2.isTablet(getContext())) {
          dialog.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
        }

        dialog.show(getParentFragmentManager(), "NewConnectionFragment");
      }
    });

    return view;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // findItem returns null when the menu lacks an item; tintMenuItem skips null items.
    MenuItem menuItemAction = menu.findItem(ViewIds.menuActionItem);
    tintMenuItem(menuItemAction);

    MenuItem menuItemSettings = menu.findItem(ViewIds.menuSettings);
    tintMenuItem(menuItemSettings);

    // Below API 29 the help and about icons are left untinted.
    if (Build.VERSION.SDK_INT >= 29) {
      MenuItem menuItemHelp = menu.findItem(ViewIds.menuHelp);
      tintMenuItem(menuItemHelp);

      MenuItem menuItemAbout = menu.findItem(ViewIds.menuAbout);
      tintMenuItem(menuItemAbout);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(MenuIds2.homeOptions, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == ViewIds.menuSettings) {
      showSettings();
    } else if (item.getItemId() == ViewIds.menuAbout) {
      showAbout();
    } else if (item.getItemId() == ViewIds.menuHelp) {
      openHelp();
    }

    // Returns true for every item, including unmatched ones, so the selection is reported as
    // handled either way.
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Remembers the first fully visible row so the rebuilt grid can scroll back to it;
    // GridLayoutManager extends LinearLayoutManager, so the cast holds for the managers this class
    // installs. A result of -1 (nothing fully visible) or 0 (already at top) skips the scroll.
    int visibile = 0;

    if (recyclerView.getLayoutManager() != null) {
      visibile = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    // A new manager picks up the column count for the new rotation.
    GridLayoutManager glm = createGridLayoutManager();
    recyclerView.setLayoutManager(glm);

    if (visibile > 0) {
      recyclerView.scrollToPosition(visibile);
    }
  }

  private void tintMenuItem(MenuItem item) {
    if (item != null) {
      // SRC_ATOP recolors the icon's opaque pixels with the tint color while keeping its shape.
      item.getIcon().setColorFilter(getResources().getColor(ColorIds.menuIconTint), PorterDuff.Mode.SRC_ATOP);
    }
  }

  private void showSendPicker() {
    LocalFilePickerFragment localFilePicker = new LocalFilePickerFragment();
    // The picker allows several files and folders at once and labels its confirm button with the
    // send string.
    localFilePicker.allowFolderSelection = true;
    localFilePicker.multiSelect = true;
    localFilePicker.buttonText = getResources().getString(StringIds.send);

    localFilePicker.setSelectionListener(fileEntries -> {
      onItemsPicked(fileEntries);
    });
    localFilePicker.show(getParentFragmentManager(), LocalFilePickerFragment.TAG);
  }

  private void onItemsPicked(List<FileEntry> fileEntries) {
    // A null list is ignored; an empty list still reaches startNearbySend, which shows a prompt to
    // select items.
    if (fileEntries == null) {
      return;
    }

    startNearbySend(fileEntries);
  }

  private void showNearbyReceive() {
    // show dialog
    DialogFragment f = new ReceiveDialog();

    if (!FileUtils2.isTablet(getContext())) {
      f.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
    }

    f.show(getParentFragmentManager(), "NearbyReceiveFragment");
  }

  /**
   * Reloads saved connections and syncs the section: going from 0 to 1 item inserts it at index 2,
   * going from 1 to 0 removes it, and any non-empty list replaces its items.
   */
  public void refreshConnections() {
    List<ServerConnection> items = getConnectionsExcludingSdCard();

    if (items.size() > 0) {
      if (!hasConnectionsSection) {
        adapter.addSection(2, connectionsSection);
        hasConnectionsSection = true;
      }

      connectionsSection.setItems(items);
      // A full dataset refresh is used because inserting or removing a section shifts every later
      // adapter position.
      adapter.notifyDataSetChanged();
    } else {
      if (hasConnectionsSection) {
        adapter.removeSection(connectionsSection);
        adapter.notifyDataSetChanged();
        hasConnectionsSection = false;
      }
    }
  }

  private void startNearbySend(List<FileEntry> selection) {
    if (selection == null || selection.size() <= 0) {
      Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
    } else {
      NearbyDeviceDialog dialog = new NearbyDeviceDialog();
      dialog.setFiles(selection);
      // Unlike the other dialogs here, the send dialog is full screen on tablets too.
      dialog.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
      dialog.show(getParentFragmentManager(), "NearbySendFragment");
    }
  }

  /**
   * Opens a favorite's saved folder in a FileListFragment. The back stack entry, named by the
   * folder's full name, is added only when a folder is given; with a null folder the replace is
   * not recorded, so Back does not return to home through it.
   */
  private void openFolder(ServerConnection connection, FileEntry currentFolder) {
    FileListFragment fileListFragment = new FileListFragment();
    fileListFragment.account = connection;
    fileListFragment.currentFolder = currentFolder;

    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
    ft.replace(ViewIds.fragmentContainer, fileListFragment);

    if (currentFolder != null) {
      ft.addToBackStack(FileUtils2.getFullName(currentFolder));
    }

    ft.commit();

    // set title
    setToolbarTitle(connection.getName());
  }

  /**
   * Same flow as openFolder, but opens a FolderListFragment given the connection as serverInfo;
   * used for storage rows, non-favorite sources and saved connections.
   */
  private void openConnection(ServerConnection connection, FileEntry currentFolder) {
    FolderListFragment connectionFileFragment = new FolderListFragment();
    connectionFileFragment.serverInfo = connection;
    connectionFileFragment.currentFolder = currentFolder;

    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
    ft.replace(ViewIds.fragmentContainer, connectionFileFragment);

    if (currentFolder != null) {
      ft.addToBackStack(FileUtils2.getFullName(currentFolder));
    }

    ft.commit();

    // set title
    setToolbarTitle(connection.getName());
  }

  private void showAbout() {
    DialogFragment f = new AboutDialog();

    if (!FileUtils2.isTablet(getContext())) {
      f.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
    }

    f.show(getParentFragmentManager(), "AboutFragment");
  }

  private void showSettings() {
    DialogFragment f = new SettingsDialog();

    if (!FileUtils2.isTablet(getContext())) {
      f.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
    }

    f.show(getParentFragmentManager(), "SettingsFragment");
  }

  private void showFileTransfer() {
    TransferDialogFragment f = new TransferDialogFragment();

    if (!FileUtils2.isTablet(getContext())) {
      f.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
    }

    // Registers the dialog as the shared transfer manager's callback before showing it, so it
    // receives transfer events.
    TransferManager.getInstance().setCallback(f);
    f.show(getParentFragmentManager(), "FileTransferFragment");
  }

  private void openHelp() {
    // Builds the help page URL from the website base; if no activity can handle the view intent,
    // the exception is caught and nothing happens.
    Uri webpage = Uri.parse(FileUtils2.getWebsiteUrl(getActivity()) + "/fileexplorer/androidhelp/index.php");
    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);

    try {
      startActivity(webIntent);
    } catch (Exception e) {
    }
  }

  /**
   * Starts the shared FTP server rooted at internal storage. A throwaway connection with the
   * internal storage uuid lets the file system factory compute that root, and the root's
   * normalized path becomes the server's home directory.
   */
  private void startFtpServer() {
    Context context = requireContext();

    // internal storage is the ftp root
    ServerConnection connection = new ServerConnection();
    connection.setUuid("Local~InternalStorage");
    connection.setProtocolType(ProtocolType.ProtocolTypeLocal);
    connection.setName(context.getString(StringIds.internalStorage));

    FileEntry currentFolder = (FileEntry) FileSystemFactory.createProvider(context, connection).getRoot().data;

    // start ftp server
    FtpServerManager server = FtpServerManager.getInstance();

    // Stays false when start throws FtpException, so a thrown failure and a false return both lead
    // to the failure dialog.
    boolean success = false;

    try {
      // Requests port 2121; the success dialog reads the port back from server.getPort().
      success = server.start(2121, currentFolder.getNormalizedPath(), "", "");
    } catch (
        FtpException e) {
      // start failed
      MediaTypes.logException(e);
    }

    // Shows the device's local IP address and port so a client can connect.
    if (success) {
      // show address
      StringBuilder sb = new StringBuilder();

      sb.append(getResources().getText(StringIds.ftpAddress));
      sb.append(": ");
      sb.append(FileUtils2.getLocalIpAddress(context));
      sb.append("\n");
      sb.append(getResources().getText(StringIds.ftpPort));
      sb.append(": ");
      sb.append(String.valueOf(server.getPort()));

      new AlertDialog.Builder(context)
          .setTitle(StringIds.ftpServerStarted)
          .setMessage(sb)
          .setPositiveButton(StringIds.ftpStop,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Stop shuts the server down; Dismiss only closes the dialog and leaves the
                  // server running.
                  server.stop();
                }
              })
          .setNegativeButton(StringIds.ftpDismiss,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // do nothing
                }
              })
          .create().show();
    } else {
      // start failed
      new AlertDialog.Builder(context)
          .setMessage("FTP server failed to start.")
          .setPositiveButton(StringIds.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // do nothing
                }
              })
          .create().show();
    }
  }

  private void setToolbarTitle(String title) {
    // getActivity is null once the fragment is detached, in which case the title is not set.
    if (getActivity() != null) {
      Toolbar toolbar = (Toolbar) getActivity().findViewById(ViewIds.toolbar);
      toolbar.setTitle(title);
    }
  }

  /**
   * Column counts: phone portrait 2, phone landscape 4, tablet portrait 4, tablet landscape 5,
   * where rotation 90 or 270 counts as landscape.
   */
  private GridLayoutManager createGridLayoutManager() {
    WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    int rotation = display.getRotation();
    int spanCount = 4;

    if (FileUtils2.isTablet(getContext())) {
      if (rotation != Surface.ROTATION_270 && rotation != Surface.ROTATION_90) {
        spanCount = 4;
      } else {
        spanCount = 5;
      }
    } else {
      if (rotation != Surface.ROTATION_270 && rotation != Surface.ROTATION_90) {
        spanCount = 2;
      } else {
        spanCount = 4;
      }
    }

    final GridLayoutManager glm = new GridLayoutManager(getActivity(), spanCount);

    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // View type 0 is a section header, which spans the full row.
        if (adapter.getSectionItemViewType(position) == 0) {
          // header
          return glm.getSpanCount();
        }

        Section section = adapter.getSectionForPosition(position);

        // Storage rows take half the width when an SD card row exists, putting internal and SD
        // storage side by side, otherwise the full width. Integer halving of an odd count leaves a
        // gap: with 5 columns each row gets 2, filling 4.
        if (section instanceof LocalStorageSection) {
          // has second sd card
          LocalStorageSection localStorageSection = (LocalStorageSection) section;

          if (localStorageSection.hasSdCard()) {
            return glm.getSpanCount() / 2;
          }

          return glm.getSpanCount();
        }

        // Every other item takes one column.
        return 1;
      }
    });

    return glm;
  }

  /**
   * Loads saved connections and drops the external storage entry with uuid SDCard, which
   * LocalStorageSection shows as its own row; at most one entry is removed.
   */
  private List<ServerConnection> getConnectionsExcludingSdCard() {
    List<ServerConnection> items = ServerStore.loadServers();

    // hide sdcard
    ServerConnection sdCardConnection = null;

    for (ServerConnection connection : items) {
      if (connection.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage
          && connection.getUuid().equals("SDCard")) {
        sdCardConnection = connection;
      }
    }

    if (sdCardConnection != null) {
      items.remove(sdCardConnection);
    }
    return items;
  }

  /**
   * Cleans up per protocol before deleting: OneDrive and Box log the connection out, external
   * storage releases its URI permission, and a null protocol skips cleanup. Then the store entry
   * is removed and the host activity, cast to MainActivity, refreshes connections.
   */
  private void removeConnection(ServerConnection connection) {
    if (connection.getProtocolType() != null) {
      if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeOneDrive)) {
        OneDriveStorage oneDriveStorage = new OneDriveStorage();
        oneDriveStorage.logout(connection);
      } else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeBox)) {
        BoxProvider boxStorage = new BoxProvider();
        boxStorage.logout(connection);
      } else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeExternalStorage)) {
        SafFileProvider externalStorage = new SafFileProvider();
        externalStorage.setContext(getContext());
        externalStorage.setServer(connection);
        externalStorage.releaseUriPermission();
      }
    }

    ServerStore.removeServer(connection);

    // refresh
    MainActivity mainActivity = (MainActivity) getActivity();
    mainActivity.refreshConnections();
  }

  /**
   * Saves a clone of the connection as a new stored server, unless the unpaid limit in
   * canAddConnection blocks it.
   */
  private void duplicateConnection(ServerConnection connection) {
    if (!canAddConnection()) {
      return;
    }

    ServerConnection newServer = (ServerConnection) connection.clone();
    ServerStore.saveServer(newServer);

    // refresh
    MainActivity mainActivity = (MainActivity) getActivity();
    mainActivity.refreshConnections();
  }

  /**
   * Opens the edit dialog on this connection, flagged as an existing server.
   */
  private void showConnectionSettings(ServerConnection connection) {
    // show dialog
    DialogFragment f = new ServerEditDialog();
    ((ServerEditDialog) f).serverInfo = connection;
    ((ServerEditDialog) f).isExistingServer = true;

    if (!FileUtils2.isTablet(getContext())) {
      f.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.fullScreenDialog);
    }

    f.show(getParentFragmentManager(), "ConnectionSettingsFragment");
  }

  private void showItemMenu(View view, ServerConnection connection) {
    PopupMenu menu = new PopupMenu(getContext(), view);

    // setForceShowIcon exists from API 29, so on earlier versions the popup shows without forced
    // icons.
    if (Build.VERSION.SDK_INT >= 29) {
      menu.setForceShowIcon(true);
    }

    menu.getMenuInflater().inflate(MenuIds2.connectionPopup, menu.getMenu());

    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == ViewIds.menuEditConnection) {
          showConnectionSettings(connection);
        } else if (item.getItemId() == ViewIds.menuDuplicateConnection) {
          duplicateConnection(connection);
        } else if (item.getItemId() == ViewIds.menuDeleteConnection) {
          // Deletion needs confirmation: the message is the delete-connection format string filled
          // with the connection's name, and removeConnection runs only from the positive button.
          String confirmTitle = String.format(getResources().getString(StringIds.deleteConnectionMessage), connection.getName());

          new AlertDialog.Builder(getContext())
              .setPositiveButton(StringIds.delete,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      removeConnection(connection);
                    }
                  })
              .setNegativeButton(StringIds.cancel,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // do nothing
                    }
                  })
              .setTitle(StringIds.deleteConnectionTitle)
              .setMessage(confirmTitle)
              .show();
        }

        return true;
      }
    });

    menu.show();
  }

  /**
   * Unpaid users are blocked once 2 or more saved connections exist, not counting the SD card
   * entry: the upgrade dialog shows and false is returned. With 1 saved connection the add goes
   * ahead, leaving 2. Paid users skip the check.
   */
  private boolean canAddConnection() {
    PurchaseHelper purchaseHelper = new PurchaseHelper(getActivity());

    if (!purchaseHelper.isPaidVersion()) {
      List<ServerConnection> items = getConnectionsExcludingSdCard();

      if (items.size() >= 2) {
        purchaseHelper.showUpgradeDialog();
        return false;
      }
    }

    return true;
  }
}
