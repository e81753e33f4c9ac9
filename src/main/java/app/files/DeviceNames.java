package app.files;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Names and traits of the device this runs on.
 */
public abstract class DeviceNames {

    /**
     * A readable name for this device, such as "Samsung SM-G991B": the model, led by the
     * manufacturer unless the model already starts with it. Nearby transfers announce it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name;
        if (model.isEmpty()) {
            name = manufacturer;
        } else if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            name = model;
        } else {
            name = manufacturer + " " + model;
        }
        if (name.isEmpty()) {
            return "Android";
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * True on screens with a display cutout: hiding the status bar there leaves a black band, so
     * full-screen views keep a transparent status bar with dark icons instead.
     */
    public static boolean useLightStatusBar(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 28) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        WindowInsets insets = decorView.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
