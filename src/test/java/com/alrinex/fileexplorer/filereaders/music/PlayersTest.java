package com.alrinex.fileexplorer.filereaders.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.media.MediaBrowserServiceCompat;

import com.alrinex.fileexplorer.filereaders.video.MoviePlayerActivity;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
import testsupport.FtpTestServer;
import testsupport.MediaSessions;
import testsupport.Robo;

/**
 * Music and video players, started by tapping files on the folder screen. The media session
 * routing that Android's system service does is stood in by {@link MediaSessions}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessions.Session.class, MediaSessions.Controller.class, MediaSessions.Controls.class})
public class PlayersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A file the player can open: Robolectric's MediaPlayer plays what it is told about. */
    private File media(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return f;
    }

    /** The now-playing notification as the user sees it expanded. */
    private View notification() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MusicService.NOTIFICATION_ID);
        return n == null ? new View(app) : n.bigContentView.apply(app, null);
    }

    private String notificationTitle() {
        TextView title = notification().findViewById(ViewIds.notificationTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void j22_musicPlayerAndService() throws Exception {
        MainActivity a = Robo.startHome();
        media("j22/s1.mp3");
        File s2 = media("j22/s2.mp3");
        media("j22/s3.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(s2)),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Second Song");
        Folder.openInternal(a, "j22");
        Folder.enter(a, "j22", "s3.mp3");
        Folder.tap(a, "s2.mp3");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, open).create();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        player.start().resume().visible();

        Robo.waitFor(() -> "Second Song".equals(notificationTitle()));
        // a file without artist tags shows the default artist
        assertEquals("Unknown Artist", ((TextView) notification().findViewById(ViewIds.notificationArtist)).getText().toString());
        ListView playlist = player.get().findViewById(ViewIds.musicPlaylist);
        Robo.waitFor(() -> playlist.getCount() == 3);
        a.invalidateOptionsMenu();
        Robo.idle();
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(ViewIds.menuMusicPlayer));

        notification().findViewById(ViewIds.notificationNext).performClick();
        Robo.idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent button = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
        service.withIntent(button).startCommand(0, 2);
        Robo.waitFor(() -> "s3".equals(notificationTitle()));
        player.get().findViewById(ViewIds.musicPrevious).performClick();
        Robo.waitFor(() -> "Second Song".equals(notificationTitle()));
        ImageView playPause = player.get().findViewById(ViewIds.musicPlayPause);
        playPause.performClick();
        Robo.waitFor(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_play);

        // shuffle: Next after the track picked in the playlist plays the one shuffled after it
        player.get().findViewById(ViewIds.musicShuffle).performClick();
        Robo.idle();
        Field queue = MusicService.class.getDeclaredField("shuffledQueue");
        queue.setAccessible(true);
        List<?> shuffled = (List<?>) queue.get(service.get());
        List<?> tracks = SharedState.currentContents;
        playlist.performItemClick(null, tracks.indexOf(shuffled.get(1)), 0);
        Robo.idle();
        Robo.waitFor(() -> SharedState.currentPosition == tracks.indexOf(shuffled.get(1)));
        player.get().findViewById(ViewIds.musicNext).performClick();
        Robo.waitFor(() -> SharedState.currentPosition == tracks.indexOf(shuffled.get(2)));

        player.get().findViewById(ViewIds.musicStop).performClick();
        Robo.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(player.get().isFinishing());
        service.destroy();
        assertFalse(SharedState.loaded);
        Robo.waitFor(() -> shadowOf(a).getOptionsMenu().findItem(ViewIds.menuMusicPlayer) == null);
    }

    @Test
    public void j23_videoInternalAndExternalPlayer() throws Exception {
        MainActivity a = Robo.startHome();
        File movie = media("j23/m.mp4");
        Folder.openInternal(a, "j23");
        Folder.enter(a, "j23", "m.mp4");
        Folder.tap(a, "m.mp4");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), open.getComponent().getClassName());
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, open).setup().get();
        assertEquals("m.mp4", ((TextView) player.findViewById(ViewIds.titleText)).getText().toString());
        assertEquals(Uri.fromFile(movie).toString(), shadowOf((VideoView) player.findViewById(ViewIds.movieVideoView)).getVideoURIString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_external_player", true).commit();
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"))) {
            Files.write(new File(ftp.home, "film.mp4").toPath(), new byte[]{1});
            Robo.saveConnection(a, ftp.connection("Films"));
            a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
            Robo.clickHomeRow(a, "Films");
            Folder.waitShown(a, "film.mp4");
            Folder.tap(a, "film.mp4");
            Intent external = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, external.getAction());
            assertEquals("http://127.0.0.1:9565/film.mp4", external.getDataString());
            assertEquals("video/mp4", external.getType());
        }
    }
}
