/*
 * Shows the app's settings in a title-less dialog whose body is a PreferenceFragmentCompat placed
 * through the child fragment manager, plus a close button. The nested SettingsFragment loads the
 * preference XML and fills summaries for text encoding, the cache size limit, current cache usage
 * and the nearby receive folder. It listens to shared-preference changes to refresh the cache
 * limit summary. Clicks on four preference keys open an encoding picker, a folder picker,
 * slideshow settings or a clear-cache confirmation. Encoding and folder choices are saved through
 * AppPreferences and echoed into the matching summary.
 */
package app.ui.dialog;

import app.dialog.ItemPickerDialog;
import app.dialog.ServerListDialog;

import app.files.AppPreferences;
import app.files.CacheUtils;
import app.files.FileUtils2;
import app.files.TaskRunner;

import app.gallery.SlideshowSettingsDialog;

import app.model2.ColorIds2;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.StyleIds2;
import app.model2.ViewIds;

import app.storage2.ServerStore;

import app.util.MediaTypes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Must come before content is set on the window, so it is done here, before
            // onCreateView runs.
            dialog.getWindow().requestFeature(1); // Request a "no titlebar" window
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewInflated = inflater.inflate(LayoutIds2.settingsDialog, container, false);

        // Insert the preference fragment
        SettingsFragment frag = new SettingsFragment();
        // The child fragment manager ties the preference fragment's lifecycle to this dialog;
        // replace swaps out whatever fragment already sits in the container.
        FragmentManager frgManager = getChildFragmentManager();
        FragmentTransaction ft = frgManager.beginTransaction();
        ft.replace(ViewIds.settingsContainer, frag);
        ft.commit();

        return  viewInflated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView returns, so getView() is the inflated settings layout that holds
        // the close button.
        View v = getView();

        // Close button
        ImageButton cancelBtn = (ImageButton)v.findViewById(ViewIds.settingsCloseButton);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    public static class SettingsFragment extends PreferenceFragmentCompat
    {

        /**
         * Kept in a field because SharedPreferences does not hold a strong reference to registered
         * listeners; a listener referenced only by the registration call could be
         * garbage-collected and stop firing.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = null;

        /**
         * Only the cache limit summary is rebuilt from shared preferences here; other keys are
         * ignored because their summaries are set when the user picks a value.
         */
        private void onSettingChanged(SharedPreferences preferences, String key)
        {
            if (key.equals("max_cache_size")) {
                updateCacheSizeSummary();
            }
        }

        /**
         * Builds the list with an Automatic entry first, then every charset the runtime reports,
         * in availableCharsets' name order. The stored value is matched against canonical names,
         * so at most one entry is marked selected. Automatic is selected when nothing has been
         * stored yet.
         */
        private void showEncodingPicker() {
            List<ItemPickerDialog.Item> items = new ArrayList<ItemPickerDialog.Item>();

            String selectedCharset = AppPreferences.getString2("TEXT_ENCODING");

            ItemPickerDialog.Item defItem = new ItemPickerDialog.Item();
            defItem.setLabel("Automatic");
            defItem.setValue("Automatic");
            if (selectedCharset == null || "Automatic".equals(selectedCharset)) {
                defItem.setSelected(true);
            }
            items.add(defItem);

            for(Charset charset : Charset.availableCharsets().values()){
                ItemPickerDialog.Item item = new ItemPickerDialog.Item();
                item.setLabel(charset.displayName());
                item.setValue(charset.name());
                if (charset.name().equals(selectedCharset)) {
                    item.setSelected(true);
                }
                items.add(item);
            }

            ItemPickerDialog picker = new ItemPickerDialog();
            picker.setItems(items);
            picker.setSelectedIndex(101);
            picker.setListener(new ItemPickerDialog.SelectListener() {
                @Override
                public void onSelect(int selectedIndex, ItemPickerDialog.Item item) {
                    // A null item means nothing was chosen, so the stored value and the summary
                    // stay as they are.
                    if (item == null) return;

                    // Stores the canonical name or the literal Automatic, and shows that same
                    // string as the summary, not the charset's display name.
                    String charset = (String)item.getValue();
                    AppPreferences.saveString("TEXT_ENCODING", charset);

                    Preference prefItem = findPreference("text_encoding");
                    prefItem.setSummary(charset);
                }
            });
            picker.show(getFragmentManager(), "ItemPickerFragment");
        }

        /**
         * With nothing stored, the summary reads Automatic; otherwise the stored string is shown
         * as is, which can also be the literal Automatic saved by the picker.
         */
        private void updateEncodingSummary() {
            String selectedCharset = AppPreferences.getString2("TEXT_ENCODING");
            if (selectedCharset == null) {
                Preference prefItem = findPreference("text_encoding");
                prefItem.setSummary("Automatic");
            } else {
                Preference prefItem = findPreference("text_encoding");
                prefItem.setSummary(selectedCharset);
            }
        }

        /**
         * Opens a folder browser that starts at the device's external storage root, described by a
         * FileEntry linked to the local server entry stored under Local~InternalStorage.
         */
        private void showLocationPicker() {

            ServerConnection LOCAL_SERVER = ServerStore.getServer("Local~InternalStorage");
            File rootFolder = Environment.getExternalStorageDirectory();
            FileEntry serverInfo = new FileEntry();
            serverInfo.setName(rootFolder.getName());
            serverInfo.setPath(rootFolder.getPath());
            serverInfo.setFolder(true);
            serverInfo.setProtocolType(ProtocolType.ProtocolTypeLocal);
            serverInfo.setServerId(LOCAL_SERVER.getUuid());

            ServerListDialog picker = new ServerListDialog();
            picker.setConnection(LOCAL_SERVER);
            picker.setServer(serverInfo);
            picker.setListener(new ServerListDialog.ConnectListener() {

                @Override
                public void onConnect(ServerConnection connection, FileEntry folder) {
                    // Stores and shows the chosen folder's normalized path; updateLocationSummary
                    // reads the same key the next time the screen loads.
                    AppPreferences.saveString("NEARBY_RECEIVE_LOCATION", folder.getNormalizedPath());

                    Preference prefItem = findPreference("nearby_receive_location");
                    prefItem.setSummary(folder.getNormalizedPath());
                }
            });
            picker.show(getFragmentManager(), "FolderPickerFragment");
        }

        /**
         * Formats the cache limit, which is stored as a megabyte string and defaults to 500. Only
         * the exact strings 1024, 2048 and 4096 become 1 GB, 2 GB and 4 GB; any other value, for
         * example 256, is shown as 256 MB.
         */
        private void updateCacheSizeSummary() {
            SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
            String sizeStr = sharedPref.getString("max_cache_size", "500");
            String prettySize = sizeStr  + " MB";

            if (sizeStr.equals("1024")) {
                prettySize = "1 GB";
            } else if (sizeStr.equals("2048")) {
                prettySize = "2 GB";
            } else if (sizeStr.equals("4096")) {
                prettySize = "4 GB";
            }

            Preference prefItem = findPreference("max_cache_size");
            prefItem.setSummary(prettySize);
        }

        /**
         * When no folder has been chosen, shows the public Downloads path, but only if that folder
         * exists; otherwise the summary from the XML stays unchanged.
         */
        private void updateLocationSummary() {
            String location = AppPreferences.getString2("NEARBY_RECEIVE_LOCATION");
            if (location == null) {
                File targetFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (targetFolder.exists()) {
                    Preference prefItem = findPreference("nearby_receive_location");
                    prefItem.setSummary(targetFolder.getPath());
                }
            } else {
                Preference prefItem = findPreference("nearby_receive_location");
                prefItem.setSummary(location);
            }
        }

        /**
         * Phones get the phone dialog style, while tablets keep the default dialog look.
         */
        private void showSlideshowSettings() {
            DialogFragment f = new SlideshowSettingsDialog();
            if (!FileUtils2.isTablet(getContext())) {
                f.setStyle(DialogFragment.STYLE_NORMAL, ColorIds2.phoneDialogStyle);
            }
            f.show(getFragmentManager(), "SlideshowSettingsFragment");
        }

        /**
         * Measures the cache through TaskRunner. doWork stores the total from
         * CacheUtils.getCacheSize in the callback's own field. onComplete then formats that total
         * and writes it into the clear_cache summary through the string resource's format.
         */
        private void updateCacheSize() {
            TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
                long cacheSize = 0;
                @Override
                public void onComplete() {
                    String prettySize = MediaTypes.formatSize(cacheSize);
                    MediaTypes.logDebug("Finished Caculating Cache: " + prettySize);

                    Resources res = getResources();
                    String text = String.format(res.getString(StringIds.cacheSizeSummaryFormat), prettySize);
                    Preference prefItem = findPreference("clear_cache");
                    prefItem.setSummary(text);
                }

                @Override
                public void doWork() {
                    MediaTypes.logDebug("Caculating cache size in background....");
                    cacheSize = CacheUtils.getCacheSize();
                }
            });

        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(StyleIds2.settingsPreferences);

            // The summary updates call findPreference, so they must follow
            // addPreferencesFromResource; before it the preferences do not exist and
            // findPreference returns null.
            updateEncodingSummary();
            updateCacheSizeSummary();
            updateCacheSize();
            updateLocationSummary();

            // Registered on the preference screen's SharedPreferences, the same store
            // updateCacheSizeSummary reads, so an edit to max_cache_size refreshes its summary
            // immediately.
            preferenceChangeListener = (sharedPreferences, key) -> onSettingChanged(sharedPreferences, key);

            PreferenceScreen prefScreen = getPreferenceScreen();
            prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        @Override
        public boolean onPreferenceTreeClick (Preference preference) {
            // Returning true for the four handled keys marks the click as consumed; any other key
            // falls through to the default handling.
            if ("clear_cache".equals(preference.getKey())) {
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.clearCacheTitle)
                        .setMessage(StringIds.clearCacheConfirmMessage)
                        .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // After purging, the size is measured again so the clear_cache
                                // summary reflects the emptied cache; an exception from either
                                // call is logged, and the toast is shown afterwards in both cases.
                                try {
                                    CacheUtils.purgeCache();
                                    refreshCacheSize(SettingsFragment.this);
                                } catch(Exception ex) {
                                    MediaTypes.logException(ex);
                                }
                                Toast.makeText(getActivity(), getResources().getString(StringIds.cacheClearedMessage), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, null)
                        .create();
                dlg.show();

                return true;
            } else if ("text_encoding".equals(preference.getKey())) {
                showEncodingPicker();
                return true;
            } else if ("slideshow_settings".equals(preference.getKey())) {
                showSlideshowSettings();
                return true;
            } else if ("nearby_receive_location".equals(preference.getKey())) {
                showLocationPicker();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Lets the anonymous click listener run updateCacheSize on the fragment it belongs to.
         */
        static void refreshCacheSize(SettingsFragment settingsFragment) {
            settingsFragment.updateCacheSize();
        }

    }


}
