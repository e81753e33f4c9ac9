package com.alrinex.fileexplorer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ads.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import testsupport.Robo;
import testsupport.Tap;

/** Start (J01), the free version's upgrade row (J02), About and Help (J04). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static DialogFragment policy(MainActivity activity) {
        DialogFragment policy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment");
        assertTrue(policy.getDialog().isShowing());
        return policy;
    }

    @Test
    public void j01_firstStartShowsPolicyAndAgreeReachesHome() {
        Robo.grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Home"));
        policy(activity).getDialog().findViewById(R.id.agree_button).performClick();
        Robo.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Home").isVisible());

        // the next start goes straight to Home
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.idle();
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("Home").isVisible());
    }

    @Test
    public void j01_disagreeFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.idle();
        policy(activity).getDialog().findViewById(R.id.disagree_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j01_homeListsStorageSourcesAndTools() {
        MainActivity activity = Robo.startHome();
        assertEquals(Arrays.asList("Internal storage", "On this device", "Images", "Videos", "Audio",
                "Documents", "Camera", "Internal storage", "Favorites", "Downloads", "Tools", "Send files",
                "Receive files", "Transfers", "FTP server", "Remove ads"), Robo.homeTitles(activity));
    }

    @Test
    public void j02_removeAdsRowOpensUpgradeDialog() {
        MainActivity activity = Robo.startHome();
        Robo.clickHomeRow(activity, "Remove ads");
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(activity.getString(R.string.upgrade_title), shadowOf(upgrade).getTitle().toString());
        assertFalse(new PurchaseHelper(activity).isPaidVersion());
    }

    @Test
    public void j04_aboutOpensAndHelpOpensTheHelpPage() {
        MainActivity activity = Robo.startHome();
        Tap.menu(activity, R.id.menu_about);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutFragment");
        assertTrue(about.getDialog().isShowing());
        assertEquals("Version 1.0", ((TextView) about.getView().findViewById(R.id.about_version)).getText().toString());
        about.dismiss();
        Robo.idle();

        Tap.menu(activity, R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().endsWith("/fileexplorer/androidhelp/index.php"));
    }
}
