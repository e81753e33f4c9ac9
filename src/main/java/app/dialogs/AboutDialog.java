/*
 * Builds a title-less dialog from the about layout and then wires its views: a close button that
 * dismisses the dialog, a version line filled from the package's versionName, and a website button
 * that opens the site URL in an outside viewer. If reading the package info or starting the viewer
 * fails, the error is logged and the dialog stays open.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.files.FileUtils2;
import app.model2.LayoutIds2;
import app.model2.ViewIds;
import app.util.MediaTypes;

import com.alrinex.fileexplorer.R;

/**
 * The about screen: app name, version, a short description and a link to the website. Home shows
 * it from its options menu with the tag "AboutFragment".
 */
public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature only works before the dialog's content is set, so it runs here on the
            // new dialog; if there is no window, this step is skipped.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds2.aboutDialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = (ImageButton) view.findViewById(ViewIds.aboutCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Starts out empty, so a failed lookup or a null versionName still fills the version
        // string, only without a number.
        String versionName = "";
        try {
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        TextView versionText = (TextView) view.findViewById(ViewIds.aboutVersion);
        versionText.setText(getString(R.string.shell_about_version, versionName));

        Button websiteButton = (Button) view.findViewById(ViewIds.aboutWebsiteButton);
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read at click time. If no app can handle the VIEW intent,
                // startActivity throws; that error is logged here and does not crash the screen.
                Uri uri = Uri.parse(FileUtils2.getWebsiteUrl(requireContext()));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    MediaTypes.logException(e);
                }
            }
        });
    }
}
