/*
 * Checks how the running app takes Wi-Fi changes given as console commands. It also checks that
 * the Exit menu item ends a separate JVM running the Console over a generated media folder.
 * LocalMediaPlayer's private suspended flag is read by reflection to see the player suspend on
 * loss and resume when Wi-Fi returns.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalleza.gizmootlib.device.Console;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Connectivity broadcasts while the app runs, and Exit ending the process. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndExitJobsTest {
    @Rule
    public final App app = new App();

    /**
     * Reads the static player's private field by name, so renaming suspended breaks this helper.
     */
    private static boolean playerSuspended() throws ReflectiveOperationException {
        Field f = LocalMediaPlayer.class.getDeclaredField("suspended");
        f.setAccessible(true);
        return f.getBoolean(GizmootMgr.localMediaPlayer);
    }

    @Test
    public void aChangedAddressALostAndABackWifiAreTaken() throws Exception {
        app.start();
        app.see("wifi HomeNet 2", "toast: IP address has changed");
        // The output of the loss step must not repeat the address-change toast from the first
        // step.
        String lost = app.see("nowifi", "toast: No Wi-Fi connection");
        assertFalse(lost, lost.contains("IP address has changed"));
        app.waitFor(() -> !app.mgr().suspended);
        assertTrue(playerSuspended());
        String back = app.see("wifi HomeNet 2; wait 1", "BrowseScreen");
        // Wi-Fi comes back with the address held before the loss, so no address-change toast
        // appears and the player is resumed.
        assertFalse(back, back.contains("toast"));  // the same address as before the loss
        assertFalse(playerSuspended());
        app.see("menu Settings; tap IP Configuration", "IP address  127.0.0.2");
    }

    @Test
    public void exitInTheMenuEndsTheProcess() throws Exception {
        File media = MediaFolder.create(Files.createTempDirectory("media").toFile());
        // The child JVM gets this run's class path and library path, plus --add-opens for java.io,
        // unpacked Robolectric jars and the media folder as media.dir. Its stderr is discarded, so
        // only the console's output is read.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Dmedia.dir=" + media,
                "-cp", System.getProperty("java.class.path"), Console.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // All commands are sent at once. The console echoes each one as "> command", so a missing
        // "> screen" shows that the process ended during "wait 20".
        p.getOutputStream().write("wait 3\nmenu Exit\nwait 20\nscreen\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().flush();
        // Waits up to 120 s for the child, then requires exit code 0.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("> menu Exit"));
        assertFalse(out, out.contains("> screen"));  // the process ended before the last command
    }
}
