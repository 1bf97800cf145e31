/*
 * Drives a started app through the App rule and checks GizmootMgr's own rules. A browse-list
 * change made while no browse screen is attached is replayed once when that screen resumes. A
 * control screen opens only when none is on top, and notifications logged after a READ_URL wait
 * for a later tick. The diag text is trimmed by whole lines, strings are translated and random
 * ints drawn. The admin states are followed through a stop and a cancelled stop. Private fields
 * such as adminState are read by name through reflection, so renaming them breaks these checks.
 */
package com.jalleza.gizmootlib;

import static com.jalleza.gizmootlib.GizmootMgr.eAdminState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalleza.gizmootlib.device.DeviceActivities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** GizmootMgr's rules: notifications as UIProcessing takes them, diag text, helpers, admin states. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    @Rule
    public final App app = new App();

    /**
     * Reads the private adminState field by its name; getField infers the enum type from the
     * method's return type.
     */
    private GizmootMgr.eAdminState state() {
        return ReflectionHelpers.getField(app.mgr(), "adminState");
    }

    private boolean diagShows(String text) {
        return app.mgr().diagText.toString().contains(text);
    }

    @Test
    public void aBrowseListChangeWithoutBrowseScreenIsKeptForTheBrowseScreensResume() {
        app.start();
        app.see("", "Local Media Library");
        // Leaving the browse screen means the navigation below happens with no browse screen
        // attached, so its change must be stored.
        app.run("menu Settings");  // the browse screen finishes
        GizmootMgr mgr = app.mgr();
        assertTrue(mgr.browseGoDownToItem(2));  // into Local Media Library: a change (force, index 0)
        mgr.browseGoUp();                       // back to the root: (force, index 2), the last one
        // Once the UI has taken every notification, the change is held by the manager rather than
        // shown; that held change is what the resumes below must replay.
        app.waitFor(() -> mgr.getNumberOfNotifications() == 0);  // taken by the UI: kept
        List<String> shown = new ArrayList<>();
        // A dynamic proxy stands in for the browse delegate. It records only displayAllBrowseItems
        // calls, as "force index", and returns null for every other method.
        mgr.browseDelegate = (GizmootBrowseDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GizmootBrowseDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("displayAllBrowseItems")) {
                        shown.add(args[0] + " " + args[1]);
                    }
                    return null;
                });
        Activity screen = mgr.activity;
        // A Settings resume must not replay the held change. The two browse resumes then show it
        // replayed exactly once, as "true 2" from the last browseGoUp.
        mgr.activityNotification(screen, GizmootMgr.SETTINGS_SCREEN_ID, true);
        assertEquals("only for the browse screen", List.of(), shown);
        mgr.activityNotification(screen, GizmootMgr.BROWSE_SCREEN_ID, true);
        mgr.activityNotification(screen, GizmootMgr.BROWSE_SCREEN_ID, true);
        assertEquals("once", List.of("true 2"), shown);
    }

    @Test
    public void showControlOpensTheControlScreenOnlyWhenNoneIsAttached() {
        app.start();
        app.see("tap Local Media Library; tap Music; tap Songs", "Engine Room");
        app.see("tap Engine Room; tap Local Player", "ControlScreen", "Engine Room");
        DeviceActivities screens = app.console.screens();
        Activity control = screens.top();
        app.run("tap ic_action_fast_forward");
        app.see("", "Morning Light");  // the next one plays: SHOW_CONTROL again
        // SHOW_CONTROL for the next track, with the control screen already on top, keeps that same
        // activity.
        assertSame(control, screens.top());
        app.run("menu Settings");
        // With Settings on top, the next track's SHOW_CONTROL starts a fresh control screen. The
        // size check shows it replaced Settings instead of stacking on it.
        app.mgr().controlDoOperation(GizmootMgr.GOB_NEXT, 0);  // plays on: a control screen replaces Settings
        app.see("", "ControlScreen", "Night Drive");
        assertNotSame(control, screens.top());
        assertEquals(1, screens.screens().size());
    }

    @Test
    public void notificationsAfterAReadUrlWaitForTheNextTick() {
        app.start();
        GizmootMgr mgr = app.mgr();
        // Draining the queue first keeps the start's own notifications from mixing with the two
        // lines logged here.
        app.waitFor(() -> mgr.getNumberOfNotifications() == 0);  // the start's own downloads are done
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "before the download", null);
        assertTrue(mgr.fetchImageForURL("http://127.0.0.1:9/none.png", 0, 0, GizmootMgr.E_GMT_PHOTO));  // READ_URL
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "after the download", null);
        // Advances the main looper in 100 ms steps, up to 3 s, until the first line is in. At that
        // point the second must still be absent, because it was queued behind the READ_URL.
        for (int i = 0; i < 30 && !diagShows("before the download"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(diagShows("before the download"));
        assertFalse("taken in the tick of the READ_URL", diagShows("after the download"));
        app.waitFor(() -> diagShows("after the download"));
    }

    @Test
    public void diagTextLosesWholeLinesFromTheFrontToFitTheLimit() {
        app.start();
        GizmootMgr mgr = app.mgr();
        String filler = "x".repeat(9990);
        for (int i = 10; i < 35; i++) {  // 25 lines of about 10 KB, taken in one tick
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "%s", "line-" + i + "-" + filler);
        }
        app.waitFor(() -> diagShows("line-34-"));
        String text = mgr.diagText.toString();
        String rest = text;
        String first = rest.substring(0, rest.indexOf('\n'));
        // These two checks bound the trim. The text fits the 200000 limit, but adding back the
        // first kept line and its newline would pass it, so no more than needed was removed.
        assertTrue(rest.length() <= 200000);
        assertTrue("more removed than needed", rest.length() + first.length() + 1 > 200000);
        // The first remaining line must be a whole entry, with its prefix and full filler, not a
        // cut-off tail.
        assertTrue("a whole line first", first.matches(".+: Info \\[Application\\] line-\\d\\d-" + filler));
        assertTrue("the newest is kept", rest.contains("line-34-" + filler + "\n"));
    }

    @Test
    public void translateStringAndRandomInts() {
        app.start();
        GizmootMgr mgr = app.mgr();
        // Different spellings such as "PLAY QUEUE", "play-queue" and "&ews" reach a resource; text
        // with no resource comes back unchanged.
        assertEquals("Play Queue", mgr.translateString("PLAY QUEUE"));  // the resource play_queue
        assertEquals("Play Queue", mgr.translateString("play-queue"));
        assertEquals("Web Pages", mgr.translateString("web/pages"));
        assertEquals("News", mgr.translateString("&ews"));
        assertEquals("Blues & Soul", mgr.translateString("Blues & Soul"));  // no such resource

        Set<Integer> seen = new HashSet<>();
        // 2000 draws from getRandomInt(3) are expected to hit each of 0, 1 and 2; a bound of 1, 0
        // or a negative number gives 0.
        for (int i = 0; i < 2000; i++) {
            seen.add(mgr.getRandomInt(3));
        }
        assertEquals(Set.of(0, 1, 2), seen);
        assertEquals(List.of(0, 0, 0), List.of(mgr.getRandomInt(1), mgr.getRandomInt(0), mgr.getRandomInt(-5)));
    }

    @Test
    public void stopGoesThroughItsStatesAndDestroysTheEngine() {
        app.start();
        GizmootMgr mgr = app.mgr();
        // stopAdmin only marks MUST_STOP; the admin thread then takes it to STOPPED. After that
        // the engine is gone and setValue returns E_RC_ERROR.
        mgr.stopAdmin(false);
        assertEquals(E_AS_MUST_STOP, state());
        app.waitFor(() -> state() == E_AS_STOPPED);
        assertFalse(mgr.initialised);
        assertEquals("engine gone", GizmootMgr.E_RC_ERROR, mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0));
        mgr.stopAdmin(false);  // ignored when not running
        assertEquals(E_AS_STOPPED, state());
    }

    @Test
    public void aScreenResumingWhileTheManagerStopsCancelsTheStop() throws InterruptedException {
        app.start();
        GizmootMgr mgr = app.mgr();
        app.see("tap Local Media Library", "\"Local Media Library\"");
        DeviceActivities screens = app.console.screens();
        screens.leave();  // no screen left: MUST_STOP (STOPPING if the admin thread ticked meanwhile)
        screens.comeBack();
        app.run("wait 2");
        assertEquals(E_AS_RUNNING, state());

        screens.leave();
        // Polls for up to about 3 s until STOPPING, so the second resume lands while the engine is
        // suspended and not before the stop has begun.
        for (int i = 0; i < 300 && state() != E_AS_STOPPING; i++) {
            Thread.sleep(10);
        }
        assertEquals(E_AS_STOPPING, state());  // the engine is suspended
        screens.comeBack();
        app.waitFor(() -> state() == E_AS_RUNNING && !mgr.suspended());
        String diag = mgr.diagText.toString();
        // Equal first and last positions of "Engine created" mean the cancelled stop reused the
        // engine instead of creating another.
        assertEquals("created once", diag.indexOf("Engine created"), diag.lastIndexOf("Engine created"));
        app.see("", "\"Local Media Library\"", "Music");  // the engine kept its place
    }
}
