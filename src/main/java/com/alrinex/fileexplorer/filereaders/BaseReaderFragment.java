/*
 * Provides the shared base for full-screen reader dialogs. It applies the dialog theme, drops the
 * title bar, and holds the state a reader is given through its setters before it is shown: the
 * selected file, server info, file list, folder, start position and result listener. Only
 * serverInfo and folderMetadata are written to the saved-instance bundle and restored in
 * onViewCreated, so the list, position and listener are not kept across recreation. Subclasses
 * call shareFile and openFile to hand a local path to another app through a content URI. They call
 * toggleSystemBars to switch between immersive mode and visible bars, with the current state
 * tracked in navbarHidden.
 */
package com.alrinex.fileexplorer.filereaders;

import core.shared.files.FileMetadata;
import core.shared.files.R;
import core.shared.files.ServerInfo;
import core.shared.util.CommonUtils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.List;

public class BaseReaderFragment extends DialogFragment {
    protected FileMetadata selectedFile;
    protected ServerInfo serverInfo;
    protected List<FileMetadata> files;
    protected FileMetadata folderMetadata;
    /**
     * Index into files of the item to show first; setPosition stores it without any range check.
     */
    protected int position;
    /**
     * True after hideSystemBars and false after showSystemBars; it starts false to match a visible
     * navbar, and toggleSystemBars reads it to pick the opposite call.
     */
    protected boolean navbarHidden;
    /**
     * Receives the reader's outcome through onResult; each subclass decides when it fires and what
     * it passes.
     */
    protected ResultListener listener;

    public BaseReaderFragment() {
        super();

        // The style is set in the constructor so it is already in place when onCreateDialog builds
        // the dialog.
        setStyle(STYLE_NORMAL, R.style.AppDialogFragmentTheme);
    }

    public void setListener2(ResultListener listener) {
        this.listener = listener;
    }

    public void setSelectedFile(FileMetadata fileMetadata) {
        this.selectedFile = fileMetadata;
    }

    protected void showSystemBars() {

        // Without a dialog or window only the system UI flags are skipped, and the navbar below is
        // still shown.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();

            View decorView = window.getDecorView();
            // Show the system bars while keeping the full-screen layout.
            int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(systemUiVisibility);
        }

        // Precondition: the view must exist and the subclass layout must contain reader_navbar,
        // since the lookup result is used directly.
        View navbar = getView().findViewById(R.id.reader_navbar);
        navbar.setVisibility(View.VISIBLE);
        navbarHidden = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature has to run before any content is set on the window, which is why it
            // is done right after the dialog is built.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only non-null values are saved, so a missing key on restore leaves the field as it was.
        if (serverInfo != null) {
            outState.putSerializable("serverInfo", serverInfo);
        }

        if (folderMetadata != null) {
            outState.putSerializable("folderMetadata", folderMetadata);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // A restored value overwrites whatever a setter stored, while an absent key yields
            // null and leaves the field unchanged.
            FileMetadata folderMetadata = (FileMetadata) savedInstanceState.getSerializable("folderMetadata");
            if (folderMetadata != null) {
                this.folderMetadata = folderMetadata;
            }

            ServerInfo serverInfo1 = (ServerInfo) savedInstanceState.getSerializable("serverInfo");
            if (serverInfo1 != null) {
                this.serverInfo = serverInfo1;
            }
        }
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public interface ResultListener {
        /**
         * fileMetadata is the item to return to, or null, and fileDeleted reports whether a
         * deletion happened; each subclass chooses what to send.
         */
        void onResult(FileMetadata fileMetadata, Boolean fileDeleted);
    }

    protected void shareFile(String path, String mimeType) {
        try {
            File file = new File(path);
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The receiving app gets read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType(mimeType);

                String packageName = getActivity().getApplicationContext().getPackageName() + ".provider";

                Uri.Builder uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).
                        authority(packageName).path(path);

                intent.putExtra(Intent.EXTRA_STREAM, uriBuilder.build());
                intent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());
                // A chooser lets the user pick the target app; if no activity can take the intent,
                // the ActivityNotFoundException leads to the no-app toast.
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.menu_share)));
            } else {
                Toast.makeText(getActivity(), R.string.err_no_file, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.err_no_app, Toast.LENGTH_LONG).show();
        }
    }

    public void setFolderMetadata(FileMetadata folderMetadata) {
        this.folderMetadata = folderMetadata;
    }

    public void setFiles(List<FileMetadata> files) {
        this.files = files;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Uses the same URI construction as shareFile but sends ACTION_VIEW with read and write
     * grants; besides the no-app toast, any other exception is only logged, so the caller gets no
     * signal of failure.
     */
    protected void openFile(String path, String mimeType) {
        try {
            File file = new File(path);
            if (file.exists()) {
                String packageName = getActivity().getApplicationContext().getPackageName() + ".provider";

                Uri.Builder uriBuilder1 = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).
                        authority(packageName).path(path);

                Uri uri = uriBuilder1.build();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());
                PackageManager pm = getActivity().getPackageManager();
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.menu_open_in)));
            } else {
                Toast.makeText(getActivity(), R.string.err_no_file, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.err_no_app, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Hides the navbar and the system bars (immersive mode).
     */
    protected void hideSystemBars() {

        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            // Hide both the navigation bar and the status bar.
            int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            // SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden while the user interacts, until a
            // swipe from the screen edge reveals them.
            decorView.setSystemUiVisibility(systemUiVisibility);
        }

        View navbar = getView().findViewById(R.id.reader_navbar);
        navbar.setVisibility(View.GONE);
        navbarHidden = true;
    }

    protected void setNavbarTitle(String title) {
        // Unlike the navbar lookups, a missing title view is tolerated and the title is simply not
        // set.
        TextView titleView = (TextView) getView().findViewById(R.id.reader_navbar_title_textview);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both branches update navbarHidden, so repeated calls alternate between the two states.
     */
    protected void toggleSystemBars() {
        if (navbarHidden) {
            showSystemBars();
        } else {
            hideSystemBars();
        }
    }

}
