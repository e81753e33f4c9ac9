package app.files;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.model2.AppConstants;

public abstract class StorageLocations
{
    public static Map getStorageRoots(Context context)
    {
        // LinkedHashMap keeps the order internal storage, camera roll, downloads, then SD card.
        Map storageLocations = new LinkedHashMap(20);

        File externalPath = Environment.getExternalStorageDirectory();
        storageLocations.put("Local~InternalStorage", externalPath);

        externalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // DCIM and Downloads are listed only if they exist as directories or can be created.
        if(externalPath.exists() && externalPath.isDirectory())
            storageLocations.put("Local~CameraRoll", externalPath);
        else
        {
            if(externalPath.mkdirs())
                storageLocations.put("Local~CameraRoll", externalPath);
        }

        externalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(externalPath.exists() && externalPath.isDirectory())
            storageLocations.put("Local~Download", externalPath);
        else
        {
            if(externalPath.mkdirs())
                storageLocations.put("Local~Download", externalPath);
        }

        // Uses the same API level 30 check that isKnownStorageKey applies to "SDCard".
        if(Build.VERSION.SDK_INT >= 30)
        {
            //external paths getExternalFilesDirs
            File sdRoot = getSdCardRoot(context);
            if(sdRoot != null)
                storageLocations.put("SDCard",sdRoot);
        }

        return storageLocations;
    }

    public static String getCachePath()
    {
        File filePath = AppConstants.appContext.getExternalCacheDir();
        if(filePath == null)
        {
            filePath = AppConstants.appContext.getCacheDir();
        }

        // External cache is preferred, and internal cache is used when external storage is
        // unavailable. For example, ".../cache" gives ".../cache/fecache".
        filePath = new File(filePath.getPath() + File.separator + "fecache");
        if(!filePath.exists())
            filePath.mkdirs();

        return filePath.getPath();
    }

    public static String getTempPath()
    {
        String tempPath = getCachePath() + File.separator + "temp";
        File filePath = new File(tempPath);
        if(!filePath.exists())
            filePath.mkdirs();
        return filePath.getPath();
    }

    public static String getDownloadPath()
    {
        File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(!filePath.exists())
            filePath.mkdirs();

        return filePath.getPath();
    }

    /**
     * Needs more than one app-specific DCIM folder. The first removable one is cut back to its
     * volume root, for example "/storage/sd/Android/data/pkg/files/DCIM" gives "/storage/sd".
     */
    public static File getSdCardRoot(Context context)
    {
        File[] externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
        if(externalFilesDirs.length > 1)
        {
            for(File item : externalFilesDirs)
            {
                if(item != null)
                {
                    if (Environment.isExternalStorageRemovable(item))
                    {
                        //remove /Android/data
                        File extPath = item;
                        String[] extPathSplit = extPath.getPath().split("/Android/data");
                        if(extPathSplit.length > 1)
                            return new File(extPathSplit[0]);
                    // If the first removable folder has no "/Android/data" part, the search stops
                    // and null is returned.
                    break;
                    }
                }
            }
        }

        return null;
    }

    public static boolean isKnownStorageKey(String storageKey)
    {
        // Any key starting with "Local~" counts, not only the three added above. A null key
        // throws.
        if(storageKey.startsWith("Local~"))
            return true;

        if(Build.VERSION.SDK_INT >= 30)
            if(storageKey.equals("SDCard"))
                return true;

        return false;
    }
}
