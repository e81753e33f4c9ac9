/*
 * Builds the home screen: a grid of shortcuts to storage locations, media categories, nearby send
 * and receive, file transfer and a built-in FTP server, plus an options menu. Each location
 * shortcut looks up or builds a ServerInfo, gets a root Metadata for it from DataSourceFactory or
 * from a path, and passes both to showFolder, which swaps a FolderListFragment into the content
 * frame. The other shortcuts open dialog fragments on the parent fragment manager; most use the
 * app dialog theme only on non-large screens. Storage usage labels are computed with StatFs once,
 * when the view is created.
 */
package com.alrinex.fileexplorer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import lib.shared.explorer.Metadata;
import lib.shared.explorer.ProtocolType;
import lib.shared.explorer.R;
import lib.shared.explorer.ServerInfo;
import lib.shared.explorer.servers.ServerRegistry;
import lib.shared.explorer.source.DataSourceFactory;
import lib.shared.explorer.util.CommonUtils;
import lib.shared.ftp.FtpServer;

import com.alrinex.fileexplorer.filetransfer.FileTransferFragment;
import com.alrinex.fileexplorer.filetransfer.FileTransferManager;
import com.alrinex.fileexplorer.filetransfer.FileTransferStorage;
import com.alrinex.fileexplorer.nearby.NearbyReceiveFragment;
import com.alrinex.fileexplorer.nearby.NearbySendFragment;
import com.alrinex.fileexplorer.ui.picker.LocalFilePickerFragment;
import com.alrinex.fileexplorer.ui.settings.SettingsFragment;

import java.io.File;
import java.util.List;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this flag the host never calls onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.home_fragment, container, false);

        // main storage
        layout.findViewById(R.id.home_main_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root is read straight from the result of loadRoot, so that call has to
                // return its data before showFolder runs.
                ServerInfo location = ServerRegistry.findById("Local~InternalStorage");
                Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                showFolder(location, root);
            }
        });
        // The label is set once here and is not refreshed while the view exists.
        File path = Environment.getExternalStorageDirectory();
        TextView textView = layout.findViewById(R.id.home_main_storage_info);
        textView.setText(storageUsage(path));

        // sdcard
        File sdcard = getSdCardRoot();
        // INVISIBLE keeps the tile's space in the layout, so the other tiles stay where they are.
        if (sdcard == null) {
            layout.findViewById(R.id.home_sdcard).setVisibility(View.INVISIBLE);
        } else {
            layout.findViewById(R.id.home_sdcard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The SD card has no registry entry, so a new ServerInfo with a fixed id and
                    // the external storage protocol is built on every tap.
                    ServerInfo location = new ServerInfo();
                    location.setId("SDCard");
                    location.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
                    location.setDisplayName(getString(R.string.home_sdcard));
                    Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                    showFolder(location, root);
                }
            });

            textView = layout.findViewById(R.id.home_sdcard_info);
            textView.setText(storageUsage(sdcard));
        }

        // camera roll
        layout.findViewById(R.id.home_camera_roll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerInfo location = ServerRegistry.findById("Local~CameraRoll");
                Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                showFolder(location, root);
            }
        });

        // nearby send
        layout.findViewById(R.id.home_nearby_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNearbySend();
            }
        });

        // nearby receive
        layout.findViewById(R.id.home_nearby_receive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNearbyReceive();
            }
        });

        // file transfer
        layout.findViewById(R.id.home_file_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileTransfer();
            }
        });

        // synced
        layout.findViewById(R.id.home_synced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerInfo location = ServerRegistry.findById("Local~InternalStorage");
                // The result of create is not kept; the root comes instead from the synced folder
                // path held by FileTransferStorage.
                DataSourceFactory.create(getContext(), location, null);
                Metadata root = Metadata.fromPath(FileTransferStorage.shared.getSyncedFolderPath(), true);
                // The root is tagged with the internal storage id, so the synced folder is browsed
                // as part of that location.
                root.setServerId(location.getId());
                showFolder(location, root);
            }
        });

        // server
        layout.findViewById(R.id.home_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerDialog();
            }
        });

        // images
        layout.findViewById(R.id.home_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mediaStoreLocation turns the category constant into a ServerInfo with a
                // localized display name.
                ServerInfo location = mediaStoreLocation("MEDIA_STORE_IMAGES");
                Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                showFolder(location, root);
            }
        });

        // videos
        layout.findViewById(R.id.home_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerInfo location = mediaStoreLocation("MEDIA_STORE_VIDEOS");
                Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                showFolder(location, root);
            }
        });

        // audios
        layout.findViewById(R.id.home_audios).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerInfo location = mediaStoreLocation("MEDIA_STORE_AUDIOS");
                Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                showFolder(location, root);
            }
        });

        // documents
        layout.findViewById(R.id.home_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerInfo location = mediaStoreLocation("MEDIA_STORE_DOCUMENTS");
                Metadata root = (Metadata) DataSourceFactory.create(getContext(), location, null).loadRoot().data;
                showFolder(location, root);
            }
        });

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_option_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including ids not handled here.
        if (item.getItemId() == R.id.home_option_menu_settings) {
            showSettings();
        } else if (item.getItemId() == R.id.home_option_menu_about) {
            showAbout();
        } else if (item.getItemId() == R.id.home_option_menu_help) {
            openHelp();
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.home_option_menu_more);
        tintMenuIcon(item);

        item = menu.findItem(R.id.home_option_menu_settings);
        tintMenuIcon(item);

        // Help and about icons are tinted only on API 29 and above; on older versions they keep
        // their own colour.
        if (Build.VERSION.SDK_INT >= 29) {
            item = menu.findItem(R.id.home_option_menu_help);
            tintMenuIcon(item);

            item = menu.findItem(R.id.home_option_menu_about);
            tintMenuIcon(item);
        }
    }

    private void tintMenuIcon(MenuItem item) {
        // findItem gives null when the inflated menu has no item with that id, so missing items
        // are skipped.
        if (item == null) {
            return;
        }

        Drawable icon = item.getIcon();
        // SRC_ATOP keeps the icon's shape and alpha while replacing its colour with the menu icon
        // colour.
        icon.setColorFilter(getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.SRC_ATOP);
    }

    private void openHelp() {
        // The help address is the site base from CommonUtils with a fixed help path appended.
        Uri uri = Uri.parse(CommonUtils.getWebsiteUrl(getActivity()) + "/fileexplorer/androidhelp/index.php");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Any failure to start the viewer, such as no app handling the intent, is swallowed, so
        // the tap then does nothing.
        try {
            startActivity(intent);
        } catch (Exception e) {}
    }

    private void showSettings() {
        SettingsFragment frag = new SettingsFragment();

        // On large screens the default dialog style is kept; elsewhere the app dialog theme is
        // applied before show.
        if (CommonUtils.isLargeScreen() == false) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }

        frag.show(getParentFragmentManager(), "SettingsFragment");
    }

    private void showAbout() {
        AboutFragment frag = new AboutFragment();

        if (CommonUtils.isLargeScreen() == false) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }

        frag.show(getParentFragmentManager(), "AboutFragment");
    }

    private void showNearbyReceive() {
        NearbyReceiveFragment frag = new NearbyReceiveFragment();

        if (CommonUtils.isLargeScreen() == false) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }

        frag.show(getParentFragmentManager(), "NearbyReceiveFragment");
    }

    private void showNearbySend() {
        LocalFilePickerFragment frag = new LocalFilePickerFragment();
        // The picker is set up for several items and folders, with the send label on its submit
        // button.
        frag.allowMultipleSelection = true;
        frag.allowFolderSelection = true;
        frag.submitButtonTitle = getResources().getString(R.string.nearby_send_button_title);

        frag.setOnFilesPickedListener(items -> {
            // A null list ends here silently; an empty list goes on to sendItems, which shows a
            // toast instead.
            if (items == null) {
                return;
            }

            sendItems(items);
        });

        frag.show(getParentFragmentManager(), LocalFilePickerFragment.TAG);
    }

    private void sendItems(List<Metadata> items) {
        if (items == null || items.size() <= 0) {
            Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
            return;
        }

        NearbySendFragment frag = new NearbySendFragment();
        frag.setItems(items);
        // Unlike the other dialogs here, the theme is applied whatever the screen size.
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        frag.show(getParentFragmentManager(), "NearbySendFragment");
    }

    private void showFolder(ServerInfo location, Metadata folder) {
        FolderListFragment frag = new FolderListFragment();
        frag.serverInfo = location;
        frag.currentFolder = folder;

        FragmentTransaction tran = getParentFragmentManager().beginTransaction();
        tran.replace(R.id.content_frame, frag);
        // A back stack entry named by the folder's full path is added only for a non-null folder;
        // with null, Back cannot undo the replace.
        if (folder != null) {
            String name = CommonUtils.getFullPath(folder);
            tran.addToBackStack(name);
        }
        tran.commit();
    }

    private ServerInfo mediaStoreLocation(String name) {
        ServerInfo location = new ServerInfo();
        location.setId(name);
        // The id keeps the constant while the display name becomes the localized label; an unknown
        // constant is shown as passed in.
        if (name.equals("MEDIA_STORE_IMAGES")) {
            name = getString(R.string.home_images);
        } else if (name.equals("MEDIA_STORE_VIDEOS")) {
            name = getString(R.string.home_videos);
        } else if (name.equals("MEDIA_STORE_AUDIOS")) {
            name = getString(R.string.home_audios);
        } else if (name.equals("MEDIA_STORE_DOCUMENTS")) {
            name = getString(R.string.home_documents);
        }
        location.setDisplayName(name);
        location.setProtocolType(ProtocolType.ProtocolTypeMediaStore);
        return location;
    }

    private void showFileTransfer() {
        FileTransferFragment frag = new FileTransferFragment();

        if (CommonUtils.isLargeScreen() == false) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
        }

        // The fragment is registered with the shared transfer manager before it is shown, so the
        // manager holds a reference to the dialog being displayed.
        FileTransferManager.getInstance().setTransferFragment(frag);
        frag.show(getParentFragmentManager(), "FileTransferFragment");
    }

    private void showServerDialog() {
        FtpServer server = FtpServer.getInstance();
        // The shared server is started each time the dialog opens; the stop button acts on this
        // same instance.
        server.start();

        String ip = CommonUtils.getLocalIpAddress(getActivity());
        int port = server.getPort();

        CharSequence text = getResources().getText(R.string.ftpserver_ip);
        // The message has two lines, the IP label with the local address, then the port label with
        // the server's port, each as "label: value".
        String info = text + ": " + ip + "\n";

        text = getResources().getText(R.string.ftpserver_port);
        info += text + ": " + String.valueOf(port);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ftpserver_started)
                .setMessage(info)
                .setPositiveButton(R.string.ftpserver_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        server.stop();
                    }
                })
                .setNegativeButton(R.string.ftpserver_keep_running, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {

                    }
                })
                .create();

        dialog.show();
    }

    private String storageUsage(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are blocks available to the app times block size; for example 1,000,000
        // blocks of 4096 bytes give 4,096,000,000 bytes.
        long available = availableBlocks * blockSize;
        long totalSize = stat.getTotalBytes();

        String size = Formatter.formatFileSize(getContext(), totalSize);
        // Used space is total minus available, shown as "used/total"; for example 20 GB free of 64
        // GB gives roughly "44 GB/64 GB".
        String usage = Formatter.formatFileSize(getContext(), totalSize - available) + "/" + size;
        return usage;
    }

    // Root of the first removable storage, derived from its app-specific DCIM folder
    private File getSdCardRoot() {
        // getContext is null while the fragment is not attached, and the SD card tile is then
        // hidden.
        if (getContext() == null) {
            return null;
        }

        File[] files = getContext().getExternalFilesDirs(Environment.DIRECTORY_DCIM);
        // A single entry means only primary storage exists, so there is no secondary volume to
        // look at.
        if (files.length > 1) {
            for (File file : files) {
                // Entries can be null for a volume that is not currently available, so those are
                // skipped before the removable check.
                if (file != null && Environment.isExternalStorageRemovable(file) == true) {
                    // For example "/storage/ABCD-1234/Android/data/<package>/files/DCIM" splits so
                    // that the first part, "/storage/ABCD-1234", is the volume root.
                    String[] parts = file.getPath().split("/Android/data");
                    if (parts.length > 1) {
                        return new File(parts[0]);
                    }
                    // The first removable entry decides the result; if its path lacks the marker,
                    // null is returned without checking the rest.
                    return null;
                }
            }
        }
        return null;
    }
}
