/*
 * Shows the slideshow preferences in a dialog with no title bar and notifies its caller when the
 * dialog closes. The layout hosts a nested PreferenceFragmentCompat built from the
 * slideshow_settings resource, which stores the values SlideshowFragment reads on restart. While
 * showing, the nested fragment keeps the interval's summary in step with the stored value.
 */
package com.alrinex.fileexplorer.filereaders.photo;

import core.shared.explorer.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SlideshowSettingsFragment extends DialogFragment {

    /**
     * Optional. When set, it is called on every dismissal, whether from the back button or any
     * other way the dialog closes.
     */
    private CompletionListener completionListener;

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // requestFeature must run before the window's content is set, which is why it happens
            // here rather than in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slideshow_settings_fragment, container, false);

        SlideshowSettingsContentFragment contentFragment = new SlideshowSettingsContentFragment();

        // replace puts a fresh content fragment into the container each time this view is created.
        getChildFragmentManager().beginTransaction().replace(R.id.slideshow_settings_content, contentFragment).commit();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton backButton = (ImageButton) getView().findViewById(R.id.slideshow_settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static class SlideshowSettingsContentFragment extends PreferenceFragmentCompat {
        private SharedPreferences.OnSharedPreferenceChangeListener changeListener = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.slideshow_settings);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            updateIntervalSummary();

            changeListener = (prefs, key) -> {

                // Only the interval key updates the summary; changes to other keys are ignored.
                if (key.equals("slideshow_interval")) {
                    updateIntervalSummary();
                }
            };

            // The listener is kept in a field because SharedPreferences holds registered listeners
            // only weakly, so a lambda referenced nowhere else could be collected.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
        }

        private void updateIntervalSummary() {
            // Change callbacks can arrive after the fragment is detached, when getResources would
            // throw; this check skips them.
            if (!isAdded()) {
                return;
            }

            String time = getPreferenceManager().getSharedPreferences().getString("slideshow_interval", "3");
            // The stored number is shown with a localized seconds word appended, so "5" becomes "5
            // " followed by that string.
            time += " " + getResources().getString(R.string.slideshow_seconds);

            Preference intervalPreference = findPreference("slideshow_interval");
            intervalPreference.setSummary(time);
        }
    }

    /**
     * Called with no arguments once the settings dialog has been dismissed.
     */
    public interface CompletionListener {
        void onComplete();
    }
}
