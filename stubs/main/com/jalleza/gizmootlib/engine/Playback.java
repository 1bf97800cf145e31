/*
 * Part of the stand-in for the native engine "native-lib" (see Engine): the devices (this device's
 * player and media library), the chosen player, what plays and what comes next. The local player
 * is driven through GizmootMgr.AMPDoOperation and reports back through values 67-70.
 */
package com.jalleza.gizmootlib.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class Playback {
    static final int GOB_PLAY = 0x01, GOB_PAUSE = 0x02, GOB_STOP = 0x04, GOB_PREV = 0x08, GOB_NEXT = 0x10,
            GOB_SET_POSITION = 0x20, GOB_SET_VOLUME = 0x40, GOB_MUTE = 0x80;
    static final int PLAYING = 1, PAUSED = 2, STOPPED = 3, HIDDEN = 8;
    static final int LOCAL_PLAYER = 2, TIMEOUT_MS = 10000;

    static final class Device {
        final String key;
        final String name;
        final String detail;
        final boolean player;

        Device(String key, String name, String detail, boolean player) {
            this.key = key;
            this.name = name;
            this.detail = detail;
            this.player = player;
        }
    }

    private final Engine e;
    private Device device;
    private String rememberedKey;
    private Node pending;
    private List<Node> pendingList;
    private Node item;
    private List<Node> playList = new ArrayList<>();
    private int playIndex;
    private boolean polling;
    private boolean userStopped;
    private boolean photoPaused;
    private long photoShownAt;
    private int lastState;
    private boolean versionChecked;

    Playback(Engine e) {
        this.e = e;
    }

    // ---------------------------------------------------------------- devices

    /** Selection type 0 and 3 list every device, 1 the players, 2 the players other than the current one. */
    List<Device> devices(int selType) {
        List<Device> all = new ArrayList<>();
        if (e.flag("player") && !(selType == 2 && device != null && device.player)) {
            all.add(new Device("player", e.config.getOrDefault("playerName", "Local Player"), "This device", true));
        }
        if ((e.flag("music") || e.flag("photos")) && selType != 1 && selType != 2) {
            all.add(new Device("library", e.config.getOrDefault("libraryName", "Local Media Library"),
                    e.config.get("libraryDesc"), false));
        }
        return all;
    }

    private Device device(int index, int selType) {
        if (index == -1) {
            return device;
        }
        List<Device> list = devices(selType);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private String shownName(Device d) {
        String alias = e.on(Engine.DEV_ALIASES_ON) ? e.aliases.get(d.key) : null;
        return alias != null ? alias : d.name;
    }

    int getInt(int type, int index, int selType) {
        Device d = device(index, selType);
        switch (type) {
            case 51: return d != null && d.player ? 1 : 0;
            case 52: {
                Node chosen = pending != null ? pending : item;
                return d != null && d.player && (chosen == null || canPlay(chosen)) ? 0 : Engine.RC_NOT_SUPPORTED;
            }
            case 53: return device != null && device.player ? 1 : 0;
            default: return 0;
        }
    }

    String getString(int type, int index, int selType) {
        Device d = device(index, selType);
        if (d == null) {
            return null;
        }
        return type == 48 ? shownName(d) : type == 50 ? d.detail : null;
    }

    String alias(int index, int selType) {
        Device d = device(index, selType);
        return d == null ? null : e.aliases.get(d.key);
    }

    int setAlias(String alias, int index, int selType) {
        Device d = device(index, selType);
        if (d == null || !d.player) {
            return Engine.RC_ERROR;
        }
        if (alias == null || alias.trim().isEmpty()) {
            e.aliases.remove(d.key);
        } else {
            e.aliases.put(d.key, alias.trim());
        }
        e.notify(Engine.DEVICE_LIST_CHANGED, (String) null, 0, 0);
        if (polling && device != null && d.key.equals(device.key)) {
            e.notify(Engine.CONTROL_DEVICE_CHANGED, shownName(d), 1);
        }
        return Engine.RC_OK;
    }

    String rememberedDevice() {
        return e.on(Engine.REMEMBER_DEVICES_ON) && device != null ? device.key : null;
    }

    void load(String key) {
        rememberedKey = key;
        for (Device d : devices(0)) {
            if (d.key.equals(key)) {
                device = d;
            }
        }
    }

    void destroy() {
        polling = false;
    }

    Node currentItem() {
        return item;
    }

    // ---------------------------------------------------------------- what can play

    static int mediaType(Node n) {
        switch (n.itemType) {
            case Browse.PHOTO: return 1;
            case Browse.MUSIC: return 4;
            case Browse.RADIO: return 5;
            case Browse.PODCAST: return 6;
            case Browse.MOVIE: return 7;
            case Browse.TV: return 8;
            case Browse.VODCAST: return 9;
            case Browse.WEB_PAGE: return 10;
            default: return 0;
        }
    }

    private boolean allowed(Node n) {
        switch (n.itemType) {
            case Browse.PHOTO: return e.flag("playPhoto");
            case Browse.RADIO: return e.flag("playRadio");
            case Browse.TV: return e.flag("playTv");
            case Browse.MOVIE:
            case Browse.VODCAST: return e.flag("playVideo");
            case Browse.WEB_PAGE: return e.flag("playWebPage");
            default: return true;
        }
    }

    boolean canPlay(Node n) {
        return allowed(n) && e.mgr.AMPCanPlay(mediaType(n), Engine.bytes(n.mime), LOCAL_PLAYER, TIMEOUT_MS);
    }

    boolean canPlayAnywhere(Node n) {
        return e.flag("player") && allowed(n);
    }

    // ---------------------------------------------------------------- choosing and playing

    /** A browse item was chosen: queue it, ask for a player, or play it. */
    int choose(Node chosen, List<Node> siblings) {
        if (e.flag("queue") && e.on(Engine.PLAY_QUEUE_ON) && item != null && state() == PLAYING) {
            e.browse.queued(chosen);
            e.notify(Engine.ADD_ITEM_TO_PLAY_QUEUE);
            return Engine.RC_OK;
        }
        if (device == null || e.on(Engine.ALWAYS_SELECT_DEVICE)) {
            pending = chosen;
            pendingList = new ArrayList<>(siblings);
            e.notify(Engine.SELECT_DEVICE);
            return Engine.RC_OK;
        }
        return play(chosen, siblings, true);
    }

    private int state() {
        return e.intValue(Engine.AMP_STATE);
    }

    int play(Node n, List<Node> list, boolean show) {
        if (!device.player || !canPlay(n)) {
            e.notify(Engine.DEVICE_CANNOT_PLAY_ITEM);
            return Engine.RC_ERROR;
        }
        int rc = e.mgr.AMPDoOperation(mediaType(n), GOB_PLAY, Engine.bytes(n.url), Engine.bytes(n.mime), 0, true,
                LOCAL_PLAYER, TIMEOUT_MS);
        if (rc != Engine.RC_OK) {
            e.log(1, Engine.CAT_DEVICES, "Local player cannot play '" + n.name + "'");
            return rc;
        }
        newItem(n);
        playList = new ArrayList<>();
        for (Node s : list) {
            if (s.isItem()) {
                playList.add(s);
            }
        }
        playIndex = Math.max(playList.indexOf(n), 0);
        userStopped = false;
        photoPaused = false;
        photoShownAt = System.currentTimeMillis();
        lastState = 0;
        e.ints.put(Engine.AMP_POSITION, 0);
        e.browse.played(n);
        e.log(3, Engine.CAT_DEVICES, "Playing '" + n.name + "' on " + device.name);
        if (show) {
            e.notify(Engine.SHOW_CONTROL);
        }
        status();
        return Engine.RC_OK;
    }

    private int step(int direction, boolean auto) {
        if (item == null) {
            return Engine.RC_ERROR;
        }
        if (direction > 0 && e.flag("queue") && e.on(Engine.PLAY_QUEUE_ON)) {
            Node next = e.browse.dequeue();
            if (next != null) {
                List<Node> single = new ArrayList<>();
                single.add(next);
                return play(next, single, !auto);
            }
        }
        int n = playList.size();
        int index;
        if (e.on(Engine.SHUFFLE_ON) && n > 1) {
            index = (playIndex + 1 + e.mgr.getRandomInt(n - 1)) % n;
        } else {
            index = playIndex + direction;
            if (index < 0 || index >= n) {
                if (!e.on(Engine.LOOP_ON) || n == 0) {
                    return auto ? Engine.RC_OK : Engine.RC_ERROR;
                }
                index = (index + n) % n;
            }
        }
        return play(playList.get(index), playList, !auto);
    }

    // ---------------------------------------------------------------- operations on devices

    int operate(int op, String s1, String s2, int[] i) {
        switch (op) {
            case Engine.SELECT:
                return select(i[0], i[1]);
            case Engine.POLL_STATUS:
                polling = i[0] != 0;
                if (polling) {
                    status();
                }
                return Engine.RC_OK;
            case Engine.PLAY_WEB_PAGE_URL: {
                Node page = new Node(Node.Kind.ITEM, s2 != null ? s2 : s1);
                page.itemType = Browse.WEB_PAGE;
                page.url = s1;
                List<Node> single = new ArrayList<>();
                single.add(page);
                return device == null ? Engine.RC_ERROR : play(page, single, true);
            }
            default:
                return control(op, i[0]);
        }
    }

    private int select(int index, int selType) {
        Device d = device(index, selType);
        if (d == null || !d.player) {
            return Engine.RC_ERROR;
        }
        device = d;
        rememberedKey = d.key;
        e.notify(Engine.CONTROL_DEVICE_CHANGED, shownName(d), 1);
        Node chosen = pending;
        pending = null;
        return chosen == null ? Engine.RC_OK : play(chosen, pendingList, true);
    }

    private int amp(int ops, int value) {
        return e.mgr.AMPDoOperation(mediaType(item), ops, null, null, value, true, LOCAL_PLAYER, TIMEOUT_MS);
    }

    private int control(int op, int value) {
        if (item == null || device == null) {
            return Engine.RC_ERROR;
        }
        boolean photo = item.itemType == Browse.PHOTO;
        int rc;
        switch (op) {
            case Engine.PLAY:
                photoPaused = false;
                photoShownAt = System.currentTimeMillis();
                userStopped = false;
                rc = photo ? Engine.RC_OK : amp(GOB_PLAY, 0);
                break;
            case Engine.PAUSE:
                photoPaused = true;
                rc = photo ? Engine.RC_OK : amp(GOB_PAUSE, 0);
                break;
            case Engine.STOP:
                userStopped = true;
                photoPaused = true;
                rc = photo ? Engine.RC_OK : amp(GOB_STOP, 0);
                break;
            case Engine.PREV:
                return step(-1, false);
            case Engine.NEXT:
                return step(1, false);
            case Engine.SET_POSITION:
                rc = item.duration > 0 ? amp(GOB_SET_POSITION, value * item.duration / 100) : Engine.RC_ERROR;
                if (rc == Engine.RC_OK) {
                    e.ints.put(Engine.AMP_POSITION, value * item.duration / 100);
                }
                break;
            case Engine.SET_VOLUME:
                rc = amp(GOB_SET_VOLUME, value);
                if (rc == Engine.RC_OK) {
                    e.ints.put(Engine.AMP_VOLUME, value);
                }
                break;
            case Engine.MUTE:
                rc = amp(GOB_MUTE, 0);
                break;
            default:
                return Engine.RC_ERROR;
        }
        if (rc != Engine.RC_OK) {
            e.notify(Engine.DEVICE_OPERATION, 0, 0);
        }
        status();
        return rc;
    }

    // ---------------------------------------------------------------- status for the control screen

    /** The status of the item before, still queued by a poll, is dropped: it must not follow the new item's own. */
    private void newItem(Node n) {
        item = n;
        e.notifications.removeIf(q -> q.type >= Engine.SET_POS_DUR && q.type <= Engine.ADD_TO_FAVORITES);
    }

    private boolean playing() {
        if (item == null) {
            return false;
        }
        return item.itemType == Browse.PHOTO ? !photoPaused : state() == PLAYING;
    }

    void status() {
        if (!polling) {
            return;
        }
        if (device == null) {
            e.notify(Engine.NO_CONTROL_DEVICE);
        } else {
            e.notify(Engine.CONTROL_DEVICE_CHANGED, shownName(device), 1);
        }
        if (item == null) {
            e.notify(Engine.SET_OPS, 0, HIDDEN, 0);
            e.notify(Engine.SET_TEXT, (String) null, 0);
            e.notify(Engine.SET_ARTWORK, (String) null, 0, 0, 1);
            e.notify(Engine.SET_WEB_PAGE, (String) null, 0, 0);
            e.notify(Engine.ADD_TO_FAVORITES, 0);
            return;
        }
        boolean photo = item.itemType == Browse.PHOTO;
        boolean page = item.itemType == Browse.WEB_PAGE;
        String text = item.detail != null ? item.name + "\n" + item.detail : item.name;
        e.notify(Engine.SET_TEXT, text, 1);
        String artwork = photo ? item.url : item.artworkUrl;
        boolean video = item.itemType == Browse.MOVIE || item.itemType == Browse.TV || item.itemType == Browse.VODCAST;
        e.notify(Engine.SET_ARTWORK, artwork, 0, photo ? Browse.PHOTO : item.itemType,
                photo || (!video && !page && e.on(35)) ? 1 : 0);
        e.notify(Engine.SET_WEB_PAGE, page ? item.url : null, 0, page ? 1 : 0);
        e.notify(Engine.ADD_TO_FAVORITES, e.flag("favorites") ? 1 : 0);
        position();
    }

    private void position() {
        boolean photo = item.itemType == Browse.PHOTO;
        int ops;
        if (item.itemType == Browse.WEB_PAGE) {
            e.notify(Engine.SET_OPS, 0, HIDDEN, 0);
            return;
        } else if (photo) {
            ops = GOB_PLAY | GOB_PAUSE | GOB_STOP | GOB_PREV | GOB_NEXT;
        } else {
            ops = GOB_PLAY | GOB_PAUSE | GOB_STOP | GOB_PREV | GOB_NEXT | GOB_SET_VOLUME | GOB_MUTE
                    | (item.duration > 0 ? GOB_SET_POSITION : 0);
        }
        int state = photo ? (photoPaused ? PAUSED : PLAYING) : state() == 0 ? STOPPED : state();
        e.notify(Engine.SET_OPS, ops, state, playing() ? 1 : 0);
        if (!photo) {
            e.notify(Engine.SET_POS_DUR, e.intValue(Engine.AMP_POSITION), item.duration, item.duration > 0 ? 1 : 0);
            e.notify(Engine.SET_VOLUME_N, e.intValue(Engine.AMP_VOLUME), e.on(29) ? 1 : 0);
        }
    }

    // ---------------------------------------------------------------- periodic work (doProcessing)

    /**
     * Runs on the admin thread. What comes next is played on the main thread, because the local
     * player takes its own lock before it reports back to the engine.
     */
    void tick() {
        if (!versionChecked && e.strings.get(Engine.APP_VERSION) != null) {
            versionChecked = true;
            e.browse.mediaLists.checkVersionAndAds();
        }
        boolean next = false;
        if (item != null && item.itemType == Browse.PHOTO) {
            long interval = 1000L * Integer.parseInt(e.strings.getOrDefault(Engine.SLIDESHOW_INTERVAL, "5"));
            next = e.on(Engine.SLIDESHOW_ON) && !photoPaused && System.currentTimeMillis() - photoShownAt >= interval;
        } else if (item != null) {
            int state = state();
            next = lastState == PLAYING && state == STOPPED && !userStopped;
            lastState = state;
        }
        if (next) {
            Node ended = item;
            photoShownAt = Long.MAX_VALUE;
            e.ints.put(Engine.AMP_POSITION, 0);
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (Engine.class) {
                    if (item == ended) {
                        step(1, true);
                    }
                }
            });
        }
        if (polling) {
            status();  // as polling a device reports it: the whole status, so a screen that hid it (ad page) gets it back
        }
    }

    /** A play request of a remote control point (Sharing): the item that the local player is about to play. */
    Node remote(String url, String mime) {
        Node n = new Node(Node.Kind.ITEM, url.substring(url.lastIndexOf('/') + 1));
        n.url = url;
        n.mime = mime;
        n.itemType = mime == null || mime.startsWith("audio/") ? Browse.MUSIC
                : mime.startsWith("video/") ? Browse.MOVIE : mime.startsWith("image/") ? Browse.PHOTO : Browse.MUSIC;
        newItem(n);
        playList = new ArrayList<>();
        playList.add(n);
        playIndex = 0;
        userStopped = false;
        lastState = 0;
        e.browse.played(n);
        status();
        return n;
    }
}
