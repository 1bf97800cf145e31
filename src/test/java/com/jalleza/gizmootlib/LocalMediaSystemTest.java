package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalleza.gizmootlib.device.DeviceMediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** LocalMediaSystem over the device's media store, as the engine's browse tree receives it. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaSystemTest {
    @Rule
    public final App app = new App();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private File media;
    private GizmootMgr mgr;

    @Before
    public void startWithMedia() throws IOException {
        app.start();
        mgr = app.mgr();
        media = MediaFolder.create(tmp.newFolder());
        // a track shorter than 10 s and a bucket of launcher icons: both are left out
        Files.write(new File(media, "index.txt").toPath(), String.join("\n",
                "audio|sounds/beep.mp3|Beep|Ann Blue|Blue Skies|Jazz|9999|audio/mpeg",
                "image|res/xhdpi/icon.png|Icon|xhdpi|0|image/png", "").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        DeviceMediaStore.install(RuntimeEnvironment.getApplication(), media);
        enter("Local Media Library", false);
    }

    @Test
    public void songsPlaylistsAndGenresListMusicOfTenSecondsOrMore() {
        enter("Music", false);
        enter("Songs", true);
        assertEquals(List.of("Engine Room", "Morning Light", "Night Drive", "River Song"), rows());
        assertTrue(mgr.diagText.toString().contains("Query of 'Songs' gave 4 items"));
        mgr.browseGoUp();
        enter("Playlists", true);
        assertEquals(List.of("Road Trip"), rows());
        enter("Road Trip", true);
        assertEquals(List.of("Night Drive", "River Song"), rows());
        assertEquals(List.of("E4", "E2"), ids());  // audio IDs, which getMusicURI plays
        mgr.browseGoUp();
        mgr.browseGoUp();
        enter("Genres", true);
        assertEquals(List.of("Jazz", "Rock"), rows());
        enter("Jazz", true);
        assertEquals(List.of("Morning Light", "River Song"), rows());
    }

    @Test
    public void photoAlbumsDropDpiBucketsAndPhotosHaveThumbnails() {
        enter("Photos", true);
        List<String> albums = rows();
        albums.sort(null);
        assertEquals(List.of("Beach", "City"), albums);
        enter("Beach", true);
        assertEquals(List.of("Sea", "Sand"), rows());
        for (String id : ids()) {  // through the store's openFile: needs --add-opens java.base/java.io
            assertNotNull(id, GizmootMgr.localMediaSystem.getPhotoThumbnail(id));
        }
    }

    private void enter(String name, boolean query) {
        assertTrue(name + " in " + rows(), rows().contains(name));
        enter(rows().indexOf(name), query);
    }

    /** Enters a row; for a local query, waits until the engine has LocalMediaSystem's last answer. */
    private void enter(int index, boolean query) {
        int done = queriesDone();
        assertTrue(mgr.browseGoDownToItem(index));
        if (query) {
            app.waitFor(() -> queriesDone() > done);
        }
    }

    /** The engine logs "Query of 'name' gave n items" when a query's count reaches its total. */
    private int queriesDone() {
        return mgr.diagText.toString().split("Query of '", -1).length - 1;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mgr.getNumberOfBrowseItems(); i++) {
            names.add(mgr.getBrowseItemName(i));
        }
        return names;
    }

    /** The media IDs of the rows: the last part of each browse ID. */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < mgr.getNumberOfBrowseItems(); i++) {
            String id = new String(mgr.getStringValue(59, null, i, 0), StandardCharsets.UTF_8);
            ids.add(id.substring(id.lastIndexOf('$') + 1));
        }
        return ids;
    }
}
