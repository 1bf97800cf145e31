/*
 * Stand-in for the native engine "native-lib" (not the engine itself). stubs/native/native-lib.c
 * hands each native method of GizmootMgr to the static method of the same name here. It keeps the
 * values and the notification queue, names its lists, asks LocalMediaSystem and LocalMediaPlayer
 * through GizmootMgr's callbacks and downloads through READ_URL. Every entry point holds the
 * class lock, so calls from the admin thread, the UI thread and query threads are serialised.
 * Before create (and after destroy) calls are answered with empty values.
 */
package com.jalleza.gizmootlib.engine;

import com.jalleza.gizmootlib.GizmootMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public final class Engine {
    // value types (GizmootMgr's E_GVT_*)
    static final int APP_VERSION = 7, LOCAL_DEVICE_NAME = 9, SEARCH_NAME = 11, LOADING_NAME = 12,
            EXTRA_INTERNET_LIST_NAME = 13, EXTRA_FEED_NAME = 14, MUSIC_NAME = 15, PHOTOS_NAME = 16,
            PODCASTS_NAME = 17, RADIO_NAME = 18, TV_NAME = 19, VIDEOS_NAME = 20, WEB_PAGES_NAME = 21,
            ARTIST_NAME = 22, ALBUM_NAME = 23;
    static final int LOOP_ON = 24, SHUFFLE_ON = 25, PLAY_QUEUE_ON = 26, SLIDESHOW_ON = 27, SLIDESHOW_INTERVAL = 28,
            SHARE_PHOTOS_ON = 30, SHARE_MUSIC_ON = 31, SHARE_PLAYER_ON = 34, SHOW_ADS_ON = 36,
            LANG_FILTER_ON = 38, LANG_ON = 39, LANG_NAME = 40, GENRE_FILTER_ON = 41, GENRE_ON = 42, GENRE_NAME = 43,
            DEV_ALIASES_ON = 44, DEV_ALIAS = 45, REMEMBER_DEVICES_ON = 46, ALWAYS_SELECT_DEVICE = 47,
            DEVICE_NAME = 48, BROWSE_TREE_LEVEL = 54, AMP_STATE = 67, AMP_POSITION = 68, AMP_VOLUME = 69,
            AMP_MUTE = 70, QUERY_ITEM_ATTR = 71, EXTRA_MEDIA_LIST_ON = 72, EXTRA_MEDIA_LIST_URL = 73,
            EXTRA_FEED_ON = 74, EXTRA_FEED_URL = 75, DIAG_CATEGORY = 76, DIAG_TYPE = 77, FAV_FOLDER = 78,
            SEARCH_VALUE = 79, SEARCH_MOVIE_VALUE = 84, IMAGE_CACHE_SIZE = 85, URL_IS_LOCAL = 86,
            MEDIA_FILE = 87, MEDIA_FILE_ID = 88, AD_BANNER_SIZE = 90, AD_SIZE = 91, AD_URL = 92, FILE = 93,
            SAVE_VALUES = 94;
    // operations (E_GVOT_*)
    static final int ADD = 1, DELETE = 2, UP = 3, SELECT = 4, SEARCH = 5, QUERY = 6, PLAY = 7, PAUSE = 8,
            STOP = 9, PREV = 10, NEXT = 11, SET_POSITION = 12, SET_VOLUME = 13, MUTE = 14, POLL_STATUS = 15,
            FETCH = 16, PLAY_WEB_PAGE_URL = 17;
    // notifications (E_GNT_*)
    static final int DIAG_MSG = 2, NETWORK_CONN = 3, BROWSE_LIST_CHANGED = 4, BROWSE_TITLE_CHANGED = 5,
            SELECT_DEVICE = 6, DEVICE_LIST_CHANGED = 7, CONTROL_DEVICE_CHANGED = 8, NO_CONTROL_DEVICE = 9,
            DEVICE_CANNOT_PLAY_ITEM = 10, SHOW_CONTROL = 11, SET_POS_DUR = 12, SET_TEXT = 13, SET_VOLUME_N = 14,
            SET_OPS = 15, SET_ARTWORK = 16, SET_WEB_PAGE = 17, ADD_TO_FAVORITES = 18, BROWSE_QUERY = 20,
            DEVICE_OPERATION = 21, SHOW_SEARCH = 22, MEDIA_FILE_DOWNLOADED = 23, AD_AVAILABLE = 24, READ_URL = 29,
            ADD_ITEM_TO_PLAY_QUEUE = 36, APP_VERSION_TOO_OLD = 37;
    static final int RC_OK = 0, RC_ERROR = 1, RC_BUSY = 2, RC_NOT_SUPPORTED = 3;
    static final String LOCAL_URL = "local:";
    static final int DOWNLOAD_SECONDS = 15;

    static final List<String> DIAG_TYPES = Arrays.asList("Error", "Warning", "Info");
    static final List<String> DIAG_CATEGORIES = Arrays.asList("Application", "Browse", "Devices", "Downloads", "Sharing");
    static final int CAT_APP = 0, CAT_BROWSE = 1, CAT_DEVICES = 2, CAT_DOWNLOADS = 3, CAT_SHARING = 4;

    private static Engine engine;

    final GizmootMgr mgr;
    final Map<String, String> config = new HashMap<>();
    final Map<String, Boolean> flags = new HashMap<>();
    final File valuesFile;
    final Map<Integer, Integer> ints = new HashMap<>();
    final Map<Integer, String> strings = new HashMap<>();
    final Map<Integer, List<String>> history = new HashMap<>();
    final Map<String, Boolean> switches = new HashMap<>();   // "39:english", "76:Browse", ...
    final Map<String, String> aliases = new HashMap<>();
    final ArrayDeque<Notification> notifications = new ArrayDeque<>();
    final Map<String, List<Consumer<byte[]>>> downloads = new LinkedHashMap<>();
    final Browse browse;
    final Playback playback;
    Sharing sharing;
    boolean suspended;
    String ipAddress;

    static final class Notification {
        final int type;
        final int[] ints = new int[5];
        final byte[][] values = new byte[2][];

        Notification(int type) {
            this.type = type;
        }
    }

    private Engine(GizmootMgr mgr, String cacheDir) {
        this.mgr = mgr;
        valuesFile = new File(cacheDir, "engine_values.properties");
        browse = new Browse(this);
        playback = new Playback(this);
    }

    // ---------------------------------------------------------------- helpers

    static String str(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    boolean flag(String name) {
        return flags.getOrDefault(name, false);
    }

    int intValue(int type) {
        return ints.getOrDefault(type, 0);
    }

    boolean on(int type) {
        return intValue(type) != 0;
    }

    Notification notify(int type, int... intValues) {
        Notification n = new Notification(type);
        System.arraycopy(intValues, 0, n.ints, 0, Math.min(intValues.length, n.ints.length));
        notifications.add(n);
        return n;
    }

    void notify(int type, String value0, int... intValues) {
        notify(type, intValues).values[0] = bytes(value0);
    }

    void log(int type, int category, String text) {
        if (flag("diag") && type >= 1 && type <= DIAG_TYPES.size()
                && switches.getOrDefault(DIAG_TYPE + ":" + DIAG_TYPES.get(type - 1), true)
                && switches.getOrDefault(DIAG_CATEGORY + ":" + DIAG_CATEGORIES.get(category), true)) {
            notify(DIAG_MSG, DIAG_TYPES.get(type - 1) + " [" + DIAG_CATEGORIES.get(category) + "] " + text);
        }
    }

    /** Asks GizmootMgr to download the URL (READ_URL); the bytes come back as FILE, null on failure. */
    void download(String url, Consumer<byte[]> done) {
        List<Consumer<byte[]>> waiting = downloads.get(url);
        if (waiting != null) {
            waiting.add(done);
            return;
        }
        downloads.put(url, new ArrayList<>(List.of(done)));
        notify(READ_URL, url, 0, DOWNLOAD_SECONDS);
    }

    private void fileArrived(String url, byte[] data, int length) {
        List<Consumer<byte[]>> waiting = downloads.remove(url);
        byte[] content = data == null ? null : Arrays.copyOf(data, length);
        if (content == null) {
            log(1, CAT_DOWNLOADS, "Download of '" + url + "' failed");
        }
        if (waiting != null) {
            for (Consumer<byte[]> c : waiting) {
                c.accept(content);
            }
        }
    }

    // ---------------------------------------------------------------- persistence (SAVE_VALUES)

    private static final int[] SAVED_INTS = {LOOP_ON, SHUFFLE_ON, PLAY_QUEUE_ON, SLIDESHOW_ON, 29, SHARE_PHOTOS_ON,
            SHARE_MUSIC_ON, 32, 33, SHARE_PLAYER_ON, 35, SHOW_ADS_ON, 37, LANG_FILTER_ON, GENRE_FILTER_ON,
            DEV_ALIASES_ON, REMEMBER_DEVICES_ON, ALWAYS_SELECT_DEVICE, EXTRA_MEDIA_LIST_ON, EXTRA_FEED_ON,
            IMAGE_CACHE_SIZE};
    private static final int[] SAVED_STRINGS = {SLIDESHOW_INTERVAL, EXTRA_MEDIA_LIST_URL, EXTRA_FEED_URL, FAV_FOLDER,
            79, 80, 81, 82, 83, 84};

    private void defaults() {
        for (int t : new int[] {SHARE_PHOTOS_ON, SHARE_MUSIC_ON, 32, 33, SHARE_PLAYER_ON, 35, 37, 29,
                REMEMBER_DEVICES_ON}) {
            ints.put(t, 1);
        }
        ints.put(SHOW_ADS_ON, flag("ads") ? 1 : 0);
        ints.put(IMAGE_CACHE_SIZE, 10);
        strings.put(SLIDESHOW_INTERVAL, "5");
    }

    private void load() {
        defaults();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(valuesFile)) {
            p.load(in);
        } catch (IOException e) {
            return;
        }
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key);
            String[] k = key.split("\\.", 2);
            switch (k[0]) {
                case "int": ints.put(Integer.parseInt(k[1]), Integer.parseInt(v)); break;
                case "string": strings.put(Integer.parseInt(k[1]), v); break;
                case "history": history.put(Integer.parseInt(k[1]), lines(v)); break;
                case "switch": switches.put(k[1], Boolean.parseBoolean(v)); break;
                case "alias": aliases.put(k[1], v); break;
                default: browse.load(k[0], k.length > 1 ? k[1] : "", lines(v)); break;
            }
        }
        playback.load(p.getProperty("device"));
    }

    private static List<String> lines(String v) {
        List<String> l = new ArrayList<>();
        for (String s : v.split("\n")) {
            if (!s.isEmpty()) {
                l.add(s);
            }
        }
        return l;
    }

    private void save() {
        Properties p = new Properties();
        for (int t : SAVED_INTS) {
            p.setProperty("int." + t, Integer.toString(intValue(t)));
        }
        for (int t : SAVED_STRINGS) {
            if (strings.get(t) != null) {
                p.setProperty("string." + t, strings.get(t));
            }
            if (history.containsKey(t)) {
                p.setProperty("history." + t, String.join("\n", history.get(t)));
            }
        }
        switches.forEach((k, v) -> p.setProperty("switch." + k, v.toString()));
        aliases.forEach((k, v) -> p.setProperty("alias." + k, v));
        browse.save(p);
        if (playback.rememberedDevice() != null) {
            p.setProperty("device", playback.rememberedDevice());
        }
        try (OutputStream out = new FileOutputStream(valuesFile)) {
            p.store(out, "values of the stand-in engine");
        } catch (IOException e) {
            log(1, CAT_APP, "Cannot save values: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- string values with history

    private List<String> history(int type) {
        return history.computeIfAbsent(type, t -> new ArrayList<>());
    }

    void remember(int type, String value) {
        strings.put(type, value);
        List<String> h = history(type);
        h.remove(value);
        h.add(0, value);
    }

    private static boolean validString(int type, String v) {
        if (v == null || v.trim().isEmpty()) {
            return false;
        }
        if (type == SLIDESHOW_INTERVAL) {
            try {
                int seconds = Integer.parseInt(v.trim());
                return seconds >= 1 && seconds <= 3600;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (type == EXTRA_MEDIA_LIST_URL || type == EXTRA_FEED_URL) {
            return v.startsWith("http://") || v.startsWith("https://");
        }
        return true;
    }

    private static boolean hasHistory(int type) {
        return type == SLIDESHOW_INTERVAL || type == EXTRA_MEDIA_LIST_URL || type == EXTRA_FEED_URL
                || type == FAV_FOLDER || (type >= SEARCH_VALUE && type <= SEARCH_MOVIE_VALUE);
    }

    // ---------------------------------------------------------------- the native methods

    public static synchronized int create(GizmootMgr mgr, byte[] ourAppName, byte[] versionFile, byte[] ourAppLocale,
            byte[] cacheDir, byte[] resDir, byte[] tmpDir, byte[] appCompanyName, byte[] playerType, int uddbOn,
            byte[] uddbUrl, int dialOn, byte[] dialDbUrl, int diagOn, int adsOn, byte[] adsXmlUrl,
            int internetMediaListOn, byte[] internetMediaListName, byte[] internetMediaListDesc,
            byte[] internetMediaListUrl, int extraInternetMediaListOn, byte[] extraInternetMediaListUrl, int feedOn,
            byte[] feedName, byte[] feedDesc, byte[] feedUrl, int extraFeedOn, byte[] extraFeedUrl,
            byte[] localMediaListName, byte[] localMediaListDesc, int localMediaPlayerOn, byte[] localMediaPlayerName,
            int recentOn, byte[] recentName, byte[] recentDesc, int favOn, byte[] favName, byte[] favDesc,
            int playQueueOn, byte[] playQueueName, byte[] playQueueDesc, int playPhoto, int playRadio, int playTv,
            int playVideo, int playWebPage, int localMusic, int localPhotos, int mediaSharingOn, int playerSharingOn,
            int upnpavMr, int didlLite, int langFilterOn, int genreFilterOn) {
        if (engine != null) {
            return RC_ERROR;
        }
        if (cacheDir == null) {
            return RC_ERROR;
        }
        Engine e = new Engine(mgr, str(cacheDir));
        String[][] texts = {{"appName", str(ourAppName)}, {"versionFile", str(versionFile)},
                {"resDir", str(resDir)}, {"adsUrl", str(adsXmlUrl)},
                {"internetListName", str(internetMediaListName)}, {"internetListDesc", str(internetMediaListDesc)},
                {"internetListUrl", str(internetMediaListUrl)}, {"extraInternetListUrl", str(extraInternetMediaListUrl)},
                {"feedName", str(feedName)}, {"feedDesc", str(feedDesc)}, {"feedUrl", str(feedUrl)},
                {"extraFeedUrl", str(extraFeedUrl)}, {"libraryName", str(localMediaListName)},
                {"libraryDesc", str(localMediaListDesc)}, {"playerName", str(localMediaPlayerName)},
                {"recentName", str(recentName)}, {"recentDesc", str(recentDesc)}, {"favName", str(favName)},
                {"favDesc", str(favDesc)}, {"queueName", str(playQueueName)}, {"queueDesc", str(playQueueDesc)}};
        for (String[] t : texts) {
            if (t[1] != null) {
                e.config.put(t[0], t[1]);
            }
        }
        Object[][] onOff = {{"diag", diagOn}, {"ads", adsOn}, {"internetList", internetMediaListOn},
                {"extraInternetList", extraInternetMediaListOn}, {"feed", feedOn}, {"extraFeed", extraFeedOn},
                {"player", localMediaPlayerOn}, {"recent", recentOn}, {"favorites", favOn}, {"queue", playQueueOn},
                {"playPhoto", playPhoto}, {"playRadio", playRadio}, {"playTv", playTv}, {"playVideo", playVideo},
                {"playWebPage", playWebPage}, {"music", localMusic}, {"photos", localPhotos},
                {"mediaSharing", mediaSharingOn}, {"playerSharing", playerSharingOn},
                {"langFilter", langFilterOn}, {"genreFilter", genreFilterOn}};
        for (Object[] f : onOff) {
            e.flags.put((String) f[0], (Integer) f[1] != 0);
        }
        e.load();
        engine = e;
        e.log(3, CAT_APP, "Engine created");
        e.browse.build();
        e.notify(DEVICE_LIST_CHANGED, (String) null, 0, 0);
        if (e.flag("mediaSharing") || e.flag("playerSharing")) {
            e.sharing = Sharing.start(e);
        }
        return RC_OK;
    }

    public static synchronized int destroy(GizmootMgr mgr) {
        if (engine != null) {
            engine.playback.destroy();
            if (engine.sharing != null) {
                engine.sharing.stop();
            }
            engine = null;
        }
        return RC_OK;
    }

    public static synchronized void suspend(GizmootMgr mgr) {
        if (engine != null) {
            engine.suspended = true;
        }
    }

    public static synchronized void resume(GizmootMgr mgr) {
        if (engine != null) {
            engine.suspended = false;
        }
    }

    public static synchronized boolean suspended(GizmootMgr mgr) {
        return engine != null && engine.suspended;
    }

    public static synchronized void doProcessing(GizmootMgr mgr) {
        if (engine != null && !engine.suspended) {
            engine.playback.tick();
        }
    }

    public static synchronized void diag(GizmootMgr mgr, int diagType, byte[] diagFormat, byte[] arg) {
        if (engine != null && diagFormat != null) {
            String format = str(diagFormat);
            int at = format.indexOf("%s");
            String a = arg == null ? "" : str(arg);
            engine.log(diagType, CAT_APP, at < 0 ? format : format.substring(0, at) + a + format.substring(at + 2));
        }
    }

    public static synchronized void networkConnectionNotification(GizmootMgr mgr, int connectionType, byte[] SSID,
            byte[] IPAddress, byte[] Netmask, boolean DNS) {
        if (engine != null) {
            // a lost connection (no address) is no change of address; the next address is compared
            // with the last one known
            String ip = str(IPAddress);
            boolean known = ip != null && !ip.isEmpty();
            boolean changed = known && engine.ipAddress != null && !engine.ipAddress.equals(ip);
            if (known) {
                engine.ipAddress = ip;
            }
            engine.log(3, CAT_DEVICES, "Network connection type " + connectionType + ", IP address " + ip);
            engine.notify(NETWORK_CONN, changed ? 1 : 0, connectionType);
        }
    }

    public static synchronized int getNumberOfNotifications(GizmootMgr mgr) {
        return engine == null ? 0 : engine.notifications.size();
    }

    private static Notification head() {
        return engine == null ? null : engine.notifications.peek();
    }

    public static synchronized int getNextNotificationType(GizmootMgr mgr) {
        Notification n = head();
        return n == null ? 0 : n.type;
    }

    public static synchronized int getNextNotificationIntValue(GizmootMgr mgr, int valueNr) {
        Notification n = head();
        return n == null || valueNr < 0 || valueNr >= n.ints.length ? 0 : n.ints[valueNr];
    }

    public static synchronized byte[] getNextNotificationValue(GizmootMgr mgr, int valueNr) {
        Notification n = head();
        return n == null || valueNr < 0 || valueNr >= n.values.length ? null : n.values[valueNr];
    }

    public static synchronized void deleteNotification(GizmootMgr mgr) {
        if (engine != null) {
            engine.notifications.poll();
        }
    }

    public static synchronized int setValue(GizmootMgr mgr, int valueType, byte[] strValue1, int intValue1,
            int intValue2, int intValue3) {
        return engine == null ? RC_ERROR : engine.set(valueType, str(strValue1), intValue1, intValue2, intValue3);
    }

    public static synchronized int getIntValue(GizmootMgr mgr, int valueType, byte[] searchFor, int index, int subIndex) {
        return engine == null ? 0 : engine.getInt(valueType, str(searchFor), index, subIndex);
    }

    public static synchronized byte[] getStringValue(GizmootMgr mgr, int valueType, byte[] searchFor, int index,
            int subIndex) {
        return engine == null ? null : bytes(engine.getString(valueType, str(searchFor), index, subIndex));
    }

    public static synchronized int getNumberOfValues(GizmootMgr mgr, int valueType, int intValue1, int intValue2) {
        return engine == null ? 0 : engine.count(valueType, intValue1);
    }

    public static synchronized int doOperationOnValue(GizmootMgr mgr, int valueType, int op, byte[] strValue1,
            byte[] strValue2, int intValue1, int intValue2, int intValue3, int intValue4, int intValue5, int intValue6) {
        if (engine == null) {
            return RC_ERROR;
        }
        int[] i = {intValue1, intValue2, intValue3, intValue4, intValue5, intValue6};
        return engine.operate(valueType, op, str(strValue1), strValue2, i);
    }

    // ---------------------------------------------------------------- values

    private int set(int type, String s, int i1, int i2, int i3) {
        switch (type) {
            case SAVE_VALUES:
                save();
                return RC_OK;
            case LANG_ON:
            case GENRE_ON:
            case DIAG_CATEGORY:
            case DIAG_TYPE: {
                String name = indexedName(type, i1);
                if (name == null) {
                    return RC_ERROR;
                }
                switches.put(type + ":" + name, i2 != 0);
                if (type == LANG_ON || type == GENRE_ON) {
                    browse.filtersChanged();
                }
                return RC_OK;
            }
            case DEV_ALIAS:
                return playback.setAlias(s, i2, i3);
            case IMAGE_CACHE_SIZE:
                try {
                    ints.put(type, Integer.parseInt(s.trim()));
                    return RC_OK;
                } catch (RuntimeException e) {
                    return RC_ERROR;
                }
            case AMP_STATE:
            case AMP_POSITION:
            case AMP_VOLUME:
            case AMP_MUTE:
                ints.put(type, i3);
                return RC_OK;
            case AD_BANNER_SIZE:
            case AD_SIZE:
                ints.put(type, i1);
                return RC_OK;
            default:
                break;
        }
        if (s != null || hasHistory(type)) {
            if (hasHistory(type)) {
                if (!validString(type, s)) {
                    return RC_ERROR;
                }
                remember(type, s.trim());
                if (type == EXTRA_MEDIA_LIST_URL || type == EXTRA_FEED_URL) {
                    browse.build();
                }
            } else {
                strings.put(type, s);
            }
            return RC_OK;
        }
        ints.put(type, i1);
        if (type == EXTRA_MEDIA_LIST_ON || type == EXTRA_FEED_ON) {
            browse.build();
        } else if (type == LANG_FILTER_ON || type == GENRE_FILTER_ON) {
            browse.filtersChanged();
        }
        return RC_OK;
    }

    String indexedName(int type, int index) {
        List<String> names = names(type);
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    private List<String> names(int type) {
        switch (type) {
            case LANG_ON:
            case LANG_NAME:
                return browse.languages();
            case GENRE_ON:
            case GENRE_NAME:
                return browse.genres();
            case DIAG_CATEGORY:
                return DIAG_CATEGORIES;
            case DIAG_TYPE:
                return DIAG_TYPES;
            default:
                return List.of();
        }
    }

    boolean switchOn(int type, String name) {
        return switches.getOrDefault(type + ":" + name, true);
    }

    private int getInt(int type, String search, int index, int sub) {
        switch (type) {
            case LANG_ON:
            case GENRE_ON:
            case DIAG_CATEGORY:
            case DIAG_TYPE: {
                String name = indexedName(type, index);
                return name != null && switchOn(type, name) ? 1 : 0;
            }
            case URL_IS_LOCAL:
                return search != null && search.startsWith(LOCAL_URL) ? 1 : 0;
            default:
                break;
        }
        if (type >= BROWSE_TREE_LEVEL && type <= 65) {
            return browse.getInt(type, index);
        }
        if (type >= DEVICE_NAME && type <= 53) {
            return playback.getInt(type, index, sub);
        }
        return intValue(type);
    }

    private String getString(int type, String search, int index, int sub) {
        switch (type) {
            case LANG_NAME:
            case GENRE_NAME:
            case DIAG_CATEGORY:
            case DIAG_TYPE:
                return indexedName(type, index);
            case MEDIA_FILE_ID:
                return search != null && search.startsWith(LOCAL_URL) ? search.substring(LOCAL_URL.length()) : null;
            case AD_URL:
                return strings.get(AD_URL);
            case DEV_ALIAS:
                return playback.alias(index, sub);
            default:
                break;
        }
        if (type >= BROWSE_TREE_LEVEL && type <= 65) {
            return browse.getString(type, index);
        }
        if (type >= DEVICE_NAME && type <= 53) {
            return playback.getString(type, index, sub);
        }
        if (hasHistory(type) && index >= 0) {
            List<String> h = history(type);
            return index < h.size() ? h.get(index) : null;
        }
        return strings.get(type);
    }

    private int count(int type, int i1) {
        switch (type) {
            case LANG_NAME:
            case GENRE_NAME:
            case DIAG_CATEGORY:
            case DIAG_TYPE:
                return names(type).size();
            case DEVICE_NAME:
                return playback.devices(i1).size();
            default:
                return hasHistory(type) ? history(type).size() : 0;
        }
    }

    private int operate(int type, int op, String s1, byte[] s2, int[] i) {
        switch (type) {
            case BROWSE_TREE_LEVEL:
                return browse.operate(op, i);
            case QUERY_ITEM_ATTR:
                return browse.queryAnswer(op, s1, str(s2), i);
            case DEVICE_NAME:
                return playback.operate(op, s1, str(s2), i);
            case FAV_FOLDER:
                return op == ADD ? browse.addToFavorites(s1) : deleteHistory(type, op, i[0]);
            case FILE:
                if (op == ADD && s1 != null) {
                    fileArrived(s1, s2, i[1]);
                    return RC_OK;
                }
                return RC_ERROR;
            case MEDIA_FILE:
                if (op == FETCH) {
                    return fetch(s1, i[4]);
                }
                return op == ADD && sharing != null ? sharing.chunk(s1, s2, i[1]) : RC_ERROR;
            default:
                return deleteHistory(type, op, i[0]);
        }
    }

    private int deleteHistory(int type, int op, int index) {
        if (op == DELETE && hasHistory(type) && index >= 0 && index < history(type).size()) {
            history(type).remove(index);
            return RC_OK;
        }
        return RC_ERROR;
    }

    /** FETCH: a remote image is downloaded and handed on as MEDIA_FILE_DOWNLOADED of that media type. */
    private int fetch(String url, int mediaType) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return RC_ERROR;
        }
        if (downloads.containsKey(url)) {
            return RC_BUSY;
        }
        download(url, data -> {
            Notification n = notify(MEDIA_FILE_DOWNLOADED, 0, 0, 0, 0, mediaType);
            n.values[0] = bytes(url);
            n.values[1] = data;
            if (data != null) {
                playback.status();
            }
        });
        return RC_OK;
    }
}
