/*
 * Measures, limits and clears the on-disk cache under StorageLocations.getCachePath.
 */
package app.files;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import app.model2.AppConstants;
import app.util.FileHelper;
import app.util.MediaTypes;

public abstract class CacheUtils {

    public static long getCacheSize() {
        long total = 0;
        try {
            String cachePath = StorageLocations.getCachePath();
            // Lists the whole tree recursively. Directories are included in the result but skipped
            // below, so only file lengths count. On an exception, the total gathered so far is
            // returned.
            Collection<File> files = FileUtils.listFilesAndDirs(new File(cachePath),
                    TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            for (File file : files) {
                if (file.isFile()) total += file.length();
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return total;
    }

    public static long getMaxCacheSize() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppConstants.appContext);
        // preference value is in megabytes
        long iMaxCacheSize = Long.valueOf(sharedPrefs.getString("max_cache_size", "0")) * 1048576L;
        // The setting is in megabytes, so "200" gives 209715200 bytes. The default "0", or any
        // negative value, falls back to 524288000 bytes, which is 500 MB.
        if (iMaxCacheSize <= 0) iMaxCacheSize = 524288000;
        return iMaxCacheSize;
    }

    public static void purgeCache() {
        String cachePath = StorageLocations.getCachePath();
        if (FileHelper.deleteRecursively(new File(cachePath))) {
            MediaTypes.logDebug("Succ purge cache.");
        }
    }
}
