/*
 * Tests the local media library from the launcher through the console. It covers the permission
 * requests at start, browsing down, up and back, music albums, playlists and artist search, photo
 * albums with thumbnails, choosing a player, playback controls, and the photo slideshow. The
 * songs, albums and photos come from the media folder that App creates.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The local media library, as a person uses it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaJobsTest {
    @Rule
    public final App app = new App();

    @Test
    public void startShowsTheEnabledListsAfterThePermissionRequests() {
        app.start();
        // The list is compared in order, element by element, as recorded by the console's screens.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                app.console.screens().permissionsAsked());  // one request: a second one would be cancelled
        app.see("", "BrowseScreen \"Browse\"", "Internet Media", "Feed", "Local Media Library", "Recent",
                "Favorites", "Play Queue");
    }

    @Test
    public void browseFollowsTheTitleDownUpAndBack() {
        app.start();
        app.see("tap Local Media Library", "\"Local Media Library\"  [Up]", "Music", "Photos");
        app.see("tap Music", "\"Music\"", "Artists", "Playlists", "Search");
        app.see("tap Artists", "Ann Blue", "The Reds");
        // Up goes to the parent list, Music, which also lists Albums. Back then returns along the
        // path that was taken.
        app.see("up", "\"Music\"", "Albums");
        app.see("back", "\"Local Media Library\"", "Photos");
        app.see("back", "\"Browse\"", "Recent");
    }

    @Test
    public void musicListsAlbumsAndPlaylistsWithTheirSongs() {
        app.start();
        app.see("tap Local Media Library; tap Music; tap Albums", "Red Album");
        app.see("tap Red Album", "Engine Room", "Night Drive");
        app.see("back; back; tap Playlists", "Road Trip");
        String songs = app.see("tap Road Trip", "Night Drive", "River Song");
        // Road Trip holds Night Drive and River Song, but not Engine Room, which belongs to Red
        // Album.
        assertFalse(songs, songs.contains("Engine Room"));
    }

    @Test
    public void photoAlbumsShowTheirPhotosWithThumbnails() {
        app.start();
        app.see("tap Local Media Library; tap Photos", "Beach", "City");
        app.see("tap Beach", "[image bitmap", "Sea", "Sand");
    }

    @Test
    public void searchOfAnArtistListsItsSongsAndKeepsTheText() {
        app.start();
        app.see("tap Local Media Library; tap Music; tap Search", "Artist", "Album");
        app.see("tap Artist", "ValueScreen", "Enter artist search text");
        app.see("type reds; tap OK", "\"reds\"", "Engine Room", "Night Drive");
        // Back on the results returns to the search menu. Tapping Artist again offers the earlier
        // search texts.
        app.see("back; tap Artist", "Or choose a value", "reds");  // earlier texts are listed
        app.see("type blue; tap OK; back; tap Artist", "blue", "reds");
        app.see("menu Edit", "[button ic_action_delete]");
        View delete = app.console.screens().top().findViewById(1);  // the first row's delete button
        delete.performClick();
        // Of the two texts, reds and blue, one remains after the double tap.
        delete.performClick();  // a quick double tap deletes one value
        // valueType is the manager's current value type, which the Artist tap set.
        assertEquals(1, app.mgr().getNumberOfValues(app.mgr().valueType, 0, 0));
    }

    @Test
    public void aChosenSongAsksForThePlayerAndPlaysOnIt() {
        app.start();
        app.see("tap Local Media Library; tap Music; tap Songs", "Morning Light");
        app.see("tap Morning Light", "SelectDeviceScreen \"Select Player\"", "Local Player");
        app.see("tap Local Player", "ControlScreen \"Local Player\"", "Morning Light", "Ann Blue", "00:03:20",
                "[image bitmap");
        // The position reaches two seconds while the duration stays 3:20.
        app.see("", "00:00:02  00:03:20");  // the position moves
    }

    @Test
    public void controlPausesResumesSeeksMutesAndSkips() {
        app.start();
        app.see("tap Local Media Library; tap Music; tap Songs", "Engine Room");
        app.see("tap Engine Room; tap Local Player", "00:02:30", "[button ic_action_pause]");
        app.see("tap ic_action_pause", "[button ic_action_play]");
        assertEquals(GizmootMgr.E_GDS_PAUSED, app.mgr().getIntValue(GizmootMgr.E_GVT_AMP_STATE, null, 0, 0));
        app.see("tap ic_action_play", "[button ic_action_pause]");
        // 50 percent of 150 seconds is 75 seconds, 00:01:15. The prefix 00:01:1 still matches if
        // playback has moved a few seconds on.
        app.see("slider 1 50", "00:01:1");  // half of 2:30
        app.run("tap ic_action_volume_muted");
        assertEquals(1, app.mgr().getIntValue(GizmootMgr.E_GVT_AMP_MUTE, null, 0, 0));
        app.see("tap ic_action_fast_forward", "Morning Light", "[image bitmap");  // the next song of the list
        app.see("tap ic_action_fast_forward", "Night Drive", "[image ic_music_media]");  // its album has no art
        app.see("tap ic_action_rewind", "Morning Light", "[image bitmap");
    }

    @Test
    public void aPhotoShowsAsArtworkAndTheSlideshowMovesOn() {
        app.start();
        // Slideshow on means a photo shown as artwork is followed by the next photo of its album.
        // Within four seconds of waiting, Sand replaces Sea.
        app.see("menu Settings; tap Control; switch Slideshow", "Slideshow  [on]");
        app.see("menu Browse; tap Local Media Library; tap Photos", "Beach");
        app.see("tap Beach", "Sea");
        app.see("tap Sea; tap Local Player", "ControlScreen", "[image bitmap 64x48]", "Sea");
        app.see("wait 4", "Sand");
    }
}
