/*
 * Smoke tests run under Robolectric through the console. One checks that each screen activity
 * builds and lays out content. The other checks that settings changed on the Settings screen
 * survive the manager stopping and being created again.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Rule
    public final App app = new App();

    @Test
    public void everyScreenOpens() {
        app.start();
        Class<?>[] screens = {BrowseScreen.class, ControlScreen.class, SettingsScreen.class, LangSettingsScreen.class,
                GenreSettingsScreen.class, DiagSettingsScreen.class, DiagMsgScreen.class, SelectDeviceScreen.class,
                ValueScreen.class, ExitScreen.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            ViewGroup content = a.findViewById(android.R.id.content);
            // The class name labels the failure, so an empty screen is named in the report.
            assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
        }
    }

    @Test
    public void settingsSurviveSaveAndNewCreate() {
        app.start();
        GizmootMgr mgr = app.mgr();
        app.run("menu Settings", "tap Control", "switch Loop", "switch Shuffle");
        assertTrue(mgr.setSlideshowInterval("7"));
        // A non-numeric interval is refused and leaves the earlier value in place, which is why 7
        // is expected after the restart.
        assertFalse(mgr.setSlideshowInterval("seven"));
        app.run("menu Browse", "away 5");  // no screen runs: the manager stops; back: it starts again
        // Splitting on the marker with limit -1 gives one more piece than there are matches. So 3
        // pieces means "Engine created" was logged twice: once at start and once after coming
        // back.
        app.waitFor(() -> mgr.diagText.toString().split("Engine created", -1).length == 3);  // created again
        String settings = app.run("menu Settings");  // the Control group stays open from before
        if (!settings.contains("[-] Control")) {
            settings = app.run("tap Control");
        }
        assertTrue(settings, settings.contains("Loop  [on]"));
        assertTrue(settings, settings.contains("Shuffle  [on]"));
        assertTrue(settings, settings.contains("Slideshow interval  7"));
    }
}
