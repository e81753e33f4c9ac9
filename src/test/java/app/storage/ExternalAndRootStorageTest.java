package app.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.dialogs.FileListAdapter2;
import app.model2.FileEntry;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.shell.Shell;
import app.storage2.ServerStore;
import testsupport.DocumentsTestProvider;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Tap;

// The root tests run in name order: the toolbox prefix is chosen once per process, by the first
// listing, which must see su answer.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ExternalAndRootStorageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("app.root.bin_dirs");
        System.clearProperty("app.su_command");
    }

    /** The device's busybox as the root connection finds it: a folder holding `busybox`. */
    private void deviceToolbox() throws Exception {
        File bin = tmp.newFolder("bin");
        File busybox = new File(bin, "busybox");
        Files.write(busybox.toPath(), ("#!/bin/sh\n"
                + "if [ \"$1\" = ls ] && [ \"$2\" = -ael ]; then shift 2\n"
                + "  LC_ALL=C ls -al --time-style='+%a %b %e %H:%M:%S %Y' \"$@\" | sed '/^total /d'; exit 0\nfi\n"
                + "exec /usr/bin/busybox \"$@\"\n").getBytes());
        busybox.setExecutable(true);
        System.setProperty("app.root.bin_dirs", bin.getPath());
    }

    /** From a folder screen, opens the root connection on folder as the app shows a location. */
    private MainActivity openRoot(File folder) {
        MainActivity a = Robo.startHome();
        Robo.clickHomeRow(a, a.getString(StringIds.internalStorage));
        Robo.waitFor(() -> Folder.top(a) != null);
        a.showLocation(ServerStore.getServer("Local~Root"), FileEntry.createLocal(folder.getPath() + "/", true));
        Robo.idle();
        return a;
    }

    /** The ls permissions the listing keeps in the entry's mimeType (no getter, no screen shows them). */
    private static String permissions(FileEntry e) throws Exception {
        Field f = FileEntry.class.getDeclaredField("mimeType");
        f.setAccessible(true);
        return (String) f.get(e);
    }

    @Test
    @Config(shadows = DocumentsTestProvider.QueryShadow.class)
    public void j35_externalStorageThroughTreePicker() throws Exception {
        File storage = tmp.newFolder("device");
        File card = new File(storage, "Card");
        new File(card, "Music").mkdirs();
        Robo.write(new File(card, "song.txt"), "la la");
        Uri tree = DocumentsTestProvider.register(storage, "Card");
        MainActivity a = Robo.startHome();
        Robo.addConnection(a, "External Storage");
        Tap.ok();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(142, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        Robo.idle();

        Robo.clickHomeRow(a, "Card");
        Folder.waitShown(a, "Music");
        Folder.waitShown(a, "song.txt");

        Folder.newFolder(a, "Made");
        assertTrue(new File(card, "Made").isDirectory());

        Folder.rename(a, "song.txt", "tune");
        assertTrue(new File(card, "tune.txt").exists());

        Folder.itemAction(a, "tune.txt", a.getString(StringIds.copyTo));
        Tap.pick(a, "Music");
        File copy = new File(card, "Music/tune.txt");
        Robo.waitFor(() -> copy.length() == 5);
        assertEquals("la la", Robo.read(copy));

        // a rename that the storage refuses says so: Music is a folder with a file in it
        Folder.itemAction(a, "Made", a.getString(StringIds.rename));
        Tap.typeAndOk(ViewIds.nameEdit, "Music");
        Robo.waitFor(() -> Tap.dialogShows(a.getString(StringIds.renameFailed)));
        Tap.topDialog().dismiss();

        Folder.delete(a, "Made", new File(card, "Made"));
    }

    @Test
    public void j36_rootBrowseAndFileOperations() throws Exception {
        deviceToolbox();
        File dir = tmp.newFolder("rootdir");
        File docs = new File(dir, "docs");
        docs.mkdir();
        Files.setPosixFilePermissions(docs.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        Robo.write(new File(dir, "a b.txt"), "abc");
        Files.setPosixFilePermissions(Paths.get(dir.getPath(), "a b.txt"), PosixFilePermissions.fromString("rw-r-----"));
        // a link to a sibling folder: resolving it lists this folder again
        Files.createSymbolicLink(Paths.get(dir.getPath(), "link"), Paths.get("docs"));
        MainActivity a = openRoot(dir);
        Folder.waitShown(a, "link");
        Map<String, FileEntry> listed = new HashMap<>();
        RecyclerView list = Folder.top(a).getView().findViewById(ViewIds.fileList);
        FileListAdapter2 adapter = (FileListAdapter2) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileEntry e = adapter.getItemAt(i);
            if (e != null) listed.put(e.getName(), e);
        }
        assertEquals("docs", listed.get("link").getHash());
        assertTrue(listed.get("link").isFolder());
        assertEquals("rwxr-x---", permissions(listed.get("docs")));
        assertEquals("rw-r-----", permissions(listed.get("a b.txt")));
        assertEquals(3, listed.get("a b.txt").getSize());
        assertEquals(new File(dir, "a b.txt").lastModified() / 1000, listed.get("a b.txt").getLastModified() / 1000);

        Folder.newFolder(a, "made");
        assertTrue(new File(dir, "made").isDirectory());

        Folder.rename(a, "a b.txt", "b");
        assertTrue(new File(dir, "b.txt").exists());

        Folder.delete(a, "made", new File(dir, "made"));
    }

    @Test
    public void j36_suRefusedShowsRootAccessDialog() throws Exception {
        deviceToolbox();
        System.setProperty("app.su_command", "false");
        // the root shell is shared: end the one an earlier test opened, so the next open asks su
        try {
            Shell.open().close();
        } catch (Exception refused) {
        }
        // the dialog shows only when plain Java cannot list the folder either
        MainActivity a = openRoot(new File(tmp.getRoot(), "missing"));
        Robo.waitFor(() -> Tap.dialogShows(a.getString(StringIds.rootAccessTitle)));
        // the root dialog alone answers the refusal
        assertFalse(Tap.dialogShows(a.getString(StringIds.error)));
    }
}
