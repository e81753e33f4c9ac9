package com.alrinex.fileexplorer.filereaders.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.model2.ViewIds;
import app.ui.SharedState;
import testsupport.Folder;
import testsupport.MediaSessions;
import testsupport.Robo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessions.Session.class, MediaSessions.Controller.class, MediaSessions.Controls.class})
public class PlayersTest {
    private static final Application APP = RuntimeEnvironment.getApplication();

    /** A file the player can open: Robolectric's MediaPlayer plays what it is told about. */
    private static File media(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APP, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return f;
    }

    /** The now-playing notification as the user sees it expanded. */
    private static View notification(MusicService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n == null ? new View(APP) : n.bigContentView.apply(APP, null);
    }

    private static String notificationTitle(MusicService service) {
        TextView title = notification(service).findViewById(ViewIds.notificationTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void j22_musicPlayerAndService() throws Exception {
        MainActivity a = Robo.startHome();
        media("s1.mp3");
        File s2 = media("s2.mp3");
        media("s3.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(APP, Uri.fromFile(s2)),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Second Song");
        Folder.openInternal(a, "s3.mp3");
        Folder.tap(a, "s2.mp3");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, open).create();
        Intent start = shadowOf(APP).getNextStartedService();
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1);
        shadowOf(APP).setComponentNameAndServiceForBindService(start.getComponent(),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        player.start().resume().visible();

        Robo.waitFor(() -> "Second Song".equals(notificationTitle(service.get())));
        ListView playlist = player.get().findViewById(ViewIds.musicPlaylist);
        Robo.waitFor(() -> playlist.getCount() == 3);
        a.invalidateOptionsMenu();
        Robo.idle();
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(ViewIds.menuMusicPlayer));

        notification(service.get()).findViewById(ViewIds.notificationNext).performClick();
        Robo.idle();
        Intent button = shadowOf(APP).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
        service.withIntent(button).startCommand(0, 2);
        Robo.waitFor(() -> "s3".equals(notificationTitle(service.get())));
        player.get().findViewById(ViewIds.musicPrevious).performClick();
        Robo.waitFor(() -> "Second Song".equals(notificationTitle(service.get())));
        ImageView playPause = player.get().findViewById(ViewIds.musicPlayPause);
        playPause.performClick();
        Robo.waitFor(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_play);

        player.get().findViewById(ViewIds.musicStop).performClick();
        Robo.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(player.get().isFinishing());
        service.destroy();
        assertFalse(SharedState.loaded);
        Robo.waitFor(() -> shadowOf(a).getOptionsMenu().findItem(ViewIds.menuMusicPlayer) == null);
    }
}
