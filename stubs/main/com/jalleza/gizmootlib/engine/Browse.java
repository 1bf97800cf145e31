/*
 * Part of the stand-in for the native engine "native-lib" (see Engine): the browse tree. The root
 * holds the lists that create enabled; local containers are filled through GizmootMgr.AMSQuery and
 * LocalMediaSystem's answers (QUERY_ITEM_ATTR); recent, favorites and the play queue are kept here.
 */
package com.jalleza.gizmootlib.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class Browse {
    // E_GIT item types
    static final int PHOTO = 1, MUSIC = 2, MOVIE = 3, RADIO = 4, TV = 5, PODCAST = 6, VODCAST = 7, WEB_PAGE = 8,
            ALL_ARTISTS = 9, ALL_ALBUMS = 10, PHOTO_ALBUMS = 11, ALL_SONGS = 12, GENRES = 13, PLAYLISTS = 14,
            SEARCH_ARTIST = 15, SEARCH_ALBUM = 16, SEARCH_SONG = 17;
    static final int MAX_RECENT = 50;

    private final Engine e;
    Node root = new Node(Node.Kind.ROOT, null);
    Node current = root;
    final List<Node> recent = new ArrayList<>();
    final Map<String, List<Node>> favorites = new TreeMap<>();
    final List<Node> queue = new ArrayList<>();
    final MediaLists mediaLists;

    /** The container waiting for LocalMediaSystem's answers, and the answers so far by index. */
    private Node querying;
    private final TreeMap<Integer, Node> answers = new TreeMap<>();

    Browse(Engine e) {
        this.e = e;
        mediaLists = new MediaLists(e);
    }

    /** A row's name; names that setStrings gives after create are looked up when shown. */
    String name(Node n) {
        return n.name != null ? n.name : e.strings.get(n.nameValue);
    }

    private static Node named(Node n, String name, int valueType) {
        n.name = name;
        n.nameValue = valueType;
        return n;
    }

    private static Node folder(String name, boolean translate) {
        Node n = new Node(Node.Kind.FOLDER, name);
        n.translateName = translate;
        return n;
    }

    private static Node query(String name, int type, String value) {
        Node n = new Node(Node.Kind.QUERY, name);
        n.queryType = type;
        n.queryValue = value;
        return n;
    }

    static Node search(String name, int valueType) {
        Node n = new Node(Node.Kind.SEARCH, name);
        n.queryType = valueType;
        return n;
    }

    /**
     * (Re)builds the root from create's flags and the extra list switches; the tree goes back to
     * the root, and the internet media lists are fetched.
     */
    void build() {
        root = new Node(Node.Kind.ROOT, null);
        if (e.flag("internetList")) {
            mediaList(Node.Kind.MEDIA_LIST, e.config.get("internetListName"), Engine.EXTRA_INTERNET_LIST_NAME,
                    e.config.get("internetListDesc"), e.config.get("internetListUrl"));
        }
        if (e.flag("extraInternetList") && e.on(Engine.EXTRA_MEDIA_LIST_ON) && e.strings.get(Engine.EXTRA_MEDIA_LIST_URL) != null) {
            mediaList(Node.Kind.MEDIA_LIST, null, Engine.EXTRA_INTERNET_LIST_NAME, null,
                    e.strings.get(Engine.EXTRA_MEDIA_LIST_URL));
        }
        if (e.flag("feed")) {
            mediaList(Node.Kind.FEED, e.config.get("feedName"), Engine.PODCASTS_NAME, e.config.get("feedDesc"),
                    e.config.get("feedUrl"));
        }
        if (e.flag("extraFeed") && e.on(Engine.EXTRA_FEED_ON) && e.strings.get(Engine.EXTRA_FEED_URL) != null) {
            mediaList(Node.Kind.FEED, null, Engine.EXTRA_FEED_NAME, null, e.strings.get(Engine.EXTRA_FEED_URL));
        }
        if (e.flag("music") || e.flag("photos")) {
            Node library = root.add(folder(e.config.getOrDefault("libraryName", "Local Media Library"), false));
            library.detail = e.config.get("libraryDesc");
            if (e.flag("music")) {
                Node music = library.add(named(folder(null, false), null, Engine.MUSIC_NAME));
                music.add(query("Artists", ALL_ARTISTS, null)).translateName = true;
                music.add(query("Albums", ALL_ALBUMS, null)).translateName = true;
                music.add(query("Songs", ALL_SONGS, null)).translateName = true;
                music.add(query("Genres", GENRES, null)).translateName = true;
                music.add(query("Playlists", PLAYLISTS, null)).translateName = true;
                Node search = music.add(named(folder(null, false), null, Engine.SEARCH_NAME));
                search.add(named(search(null, 82), null, Engine.ARTIST_NAME));
                search.add(named(search(null, 83), null, Engine.ALBUM_NAME));
                search.add(search("Song", 81)).translateName = true;
            }
            if (e.flag("photos")) {
                library.add(named(query(null, PHOTO_ALBUMS, null), null, Engine.PHOTOS_NAME));
            }
        }
        if (e.flag("recent")) {
            special(Node.Kind.RECENT, e.config.getOrDefault("recentName", "Recent"), e.config.get("recentDesc"));
        }
        if (e.flag("favorites")) {
            special(Node.Kind.FAVORITES, e.config.getOrDefault("favName", "Favorites"), e.config.get("favDesc"));
        }
        if (e.flag("queue")) {
            special(Node.Kind.PLAY_QUEUE, e.config.getOrDefault("queueName", "Play Queue"), e.config.get("queueDesc"));
        }
        current = root;
        querying = null;
        changed(true, 0);
        mediaLists.prefetch();
    }

    private void mediaList(Node.Kind kind, String name, int nameValue, String detail, String url) {
        Node n = root.add(named(new Node(kind, null), name, nameValue));
        n.detail = detail;
        n.queryValue = url;
    }

    private void special(Node.Kind kind, String name, String detail) {
        root.add(new Node(kind, name)).detail = detail;
    }

    void changed(boolean force, int index) {
        e.notify(Engine.BROWSE_LIST_CHANGED, force ? 1 : 0, index);
        e.notify(Engine.BROWSE_TITLE_CHANGED, current == root ? null : name(current), 0,
                current.translateName ? 1 : 0);
    }

    // ---------------------------------------------------------------- what a container shows

    /** The rows of a container; the lists kept here are read fresh each time. */
    List<Node> rows(Node n) {
        switch (n.kind) {
            case RECENT:
                return recent;
            case PLAY_QUEUE:
                return queue;
            case FAVORITES: {
                List<Node> folders = new ArrayList<>();
                for (Map.Entry<String, List<Node>> f : favorites.entrySet()) {
                    Node folder = new Node(Node.Kind.FAV_FOLDER, f.getKey());
                    folder.parent = n;
                    folder.detail = f.getValue().size() + "";
                    folders.add(folder);
                }
                return folders;
            }
            case FAV_FOLDER:
                return favorites.getOrDefault(n.name, new ArrayList<>());
            case MEDIA_LIST:
            case FEED:
                return mediaLists.filtered(n);
            default:
                return n.parent != null && n.parent.kind == Node.Kind.MEDIA_LIST ? mediaLists.filtered(n) : n.children;
        }
    }

    private Node row(int index) {
        List<Node> rows = rows(current);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    int getInt(int type, int index) {
        Node r = row(index);
        switch (type) {
            case 54: return current.level();
            case 55: return current.editable() ? 1 : 0;
            case 56: return rows(current).size();
            case 61: return r != null && r.translateName ? 1 : 0;
            case 62: return r != null && r.translateDetail ? 1 : 0;
            case 63: return r != null && (!r.isItem() || e.playback.canPlayAnywhere(r)) ? 1 : 0;
            case 64: return r != null && r.loading ? 1 : 0;
            case 65: return r != null && r.itemType == PHOTO && r.mediaId != null ? 1 : 0;
            default: return 0;
        }
    }

    String getString(int type, int index) {
        Node r = row(index);
        if (r == null) {
            return null;
        }
        switch (type) {
            case 57: return name(r);
            case 58: return r.detail;
            case 59: {
                StringBuilder id = new StringBuilder();
                for (Node n = current; n != root && n != null; n = n.parent) {
                    id.insert(0, n.name + "$");
                }
                return id.append(r.mediaId != null ? r.mediaId : Integer.toString(index)).toString();
            }
            case 60: return r.url;
            default: return null;
        }
    }

    // ---------------------------------------------------------------- operations on the tree

    int operate(int op, int[] i) {
        switch (op) {
            case Engine.UP:
                if (current.parent == null) {
                    return Engine.RC_ERROR;
                }
                int from = current.parent.children.indexOf(current);
                current = current.parent;
                changed(true, Math.max(from, 0));
                return Engine.RC_OK;
            case Engine.SELECT:
                return select(i[0]);
            case Engine.DELETE:
                return delete(i[0]);
            case Engine.QUERY:
                return requery();
            case Engine.SEARCH:
                return search(i[0], i[1]);
            default:
                return Engine.RC_ERROR;
        }
    }

    private int select(int index) {
        Node r = row(index);
        if (r == null) {
            return Engine.RC_ERROR;
        }
        if (r.kind == Node.Kind.SEARCH) {
            e.notify(Engine.SHOW_SEARCH, r.queryType, index);
            return Engine.RC_OK;
        }
        if (r.isItem()) {
            return e.playback.choose(r, rows(current));
        }
        if (r.parent == null) {
            r.parent = current;
        }
        current = r;
        if (!r.filled && (r.kind == Node.Kind.QUERY || r.kind == Node.Kind.MEDIA_LIST || r.kind == Node.Kind.FEED)) {
            if (fill(r) != Engine.RC_OK) {
                current = r.parent;
                return Engine.RC_ERROR;
            }
        }
        changed(true, 0);
        return Engine.RC_OK;
    }

    private int fill(Node n) {
        if (n.kind != Node.Kind.QUERY) {
            return mediaLists.fill(n);
        }
        querying = n;
        answers.clear();
        n.children.clear();
        int rc = e.mgr.AMSQuery(n.queryType, Engine.bytes(n.queryValue), false, 1, 10000);
        if (rc != Engine.RC_OK && rc != Engine.RC_BUSY) {
            querying = null;
            e.log(1, Engine.CAT_BROWSE, "Local media query of '" + n.name + "' not started");
            return Engine.RC_ERROR;
        }
        n.filled = true;
        e.notify(Engine.BROWSE_QUERY, 1, 0);
        return Engine.RC_OK;
    }

    private int requery() {
        if (current.kind == Node.Kind.QUERY || current.kind == Node.Kind.MEDIA_LIST || current.kind == Node.Kind.FEED) {
            current.filled = false;
            int rc = fill(current);
            changed(true, 0);
            return rc;
        }
        changed(true, 0);
        return Engine.RC_OK;
    }

    private int delete(int index) {
        Node r = row(index);
        if (r == null || !current.editable()) {
            return Engine.RC_ERROR;
        }
        if (current.kind == Node.Kind.FAVORITES) {
            favorites.remove(r.name);
        } else {
            rows(current).remove(index);
            if (current.kind == Node.Kind.FAV_FOLDER && rows(current).isEmpty()) {
                favorites.remove(current.name);
            }
        }
        changed(false, Math.max(index - 1, 0));
        return Engine.RC_OK;
    }

    /** SEARCH: the entered text (value type) becomes a container of results below the current one. */
    private int search(int index, int valueType) {
        String text = e.strings.get(valueType);
        if (text == null || valueType < Engine.SEARCH_VALUE || valueType > Engine.SEARCH_MOVIE_VALUE) {
            return Engine.RC_ERROR;
        }
        int type = valueType == 82 ? SEARCH_ARTIST : valueType == 83 ? SEARCH_ALBUM : valueType == 81 ? SEARCH_SONG : 0;
        if (type == 0) {
            return mediaLists.search(current, text);
        }
        Node results = query(text, type, text);
        results.parent = current;
        current = results;
        if (fill(results) != Engine.RC_OK) {
            current = results.parent;
            return Engine.RC_ERROR;
        }
        changed(true, 0);
        return Engine.RC_OK;
    }

    /** LocalMediaSystem's answers: ADD opens item attributes by index, QUERY reports progress and the end. */
    int queryAnswer(int op, String s1, String s2, int[] i) {
        Node target = querying;
        if (target == null) {
            return Engine.RC_ERROR;
        }
        if (op == Engine.ADD) {
            int index = i[2];
            int attr = i[3];
            if (attr == 1) {
                if (i[4] != 0) {
                    answers.put(index, answer(i[4]));
                }
                return Engine.RC_OK;
            }
            Node n = answers.get(index);
            if (n == null) {
                return Engine.RC_ERROR;
            }
            switch (attr) {
                case 2: n.mime = s1; break;
                case 3:
                    n.mediaId = s1;
                    if (n.isItem()) {
                        n.url = Engine.LOCAL_URL + s1;
                    } else {
                        n.queryValue = s1;
                    }
                    break;
                case 4: n.name = s1; break;
                case 5: n.detail = s1; break;
                case 6: n.artist = s1; n.detail = s1; break;
                case 7: n.artworkUrl = Engine.LOCAL_URL + s1; break;
                case 8: n.duration = i[4]; break;
                default: break;
            }
            return Engine.RC_OK;
        }
        if (op == Engine.QUERY) {
            target.children.clear();
            for (Node n : answers.values()) {
                target.add(n);
            }
            boolean done = i[2] >= i[3];
            if (done) {
                querying = null;
                e.notify(Engine.BROWSE_QUERY, 0, i[0] != 0 ? 1 : 0);
                e.log(3, Engine.CAT_BROWSE, "Query of '" + target.name + "' gave " + i[2] + " items");
            }
            if (current == target) {
                e.notify(Engine.BROWSE_LIST_CHANGED, done ? 1 : 0, 0);
            }
            return Engine.RC_OK;
        }
        return Engine.RC_ERROR;
    }

    private static Node answer(int type) {
        switch (type) {
            case MUSIC:
            case ALL_SONGS: {
                Node n = new Node(Node.Kind.ITEM, null);
                n.itemType = MUSIC;
                return n;
            }
            case PHOTO: {
                Node n = new Node(Node.Kind.ITEM, null);
                n.itemType = PHOTO;
                return n;
            }
            case PHOTO_ALBUMS:
                return query(null, PHOTO, null);
            default:
                return query(null, type, null);
        }
    }

    // ---------------------------------------------------------------- recent, favorites, play queue

    void played(Node item) {
        if (!e.flag("recent")) {
            return;
        }
        recent.removeIf(n -> same(n, item));
        recent.add(0, item.copy());
        while (recent.size() > MAX_RECENT) {
            recent.remove(recent.size() - 1);
        }
        if (current.kind == Node.Kind.RECENT) {
            changed(false, 0);
        }
    }

    static boolean same(Node a, Node b) {
        return a.url != null && a.url.equals(b.url);
    }

    int addToFavorites(String folder) {
        Node item = e.playback.currentItem();
        if (folder == null || folder.trim().isEmpty() || item == null || !e.flag("favorites")) {
            return Engine.RC_ERROR;
        }
        folder = folder.trim();
        e.remember(Engine.FAV_FOLDER, folder);
        List<Node> items = favorites.computeIfAbsent(folder, f -> new ArrayList<>());
        items.removeIf(n -> same(n, item));
        items.add(item.copy());
        if (current.kind == Node.Kind.FAVORITES || current.kind == Node.Kind.FAV_FOLDER) {
            changed(false, 0);
        }
        return Engine.RC_OK;
    }

    void queued(Node item) {
        queue.add(item.copy());
        if (current.kind == Node.Kind.PLAY_QUEUE) {
            changed(false, 0);
        }
    }

    Node dequeue() {
        if (queue.isEmpty()) {
            return null;
        }
        Node n = queue.remove(0);
        if (current.kind == Node.Kind.PLAY_QUEUE) {
            changed(false, 0);
        }
        return n;
    }

    void save(Properties p) {
        p.setProperty("recent", encode(recent));
        p.setProperty("queue", encode(queue));
        favorites.forEach((folder, items) -> p.setProperty("favorites." + folder, encode(items)));
    }

    private static String encode(List<Node> items) {
        StringBuilder sb = new StringBuilder();
        for (Node n : items) {
            sb.append(n.encode()).append('\n');
        }
        return sb.toString();
    }

    void load(String key, String sub, List<String> lines) {
        List<Node> items = new ArrayList<>();
        for (String l : lines) {
            Node n = Node.decode(l);
            if (n != null) {
                items.add(n);
            }
        }
        if (key.equals("recent")) {
            recent.addAll(items);
        } else if (key.equals("queue")) {
            queue.addAll(items);
        } else if (key.equals("favorites") && !items.isEmpty()) {
            favorites.put(sub, items);
        }
    }

    // ---------------------------------------------------------------- filters of the internet lists

    List<String> languages() {
        return mediaLists.languages();
    }

    List<String> genres() {
        return mediaLists.genres();
    }

    void filtersChanged() {
        changed(false, 0);
    }
}
