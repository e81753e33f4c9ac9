/*
 * Shows the slideshow preferences in a title-less dialog by embedding a preference fragment in its
 * layout, and calls the completion listener whenever the dialog is dismissed, which the slideshow
 * uses to restart with the new values. The nested fragment loads the preference screen and keeps
 * the interval entry's summary in step with the stored value.
 */
package app.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import app.model2.ViewIds;
import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.XmlIds;

public class SlideshowSettingsDialog extends DialogFragment {
    private CompleteListener completeListener;

    public interface CompleteListener {
        void onComplete();
    }

    public void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Window features must be requested before content is added; onCreateDialog runs
            // before the view is inflated, so this is in time.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.slideshowSettingsDialog, container, false);
        SlideshowPreferencesFragment preferencesFragment = new SlideshowPreferencesFragment();
        // The preferences are hosted by a child fragment inside the dialog's own container rather
        // than inflated directly.
        getChildFragmentManager().beginTransaction().replace(ViewIds.slideshowSettingsContainer, preferencesFragment).commit();
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called on every dismissal, whether by the close button or any other way, so the caller
        // always gets a chance to restart.
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton closeButton = getView().findViewById(ViewIds.slideshowSettingsCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static class SlideshowPreferencesFragment extends PreferenceFragmentCompat {
        /**
         * SharedPreferences keeps change listeners only through weak references, so this field
         * holds the lambda alive while the fragment exists.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener changeListener = null;

        private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("slideshow_interval")) {
                updateIntervalSummary();
            }
        }

        private void updateIntervalSummary() {
            // The change listener can fire after the fragment is detached, when resources and the
            // preference manager are unavailable.
            if (isAdded()) {
                // The summary is the stored interval, default "3", followed by a space and the
                // localized word for seconds.
                String summary = getPreferenceManager()
                        .getSharedPreferences()
                        .getString("slideshow_interval", "3")
                        + " "
                        + getResources().getString(StringIds.seconds);
                findPreference("slideshow_interval").setSummary(summary);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(XmlIds.slideshowPreferences);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            updateIntervalSummary();
            // The summary is filled once before listening, then refreshed on each change to the
            // interval key.
            changeListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
        }
    }
}
