package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
            assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
        }
    }

    @Test
    public void settingsSurviveSaveAndNewCreate() {
        ActivityController<BrowseScreen> browse = app.start();
        GizmootMgr mgr = app.mgr();
        mgr.setLoopOn(true);
        mgr.setShuffleOn(true);
        assertTrue(mgr.setSlideshowInterval("7"));
        assertFalse(mgr.setSlideshowInterval("seven"));
        browse.pause().stop();
        app.waitFor(() -> !mgr.initialised);

        app.start();
        assertTrue(mgr.getLoopOn());
        assertTrue(mgr.getShuffleOn());
        assertEquals("7", mgr.getSlideshowInterval());
    }
}
