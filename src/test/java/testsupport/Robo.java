package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the Robolectric tests: start the program past the privacy policy with storage
 * access granted, and wait for background work while the main looper runs.
 */
public final class Robo {
    private Robo() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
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

    /** Starts MainActivity as a returning user: policy accepted, storage granted, Home shown. */
    public static MainActivity startHome() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE).edit()
                .putInt("PRIVACY_POLICY_VERSION_KEY", 1).commit();
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Lays Home out tall enough for every row and returns the row views, top to bottom. */
    public static java.util.List<android.view.View> homeRows(MainActivity activity) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(com.alrinex.fileexplorer.R.id.home_recycler_view);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        java.util.List<android.view.View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The title of a Home row (section header or item). */
    public static String rowTitle(android.view.View row) {
        android.widget.TextView title = row.findViewById(com.alrinex.fileexplorer.R.id.item_title);
        if (title == null) {
            title = row.findViewById(com.alrinex.fileexplorer.R.id.section_title);
        }
        return title == null ? "" : title.getText().toString();
    }

    /** Taps the Home row with this title, as the user would. */
    public static void clickHomeRow(MainActivity activity, String title) {
        for (android.view.View row : homeRows(activity)) {
            if (rowTitle(row).equals(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no Home row " + title);
    }
}
