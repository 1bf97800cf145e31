/*
 * Stand-in for the device's media store (the MediaStore provider, authority "media"): a
 * ContentProvider over SQLite whose tables and views carry MediaStore's column names, filled from
 * a folder of media files and its plain index file index.txt. The caller's projection, selection,
 * arguments and sort order go to SQLite as they are.
 *
 * index.txt: one entry a line, fields separated by '|', blank lines and lines starting with '#'
 * ignored; paths are relative to the folder, the DATA columns hold the absolute paths.
 *   audio|relative/path.mp3|Title|Artist|Album|Genre|durationMs|audio/mpeg[|isMusic]
 *   image|relative/path.png|Title|Album(bucket)|dateTakenMs|image/png
 *   playlist|Name|relative/path1.mp3,relative/path2.mp3
 *   albumart|Album|relative/cover.png
 * An empty artist or album is stored as MediaStore's "<unknown>", an empty genre as no genre, an
 * empty title as none; isMusic defaults to 1 (0: a sound that is not music). Artists, albums and
 * genres get IDs in order of first mention; an album's artist is that of its first track; a
 * bucket's ID is the hash of its name.
 *
 * URIs (volume "external" or "external_primary"; "internal" has the same schema and is empty):
 *   <volume>/audio/media[/id], audio/albums[/id], audio/artists[/id], audio/genres[/id],
 *   audio/genres/<id>/members, audio/playlists[/id], audio/playlists/<id>/members,
 *   images/media[/id].
 * openFile (read-only) opens the DATA file of an audio/media/<id> or images/media/<id> row, which
 * also serves MediaStore.Images.Thumbnails.getThumbnail (ContentResolver.loadThumbnail decodes the
 * photo). insert, update and delete are not supported. On Java 17 closing such a file needs the
 * JVM option --add-opens java.base/java.io=ALL-UNNAMED (Robolectric's FileDescriptor handling),
 * and decoding it (thumbnails, ImageView.setImageURI) needs Robolectric's native graphics mode.
 */
package com.jalleza.gizmootlib.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceMediaStore extends ContentProvider {
    private static final String[] VOLUMES = {"internal", "external"};
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, title, artist, artist_id, album, "
            + "album_id, genre, genre_id, duration, mime_type, is_music";
    private static DeviceMediaStore installed;
    private SQLiteDatabase db;

    /** (Re)creates the store's database from mediaFolder/index.txt and registers it for "media". */
    public static void install(Context context, File mediaFolder) {
        if (installed != null && installed.db != null && installed.db.isOpen()) {
            installed.db.close();
        }
        DeviceMediaStore store = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        installed = store;
        context.deleteDatabase("media.db");
        store.db = context.openOrCreateDatabase("media.db", Context.MODE_PRIVATE, null);
        for (String v : VOLUMES) {
            store.createSchema(v + "_");
        }
        try {
            store.fill(mediaFolder, "external_");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + mediaFolder + "/index.txt", e);
        }
    }

    private void createSchema(String v) {
        db.execSQL("CREATE TABLE " + v + "audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, "
                + "_size INTEGER, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, "
                + "genre TEXT, genre_id INTEGER, duration INTEGER, mime_type TEXT, is_music INTEGER)");
        db.execSQL("CREATE TABLE " + v + "albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE " + v + "artists (_id INTEGER PRIMARY KEY, artist TEXT)");
        db.execSQL("CREATE TABLE " + v + "genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE " + v + "playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE " + v + "playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, "
                + "audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE " + v + "images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, "
                + "_size INTEGER, title TEXT, datetaken INTEGER, mime_type TEXT, bucket_id INTEGER, "
                + "bucket_display_name TEXT)");
        db.execSQL("CREATE VIEW " + v + "playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id, "
                + "m.playlist_id AS playlist_id, m.play_order AS play_order, " + AUDIO_COLUMNS
                + " FROM " + v + "playlist_map m JOIN " + v + "audio a ON a._id = m.audio_id");
        db.execSQL("CREATE VIEW " + v + "genre_members AS SELECT _id, _id AS audio_id, " + AUDIO_COLUMNS
                + " FROM " + v + "audio WHERE genre_id IS NOT NULL");
        db.execSQL("CREATE VIEW " + v + "artist_list AS SELECT r._id AS _id, r.artist AS artist, "
                + "(SELECT COUNT(DISTINCT album_id) FROM " + v + "audio a WHERE a.artist_id = r._id) AS number_of_albums, "
                + "(SELECT COUNT(*) FROM " + v + "audio a WHERE a.artist_id = r._id) AS number_of_tracks FROM "
                + v + "artists r");
        db.execSQL("CREATE VIEW " + v + "album_list AS SELECT l._id AS _id, l._id AS album_id, l.album AS album, "
                + "l.artist AS artist, l.album_art AS album_art, "
                + "(SELECT COUNT(*) FROM " + v + "audio a WHERE a.album_id = l._id) AS numsongs FROM " + v + "albums l");
    }

    private void fill(File folder, String v) throws IOException {
        Map<String, Long> audioIds = new HashMap<>();
        db.beginTransaction();
        try {
            for (String line : Files.readAllLines(new File(folder, "index.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                ContentValues c = new ContentValues();
                switch (f[0]) {
                    case "audio": {
                        File file = file(c, folder, f[1]);
                        c.put("title", blank(f[2]));
                        String artist = unknown(f[3]);
                        c.put("artist", artist);
                        c.put("artist_id", id(v + "artists", "artist", artist));
                        String album = unknown(f[4]);
                        long albumId = id(v + "albums", "album", album);
                        db.execSQL("UPDATE " + v + "albums SET artist = ? WHERE _id = ? AND artist IS NULL",
                                new Object[] {artist, albumId});
                        c.put("album", album);
                        c.put("album_id", albumId);
                        if (!f[5].isEmpty()) {
                            c.put("genre", f[5]);
                            c.put("genre_id", id(v + "genres", "name", f[5]));
                        }
                        c.put("duration", Long.parseLong(f[6]));
                        c.put("mime_type", f[7]);
                        c.put("is_music", f.length > 8 ? Integer.parseInt(f[8]) : 1);
                        audioIds.put(f[1], db.insertOrThrow(v + "audio", null, c));
                        break;
                    }
                    case "image":
                        file(c, folder, f[1]);
                        c.put("title", blank(f[2]));
                        c.put("bucket_display_name", f[3]);
                        c.put("bucket_id", f[3].hashCode());
                        c.put("datetaken", Long.parseLong(f[4]));
                        c.put("mime_type", f[5]);
                        db.insertOrThrow(v + "images", null, c);
                        break;
                    case "playlist": {
                        c.put("name", f[1]);
                        long playlistId = db.insertOrThrow(v + "playlists", null, c);
                        int order = 0;
                        for (String path : f[2].split(",")) {
                            ContentValues m = new ContentValues();
                            m.put("playlist_id", playlistId);
                            m.put("audio_id", audioIds.get(path.trim()));
                            m.put("play_order", order++);
                            db.insertOrThrow(v + "playlist_map", null, m);
                        }
                        break;
                    }
                    case "albumart":
                        db.execSQL("UPDATE " + v + "albums SET album_art = ? WHERE album = ?",
                                new Object[] {new File(folder, f[2]).getAbsolutePath(), f[1]});
                        break;
                    default:
                        throw new IOException("unknown entry: " + line);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static File file(ContentValues c, File folder, String path) {
        File file = new File(folder, path);
        c.put("_data", file.getAbsolutePath());
        c.put("_display_name", file.getName());
        c.put("_size", file.length());
        return file;
    }

    private static String blank(String s) {
        return s.isEmpty() ? null : s;
    }

    private static String unknown(String s) {
        return s.isEmpty() ? "<unknown>" : s;
    }

    /** The ID of the row of table whose column holds value, added if missing. */
    private long id(String table, String column, String value) {
        try (Cursor c = db.query(table, new String[] {"_id"}, column + " = ?", new String[] {value}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insertOrThrow(table, null, values);
    }

    /** Table or view, the column an ID in the path selects, and that ID (or null). */
    private static final class Target {
        String table;
        String idColumn = "_id";
        String id;
    }

    private static Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        if (p.size() < 3) {
            return null;
        }
        String volume = p.get(0).equals("internal") ? "internal_" : "external_";
        Map<String, String> tables = Map.of("audio/media", "audio", "audio/albums", "album_list",
                "audio/artists", "artist_list", "audio/genres", "genres", "audio/playlists", "playlists",
                "images/media", "images");
        String table = tables.get(p.get(1) + "/" + p.get(2));
        if (table == null || p.size() > 5 || (p.size() == 5 && !p.get(4).equals("members"))) {
            return null;
        }
        Target t = new Target();
        t.table = volume + table;
        if (p.size() >= 4) {
            t.id = p.get(3);
        }
        if (p.size() == 5) {
            if (table.equals("genres")) {
                t.table = volume + "genre_members";
                t.idColumn = "genre_id";
            } else if (table.equals("playlists")) {
                t.table = volume + "playlist_members";
                t.idColumn = "playlist_id";
            } else {
                return null;
            }
        }
        return t;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        if (t == null || db == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (t.id != null) {
            selection = t.idColumn + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
            List<String> args = new ArrayList<>();
            args.add(t.id);
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selectionArgs = args.toArray(new String[0]);
        }
        return db.query(t.table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The DATA file of an audio or image row, or null. */
    private File data(Uri uri) {
        Target t = target(uri);
        if (t == null || t.id == null || !(t.table.endsWith("_audio") || t.table.endsWith("_images"))) {
            return null;
        }
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (t == null) {
            return null;
        }
        String kind = t.table.substring(t.table.indexOf('_') + 1);
        if (t.id == null || !(kind.equals("audio") || kind.equals("images"))) {
            return (t.id == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + kind;
        }
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read-only: " + uri);
        }
        File file = data(uri);
        if (file == null) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }
}
