package com.jalleza.gizmootlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalleza.gizmootlib.device.DeviceNetwork;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a person does (the launcher screen, then the network broadcast) and, after
 * each test, stops the manager's admin thread and forgets the singletons, as a new process would.
 */
public final class App extends ExternalResource {

    GizmootMgr mgr() {
        return GizmootMgr.getMgr(null);
    }

    ActivityController<BrowseScreen> start() {
        ActivityController<BrowseScreen> browse = Robolectric.buildActivity(BrowseScreen.class).setup();
        DeviceNetwork.connectWifi(RuntimeEnvironment.getApplication(), "TestNet", 1);
        waitFor(() -> mgr().initialised);
        tick(1);
        return browse;
    }

    /** Lets the UI timer and the admin thread run until the condition holds (at most 30 seconds). */
    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper for the given seconds of its clock while the admin thread runs too. */
    void tick(int seconds) {
        for (int i = 0; i < seconds * 2; i++) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void after() {
        try {
            Field single = GizmootMgr.class.getDeclaredField("mgr");
            single.setAccessible(true);
            GizmootMgr mgr = (GizmootMgr) single.get(null);
            if (mgr != null) {
                Field state = GizmootMgr.class.getDeclaredField("adminState");
                state.setAccessible(true);
                mgr.stopAdmin(false);
                waitFor(() -> {
                    try {
                        return state.get(mgr) == GizmootMgr.eAdminState.E_AS_STOPPED;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
            for (String name : new String[] {"mgr", "imageCache", "localMediaSystem", "localMediaPlayer", "networkMgr"}) {
                Field f = GizmootMgr.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
