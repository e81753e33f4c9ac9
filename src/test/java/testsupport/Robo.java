package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.ViewIds;
import app.storage2.FileExplorerDatabase;
import app.storage2.ServerStore;
import app.transfer.TransferManager;

/**
 * Shared steps of the Robolectric tests: start the program past the privacy policy with storage
 * access granted, wait for background work while the main looper runs, and use Home.
 */
public final class Robo {
    private Robo() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, its clock moving on 50 ms a poll for steps
     * posted for later (reloads); background tasks run on real threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Grants what the device user would grant: storage permissions and all-files access, on an
     * internal storage folder of this test run.
     */
    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        File storage = ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Starts MainActivity as a returning user: policy accepted, storage granted, Home shown. The
     * database helper and the transfer queue are singletons that would outlive the app of an
     * earlier test in the same JVM: they start empty.
     */
    public static MainActivity startHome() {
        try {
            Field database = FileExplorerDatabase.class.getDeclaredField("sharedInstance");
            database.setAccessible(true);
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TransferManager.getInstance().getItems().clear();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE).edit()
                .putInt("PRIVACY_POLICY_VERSION_KEY", 1).commit();
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Lays Home out tall enough for every row and returns the row views, top to bottom. */
    private static List<View> homeRows(MainActivity activity) {
        RecyclerView list = activity.findViewById(ViewIds.homeRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The title of a Home row (section header or item). */
    private static String rowTitle(View row) {
        TextView title = row.findViewById(ViewIds.itemTitle);
        if (title == null) {
            title = row.findViewById(ViewIds.sectionTitle);
        }
        return title == null ? "" : title.getText().toString();
    }

    /** The titles of Home's rows (section headers and items), top to bottom. */
    public static List<String> homeTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : homeRows(activity)) {
            titles.add(rowTitle(row));
        }
        return titles;
    }

    /** Taps the Home row with this title, as the user would. */
    public static void clickHomeRow(MainActivity activity, String title) {
        clickHomeRow(activity, title, 0);
    }

    /** Taps the nth (from 0) Home row with this title. */
    public static void clickHomeRow(MainActivity activity, String title, int nth) {
        for (View row : homeRows(activity)) {
            if (rowTitle(row).equals(title) && nth-- == 0) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no Home row " + title);
    }

    /** Taps the add-connection button on Home, then the kind in its grid. */
    public static void addConnection(MainActivity activity, String kind) {
        activity.findViewById(ViewIds.addConnectionButton).performClick();
        idle();
        Tap.text(activity, kind);
    }

    /** Opens the popup of a saved connection's row on Home and chooses the menu item itemId. */
    public static void connectionMenu(MainActivity activity, String title, int itemId) {
        for (View row : homeRows(activity)) {
            if (title.equals(rowTitle(row))) {
                Tap.popup(row.findViewById(ViewIds.itemMoreButton), itemId);
                return;
            }
        }
        throw new AssertionError("no connection " + title);
    }

    /** A new connection of this kind and name, with no options yet. */
    public static ServerConnection connection(ProtocolType type, String name) {
        ServerConnection c = new ServerConnection();
        c.setUuid(UUID.randomUUID().toString());
        c.setName(name);
        c.setProtocolType(type);
        return c;
    }

    /** A connection to a server on 127.0.0.1:port as the add-connection form fills it. */
    public static ServerConnection connection(ProtocolType type, String name, int port, String user, String password) {
        ServerConnection c = connection(type, name);
        c.getOptions().put("HOST", "127.0.0.1");
        c.getOptions().put("SMB_SERVER_PORT", String.valueOf(port));
        c.getOptions().put("SMB_USER_NAME_KEY", user);
        c.getOptions().put("SMB_PASSWORD_KEY", password);
        return c;
    }

    /** Writes text (UTF-8) to the file, making its folders; returns the file. */
    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        return Files.writeString(f.toPath(), text).toFile();
    }

    /** The file's text (UTF-8). */
    public static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    /** Saves the connection; Home lists it. */
    public static void saveConnection(MainActivity activity, ServerConnection c) {
        ServerStore.saveServer(c);
        activity.refreshConnections();
        idle();
    }
}
