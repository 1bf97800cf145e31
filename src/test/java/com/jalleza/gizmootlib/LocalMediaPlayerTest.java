/*
 * Calls LocalMediaPlayer's doOperation and canPlay directly, as the engine does. It checks the
 * effect on the Robolectric shadow of the MediaPlayer the app creates and on the manager's player
 * state. A create listener records the latest MediaPlayer, so a test can wait until that player
 * has the expected data source and has started.
 */
package com.jalleza.gizmootlib;

import static com.jalleza.gizmootlib.GizmootMgr.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** LocalMediaPlayer's operations as the engine asks for them (AMPDoOperation / AMPCanPlay). */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaPlayerTest {
    private static final String SERVER = "http://127.0.0.1:8765/";

    @Rule
    public final App app = new App();

    /**
     * Stays null until the listener installed by player() sees a MediaPlayer being made.
     */
    private MediaPlayer created;  // the last MediaPlayer the app made

    /**
     * The listener is installed before the player is returned, so call this before any operation
     * that creates a MediaPlayer.
     */
    private GizmootPlayerDelegate player() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = player);
        return GizmootMgr.localMediaPlayer;
    }

    /**
     * Holds only once the latest player both has this source and is STARTED; a player with another
     * source or still preparing does not count.
     */
    private void waitUntilPlaying(String source) {
        app.waitFor(() -> created != null && DataSource.toDataSource(source).equals(shadowOf(created).getDataSource())
                && shadowOf(created).getState() == State.STARTED);
    }

    private int ampState() {
        return app.mgr().getIntValue(E_GVT_AMP_STATE, null, 0, 0);
    }

    /**
     * Passes no URL or MIME type, so the operation applies to what is already loaded, as the
     * resume after pause below shows.
     */
    private int op(int action, int value) {  // on the current media
        return GizmootMgr.localMediaPlayer.doOperation(E_GMT_PODCAST, action, null, null, value);
    }

    @Test
    public void playlistsAreDownloadedAndTheirFirstStreamPlays() throws IOException {
        File content = Files.createTempDirectory("content").toFile();
        // The lines end in \r\n, and the file lists two streams; the first, pls-stream, is the one
        // expected to play.
        Files.writeString(new File(content, "radio.pls").toPath(), "[playlist]\r\nNumberOfEntries=2\r\nFile1=" + SERVER
                + "pls-stream\r\nTitle1=One\r\nFile2=" + SERVER + "second\r\n");
        // A header, a blank line and an EXTINF line come before the first URL. m3u-stream is that
        // first URL and is the one expected to play.
        Files.writeString(new File(content, "radio.m3u").toPath(), "#EXTM3U\n\n#EXTINF:-1,Station\n" + SERVER
                + "m3u-stream\n" + SERVER + "second\n");
        app.start(content);
        GizmootPlayerDelegate p = player();
        // 0 means the operation was accepted; a refused type returns 1, as the last test shows.
        assertEquals(0, p.doOperation(E_GMT_RADIO_STATION, GOB_PLAY, SERVER + "radio.pls", "audio/x-scpls", 0));
        waitUntilPlaying(SERVER + "pls-stream");
        assertEquals(E_GDS_PLAYING, ampState());
        p.doOperation(E_GMT_RADIO_STATION, GOB_PLAY, SERVER + "radio.m3u", "audio/x-mpegurl", 0);
        waitUntilPlaying(SERVER + "m3u-stream");
    }

    @Test
    public void volumePauseSeekAndBothKindsOfStop() {
        app.start();
        player().doOperation(E_GMT_PODCAST, GOB_PLAY, "/sdcard/episode.mp3", "audio/mpeg", 0);
        waitUntilPlaying("/sdcard/episode.mp3");
        MediaPlayer first = created;

        // For 90: log 10 / log 100 is 0.5, so the volume is 1 - 0.5 = 0.5. For 0 it is 1 - 1 = 0.
        op(GOB_SET_VOLUME, 90);  // 1 - log(100 - v) / log(100)
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0.001f);
        // Mute toggles: the first call sets volume 0, and the second brings back the earlier 0.5.
        op(GOB_MUTE, 0);
        assertEquals(0f, shadowOf(first).getLeftVolume(), 0f);
        op(GOB_MUTE, 0);
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0.001f);
        op(GOB_SET_VOLUME, 0);
        assertEquals(0f, shadowOf(first).getLeftVolume(), 0.001f);
        op(GOB_SET_VOLUME, 100);
        assertEquals(1f, shadowOf(first).getLeftVolume(), 0.001f);

        op(GOB_PAUSE, 0);
        assertEquals(State.PAUSED, shadowOf(first).getState());
        assertEquals(E_GDS_PAUSED, ampState());
        op(GOB_PLAY, 0);  // resumes the same player
        assertEquals(State.STARTED, shadowOf(first).getState());
        assertEquals(E_GDS_PLAYING, ampState());

        // The position is in seconds, while getCurrentPosition is in milliseconds, hence the
        // division by 1000.
        op(GOB_SET_POSITION, 90);  // seconds
        shadowOf(Looper.getMainLooper()).idle();  // the seek completes
        assertEquals(90, first.getCurrentPosition() / 1000);
        op(GOB_STOP, 0);  // rewinds and pauses
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.PAUSED, shadowOf(first).getState());
        assertEquals(0, first.getCurrentPosition());
        assertEquals(E_GDS_STOPPED, ampState());
        op(GOB_PLAY, 0);
        assertEquals(State.STARTED, shadowOf(first).getState());

        op(GOB_STOP, 1);  // resets: the player is released and nothing is left to resume
        assertEquals(State.END, shadowOf(first).getState());
        // Play after a reset still returns 0, but no new MediaPlayer is made: after a second,
        // created is still the first one.
        assertEquals(0, op(GOB_PLAY, 0));
        app.run("wait 1");
        assertSame(first, created);
    }

    @Test
    public void canPlayRejectsQuickTimeAndAviVideoAndUnknownTypes() {
        app.start();
        GizmootPlayerDelegate p = player();
        // For each of these media types, a QuickTime MIME type is accepted.
        for (int type : new int[] {1, 4, 5, 6, 10}) {
            assertTrue("type " + type, p.canPlay(type, "video/quicktime"));
        }
        // For these types, no MIME type and mp4 are accepted, while each QuickTime and AVI
        // spelling is refused.
        for (int video : new int[] {7, 8, 9}) {
            assertTrue(p.canPlay(video, null) && p.canPlay(video, "video/mp4"));
            for (String mime : new String[] {"video/quicktime", "video/avi", "video/msvideo", "video/x-msvideo"}) {
                assertFalse(video + " " + mime, p.canPlay(video, mime));
            }
        }
        // Cover art and type 11 are refused, whatever MIME type is given.
        assertFalse(p.canPlay(E_GMT_MUSIC_COVER_ART, "image/png") || p.canPlay(11, "audio/mpeg"));
        // doOperation returns 1 for a media type that canPlay refuses.
        assertEquals("doOperation refuses it too", 1, p.doOperation(E_GMT_MUSIC_COVER_ART, GOB_PLAY, "/sdcard/a.png", "image/png", 0));
    }
}
