/*
 * Shows a policy dialog that the user has to answer. Agreeing stores policy version 1 in the
 * "AppPreference" preferences and notifies MainActivity. Disagreeing finishes the host activity,
 * and back presses do nothing. The buttons are wired in onViewCreated. Only for a Chinese default
 * locale is an HTML policy read from a raw resource into the WebView.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.model2.LayoutIds2;
import app.model2.RawResources;
import app.model2.ViewIds;
import app.util.MediaTypes;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class PrivacyPolicyDialog extends DialogFragment {

    /**
     * Acceptance is saved with apply(), which writes asynchronously, before the activity is told;
     * the callback is skipped when the host is not a MainActivity.
     */
    private void acceptPolicy() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("AppPreference", Context.MODE_PRIVATE).edit();
        editor.putInt("PRIVACY_POLICY_VERSION_KEY", 1);
        editor.apply();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onPrivacyPolicyAccepted();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back is ignored; the user has to agree or disagree.
            }
        };

        // requestFeature has to run before the content view is set, which DialogFragment does
        // later, so the title bar is removed here.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds2.privacyPolicyDialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button buttonAgree = view.findViewById(ViewIds.agreeButton);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyPolicyDialog.this.acceptPolicy();
                PrivacyPolicyDialog.this.dismiss();
            }
        });

        Button buttonDisagree = view.findViewById(ViewIds.disagreeButton);
        buttonDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyPolicyDialog.this.getActivity().finish();
            }
        });

        WebView webView = view.findViewById(ViewIds.policyWebView);
        // getLanguage returns only the language code, so any Chinese region, such as zh_CN or
        // zh_TW, matches; for other languages the WebView keeps whatever the layout gives it.
        String locale = Locale.getDefault().getLanguage();
        if ("zh".equals(locale)) {
            int rawFileId = RawResources.privacyPolicyChinese;

            // Stays null if reading fails; the exception is then logged and nothing is loaded.
            String html = null;

            try (InputStream inputStream = getResources().openRawResource(rawFileId)) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(inputStream, writer, "utf-8");
                html = writer.toString();
            } catch (IOException e) {
                MediaTypes.logException(e);
            }

            if (html != null) {
                webView.loadData(html, "text/html", "utf-8");
            }
        }
    }
}
