/*
 * Hosts the app's preference screen in a titleless dialog; onCreateView swaps a nested
 * SettingsContentFragment into the layout's content container, and that fragment loads the
 * settings XML. The content fragment keeps row summaries in step with stored values. Text encoding
 * and the nearby receive location come from Prefs, the cache limit comes from the preference
 * manager's shared preferences, and used cache size is computed off the main thread. Clicks on
 * four rows (clear cache, text encoding, slideshow settings, nearby location) open a confirmation
 * or picker, and the picker callbacks write the chosen value and set the summary themselves.
 * Clicks on any other row go to the default handling.
 */
package com.alrinex.fileexplorer.ui.settings;

import lib.core.app.FileItem;
import lib.core.app.Connection;
import lib.core.app.ProtocolType;
import lib.core.app.ResId;
import lib.core.app.ResLayout;
import lib.core.app.ResString;
import lib.core.app.ResStyle;
import lib.core.app.ResXml;
import lib.core.app.store.ConnectionStore;
import lib.core.app.util.AsyncTaskRunner;
import lib.core.app.util.CacheUtils;
import lib.core.app.util.DeviceUtils;
import lib.core.app.util.Prefs;
import lib.core.common.Logger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alrinex.fileexplorer.filereaders.photo.SlideshowSettingsFragment;
import com.alrinex.fileexplorer.ui.picker.FolderPickerFragment;
import com.alrinex.fileexplorer.ui.picker.ItemPickerFragment;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SettingsFragment extends DialogFragment {
    /**
     * Declared static so the fragment manager can recreate it with its no-argument constructor.
     */
    public static class SettingsContentFragment extends PreferenceFragmentCompat {
        /**
         * Kept in a field because shared preferences hold their change listeners only weakly, so a
         * lambda stored nowhere else could be collected while still registered.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener changeListener = null;

        private void updateTextEncodingSummary() {
            String encoding = Prefs.get("TEXT_ENCODING");
            // An unset encoding shows as Automatic, and a stored "Automatic" (written by the
            // picker) is shown as is.
            if (encoding == null) {
                findPreference("text_encoding").setSummary("Automatic");
            } else {
                findPreference("text_encoding").setSummary(encoding);
            }
        }

        private void showNearbyLocationPicker() {
            // The picker starts at the external storage root, described by a FileItem built by
            // hand and tied to the internal-storage connection looked up by name.
            Connection connection = ConnectionStore.getByName("Local~InternalStorage");
            File currentFolder = Environment.getExternalStorageDirectory();
            FileItem fileItem = new FileItem();
            fileItem.setName(currentFolder.getName());
            fileItem.setPath(currentFolder.getPath());
            fileItem.setDirectory(true);
            fileItem.setProtocolType(ProtocolType.ProtocolTypeLocal);
            fileItem.setConnectionId(connection.getId());

            FolderPickerFragment folderPickerFragment = new FolderPickerFragment();
            folderPickerFragment.setConnection(connection);
            folderPickerFragment.setCurrentFile(fileItem);
            folderPickerFragment.setCallback(new FolderPickerFragment.FolderSelectListener() {
                @Override
                public void onFolderSelected(Connection connection, FileItem folder) {
                    // The summary is set here directly because the change listener only reacts to
                    // max_cache_size.
                    Prefs.put("NEARBY_RECEIVE_LOCATION", folder.getPath());
                    findPreference("nearby_receive_location").setSummary(folder.getPath());
                }
            });
            folderPickerFragment.show(getFragmentManager(), "FolderPickerFragment");
        }

        private void updateMaxCacheSizeSummary() {
            // An unset value defaults to "500", shown as "500 MB". Only 1024, 2048 and 4096 become
            // GB labels; for example, "250" shows as "250 MB".
            String currentValue = getPreferenceManager().getSharedPreferences().getString("max_cache_size", "500");
            String displayValue = "";
            if (currentValue.equals("1024")) {
                displayValue = "1 GB";
            } else if (currentValue.equals("2048")) {
                displayValue = "2 GB";
            } else if (currentValue.equals("4096")) {
                displayValue = "4 GB";
            } else {
                displayValue = currentValue + " MB";
            }

            findPreference("max_cache_size").setSummary(displayValue);
        }

        private void updateNearbyLocationSummary() {
            String nearbyLocation = Prefs.get("NEARBY_RECEIVE_LOCATION");

            if (nearbyLocation == null) {
                // When no location is stored, the summary shows the public Downloads folder, but
                // only if it exists; otherwise the summary from the XML stays.
                File defLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (defLocation.exists()) {
                    findPreference("nearby_receive_location").setSummary(defLocation.getPath());
                }
            } else {
                findPreference("nearby_receive_location").setSummary(nearbyLocation);
            }
        }

        private void showSlideshowSettings() {
            DialogFragment dialogFragment = new SlideshowSettingsFragment();
            // Phones get the full dialog theme, while tablets keep the default dialog style.
            if (!DeviceUtils.isTablet()) {
                dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ResStyle.AppDialogFragmentTheme);
            }

            dialogFragment.show(getFragmentManager(), "SlideshowSettingsFragment");
        }

        private void updateCacheSizeSummary() {
            // The size passes from doInBackground to onPostExecute through the callback's own
            // cacheSize field.
            AsyncTaskRunner.execute(new AsyncTaskRunner.Callback() {
                long cacheSize = 0;
                @Override
                public void onPostExecute() {
                    // The fragment may be detached by the time the size is ready, and
                    // getResources() throws on a detached fragment, so the result is dropped
                    // instead.
                    if (!SettingsContentFragment.this.isAdded()) {
                        return;
                    }
                    String formattedSize = Logger.formatSize(cacheSize);
                    Logger.log("Finished Caculating Cache: " + formattedSize);
                    String cacheUsed = getResources().getString(ResString.settings_cache_used);
                    // The formatted size fills the format specifier in the settings_cache_used
                    // string.
                    cacheUsed = String.format(cacheUsed, formattedSize);
                    findPreference("clear_cache").setSummary(cacheUsed);
                }

                @Override
                public void doInBackground() {
                    Logger.log("Caculating cache size in background....");
                    cacheSize = CacheUtils.getCacheSize();
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Must come before the summary updates, because findPreference returns nothing until
            // the preference hierarchy is loaded.
            addPreferencesFromResource(ResXml.settings);

            updateTextEncodingSummary();
            updateMaxCacheSizeSummary();
            updateCacheSizeSummary();
            updateNearbyLocationSummary();

            // Only the cache limit is watched here, because the other summaries are updated by
            // their own picker callbacks.
            changeListener = (sharedPreferences, key) -> {
                if (key.equals("max_cache_size")) {
                    updateMaxCacheSizeSummary();
                }
            };

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if ("clear_cache".equals(preference.getKey())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(ResString.confirm)
                        .setMessage(ResString.settings_clear_cache_confirm)
                        .setPositiveButton(ResString.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A failure while clearing is logged rather than thrown, and the
                                // size is recalculated after a successful clear.
                                try {
                                    CacheUtils.clearCache();
                                    updateCacheSizeSummary();
                                } catch (Exception ex) {
                                    Logger.logError(ex);
                                }

                                // Sits outside the try block, so the cleared message appears
                                // whether or not clearing threw.
                                Toast.makeText(getActivity(),
                                        getResources().getString(ResString.settings_cache_cleared_text),
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(ResString.cancel, null)
                        .create().show();

                // Returning true marks the click as handled, so the default preference handling is
                // skipped.
                return true;
            }

            if ("text_encoding".equals(preference.getKey())) {
                showTextEncodingPicker();
                return true;
            }

            if ("slideshow_settings".equals(preference.getKey())) {
                showSlideshowSettings();
                return true;
            }

            if ("nearby_receive_location".equals(preference.getKey())) {
                showNearbyLocationPicker();
                return true;
            }
            // Rows other than the four handled above fall back to the default handling.
            return super.onPreferenceTreeClick(preference);
        }

        private void showTextEncodingPicker() {
            // "Automatic" is listed first, then every available charset in the order of
            // Charset.availableCharsets(), which is sorted by canonical name. Each entry shows the
            // display name but stores the canonical name as its value.
            ArrayList<ItemPickerFragment.PickerItem> pickerItems = new ArrayList<>();
            String curEncoding = Prefs.get("TEXT_ENCODING");
            ItemPickerFragment.PickerItem pickerItem = new ItemPickerFragment.PickerItem();
            pickerItem.setName("Automatic");
            pickerItem.setValue("Automatic");
            // A null or "Automatic" stored value both preselect the first entry.
            if (curEncoding == null || "Automatic".equals(curEncoding)) {
                pickerItem.setSelected(true);
            }
            pickerItems.add(pickerItem);

            for (Charset charset : Charset.availableCharsets().values()) {
                ItemPickerFragment.PickerItem item = new ItemPickerFragment.PickerItem();
                item.setName(charset.displayName());
                item.setValue(charset.name());
                // The canonical name is compared exactly, so a value stored under a different
                // spelling leaves no charset preselected.
                if (charset.name().equals(curEncoding)) {
                    item.setSelected(true);
                }
                pickerItems.add(item);
            }

            ItemPickerFragment itemPickerFragment = new ItemPickerFragment();
            itemPickerFragment.setItems(pickerItems);
            itemPickerFragment.setPickerType(101);
            itemPickerFragment.setCallback(new ItemPickerFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(int pickerType, ItemPickerFragment.PickerItem item) {
                    // A null selection leaves the stored encoding unchanged.
                    if (item == null) {
                        return;
                    }
                    String encoding = (String)item.getValue();
                    // Choosing Automatic stores the literal "Automatic", which the summary and the
                    // picker treat the same as an unset value.
                    Prefs.put("TEXT_ENCODING", encoding);
                    findPreference("text_encoding").setSummary(encoding);
                }
            });
            itemPickerFragment.show(getFragmentManager(), "ItemPickerFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // The window can be null, hence the check; the feature is requested here because
            // window features must be requested before the dialog's content is set.
            dialog.getWindow().requestFeature(STYLE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResLayout.settings_fragment, container, false);

        SettingsFragment.SettingsContentFragment settingsContentFragment = new SettingsFragment.SettingsContentFragment();
        // Added through the child fragment manager so the nested preference fragment lives and
        // dies with this dialog.
        getChildFragmentManager().beginTransaction().replace(ResId.settings_content, settingsContentFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wired in onViewCreated, once getView() returns the inflated layout; the button closes
        // the whole settings dialog.
        final ImageButton backButton = (ImageButton)getView().findViewById(ResId.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
