/*
 * Drives the gallery, slideshow and text editor through the running activity under Robolectric, on
 * files each test writes into its own folder of external storage. Each test starts at Home, writes
 * its files, enters the folder and taps a file, then finds the viewer by its fragment tag in the
 * activity's fragment manager. The image tests tell pictures apart only by bitmap width (11, 22
 * and 33 for a.png, b.png and c.png), so the helpers read widths from ImageViews. The tests wait
 * with Robo.idle and Robo.waitFor, and the slideshow helper also moves the main looper's clock
 * forward so that timed image changes fire.
 */
package app.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dialog.ItemPickerDialog;
import app.model2.DrawableIds;
import app.model2.ViewIds;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Tap;

/** Gallery, slideshow and text editor, opened from the folder screen on files the tests make. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    /** A file in the test's own folder of internal storage. */
    private static File file(String name) {
        // mkdirs on the parent lets callers pass paths such as "j19/n.txt"; the folder is made on
        // first use and left as it is after that.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        return f;
    }

    /** a.png, b.png and c.png in the folder, 11, 22 and 33 pixels wide: the widths tell them apart. */
    private static void pngs(String folder) throws Exception {
        String[] names = {"a.png", "b.png", "c.png"};
        for (int i = 0; i < names.length; i++) {
            // The width is 11 times the one-based index, so i = 0, 1, 2 gives 11, 22, 33; the
            // height stays at 7 because only widths are compared.
            ImageIO.write(new BufferedImage(11 * (i + 1), 7, BufferedImage.TYPE_INT_RGB), "png", file(folder + "/" + names[i]));
        }
    }

    /** Opens the viewer's options menu and picks {@code item}. */
    private static void menu(DialogFragment viewer, int item) {
        // The options button is looked up in the viewer's own view, so the viewer must already be
        // created and shown.
        Tap.popup(viewer.getView().findViewById(ViewIds.optionsButton), item);
    }

    /** Widths of the images the pager's pages show (the current page and its neighbours). */
    private static String shownWidths(ViewPager pager) {
        // A TreeSet sorts the widths and drops duplicates, so the text does not depend on child
        // order; with all three pages loaded it reads "[11, 22, 33]".
        Set<Integer> widths = new TreeSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView photo = pager.getChildAt(i).findViewById(ViewIds.galleryPhoto);
            // A page whose image has not loaded yet holds no BitmapDrawable and is skipped, so the
            // string grows as loading finishes; callers poll it.
            if (photo.getDrawable() instanceof BitmapDrawable) {
                widths.add(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
            }
        }
        return widths.toString();
    }

    @Test
    public void j19_galleryOpensSwipesDeletes() throws Exception {
        MainActivity a = Robo.startHome();
        pngs("j19");
        // n.txt is the only file that is not a picture, so the pager's count of 3 below shows that
        // the gallery keeps only the pictures.
        Robo.write(file("j19/n.txt"), "x");
        Folder.openInternal(a, "j19");
        Folder.enter(a, "j19", "n.txt");
        Folder.tap(a, "b.png");
        DialogFragment gallery = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment");
        ViewPager pager = gallery.getView().findViewById(ViewIds.galleryPager);
        TextView title = gallery.getView().findViewById(ViewIds.titleText);
        assertEquals(3, pager.getAdapter().getCount());
        // Tapping b.png opens the gallery at index 1 of the three pictures, which are in name
        // order a, b, c.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.png", title.getText().toString());
        // Waiting for all three widths makes sure both neighbours of page 1 are loaded before the
        // swipe.
        Robo.waitFor(() -> "[11, 22, 33]".equals(shownWidths(pager)));

        pager.beginFakeDrag();
        // Dragging left by 70% of the pager's width is enough for the release to settle on the
        // next page (index 2, c.png) instead of snapping back.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        Robo.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("c.png", title.getText().toString());

        menu(gallery, ViewIds.menuShare);
        // The started activity's intent carries the share intent under EXTRA_INTENT, as a chooser
        // does; its stream must point at the file of the current page.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(file("j19/c.png").getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Delete asks for confirmation first; the next line confirms it with the positive button
        // of the latest AlertDialog.
        menu(gallery, ViewIds.menuDelete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the last page is removed the pager holds 2 items and the current page falls back to
        // b.png.
        Robo.waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals("b.png", title.getText().toString());
        assertFalse(file("j19/c.png").exists());
        // Closing the gallery must refresh the folder list: the row for c.png goes away and the
        // row for b.png stays.
        gallery.getView().findViewById(ViewIds.closeButton).performClick();
        Robo.waitFor(() -> Folder.row(a, "c.png") == null);
        assertNotNull(Folder.row(a, "b.png"));
    }

    /**
     * Pauses a running slideshow (so no image changes while the settings are open), then sets the
     * slideshow's own settings as the user picks them in the list and ticks the boxes.
     */
    private static void settings(MainActivity a, DialogFragment show, String interval, boolean repeat, boolean shuffle) {
        ImageView play = show.getView().findViewById(ViewIds.slideshowPlayButton);
        // The pause icon means the show is playing; comparing the drawable's resource id is how
        // the state is read, and the click stops playback.
        if (shadowOf(play.getDrawable()).getCreatedFromResId() == DrawableIds.icPause) {
            play.performClick();
        }
        show.getView().findViewById(ViewIds.slideshowSettingsButton).performClick();
        Robo.idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SlideshowSettingsFragment");
        // The settings dialog hosts the preference screen as its first child fragment, so the
        // preferences are reached through the child fragment manager.
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) dialog.getChildFragmentManager().getFragments().get(0);
        ((ListPreference) prefs.findPreference("slideshow_interval")).setValue(interval);
        ((CheckBoxPreference) prefs.findPreference("slideshow_repeat")).setChecked(repeat);
        ((CheckBoxPreference) prefs.findPreference("slideshow_shuffle")).setChecked(shuffle);
        // The watches that follow each call see images change again, so closing this dialog also
        // puts the show back into play.
        dialog.getView().findViewById(ViewIds.slideshowSettingsCloseButton).performClick();
        Robo.idle();
    }

    private static Bitmap bitmap(ImageView image) {
        // Returns null while the view holds no bitmap, so callers can compare the result by
        // identity.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static int width(ImageView image) {
        // -1 stands for no bitmap, a width that none of the test images has.
        return bitmap(image) == null ? -1 : bitmap(image).getWidth();
    }

    /**
     * Widths of the next {@code n} images the slideshow shows after {@code last}, each with the time
     * it was seen (ms).
     */
    private static List<long[]> watch(ImageView image, Bitmap last, int n, long limitMs) throws Exception {
        // A change is found by Bitmap identity, not by width, so the same picture shown again
        // counts as a new showing; last starts as the image shown before the call, so that image
        // is not reported.
        List<long[]> shown = new ArrayList<>();
        // limitMs bounds real time only; the simulated clock runs much faster, as each round below
        // moves it 100 ms.
        long end = System.currentTimeMillis() + limitMs;
        while (shown.size() < n && System.currentTimeMillis() < end) {
            Bitmap now = bitmap(image);
            if (now != null && now != last) {
                shown.add(new long[]{now.getWidth(), System.currentTimeMillis()});
            }
            last = now;
            // Each round moves the main looper 100 ms forward and sleeps 20 ms of real time, so
            // the recorded wall-clock times are closer together than the simulated intervals.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return shown;
    }

    private static String widths(List<long[]> shown) {
        // Keeps only the first entry of each pair, so [[33, t1], [11, t2]] becomes "[33, 11]".
        List<Long> w = new ArrayList<>();
        for (long[] s : shown) {
            w.add(s[0]);
        }
        return w.toString();
    }

    @Test
    public void j20_slideshowAdvancesWithSettings() throws Exception {
        MainActivity a = Robo.startHome();
        pngs("j20");
        Folder.openInternal(a, "j20");
        Folder.enter(a, "j20", "c.png");
        // Starting at b.png (width 22) fixes the order the slideshow goes through: c, then a after
        // wrapping, then b again.
        Folder.tap(a, "b.png");
        DialogFragment gallery = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment");
        menu(gallery, ViewIds.menuSlideshow);
        DialogFragment show = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SlideshowFragment");
        ImageView image = show.getView().findViewById(ViewIds.slideshowImage);
        Robo.waitFor(() -> width(image) == 22);

        Bitmap before = bitmap(image);
        settings(a, show, "1", true, false);
        // With repeat on and shuffle off, the show goes from b to c (33), wraps to a (11) and
        // comes back to b (22).
        List<long[]> repeated = watch(image, before, 3, 10000);
        assertEquals("[33, 11, 22]", widths(repeated));
        // Bounds the real-time gap between the first two changes.
        assertTrue(repeated.get(1)[1] - repeated.get(0)[1] < 2500);

        before = bitmap(image);
        settings(a, show, "1", false, false);
        // Without repeat the show goes round once from its starting picture: from b it shows c and
        // a, and the next line checks that b does not follow within 2500 ms.
        assertEquals("[33, 11]", widths(watch(image, before, 2, 10000)));
        assertEquals("[]", widths(watch(image, bitmap(image), 1, 2500)));
        ImageView play = show.getView().findViewById(ViewIds.slideshowPlayButton);
        // When the show stops, the play button stays visible and shows the play icon again.
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(DrawableIds.icPlay, shadowOf(play.getDrawable()).getCreatedFromResId());

        before = bitmap(image);
        settings(a, show, "1", false, true);
        // With shuffle on, the three changes must show each picture once; the widths are sorted
        // before the check because shuffle decides their order.
        List<long[]> shuffled = watch(image, before, 3, 10000);
        List<Long> once = new ArrayList<>(List.of(shuffled.get(0)[0], shuffled.get(1)[0], shuffled.get(2)[0]));
        Collections.sort(once);
        assertEquals("[11, 22, 33]", once.toString());

        show.getView().findViewById(ViewIds.slideshowCloseButton).performClick();
        Robo.idle();
        // Maps the last width back to its file by the 11/22/33 rule; closing the slideshow must
        // leave the gallery on that picture.
        String last = shuffled.get(2)[0] == 11 ? "a.png" : shuffled.get(2)[0] == 22 ? "b.png" : "c.png";
        assertEquals(last, ((TextView) gallery.getView().findViewById(ViewIds.titleText)).getText().toString());
    }

    private static void closeEditor(MainActivity a) {
        // The editor is looked up by tag on each call, and idling after the click lets the close
        // finish before the next file is opened.
        DialogFragment editor = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
        editor.getView().findViewById(ViewIds.closeButton).performClick();
        Robo.idle();
    }

    @Test
    public void j21_editorEncodingsSaveFontSize() throws Exception {
        MainActivity a = Robo.startHome();
        String latin = "Café crème brûlée, naïve façade.\nÀ bientôt, señor!\n";
        // Written as ISO-8859-1, each accented letter is a single byte (é becomes 0xE9), which is
        // not valid UTF-8, so the editor must recognise the encoding to show the text unchanged.
        Files.write(file("j21/latin.txt").toPath(), latin.getBytes(StandardCharsets.ISO_8859_1));
        Robo.write(file("j21/utf.txt"), "Grüße aus Köln, привет мир!\n");
        Folder.openInternal(a, "j21");
        Folder.enter(a, "j21", "utf.txt");

        assertEquals("Grüße aus Köln, привет мир!\n", Folder.openText(a, "utf.txt").getText().toString());
        closeEditor(a);
        EditText text = Folder.openText(a, "latin.txt");
        assertEquals(latin, text.getText().toString());

        DialogFragment editor = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
        View edit = editor.getView().findViewById(ViewIds.editButton);
        // The first click switches to editing and the second click, after the text is changed,
        // saves.
        edit.performClick();
        text.setText("Déjà vu, garçon.\n" + latin);
        edit.performClick();
        // The save is awaited by polling the file; decoding with ISO-8859-1 checks that the file
        // kept its original encoding.
        Robo.waitFor(() -> new String(readBytes("j21/latin.txt"), StandardCharsets.ISO_8859_1).startsWith("Déjà vu"));
        assertEquals("Déjà vu, garçon.\n" + latin, new String(readBytes("j21/latin.txt"), StandardCharsets.ISO_8859_1));

        menu(editor, ViewIds.menuFontSize);
        ItemPickerDialog sizes = (ItemPickerDialog) a.getSupportFragmentManager().findFragmentByTag("ItemPickerFragment");
        ListView list = sizes.getView().findViewById(ViewIds.itemPickerListview);
        // Picks the entry at position 6 of the size list; the assertions below show it sets 24 sp.
        list.performItemClick(null, 6, 6);
        sizes.getView().findViewById(ViewIds.itemPickerOkButton).performClick();
        Robo.idle();
        // The view reports its size in pixels, that is 24 sp times scaledDensity; the 0.01
        // tolerance absorbs float rounding.
        float px24 = 24 * a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(px24, text.getTextSize(), 0.01f);
        closeEditor(a);
        // Reopening the file shows that both the saved text and the chosen size carry over to the
        // next editor.
        EditText again = Folder.openText(a, "latin.txt");
        assertEquals("Déjà vu, garçon.\n" + latin, again.getText().toString());
        assertEquals(px24, again.getTextSize(), 0.01f);
    }

    private static byte[] readBytes(String name) {
        try {
            return Files.readAllBytes(file(name).toPath());
        } catch (IOException e) {
            // Wrapping the IOException lets callers, the waitFor lambdas among them, use this
            // without handling a checked exception.
            throw new AssertionError(e);
        }
    }
}
