/*
 * Base dialog for actions on one file. The caller sets the server, the file's and its folder's
 * metadata, the folder contents and a scroll position before showing it. openFile and shareFile
 * build a content URI under the "<package>.provider" authority from a local path and start a
 * chooser, with a toast when the file is missing or no app handles it. hideControls and
 * showControls switch between immersive full screen and normal layout, tracked by controlsHidden.
 * The server, metadata and small content lists are saved to the bundle and restored in
 * onViewCreated.
 */
package app.ui;

import app.files.DeviceNames;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import app.model2.FileEntry;
import app.model2.ColorIds2;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.model2.ServerConnection;
import app.util.MediaTypes;

public class FileActionDialog extends DialogFragment {

    protected ServerConnection server;

    protected FileEntry metadata;
    protected FileEntry folderMetadata;
    protected List contents;

    protected int scrollPosition;

    protected boolean controlsHidden;

    protected OnResultListener listener;

    public static interface OnResultListener {
        public void onResult(FileEntry entry, Boolean success);
    }

    /**
     * setStyle is called in the constructor so the style is in place before onCreateDialog builds
     * the dialog.
     */
    public FileActionDialog() {
        super();
        setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.dialogTheme);
    }

    /**
     * Opens the file using installed programs
     */
    protected void openFile(String fileName, String mimeType) {
        try {
            File file;
            file = new File(fileName);
            if (file.exists()) {
                Intent intent;
                String packageName;

                String authority;
                Uri uri;

                packageName = getActivity().getApplicationContext().getPackageName();
                authority = packageName + ".provider";
                uri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(authority)
                        .path(fileName)
                        .build();

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());

                getActivity().getPackageManager();
                startActivity(Intent.createChooser(
                        intent,
                        getResources().getText(StringIds.openWithTitle)
                ));
            } else {
                Toast.makeText(getActivity(), StringIds.fileNotFound, Toast.LENGTH_LONG).show();
            }
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), StringIds.noAppToOpen, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
    }

    public void setFolderMetadata(FileEntry metadata) {
        this.folderMetadata = metadata;
    }

    public void setMetadata(FileEntry metadata) {
        this.metadata = metadata;
    }

    public void setContents(List contents) {
        this.contents = contents;
    }

    public void setListener2(OnResultListener listener) {
        this.listener = listener;
    }

    public void setServer(ServerConnection server) {
        this.server = server;
    }

    public void setScrollPosition(int position) {
        this.scrollPosition = position;
    }

    protected void setTitleText(String titleText){
        TextView infoTextView;
        // getView() is set only once the view is created, so this must not run earlier. The title
        // is skipped when the layout has no title view.
        infoTextView=(TextView)getView().findViewById(ViewIds.titleText);
        if(infoTextView!=null){
            infoTextView.setText(titleText);
        }
    }

    /**
     * Shares the file to other programs
     */
    protected void shareFile(String filePath, String mimeType) {
        // Uses the same URI scheme as openFile, but sends the URI in EXTRA_STREAM of an
        // ACTION_SEND intent with only a read grant, and sets the type without data.
        try {
            File file;
            file = new File(filePath);
            if (file.exists()) {
                Intent intent;
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType(mimeType);
                String packageName;
                String authority;
                packageName = getActivity().getApplicationContext().getPackageName();
                authority = packageName + ".provider";
                intent.putExtra(Intent.EXTRA_STREAM, new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(authority)
                                .path(filePath)
                                .build()
                );

                intent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());

                startActivity(
                        Intent.createChooser(intent, getResources().getText(StringIds.shareWithTitle))
                );
            } else {
                Toast.makeText(getActivity(), StringIds.fileNotFound, Toast.LENGTH_LONG).show();
            }
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), StringIds.noAppToOpen, Toast.LENGTH_LONG).show();
        }
    }

    protected void toggleControls() {
        if (controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Window flags change only when the dialog and its window exist, but the panel is always
     * hidden, so the view must already exist. With a light status bar, the bar turns transparent
     * and stays visible with dark icons. Otherwise FULLSCREEN hides it too, and IMMERSIVE_STICKY
     * lets a swipe show the bars briefly without leaving this mode.
     */
    protected void hideControls() {

        if (getDialog() != null && getDialog().getWindow() != null) {
            int uiOptions;
            View decorView = getDialog().getWindow().getDecorView();

            if (DeviceNames.useLightStatusBar(getActivity())){
                getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }else {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }

        getView().findViewById(ViewIds.controlsPanel).setVisibility(View.GONE);
        controlsHidden = true;
    }

    protected void showControls() {
        // Clears the hide flags but keeps the LAYOUT ones, so the content stays laid out behind
        // the bars and doesn't shift when they return.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getView().findViewById(ViewIds.controlsPanel).setVisibility(View.VISIBLE);
        controlsHidden = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature must run before the window's content is set, which is why it is done
            // on the freshly created dialog.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(server!=null) {
            outState.putSerializable("SAVED_STATE_INSTANCE_SERVER_INFO", server);
        }
        if(folderMetadata!=null) {
            outState.putSerializable("SAVED_STATE_INSTANCE_FOLDER_METADATA", folderMetadata);
        }
        if(metadata!=null) {
            outState.putSerializable("SAVED_STATE_INSTANCE_METADATA", metadata);
        }
        if(contents!=null) {
            // Lists over 50 entries are not saved, so contents stays null after recreation unless
            // it is set again. The cast throws ClassCastException if the list class isn't
            // Serializable.
            if(contents.size()<=50) {
                outState.putSerializable("SAVED_STATE_INSTANCE_CONTENTS", (Serializable) contents);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keys missing from the bundle leave the field as it is. The listener, scroll position and
        // controlsHidden are not part of the saved state, and subclasses see restored fields only
        // after calling super here.
        if (savedInstanceState != null) {
            Object obj;
            obj=savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_SERVER_INFO");
            if(obj!=null){
                server=(ServerConnection)obj;
            }
            obj=savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_FOLDER_METADATA");
            if(obj!=null){
                folderMetadata=(FileEntry)obj;
            }
            obj=savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_METADATA");
            if(obj!=null){
                metadata=(FileEntry)obj;
            }
            obj=savedInstanceState.getSerializable("SAVED_STATE_INSTANCE_CONTENTS");
            if(obj!=null){
                contents=(List)obj;
            }
        }
    }
}
