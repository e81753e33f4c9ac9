/*
 * Robolectric tests of what tapping, open with, share, extract and compress do on the folder
 * screen. A tap routes a file by type to a text reader, a photo gallery, an extract dialog or an
 * open-as list. Open with and share hand other apps content URIs from the app's provider, which
 * the tests read back through a ContentResolver. Archives of five kinds are extracted into
 * folders, and a selection is compressed. The make helper writes the files, and installViewer
 * registers a viewer activity so that view intents have somewhere to go.
 */
package app.fileactions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.ItemPickerDialog;
import app.model2.StringIds;
import app.model2.Strings;
import app.model2.ViewIds;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Tap;

/** Opening files by type, open with, share, archives and the file provider, from the folder screen. */
@RunWith(RobolectricTestRunner.class)
public class OpenFilesTest {
    /**
     * Writes data to a path under external storage, making parent folders and overwriting an
     * existing file.
     */
    private static File make(String name, byte[] data) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** An app that views any file, as the device would have. */
    private static void installViewer(MainActivity a) throws Exception {
        // The viewer's filter takes ACTION_VIEW with the default category on any content URI of
        // any MIME type, so the view intents below have an activity that matches.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("*/*");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void j15_openByType() throws Exception {
        MainActivity a = Robo.startHome();
        make("j15/a.txt", "hello".getBytes());
        // One byte is not a valid PNG or zip, so which screen opens is chosen by the name and not
        // by the content.
        make("j15/b.png", new byte[]{1});
        make("j15/c.zip", new byte[]{1});
        File unknown = make("j15/d.qqq", new byte[]{1});
        installViewer(a);
        Folder.openInternal(a, "j15");
        Folder.enter(a, "j15", "d.qqq");

        Folder.tap(a, "a.txt");
        DialogFragment editor = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
        assertNotNull(editor);
        editor.getView().findViewById(ViewIds.closeButton).performClick();
        Robo.idle();
        Folder.tap(a, "b.png");
        DialogFragment gallery = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment");
        assertNotNull(gallery);
        gallery.getView().findViewById(ViewIds.closeButton).performClick();
        Robo.idle();

        Folder.tap(a, "c.zip");
        AlertDialog extract = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(Strings.decompress), shadowOf(extract).getTitle().toString());
        extract.dismiss();

        Folder.tap(a, "d.qqq");
        AlertDialog openAs = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The unknown extension gives a list of four choices; choice 3 has to start a view intent.
        assertEquals(4, openAs.getListView().getCount());
        shadowOf(openAs).clickOnItem(3);
        Robo.idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URI is the app's provider authority followed directly by the file's
        // absolute path.
        assertEquals("content://com.alrinex.fileexplorer.provider" + unknown.getPath(), view.getDataString());
    }

    /** What another app reads through the URI (left open: closing a descriptor needs java.io opened to Robolectric). */
    private static String read(Uri uri) throws Exception {
        // The bytes are decoded with the platform's default charset.
        return new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void j16_openWithAndShare() throws Exception {
        MainActivity a = Robo.startHome();
        make("j16/a.txt", "first".getBytes());
        make("j16/b.txt", "second".getBytes());
        new File(Environment.getExternalStorageDirectory(), "j16/dir").mkdir();
        installViewer(a);
        Folder.openInternal(a, "j16");
        Folder.enter(a, "j16", "b.txt");

        Folder.itemAction(a, "a.txt", a.getString(StringIds.openWith));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The started intent's URI has to return the file's content, "first".
        assertEquals("first", read(view.getData()));

        Folder.itemAction(a, "a.txt", a.getString(StringIds.shareFile));
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("first", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        Folder.itemAction(a, "a.txt", a.getString(StringIds.openAsText));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment"));
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment")).dismiss();
        Robo.idle();

        Folder.row(a, "a.txt").performLongClick();
        Folder.tap(a, "b.txt");
        // Both selected files are shared in selection order, a.txt then b.txt, as one
        // ACTION_SEND_MULTIPLE.
        selectionMenu(a, ViewIds.menuShare);
        Intent multiple = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        List<Uri> uris = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("first", read(uris.get(0)));
        assertEquals("second", read(uris.get(1)));

        Folder.tap(a, "dir");
        selectionMenu(a, ViewIds.menuShare);
        // With a folder in the selection, no activity is started and a toast says folders cannot
        // be sent.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(StringIds.cannotSendFolders), ShadowToast.getTextOfLatestToast());
    }

    /** Picks {@code item} from the selection bar's "more" menu. */
    private static void selectionMenu(MainActivity a, int item) {
        Tap.popup(Folder.top(a).getView().findViewById(ViewIds.moreButton), item);
    }

    @Test
    public void j43_providerServesFileToOtherApp() throws Exception {
        MainActivity a = Robo.startHome();
        new File(Environment.getExternalStorageDirectory(), "Android/data/org.example").mkdirs();
        // The name contains %20 as plain characters, to check that the provider does not turn it
        // into a space.
        make("Android/data/org.example/50%20off.txt", "ten bytes!".getBytes());
        installViewer(a);
        Folder.openInternal(a, "Android");
        Folder.enter(a, "Android", "data");
        Folder.enter(a, "data", "org.example");
        Folder.enter(a, "org.example", "50%20off.txt");
        Folder.itemAction(a, "50%20off.txt", a.getString(StringIds.openWith));
        Uri uri = shadowOf(a).getNextStartedActivity().getData();
        assertTrue(uri.getPath().startsWith("/fake_home/"));

        // The app's own resolver acts as the other app reading the URI.
        ContentResolver other = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = other.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The display name keeps %20 as written, and the size is the 10 bytes of "ten bytes!".
        assertEquals("50%20off.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(10, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        assertEquals("text/plain", other.getType(uri));
        assertEquals("ten bytes!", read(uri));
    }

    private static String text(String path) throws Exception {
        return Robo.read(new File(Environment.getExternalStorageDirectory(), path));
    }

    /** Taps the archive, picks row {@code choice} of the extract menu. */
    private static void extract(MainActivity a, String name, int choice) {
        // Taps the archive, then clicks row choice of the dialog that opens; j15 shows that
        // tapping a zip opens a dialog titled with the decompress string.
        Folder.tap(a, name);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
        Robo.idle();
    }

    /** Waits for the password prompt and confirms it with {@code password}. */
    private static void answerPassword(MainActivity a, String password) {
        // The prompt comes up only after extraction has started, so the test waits for a showing
        // dialog that holds the password field.
        Robo.waitFor(() -> ShadowAlertDialog.getLatestDialog().isShowing()
                && ShadowAlertDialog.getLatestDialog().findViewById(ViewIds.passwordField) != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) prompt.findViewById(ViewIds.passwordField)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
    }

    @Test
    public void j17_extractAndCompress() throws Exception {
        MainActivity a = Robo.startHome();
        File root = new File(Environment.getExternalStorageDirectory(), "j17");
        root.mkdirs();
        ZipParameters secret = new ZipParameters();
        secret.setEncryptFiles(true);
        // ZIP_STANDARD encryption with the password "pw" gives an archive that cannot be read
        // without the prompt.
        secret.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        secret.setFileNameInZip("secret.txt");
        new ZipFile(new File(root, "pw.zip"), "pw".toCharArray()).addStream(new ByteArrayInputStream("s3cret".getBytes()), secret);
        try (ZipArchiveOutputStream ru = new ZipArchiveOutputStream(new File(root, "ru.zip"))) {
            ru.setEncoding("windows-1251");
            // With the language encoding flag off, the windows-1251 name bytes carry nothing that
            // tells which charset they use, so the charset has to be picked by hand.
            ru.setUseLanguageEncodingFlag(false);
            ru.putArchiveEntry(new ZipArchiveEntry("Привет.txt"));
            ru.write("мир".getBytes("UTF-8"));
            ru.closeArchiveEntry();
        }
        try (SevenZOutputFile seven = new SevenZOutputFile(new File(root, "a.7z"))) {
            // The 7z entry is built from j17/x.txt, which also stays in the folder and is used
            // below as the row to wait for and as one of the files to compress.
            seven.putArchiveEntry(seven.createArchiveEntry(make("j17/x.txt", "seven".getBytes()), "x.txt"));
            seven.write("seven".getBytes());
            seven.closeArchiveEntry();
        }
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(Files.newOutputStream(new File(root, "b.tar.gz").toPath())))) {
            TarArchiveEntry y = new TarArchiveEntry("t/y.txt");
            // A tar entry's size has to be set before its bytes are written: 3 for "tar".
            y.setSize(3);
            tar.putArchiveEntry(y);
            tar.write("tar".getBytes());
            tar.closeArchiveEntry();
        }
        // plain.rar comes from the test resources next to this class.
        Files.copy(getClass().getResourceAsStream("plain.rar"), new File(root, "s.rar").toPath());
        make("j17/dir/in.txt", "inside".getBytes());
        Folder.openInternal(a, "j17");
        Folder.enter(a, "j17", "x.txt");

        extract(a, "pw.zip", 0);
        // A wrong password first, which brings the prompt back, then the right one.
        answerPassword(a, "wrong");
        answerPassword(a, "pw");
        Folder.waitShown(a, "pw");
        // Choice 0 extracts into a folder named after the archive, here pw.
        assertEquals("s3cret", text("j17/pw/secret.txt"));

        // Choice 1 opens a charset picker, where windows-1251 is chosen so that Привет.txt is
        // decoded as written.
        extract(a, "ru.zip", 1);
        ItemPickerDialog picker = (ItemPickerDialog) a.getSupportFragmentManager().findFragmentByTag("ItemPickerFragment");
        ListView charsets = picker.getView().findViewById(ViewIds.itemPickerListview);
        for (int i = 0; i < charsets.getCount(); i++) {
            if ("windows-1251".equals(((ItemPickerDialog.Item) charsets.getItemAtPosition(i)).getValue())) {
                charsets.performItemClick(null, i, i);
            }
        }
        picker.getView().findViewById(ViewIds.itemPickerOkButton).performClick();
        Folder.waitShown(a, "ru");
        assertEquals("мир", text("j17/ru/Привет.txt"));

        extract(a, "a.7z", 0);
        Folder.waitShown(a, "a");
        assertEquals("seven", text("j17/a/x.txt"));
        extract(a, "b.tar.gz", 0);
        Folder.waitShown(a, "b");
        // b.tar.gz extracts into b, with both suffixes dropped.
        assertEquals("tar", text("j17/b/t/y.txt"));
        extract(a, "s.rar", 0);
        Folder.waitShown(a, "s");
        assertEquals("rar content\n", text("j17/s/r.txt"));
        // Each entry in /proc/self/fd is a descriptor this process has open; none may still point
        // at s.rar once extraction is done.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("s.rar left open", fd.getCanonicalPath().endsWith("s.rar"));
        }

        Folder.row(a, "x.txt").performLongClick();
        Folder.tap(a, "dir");
        selectionMenu(a, ViewIds.menuCompress);
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) name.findViewById(ViewIds.nameEdit)).setText("pack");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Folder.waitShown(a, "pack.zip");
        Set<String> entries = new TreeSet<>();
        try (java.util.zip.ZipFile pack = new java.util.zip.ZipFile(new File(root, "pack.zip"))) {
            pack.stream().forEach(e -> entries.add(e.getName()));
        }
        // The TreeSet sorts the names; the expected set has no separate dir/ entry, only the file
        // inside it.
        assertEquals("[dir/in.txt, x.txt]", entries.toString());
    }
}
