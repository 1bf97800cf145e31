/*
 * Checks over loopback HTTP that the engine's sharing server returns shared media byte for byte
 * and serves a device description. It answers 404 for an unknown id and 403 once a sharing kind is
 * switched off. It also turns a remote play request into playback on the control screen. Each test
 * starts the app through the App rule, then sends plain GET requests through get and body.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The engine's sharing server hands local media out and plays remote requests on the local player. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Each request path is appended after the trailing slash, so paths passed to get must not
     * begin with "/".
     */
    private static final String SHARING = "http://127.0.0.1:8766/";
    @Rule
    public final App app = new App();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private static HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL(SHARING + path).openConnection();
    }

    /**
     * Asserting 200 first makes a refused request fail with its status code instead of an
     * exception from reading the stream.
     */
    private static byte[] body(String path) throws IOException {
        HttpURLConnection c = get(path);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aSongAndAPhotoAreServedAsTheirExactBytes() throws IOException {
        app.start();
        assertArrayEquals(Files.readAllBytes(new File(app.media, "music/red/engine.mp3").toPath()), body("music/E3"));
        assertArrayEquals(Files.readAllBytes(new File(app.media, "photos/beach/sand.png").toPath()), body("photo/E2"));
        assertTrue(new String(body("ms_device_description.xml")).contains("uuid:"));
    }

    @Test
    public void unknownMediaAndASwitchedOffKindAreRefused() throws IOException {
        app.start();
        // This runs while music sharing is still on, so the 404 comes from the unknown id, not
        // from the switch.
        assertEquals(404, get("music/E99").getResponseCode());
        app.mgr().setShareMusicOn(false);
        assertEquals(403, get("music/E3").getResponseCode());
        app.mgr().setSharePlayerOn(false);
        assertEquals(403, get("play?url=" + ContentFolder.HOST + "stream.mp3").getResponseCode());
    }

    @Test
    public void aRemotePlayRequestBringsUpTheControlScreenPlayingIt() throws IOException {
        // A content folder is started here so that the play URL under ContentFolder.HOST names a
        // stream that exists.
        app.start(ContentFolder.create(tmp.newFolder(), "1.0"));
        // 202 only acknowledges the request, so playback is checked afterwards on the screen and
        // through the amplifier state.
        assertEquals(202, get("play?url=" + ContentFolder.HOST + "stream.mp3&mime=audio/mpeg").getResponseCode());
        app.see("", "ControlScreen", "stream.mp3", "[button ic_action_pause]");
        assertEquals(GizmootMgr.E_GDS_PLAYING, app.mgr().getIntValue(GizmootMgr.E_GVT_AMP_STATE, null, 0, 0));
    }
}
