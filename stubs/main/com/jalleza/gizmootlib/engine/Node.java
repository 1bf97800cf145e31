/*
 * Part of the stand-in for the native engine "native-lib" (see Engine): one row of the browse
 * tree, either a container or a playable item.
 */
package com.jalleza.gizmootlib.engine;

import java.util.ArrayList;
import java.util.List;

class Node {
    enum Kind { ROOT, FOLDER, QUERY, SEARCH, RECENT, FAVORITES, FAV_FOLDER, PLAY_QUEUE, MEDIA_LIST, FEED, ITEM }

    final Kind kind;
    String name;
    int nameValue;      // a name set later by setStrings: its value type, while name is null
    String detail;
    boolean translateName;
    boolean translateDetail;
    boolean loading;
    Node parent;
    final List<Node> children = new ArrayList<>();
    boolean filled;

    int queryType;      // QUERY: the item type LocalMediaSystem.query takes; SEARCH: the value type
    String queryValue;  // QUERY: the media ID or search text; MEDIA_LIST / FEED: its URL; else the list kind

    int itemType;       // ITEM: E_GIT type
    String mediaId;     // local items: "E12" / "I12"
    String url;
    String mime;
    String artist;
    String artworkUrl;
    int duration;

    Node(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    boolean isItem() {
        return kind == Kind.ITEM;
    }

    boolean editable() {
        return kind == Kind.RECENT || kind == Kind.FAVORITES || kind == Kind.FAV_FOLDER || kind == Kind.PLAY_QUEUE;
    }

    Node add(Node child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    int level() {
        return parent == null ? 0 : parent.level() + 1;
    }

    /** A copy of an item for the recent, favorites and play queue lists. */
    Node copy() {
        Node n = new Node(Kind.ITEM, name);
        n.detail = detail;
        n.itemType = itemType;
        n.mediaId = mediaId;
        n.url = url;
        n.mime = mime;
        n.artist = artist;
        n.artworkUrl = artworkUrl;
        n.duration = duration;
        return n;
    }

    private static final char SEP = '\u001f';

    String encode() {
        return String.join(String.valueOf(SEP), name, s(detail), Integer.toString(itemType), s(mediaId), s(url),
                s(mime), s(artist), s(artworkUrl), Integer.toString(duration));
    }

    static Node decode(String text) {
        String[] f = text.split(String.valueOf(SEP), -1);
        if (f.length < 9) {
            return null;
        }
        Node n = new Node(Kind.ITEM, f[0]);
        n.detail = n(f[1]);
        n.itemType = Integer.parseInt(f[2]);
        n.mediaId = n(f[3]);
        n.url = n(f[4]);
        n.mime = n(f[5]);
        n.artist = n(f[6]);
        n.artworkUrl = n(f[7]);
        n.duration = Integer.parseInt(f[8]);
        return n;
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    private static String n(String v) {
        return v.isEmpty() ? null : v;
    }
}
