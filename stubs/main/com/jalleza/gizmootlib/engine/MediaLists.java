/*
 * Part of the stand-in for the native engine "native-lib" (see Engine): the plain files that the
 * settings point at, downloaded through READ_URL. Formats (also in the README):
 * - internet media list: one entry a line,
 *   "kind|name|description|URL|MIME type|language|genre[|artwork URL]", kind radio, tv, video,
 *   podcast (URL of a feed) or webpage; blank lines and lines starting with '#' are skipped.
 * - feed: RSS 2.0; each item's title, description and enclosure (url, type) is an episode, with the
 *   channel's image (image/url) as its artwork.
 * - version file: its first line is the minimum app version, e.g. "1.2".
 * - ads file: lines "banner=URL", "target=URL" and optionally "page=URL" (the cover-art ad page).
 */
package com.jalleza.gizmootlib.engine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

class MediaLists {
    private static final String[][] KINDS = {{"radio", "4"}, {"tv", "5"}, {"video", "3"}, {"podcast", "6"},
            {"webpage", "8"}};
    private static final int[] KIND_NAMES = {Engine.RADIO_NAME, Engine.TV_NAME, Engine.VIDEOS_NAME,
            Engine.PODCASTS_NAME, Engine.WEB_PAGES_NAME};

    private final Engine e;
    private final List<String> languages = new ArrayList<>();
    private final List<String> genres = new ArrayList<>();
    /** language and genre of each entry of an internet media list */
    private final Map<Node, String[]> tags = new LinkedHashMap<>();

    MediaLists(Engine e) {
        this.e = e;
    }

    List<String> languages() {
        return languages;
    }

    List<String> genres() {
        return genres;
    }

    /** Starts the download of a list or feed; its rows show once it has arrived. */
    int fill(Node n) {
        if (n.queryValue == null) {
            return Engine.RC_ERROR;
        }
        n.loading = true;
        e.notify(Engine.BROWSE_QUERY, 1, 0);
        e.download(n.queryValue, data -> {
            n.loading = false;
            boolean ok = data != null && parse(n, new String(data, StandardCharsets.UTF_8));
            n.filled = ok;
            e.notify(Engine.BROWSE_QUERY, 0, ok ? 1 : 0);
            if (e.browse.current == n) {
                e.browse.changed(true, 0);
            }
        });
        return Engine.RC_OK;
    }

    /**
     * Downloads the root's internet media lists ahead of browsing, so that their languages and
     * genres are known from the start; no busy state or error tone, as nobody browses them yet.
     */
    void prefetch() {
        for (Node n : e.browse.root.children) {
            if (n.kind == Node.Kind.MEDIA_LIST && !n.filled && n.queryValue != null) {
                e.download(n.queryValue, data -> n.filled = data != null && parse(n, new String(data, StandardCharsets.UTF_8)));
            }
        }
    }

    private boolean parse(Node n, String text) {
        n.children.clear();
        try {
            if (n.kind == Node.Kind.FEED) {
                parseFeed(n, text);
            } else {
                parseList(n, text);
            }
            return true;
        } catch (Exception ex) {
            e.log(1, Engine.CAT_DOWNLOADS, "Cannot read '" + n.queryValue + "': " + ex.getMessage());
            return false;
        }
    }

    static String kindName(String kind) {
        for (String[] k : KINDS) {
            if (k[0].equals(kind)) {
                return k[1];
            }
        }
        return null;
    }

    private void parseList(Node list, String text) {
        Map<String, Node> folders = new LinkedHashMap<>();
        for (int k = 0; k < KINDS.length; k++) {
            Node folder = new Node(Node.Kind.FOLDER, e.strings.getOrDefault(KIND_NAMES[k], KINDS[k][0]));
            folder.queryValue = KINDS[k][0];
            folders.put(KINDS[k][0], folder);
        }
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f.length < 7 || !folders.containsKey(f[0].trim().toLowerCase(Locale.ROOT))) {
                e.log(2, Engine.CAT_DOWNLOADS, "Skipped media list line '" + line + "'");
                continue;
            }
            String kind = f[0].trim().toLowerCase(Locale.ROOT);
            Node entry = new Node(kind.equals("podcast") ? Node.Kind.FEED : Node.Kind.ITEM, f[1].trim());
            entry.detail = f[2].trim().isEmpty() ? null : f[2].trim();
            entry.url = f[3].trim();
            entry.queryValue = entry.url;
            entry.mime = f[4].trim().isEmpty() ? null : f[4].trim();
            entry.itemType = Integer.parseInt(kindName(kind));
            entry.artworkUrl = f.length > 7 && !f[7].trim().isEmpty() ? f[7].trim() : null;
            String lang = f[5].trim().toLowerCase(Locale.ROOT);
            String genre = f[6].trim().toLowerCase(Locale.ROOT);
            addName(languages, lang);
            addName(genres, genre);
            tags.put(entry, new String[] {lang, genre});
            folders.get(kind).add(entry);
        }
        list.add(Browse.search(e.strings.get(Engine.SEARCH_NAME), Engine.SEARCH_VALUE));
        for (Node folder : folders.values()) {
            if (!folder.children.isEmpty()) {
                list.add(folder);
            }
        }
    }

    private static void addName(List<String> names, String name) {
        if (!name.isEmpty() && !names.contains(name)) {
            names.add(name);
        }
    }

    private void parseFeed(Node feed, String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        NodeList images = doc.getElementsByTagName("image");
        String artwork = images.getLength() == 0 ? null : childText((Element) images.item(0), "url");
        NodeList items = doc.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            NodeList enclosures = item.getElementsByTagName("enclosure");
            if (enclosures.getLength() == 0) {
                continue;
            }
            Element enclosure = (Element) enclosures.item(0);
            Node episode = new Node(Node.Kind.ITEM, childText(item, "title"));
            episode.detail = childText(item, "description");
            episode.url = enclosure.getAttribute("url");
            episode.mime = enclosure.getAttribute("type").isEmpty() ? null : enclosure.getAttribute("type");
            episode.itemType = episode.mime != null && episode.mime.startsWith("video/") ? Browse.VODCAST : Browse.PODCAST;
            episode.artworkUrl = artwork;
            feed.add(episode);
        }
    }

    private static String childText(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    /** The rows of a list, feed or kind folder; entries of switched-off languages or genres leave with a filter on. */
    List<Node> filtered(Node n) {
        if (n.kind == Node.Kind.FEED) {
            return n.children;
        }
        List<Node> rows = new ArrayList<>();
        for (Node c : n.children) {
            if (c.kind == Node.Kind.FOLDER ? !filtered(c).isEmpty() : shown(c)) {
                rows.add(c);
            }
        }
        return rows;
    }

    private boolean shown(Node entry) {
        String[] t = tags.get(entry);
        if (t == null) {
            return true;
        }
        boolean langOk = !e.on(Engine.LANG_FILTER_ON) || t[0].isEmpty() || e.switchOn(Engine.LANG_ON, t[0]);
        boolean genreOk = !e.on(Engine.GENRE_FILTER_ON) || t[1].isEmpty() || e.switchOn(Engine.GENRE_ON, t[1]);
        return langOk && genreOk;
    }

    /** A search in an internet list or feed: the entries whose name holds the text. */
    int search(Node in, String text) {
        Node results = new Node(Node.Kind.FOLDER, text);
        collect(in, text.toLowerCase(Locale.ROOT), results);
        results.parent = in;
        e.browse.current = results;
        e.browse.changed(true, 0);
        return Engine.RC_OK;
    }

    private void collect(Node n, String text, Node results) {
        for (Node c : e.browse.rows(n)) {
            if (c.isItem() && c.name != null && c.name.toLowerCase(Locale.ROOT).contains(text)) {
                Node copy = c.copy();
                results.children.add(copy);
                copy.parent = results;
            } else if (!c.isItem() && c.kind == Node.Kind.FOLDER) {
                collect(c, text, results);
            }
        }
    }

    // ---------------------------------------------------------------- version file and ads

    void checkVersionAndAds() {
        String versionUrl = e.config.get("versionFile");
        if (versionUrl != null) {
            e.download(versionUrl, data -> {
                if (data != null) {
                    String minimum = new String(data, StandardCharsets.UTF_8).trim().split("\\s+")[0];
                    if (compareVersions(e.strings.get(Engine.APP_VERSION), minimum) < 0) {
                        e.log(1, Engine.CAT_DOWNLOADS, "App version is older than " + minimum);
                        e.notify(Engine.APP_VERSION_TOO_OLD);
                    }
                }
            });
        }
        String adsUrl = e.config.get("adsUrl");
        if (e.flag("ads") && adsUrl != null) {
            e.download(adsUrl, data -> {
                if (data == null) {
                    return;
                }
                Properties ad = new Properties();
                try {
                    ad.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
                } catch (IOException ex) {
                    return;
                }
                if (ad.getProperty("page") != null) {
                    e.strings.put(Engine.AD_URL, ad.getProperty("page"));
                }
                Engine.Notification n = e.notify(Engine.AD_AVAILABLE);
                n.values[0] = Engine.bytes(ad.getProperty("banner"));
                n.values[1] = Engine.bytes(ad.getProperty("target"));
            });
        }
    }

    /** Compares dotted versions number by number: "1.10" is newer than "1.9"; a missing number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("[^0-9]", "")) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
