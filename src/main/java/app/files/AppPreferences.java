/*
 * Reads the app's settings from two stores through AppConstants.appContext, which must be set
 * before any call. Boolean flags come from the default shared preferences, each with its own
 * fallback when unset. Free-form strings go to a separate private file named AppPreference through
 * saveString and getString2.
 */
package app.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.model2.AppConstants;

public abstract class AppPreferences {

    public static boolean isNetworkDiscoveryEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AppConstants.appContext)
                .getBoolean("network_discovery", true);
    }

    public static void saveString(String key, String value) {
        try {
            SharedPreferences prefs = AppConstants.appContext.getSharedPreferences(
                    "AppPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply queues the write and returns without waiting for it to reach disk; any failure
            // up to here is only logged.
            editor.apply();
        } catch (Exception e) {
            Log.d("AppPreference", e.toString(), e);
        }
    }

    public static boolean isAutoGenThumbsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AppConstants.appContext)
                .getBoolean("auto_gen_thumbs", true);
    }

    public static boolean isShowHiddenFiles() {
        return PreferenceManager.getDefaultSharedPreferences(AppConstants.appContext)
                .getBoolean("show_hidden_files", false);
    }

    public static boolean isUseExternalPlayer() {
        return PreferenceManager.getDefaultSharedPreferences(AppConstants.appContext)
                .getBoolean("use_external_player", false);
    }

    public static String getString2(String key) {
        try {
            SharedPreferences prefs = AppConstants.appContext.getSharedPreferences(
                    "AppPreference", Context.MODE_PRIVATE);
            // Returns null both when the key was never saved and when reading fails.
            return prefs.getString(key, null);
        } catch (Exception e) {
            Log.d("AppPreference", e.toString(), e);
            return null;
        }
    }
}
