package com.jalleza.gizmootlib;

import static org.junit.Assert.assertTrue;

import com.jalleza.gizmootlib.device.Console;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Starts the app as a person does, through the console (launcher screen, media folder of
 * MediaFolder, network broadcast), runs console commands, and after each test stops the manager's
 * admin thread and forgets the singletons, as a new process would.
 */
public final class App extends ExternalResource {
    /** Longer than any test takes: a test still running then has hung (a main looper never idle). */
    private static final long HUNG_AFTER_MS = 5 * 60_000;
    Console console;
    File media;
    private Thread watchdog;

    GizmootMgr mgr() {
        return GizmootMgr.getMgr(null);
    }

    /** Starts the app, with a content folder served by the content server when one is given. */
    void start(File content) {
        try {
            media = MediaFolder.create(Files.createTempDirectory("media").toFile());
            console = new Console();
            console.open(media, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        waitFor(() -> mgr().initialised);
        run("wait 1");
    }

    void start() {
        start(null);
    }

    /** Runs console commands; returns what the last one printed. */
    String run(String... commands) {
        String shown = "";
        try {
            for (String c : commands) {
                shown = console.perform(c);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return shown;
    }

    /**
     * Runs the commands, then waits (at most 8 seconds, as a person looks again) until the screen
     * shows every text; returns the screen.
     */
    String see(String commands, String... texts) {
        String screen = run("screen");
        for (String c : commands.isEmpty() ? new String[0] : commands.split("; ")) {
            // a person taps what shows: wait for it first
            String target = c.startsWith("tap ") || c.startsWith("switch ") ? c.substring(c.indexOf(' ') + 1) : "";
            Pattern label = Pattern.compile("(^|[\\s\\[])" + Pattern.quote(target) + "($|  |\\]|\\s\\[)", Pattern.MULTILINE);
            for (int i = 0; i < 8 && !target.isEmpty() && !target.startsWith("#") && !label.matcher(screen).find(); i++) {
                screen = run("wait 1");
            }
            screen = run(c);
        }
        for (int i = 0; i < 8 && !showsAll(screen, texts); i++) {
            screen = run("wait 1");
        }
        assertTrue("expected " + String.join(", ", texts) + " in\n" + screen, showsAll(screen, texts));
        return screen;
    }

    /** Opens a settings group unless it shows open already (the screen keeps one group open). */
    String open(String group) {
        String screen = see("", group);
        return screen.contains("[+] " + group) ? see("tap " + group, "[-] " + group) : screen;
    }

    private static boolean showsAll(String screen, String... texts) {
        for (String t : texts) {
            if (!screen.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /** Lets time pass (UI timer and admin thread) until the condition holds, at most 30 seconds. */
    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            run("wait 1");
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Ends the test JVM, so that the run fails, when the test hangs: surefire's forked process
     * timeout does not end a JVM whose main thread is busy.
     */
    @Override
    protected void before() {
        Thread main = Thread.currentThread();
        watchdog = new Thread(() -> {
            try {
                Thread.sleep(HUNG_AFTER_MS);
            } catch (InterruptedException e) {
                return;
            }
            // straight to the JVM's standard error: surefire's System.err is not written out before halt
            PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
            err.println("test hung: ending the test JVM; the main thread is at");
            for (StackTraceElement e : main.getStackTrace()) {
                err.println("\tat " + e);
            }
            Runtime.getRuntime().halt(1);
        });
        watchdog.setDaemon(true);
        watchdog.start();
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
        } finally {
            if (console != null) {
                console.close();
            }
            watchdog.interrupt();
        }
    }
}
