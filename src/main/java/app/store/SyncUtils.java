package app.store;

import android.os.Environment;

import java.io.File;

public abstract class SyncUtils {

    /*
     * Returns true if two modification times are less than
     * a second apart.
     */
    public static boolean isWithinOneSecond(long time1, long time2) {
        // Strictly less than 1000 ms apart: 1000 and 1999 match, while 1000 and 2000 do not.
        return Math.abs(time1 - time2) < 1000;
    }

    public static String getSyncFolderPath() {
        String root = Environment.getExternalStorageDirectory().getPath();
        return new File(root + File.separator + "Synced").getPath();
    }
}
