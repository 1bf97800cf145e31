/*
 * Tests the favorites, recent and play queue lists through the console. One test adds a song to a
 * named favorites folder, finds it again after the manager stops and restarts, then deletes it in
 * edit mode. The other plays songs with the queue switched on: the queued song plays next, leaves
 * the queue, and joins Recent.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favorites, recent and the play queue, editable, kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {
    @Rule
    public final App app = new App();

    /**
     * Plays a song from the local library's song list on the local player, ending on the control
     * screen that shows its title.
     */
    private void play(String song) {
        app.see("tap Local Media Library; tap Music; tap Songs; tap " + song, "Select Player");
        app.see("tap Local Player", "ControlScreen", song);
    }

    @Test
    public void theFavButtonAddsToAFolderThatCanBeEditedAndIsKept() {
        app.start();
        play("Engine Room");
        app.see("tap ic_action_favorite", "ValueScreen", "Add to favorites folder");
        app.see("type Chill; tap OK", "toast: Added to favorites", "ControlScreen");
        // The three backs climb from the song list up to the top Browse level.
        app.see("menu Browse; back; back; back; tap Favorites", "\"Favorites\"", "Chill");
        app.see("tap Chill", "Engine Room", "menu: Edit");
        app.run("away 5");  // the manager stops and starts again: the favorites come back
        app.waitFor(() -> app.mgr().initialised);
        app.see("back; back; tap Favorites; tap Chill", "Engine Room");
        // Edit mode gives each row a delete button. Deleting the only song leaves Chill empty, and
        // the Edit menu goes away.
        String empty = app.see("menu Edit; tap ic_action_delete", "\"Chill\"");
        assertFalse(empty, empty.contains("Engine Room"));
        assertFalse(empty, empty.contains("menu: Edit"));  // no Edit for an empty list
    }

    @Test
    public void playedSongsAreRecentAndQueuedSongsPlayInTurn() {
        app.start();
        // With Play queue on, tapping a song while another plays adds it to the queue instead of
        // playing it, as the toast in the next steps shows.
        app.see("menu Settings; tap Control; switch Play queue", "Play queue  [on]");
        app.run("menu Browse");
        play("Engine Room");
        app.see("menu Browse; tap Night Drive", "toast: Added to play queue");
        app.see("back; back; back; tap Play Queue", "Night Drive");
        app.see("back; tap Recent", "Engine Room");
        // Fast-forward takes the next song from the queue: Night Drive, whose duration is 4:00.
        String control = app.see("menu Control; tap ic_action_fast_forward", "Night Drive", "00:04:00");
        assertTrue(control, control.contains("ControlScreen"));
        // Recent lists the songs played so far; Engine Room is checked below.
        String queue = app.see("menu Browse", "\"Recent\"", "Night Drive");
        app.see("back; tap Play Queue", "\"Play Queue\"");
        assertFalse(app.run("screen").contains("Night Drive"));  // played: out of the queue
        assertTrue(queue, queue.contains("Engine Room"));
    }
}
