package app.model2;

import android.content.Context;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide values. MainActivity sets appContext and mainActivity when it starts and clears
 * mainActivity when it is destroyed.
 */
public abstract class AppConstants {

    public enum LayoutManagerType { GRID_LAYOUT_MANAGER, LINEAR_LAYOUT_MANAGER }

    public static Context appContext;
    public static MainActivity mainActivity;

    /**
     * Runs the background tasks. It grows as needed, so a task that waits in
     * TaskRunner.runBlocking for another task never starves it.
     */
    public static Executor executor = Executors.newCachedThreadPool();

    public static String appName = "File Explorer";
    public static String packageName = "com.alrinex.fileexplorer";
    public static String websiteUrl = "https://www.filebrowser.example";
    /** Box client id and secret; the free version ships none. */
    public static String apiKey = "";
    public static String apiSecret = "";
}
