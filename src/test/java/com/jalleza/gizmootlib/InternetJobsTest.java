/*
 * Drives the app through the console against a folder built by ContentFolder and served by the
 * content server. The tests cover radio playlists and artwork, the image cache, video and web
 * pages, feeds and extra lists, language and genre filters, ads with the hide-ads purchase, and
 * the minimum version check. Checks read the console's screen text and the manager's diagnostic
 * log, plus private fields through reflection where the screen shows nothing.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.jalleza.gizmootlib.util.IabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The content the settings point at, served by the content server. */
@RunWith(RobolectricTestRunner.class)
public class InternetJobsTest {
    @Rule
    public final App app = new App();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call takes a new folder from the TemporaryFolder rule, so the content is rebuilt for
     * every test.
     */
    private void start(String minimumVersion) throws IOException {
        app.start(ContentFolder.create(tmp.newFolder(), minimumVersion));
    }

    /**
     * Reads the private mediaURL of the shared local player. This shows which stream URL the
     * player was finally given, for example after a playlist was parsed.
     */
    private static String playerUrl() throws ReflectiveOperationException {
        Field f = LocalMediaPlayer.class.getDeclaredField("mediaURL");
        f.setAccessible(true);
        return (String) f.get(GizmootMgr.localMediaPlayer);
    }

    @Test
    public void aRadioStationOfTheListPlaysItsPlaylistStreamWithItsRemoteArtwork() throws Exception {
        start("1.0");
        app.see("tap Internet Media", "\"Internet Media\"", "Radio", "Television", "Podcasts", "Web Pages");
        app.see("tap Radio", "Radio One", "Radio Deux");
        // none.png has no file behind it, so the control screen falls back to the radio icon.
        app.see("tap Radio Deux; tap Local Player", "ControlScreen", "Radio Deux", "[image ic_radio_media]");  // its artwork is missing
        app.run("wait 3");
        String failed = "Problem downloading '" + ContentFolder.HOST + "none.png'";
        // Limit -1 splitting yields matches plus one pieces, so 2 means the failure appears
        // exactly once, even after three more seconds have passed.
        assertEquals(2, app.mgr().diagText.toString().split(failed, -1).length);  // logged, not fetched again
        app.see("tap ic_action_stop", "[button ic_action_play]");
        app.see("tap ic_action_play", "[button ic_action_pause]", "00:00:02");  // a live stream plays on after Stop
        // The 40x40 bitmap is Radio One's art.png, fetched from the server.
        app.see("menu Browse; tap Radio One", "ControlScreen", "Radio One", "[image bitmap 40x40]");  // while Deux plays
        // Radio One's URL is a .pls file, so the player's URL becomes stream.mp3 only after the
        // playlist is downloaded and its File1 entry read. waitFor allows up to 30 seconds for
        // this.
        app.waitFor(() -> {
            try {
                return (ContentFolder.HOST + "stream.mp3").equals(playerUrl());  // parsed from station.pls
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        app.see("", "[button ic_action_pause]");
    }

    @Test
    public void theArtworkCacheDropsItsLeastRecentlyUsedImageWhenFull() throws IOException {
        start("1.0");
        // With room for one image, adding b.png after a.png leaves only b.png. Both URLs get the
        // same PNG bytes; only the keys differ.
        app.mgr().setImageCacheSize(1);
        ImageCache cache = new ImageCache();
        // The temporary root holds only the folder start() created, so listFiles()[0] is the
        // content folder with art.png.
        byte[] png = Files.readAllBytes(new File(tmp.getRoot().listFiles()[0], "art.png").toPath());
        cache.imageRead(ContentFolder.HOST + "a.png", png);
        cache.imageRead(ContentFolder.HOST + "b.png", png);
        assertNotNull(cache.getImageForURL(ContentFolder.HOST + "b.png", 40, 40));
        assertNull(cache.getImageForURL(ContentFolder.HOST + "a.png", 40, 40));
    }

    @Test
    public void videosPlayOnTheVideoSurfaceAndWebPagesInTheWebView() throws Exception {
        start("1.0");
        app.see("tap Internet Media; tap Television; tap News TV; tap Local Player", "ControlScreen", "[video ", "News TV");
        ControlScreen control = (ControlScreen) app.console.screens().top();
        LinearLayout.LayoutParams area = (LinearLayout.LayoutParams) ((View) ReflectionHelpers.getField(control,
                "videoArea")).getLayoutParams();
        // 4000x1000 is 4:1, so centring it gives a positive bottom margin. 1000x1000 gives a
        // margin of 0.
        control.setVideoSize(4000, 1000);  // as the player reports them: too wide, centred by margins
        assertTrue(area.bottomMargin > 0);
        control.setVideoSize(1000, 1000);  // as tall as the area
        assertEquals(0, area.bottomMargin);
        // The value 1 with STOP selects the reset kind of stop. It runs on a separate thread and
        // is joined, so the surface-hiding update reaches the screen from outside the UI thread.
        Thread admin = new Thread(() -> GizmootMgr.localMediaPlayer.doOperation(GizmootMgr.E_GMT_TV_STATION,
                GizmootMgr.GOB_STOP, null, null, 1));  // a reset, off the UI thread
        admin.start();
        admin.join();
        app.waitFor(() -> !app.run("screen").contains("[video "));  // the surface is hidden
        // Back leaves the Television list for the Internet Media kinds, where Web Pages is listed.
        app.see("menu Browse; back; tap Web Pages; tap Hello Page", "[web page " + ContentFolder.HOST + "page.html]");
    }

    @Test
    public void feedsAndTheExtraListsShowTheirEpisodesAndEntries() throws Exception {
        start("1.0");
        app.see("tap Feed", "Episode One", "Episode Two");
        app.see("tap Episode One; tap Local Player", "ControlScreen", "Episode One");
        // Waits at most 40 times 50 ms, about two seconds, for the manager to hold a notification.
        for (int i = 0; i < 40 && app.mgr().getNumberOfNotifications() == 0; i++) {
            Thread.sleep(50);  // until a poll has queued episode one's status, not yet shown when Next is tapped
        }
        app.run("tap ic_action_fast_forward");
        // Episode Two is the feed's mp4 enclosure, so the control screen switches to video.
        app.see("", "Episode Two", "[video ", "00:00:02");  // a video after audio
        app.run("menu Settings");
        app.open("Extra");
        // Each Extra switch brings up a URL row. Its value is typed on ValueScreen, saved on OK,
        // and then shown on SettingsScreen.
        app.see("switch Extra Internet List; tap Extra internet list URL", "ValueScreen");
        app.see("type ftp://nowhere; tap OK", "SettingsScreen");
        assertEquals(null, app.mgr().getExtraMediaListURL());  // not an http URL: not saved
        app.see("tap Extra internet list URL; type " + ContentFolder.HOST + "extra_medialist.txt; tap OK",
                ContentFolder.HOST + "extra_medialist.txt");
        app.see("switch Extra Feed; tap Extra feed URL; type " + ContentFolder.HOST + "extra_feed.xml; tap OK",
                ContentFolder.HOST + "extra_feed.xml");
        // With both URLs set, Browse lists the extra list and feed at the top level. Extra Radio
        // comes from extra_medialist.txt, and Extra One and Extra Two come from extra_feed.xml.
        app.see("menu Browse", "Extra Internet List", "Extra Feed");
        app.see("tap Extra Internet List; tap Radio", "Extra Radio");
        app.see("back; back; tap Extra Feed", "Extra One", "Extra Two");
    }

    @Test
    public void languageAndGenreFiltersLeaveSwitchedOffEntriesOut() throws Exception {
        start("1.0");
        app.run("menu Settings");
        app.open("Filters");
        // Every language and genre starts on. Switching off French drops Radio Deux. Switching off
        // News drops Radio Deux, News TV and Weekly Talk, which leaves Television with no entry,
        // so that kind is not listed.
        app.see("switch Language filter; switch Genre filter", "Language filter  [on]", "Genre filter  [on]");
        app.see("tap Language settings", "LangSettingsScreen", "English  [on]", "French  [on]");  // before Internet Media
        app.see("switch French; back; tap Genre settings", "GenreSettingsScreen", "Pop  [on]", "News  [on]");
        app.see("switch News; back; menu Browse; tap Internet Media; tap Radio", "\"Radio\"", "Radio One");
        String radio = app.run("screen");
        assertFalse(radio, radio.contains("Radio Deux"));
        String kinds = app.see("back", "Web Pages");
        assertFalse(kinds, kinds.contains("Television"));  // its only entry is news
    }

    @Test
    public void adsShowTheirPageAndStayOnUnlessTheHideAdsPurchaseIsPaid() throws Exception {
        start("1.0");
        // The 320x50 bitmap is the banner named in ads.txt; tapping it opens the page named there.
        app.see("tap Internet Media; tap Television; tap News TV; tap Local Player", "[image bitmap 320x50]", "00:00:02");
        app.see("tap bitmap 320x50", "[web page " + ContentFolder.HOST + "ad.html]", "[Up]");
        // Each check sends Up and lets a second pass, until the web page is no longer on screen.
        app.waitFor(() -> !app.run("up", "wait 1").contains("[web page"));  // Up leaves the ad page
        app.see("", "[video ", "News TV", "[button ic_action_pause]", "00:00:02");  // the video stream plays on
        app.run("menu Settings");
        app.open("Appearance");
        // Without a paid purchase the switch stays on, and the manager agrees.
        app.see("switch Show ads", "Show ads  [on]");  // unpaid: ads stay
        assertTrue(app.mgr().getShowAdsOn());
        IabHelper.recordPurchase(InAppBillingMgr.SKU_HIDE_ADS);  // a paid purchase, as only a test may make
        // Settings is left and opened again before the switch is tried a second time, now with the
        // purchase recorded.
        app.run("menu Browse", "menu Settings");
        app.open("Appearance");
        app.see("switch Show ads", "Show ads  [off]");
        assertFalse(app.mgr().getShowAdsOn());
    }

    @Test
    public void aVersionFileNamingANewerMinimumEndsInTheExitScreen() throws Exception {
        // version.txt names 1.1 as the minimum, so the app ends on ExitScreen and shows a toast.
        start("1.1");
        app.see("", "ExitScreen", "toast: ");
    }
}
