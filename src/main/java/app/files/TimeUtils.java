/*
 * Converts between milliseconds and seconds and formats a count of seconds as mm:ss or h:mm:ss.
 */
package app.files;

import java.util.Locale;

public abstract class TimeUtils {
    public static int toSeconds(long mMillis){
        double dsec = mMillis / ((double) 1000);
        // floor rounds down, so 1999 gives 1 and -1 gives -1.
        int sec = (int) Math.floor(dsec);
        return sec;
    }
    public static long toMillis(long mSeconds){
        double dsec = mSeconds * (double) 1000;
        return ((long) dsec);
    }
    public static String formatDuration(int mDuration) {
        int hours=(mDuration / 3600);
        int minutes=(mDuration % 3600)/60;
        int seconds=mDuration % 60;
        // For example, 125 gives 02:05 and 3725 gives 1:02:05, since hours are not zero-padded.
        if (hours==0) {
            return String.format(Locale.getDefault(),"%02d:%02d",minutes,seconds);
        }  else {
            return String.format(Locale.getDefault(),"%d:%02d:%02d",hours,minutes, seconds);
        }
    }
}
