/*
 * Connects Android screens to a native media library through one shared instance. That instance
 * loads the library, passes settings and user actions to it as numbered value types, and turns the
 * native notification queue into calls on screen delegates. After getMgr builds it, two one-second
 * loops drive it. A low-priority admin thread creates the native side once the network state is
 * known and resources resolve, runs its processing, and suspends and destroys it when no screen
 * remains. A main-looper handler forwards network changes, creates the local player and media
 * system, and drains the notification queue. Screens must report every resume and pause through
 * activityNotification, which counts them, keeps the current activity and starts or stops the
 * admin loop.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Manages the native Gizmoot Android library.
 */
public class GizmootMgr implements NetworkDelegate {

    /**
     * Both loops started by startAdmin tick at this period. The admin thread subtracts its own
     * work time, so 300 ms of work is followed by a 700 ms sleep. Work of 990 ms or more is
     * followed by no sleep, because sleepMillisec ignores 10 ms or less.
     */
    private static final int AT_PERIOD_MS = 1000;  ///< Period of the admin thread and UI timer in milliseconds

    /**
     * Each operation bit is a different bit, so several can share one ops mask. controlDoOperation
     * acts only on the first set bit, in the order PLAY, PAUSE, STOP, PREV, NEXT, SET_POSITION,
     * SET_VOLUME, MUTE. AMPDoOperation tests GOB_PLAY alone.
     */
    protected static final int GOB_NONE = 0;  ///< Gizmoot Operation Bit None
    static final int GOB_PLAY = 0x01;  ///< Gizmoot Operation Bit Play
    static final int GOB_PAUSE = 0x02;  ///< Gizmoot Operation Bit Pause
    static final int GOB_STOP = 0x04;   ///< Gizmoot Operation Bit Stop
    static final int GOB_PREV = 0x08;   ///< Gizmoot Operation Bit Previous
    static final int GOB_NEXT = 0x10;   ///< Gizmoot Operation Bit Next
    static final int GOB_SET_POSITION = 0x20;   ///< Gizmoot Operation Bit Set Position
    static final int GOB_SET_VOLUME = 0x40; ///< Gizmoot Operation Bit Set Volume
    static final int GOB_MUTE = 0x80;   ///< Gizmoot Operation Bit Mute

    /**
     * Screen IDs are passed to activityNotification. A pause of the browse, control, settings,
     * select-device or diagnostic-message screen clears that screen's delegate. A resume of the
     * browse screen replays a browse-list change that was held back.
     */
    static final int BROWSE_SCREEN_ID = 1;  ///< ID of browse screen
    static final int CONTROL_SCREEN_ID = 2; ///< ID of control screen
    static final int SETTINGS_SCREEN_ID = 3;    ///< ID of settings screen
    static final int LANG_SETTINGS_SCREEN_ID = 4;   ///< ID of language settings screen
    static final int GENRE_SETTINGS_SCREEN_ID = 5;  ///< ID of genre settings screen
    static final int DIAG_SETTINGS_SCREEN_ID = 6;   ///< ID of diagnostic settings screen
    static final int DIAG_MSG_SCREEN_ID = 7;   ///< ID of diagnostic message screen
    static final int SELECT_DEV_SCREEN_ID = 8;  ///< ID of select device screen
    static final int VALUE_SCREEN_ID = 9;       ///< ID of value screen
    static final long DOUBLE_CLICK_INTERVAL_MS = 250;   ///< Double click interval in milliseconds

    static final int E_GDS_PLAYING = 1; ///< Device play state playing
    static final int E_GDS_PAUSED = 2;  ///< Device play state paused
    static final int E_GDS_STOPPED = 3; ///< Device play state stopped

    /**
     * Device types are compared by the AMS and AMP methods near the end of this class. Queries and
     * reads are served only for E_GMDT_LOCAL_MEDIA, and playback only for E_GMDT_LOCAL_PLAYER.
     */
    static final int E_GMDT_NONE = 0;   ///< Media Device Type None
    static final int E_GMDT_LOCAL_MEDIA = 1;    ///< Media Device Type Local Media
    static final int E_GMDT_LOCAL_PLAYER = 2;   ///< Media Device Type Local Player
    static final int E_GMDT_CHROMECAST = 3; ///< Media Device Type Chromecast

    static final int E_GIAT_ITEM_TYPE = 1;  ///< Gizmoot item attribute Item Type
    static final int E_GIAT_MIME_TYPE = 2;  ///< Gizmoot item attribute Mime Type
    static final int E_GIAT_ID = 3; ///< Gizmoot item attribute ID
    static final int E_GIAT_NAME = 4;   ///< Gizmoot item attribute Name
    static final int E_GIAT_DESCRIPTION = 5;    ///< Gizmoot item attribute Description
    static final int E_GIAT_ARTIST = 6; ///< Gizmoot item attribute Artist
    static final int E_GIAT_ARTWORK_MIME_TYPE = 7;  ///< Gizmoot item attribute Artwork Mime Type
    static final int E_GIAT_DURATION = 8;   ///< Gizmoot item attribute Duration

    /**
     * Media types decide where downloads go: PHOTO and MUSIC_COVER_ART go to the image cache, and
     * AD_BANNER is decoded into adBannerImage. AMSRead accepts PHOTO, MUSIC_COVER_ART and MUSIC.
     */
    static final int E_GMT_NONE = 0;    ///< Media Type None
    static final int E_GMT_PHOTO = 1;   ///< Media Type Photo
    static final int E_GMT_MUSIC_COVER_ART = 2; ///< Media Type Music Cover Art
    private static final int E_GMT_AD_BANNER = 3;    ///< Media Type Ad Banner
    static final int E_GMT_MUSIC = 4;   ///< Media Type Music
    static final int E_GMT_RADIO_STATION = 5;   ///< Media Type Radio Station
    static final int E_GMT_PODCAST = 6; ///< Media Type Podcast
    static final int E_GMT_MOVIE = 7;   ///< Media Type Movie
    static final int E_GMT_TV_STATION = 8;  ///< Media Type TV Station
    static final int E_GMT_VODCAST = 9; ///< Media Type Vodcast
    static final int E_GMT_WEB_PAGE = 10;   ///< Media Type Web Page

    /**
     * Operation codes are passed as the second argument of doOperationOnValue. The value type in
     * the first argument says what the operation applies to, as with UP and SELECT on
     * E_GVT_BROWSE_TREE_LEVEL or PLAY on E_GVT_DEVICE_NAME.
     */
    private static final int E_GVOT_NONE = 0;   ///< Media Value Operation Type None
    static final int E_GVOT_ADD = 1;    ///< Media Value Operation Type Add
    private static final int E_GVOT_DELETE = 2; ///< Media Value Operation Type Delete
    private static final int E_GVOT_UP = 3; ///< Media Value Operation Type Up
    private static final int E_GVOT_SELECT = 4; ///< Media Value Operation Type Select
    private static final int E_GVOT_SEARCH = 5; ///< Media Value Operation Type Search
    static final int E_GVOT_QUERY = 6;  ///< Media Value Operation Type Query
    private static final int E_GVOT_PLAY = 7;   ///< Media Value Operation Type Play
    private static final int E_GVOT_PAUSE = 8;  ///< Media Value Operation Type Pause
    private static final int E_GVOT_STOP = 9;   ///< Media Value Operation Type Stop
    private static final int E_GVOT_PREV = 10;  ///< Media Value Operation Type Prev
    private static final int E_GVOT_NEXT = 11;  ///< Media Value Operation Type Next
    private static final int E_GVOT_SET_POSITION = 12;  ///< Media Value Operation Type Set Position
    private static final int E_GVOT_SET_VOLUME_LEVEL = 13;  ///< Media Value Operation Type Set Volume Level
    private static final int E_GVOT_MUTE = 14;   ///< Media Value Operation Type Mute
    private static final int E_GVOT_POLL_STATUS = 15;   ///< Media Value Operation Type Poll Status
    private static final int E_GVOT_FETCH = 16;   ///< Media Value Operation Type Fetch
    private static final int E_GVOT_PLAY_WEB_PAGE_URL = 17; ///< Media Value Operation Type Play Web Page URL

    /**
     * Selection types reach the native calls as the subIndex of getters or as intValue2 of device
     * operations. AMPDoOperation selects within E_GVST_CONTROLLABLE, and the control-device
     * notification asks about translation with E_GVST_ANY.
     */
    static final int E_GVST_ANY = 0;    ///< Media Value Selection Type Any
    static final int E_GVST_URL_PLAYER = 1; ///< Media Value Selection Type URL Player
    static final int E_GVST_CONTROLLABLE = 2;   ///< Media Value Selection Type Controllable
    static final int E_GVST_ALIAS = 3; ///< Media Value Selection Type Alias
    static final int E_GVST_ITEM_INDEX = 4; ///< Media Value Selection Type Item Index

    static final int E_GIT_NONE = 0;    ///< Item Type None
    static final int E_GIT_PHOTO = 1;   ///< Item Type Photo
    static final int E_GIT_MUSIC = 2;   ///< Item Type Music
    static final int E_GIT_MOVIE = 3;   ///< Item Type Movie
    static final int E_GIT_RADIO = 4;   ///< Item Type Radio
    static final int E_GIT_TV = 5; ///< Item Type TV
    static final int E_GIT_PODCAST = 6; ///< Item Type Podcast
    static final int E_GIT_VODCAST = 7; ///< Item Type Vodcast
    static final int E_GIT_WEB_PAGE = 8; ///< Item Type Web Page
    static final int E_GIT_ALL_ARTISTS = 9; ///< Item Type All Artists
    static final int E_GIT_ALL_MUSIC_ALBUMS = 10; ///< Item Type All Music Albums
    static final int E_GIT_ALL_PHOTO_ALBUMS = 11; ///< Item Type All Photo Albums
    static final int E_GIT_ALL_SONGS = 12; ///< Item Type All Songs
    static final int E_GIT_ALL_MUSIC_GENRES = 13; ///< Item Type All Music Genres
	static final int E_GIT_ALL_PLAYLISTS = 14; ///< Item Type All Playlists
	static final int E_GIT_SEARCH_MUSIC_ARTIST = 15; ///< Item Type Search Music Artist
	static final int E_GIT_SEARCH_MUSIC_ALBUM = 16; ///< Item Type Search Music Album
	static final int E_GIT_SEARCH_MUSIC_SONG = 17; ///< Item Type Search Music Song

    /**
     * Set once by getMgr and never reset here, so every later getMgr call returns this same object
     * whatever activity it passes.
     */
    private static GizmootMgr mgr;  ///< Singleton instance of Gizmoot Manager
    /**
     * Created by the first getImageForURL call. Until then, photos and cover art arriving in
     * MEDIA_FILE_DOWNLOADED notifications are dropped.
     */
    private static ImageCache imageCache;   ///< The image cache
    /**
     * Both local objects are created by UIProcessing only after the first network notification has
     * been sent. Stopping the admin loop cleans the player up but keeps both references, so they
     * are reused after a restart.
     */
    static GizmootMediaSystemDelegate localMediaSystem;    ///< The Local Media System
    static GizmootPlayerDelegate localMediaPlayer;    ///< The Local Media Player
    /**
     * Built by getMgr right after the singleton, with the singleton as its delegate. UIProcessing
     * and the IP getters read its connection type, SSID, addresses and DNS flag.
     */
    static NetworkMgr networkMgr;    ///< The Network Manager

    /**
     * The state of the admin timer.
     */
    public static enum eAdminState
    {
        E_AS_STOPPED,   ///< Admin timer stopped
        E_AS_RUNNING,   ///< Admin timer running
        /**
         * Set by stopAdmin from RUNNING. The next admin tick suspends the native side and moves to
         * STOPPING, and the tick after that destroys it and reaches STOPPED. A pending start sends
         * either state back to RUNNING.
         */
        E_AS_MUST_STOP, ///< Admin timer must be stopped
        E_AS_STOPPING   ///< Admin timer is stopping
    }

    /**
     * Result codes from the native calls. Callers here treat only E_RC_OK as success, except
     * fetchImageForURL, which also accepts E_RC_BUSY.
     */
    static final int E_RC_OK = 0;    /**< OK */
    public static final int E_RC_ERROR = 1; /**< General Error */
    public static final int E_RC_BUSY = 2;  /**< The device is busy */
    public static final int E_RC_NOT_SUPPORTED = 3; /**< The device does not support the operation */
    public static final int E_RC_NOT_ALLOWED = 4;   /**< The operation is not allowed */
    public static final int E_RC_NOT_INSTALLED = 5; /**< The device is not installed */
    public static final int E_RC_TIMEOUT = 6;   /**< The device timeout occurred */
    public static final int E_RC_CANNOT_CREATE_DB = 7;   /**< Cannot create radio station database */

    /**
     * Connection types sent to networkConnectionNotification. UIProcessing maps the network
     * manager's enum onto them and treats anything but WiFi and WAN as NONE.
     */
    private static final int E_NCT_NONE = 0;    /**< Network connection type is not connected */
    private static final int E_NCT_WIFI = 1;    /**< Network connection type is WiFi */
    private static final int E_NCT_WAN = 2; /**< Network connection type is WAN */

    /**
     * Severities passed as the first argument of logDiag.
     */
    public static final int E_GDT_ERROR = 1;    /**< Error Diagnostic type */
	public static final int E_GDT_WARNING = 2;  /**< Warning Diagnostic type */
	public static final int E_GDT_INFO = 3; /**< Info Diagnostic type */

    /**
     * Value-type keys are passed unchanged as the first argument of getIntValue, getStringValue,
     * setValue, getNumberOfValues and doOperationOnValue. They are declared out of numeric order,
     * so check a new number against all of them before adding it.
     */
    private static final int E_GVT_NONE = 0;    /**< Value type is None */
    private static final int E_GVT_EXTRA_INTERNET_LIST_NAME = 13;   /**< Value type is Extra Internet List Name */
    private static final int E_GVT_EXTRA_FEED_NAME = 14; /**< Value type is Extra Feed Name */
    private static final int E_GVT_LOADING_NAME = 12;   /**< Value type is Loading Name */
    private static final int E_GVT_SEARCH_NAME = 11; /**< Value type is Search Name */
    private static final int E_GVT_LOCAL_DEVICE_LANG = 10; /**< Value type is Local Device Language */
    private static final int E_GVT_LOCAL_DEVICE_NAME = 9; /**< Value type is Local Device Name */
    private static final int E_GVT_APP_MANUFACTURER = 8;    /**< Value type is App Manufacturer */
    private static final int E_GVT_APP_VERSION = 7;   /**< Value type is App Version */
    static final int E_GVT_SLIDESHOW_INTERVAL = 28;   /**< Value type is Slideshow Interval */
    static final int E_GVT_AMP_STATE = 67;  /**< Value type is Amp State */
    static final int E_GVT_AMP_POSITION = 68;   /**< Value type is Amp Position */
    static final int E_GVT_AMP_VOLUME_LEVEL = 69;   /**< Value type is Amp Volume Level */
    static final int E_GVT_AMP_MUTE = 70;   /**< Value type is Amp Mute */
    static final int E_GVT_QUERY_ITEM_ATTR = 71;   /**< Value type is Query Item Attribute */
    private static final int E_GVT_EXTRA_MEDIA_LIST_ON = 72;   /**< Value type is Extra Media List On */
    static final int E_GVT_EXTRA_MEDIA_LIST_URL = 73;   /**< Value type is Extra List URL */
    private static final int E_GVT_EXTRA_FEED_ON = 74;   /**< Value type is Extra Feed On */
    static final int E_GVT_EXTRA_FEED_URL = 75;   /**< Value type is Extra Feed URL */
    static final int E_GVT_AMS_LOCK = 66;   /**< Value type is AMS Lock */
    static final int E_GVT_SEARCH_PHOTO_ALBUM_VALUE = 80;   /**< Value type is Search Photo Album Value */
    static final int E_GVT_SEARCH_MUSIC_SONG_VALUE = 81;   /**< Value type is Search Music Song Value */
    static final int E_GVT_SEARCH_MUSIC_ARTIST_VALUE = 82;   /**< Value type is Search Music Artist Value */
    static final int E_GVT_SEARCH_MUSIC_ALBUM_VALUE = 83;   /**< Value type is Search Music Album Value */
    static final int E_GVT_SEARCH_VALUE = 79;   /**< Value type is Search Value */
    static final int E_GVT_SEARCH_MOVIE_VALUE = 84;   /**< Value type is Search Movie Value */
    private static final int E_GVT_MUSIC_NAME = 15;   /**< Value type is Music Name */
    private static final int E_GVT_PHOTOS_NAME = 16;   /**< Value type is Photos Name */
    private static final int E_GVT_PODCASTS_NAME = 17;   /**< Value type is Podcasts Name */
    private static final int E_GVT_RADIO_NAME = 18;   /**< Value type is Radio Name */
    private static final int E_GVT_TV_NAME = 19;   /**< Value type is TV Name */
    private static final int E_GVT_VIDEOS_NAME = 20;   /**< Value type is Videos Name */
    private static final int E_GVT_WEB_PAGES_NAME = 21;   /**< Value type is Web Pages Name */
    private static final int E_GVT_ARTIST_NAME = 22;   /**< Value type is Artist Name */
    private static final int E_GVT_ALBUM_NAME = 23;   /**< Value type is Album Name */
    private static final int E_GVT_IMAGE_CACHE_SIZE = 85;   /**< Value type is Image Cache Size */
    private static final int E_GVT_LOOP_ON = 24;   /**< Value type is Loop On */
    private static final int E_GVT_SHUFFLE_ON = 25;   /**< Value type is Shuffle On */
    private static final int E_GVT_PLAY_QUEUE_ON = 26;   /**< Value type is Play Queue On */
    private static final int E_GVT_SLIDESHOW_ON = 27;   /**< Value type is Slideshow On */
    private static final int E_GVT_CONTROL_VOLUME_ON = 29;   /**< Value type is Control Volume On */
    private static final int E_GVT_SHARE_PHOTOS_ON = 30;   /**< Value type is Share Photos On */
    private static final int E_GVT_SHARE_MUSIC_ON = 31;   /**< Value type is Share Music On */
    private static final int E_GVT_SHARE_MOVIES_ON = 32;   /**< Value type is Share Movies On */
    private static final int E_GVT_SHARE_FAVORITES_ON = 33;   /**< Value type is Share Favorites On */
    private static final int E_GVT_SHARE_PLAYER_ON = 34;   /**< Value type is Share Player On */
    private static final int E_GVT_SHOW_ARTWORK_ON = 35;   /**< Value type is Show Artwork On */
    private static final int E_GVT_SHOW_ADS_ON = 36;   /**< Value type is Show Ads On */
    private static final int E_GVT_SOUND_EFFECTS_ON = 37;   /**< Value type is Sound Effects On */
    private static final int E_GVT_FILE = 93;   /**< Value type is File */
    private static final int E_GVT_LANG_FILTER_ON = 38;   /**< Value type is Language filter On */
    private static final int E_GVT_LANG_ON = 39;   /**< Value type is Language On */
    private static final int E_GVT_LANG_NAME = 40;   /**< Value type is Language Name */
    private static final int E_GVT_GENRE_FILTER_ON = 41;   /**< Value type is Genre Filter On */
    private static final int E_GVT_GENRE_ON = 42;   /**< Value type is Genre On */
    private static final int E_GVT_GENRE_NAME = 43;   /**< Value type is Genre Name */
    private static final int E_GVT_DEV_ALIASES_ON = 44;   /**< Value type is Device Aliases On */
    static final int E_GVT_DEV_ALIAS = 45;   /**< Value type is Device Alias */
    private static final int E_GVT_REMEMBER_DEVICES_ON = 46;   /**< Value type is Remember Devices On */
    private static final int E_GVT_ALWAYS_SELECT_DEVICE = 47;   /**< Value type is Always Select Device */
    private static final int E_GVT_DEVICE_NAME = 48;   /**< Value type is Device Name */
    private static final int E_GVT_DEVICE_NAME_TRANSLATE = 49;   /**< Value type is Device Name Translate */
    private static final int E_GVT_DEVICE_DETAIL = 50;   /**< Value type is Device Detail */
    private static final int E_GVT_DEVICE_CAN_HAVE_ALIAS = 51;   /**< Value type is Device Can Have Alias */
    private static final int E_GVT_DEVICE_CAN_PLAY_ITEM = 52;   /**< Value type is Device Can Play Item */
    private static final int E_GVT_CUR_DEVICE_IS_LOCAL = 53;   /**< Value type is Current Device is Local */
    private static final int E_GVT_BROWSE_TREE_LEVEL = 54;   /**< Value type is Browse Tree Level */
    private static final int E_GVT_BROWSE_CONTAINER_EDITABLE = 55;   /**< Value type is Browse Container Editable */
    private static final int E_GVT_BROWSE_NR_OF_ITEMS = 56;   /**< Value type is Browse number of items */
    private static final int E_GVT_BROWSE_ITEM_NAME = 57;   /**< Value type is Browse Item Name */
    private static final int E_GVT_BROWSE_ITEM_DETAIL = 58;   /**< Value type is Browse Item Detail */
    private static final int E_GVT_BROWSE_ITEM_ID = 59;   /**< Value type is Browse Item ID */
    private static final int E_GVT_BROWSE_ITEM_URL = 60;   /**< Value type is Browse Item URL */
    protected static final int E_GVT_BROWSE_ITEM_NAME_TRANSLATE = 61;   /**< Value type is Browse Item Name Translate */
    private static final int E_GVT_BROWSE_ITEM_DETAIL_TRANSLATE = 62;   /**< Value type is Browse Item Detail Translate */
    private static final int E_GVT_BROWSE_ITEM_ENABLED = 63;   /**< Value type is Browse Item Enabled */
    private static final int E_GVT_BROWSE_ITEM_LOADING = 64;   /**< Value type is Browse Item Loading */
    private static final int E_GVT_BROWSE_ITEM_HAS_THUMBNAIL = 65;   /**< Value type is Browse Item Thumbnail */
    private static final int E_GVT_URL_IS_LOCAL = 86;   /**< Value type is URL is Local */
    private static final int E_GVT_MEDIA_FILE_ID = 88;   /**< Value type is Media File ID */
    private static final int E_GVT_AD_DEMOGRAPHIC = 89; /**< Value type is Ad Demographic */
    private static final int E_GVT_AD_BANNER_SIZE = 90; /**< Value type is Ad Banner Size */
    private static final int E_GVT_AD_SIZE = 91; /**< Value type is Ad Size */
    private static final int E_GVT_AD_URL = 92; /**< Value type is Ad URL */
    static final int E_GVT_SAVE_VALUES = 94;   /**< Value type is Save Values */
    private static final int E_GVT_DIAG_CATEGORY = 76;   /**< Value type is Diag Category */
    private static final int E_GVT_DIAG_TYPE = 77;   /**< Value type is Diag Type */
    static final int E_GVT_FAV_FOLDER = 78;   /**< Value type is Favorites Folder */
    static final int E_GVT_MEDIA_FILE = 87;   /**< Value type is Media File */

    /**
     * Compared against getNextNotificationType in UIProcessing. A type with no case there is still
     * removed by deleteNotification, with no other effect.
     */
    protected static final int E_GNT_LOG_MSG = 1;    /**< Notification type is Log Message */
    private static final int E_GNT_DIAG_MSG = 2;    /**< Notification type is Diag Message */
    private static final int E_GNT_NETWORK_CONN = 3;    /**< Notification type is Network Connection */
    private static final int E_GNT_BROWSE_LIST_CHANGED = 4; /**< Notification type is Browse List Changed */
    private static final int E_GNT_BROWSE_TITLE_CHANGED = 5; /**< Notification type is Browse Title Changed */
    private static final int E_GNT_SELECT_DEVICE = 6; /**< Notification type is Select Device */
    private static final int E_GNT_DEVICE_LIST_CHANGED = 7; /**< Notification type is Device List Changed */
    private static final int E_GNT_CONTROL_DEVICE_CHANGED = 8; /**< Notification type is Control Device Changed */
    private static final int E_GNT_NO_CONTROL_DEVICE = 9; /**< Notification type is No Control Device */
    private static final int E_GNT_DEVICE_CANNOT_PLAY_ITEM = 10; /**< Notification type is Device Cannot Play Item */
    private static final int E_GNT_SHOW_CONTROL = 11; /**< Notification type is Show Control */
    private static final int E_GNT_SET_POS_DUR = 12; /**< Notification type is Set Position Duration */
    private static final int E_GNT_SET_TEXT = 13; /**< Notification type is Set Text */
    private static final int E_GNT_SET_VOLUME = 14; /**< Notification type is Set Volume */
    private static final int E_GNT_SET_OPS = 15; /**< Notification type is Set Operations */
    private static final int E_GNT_SET_ARTWORK = 16; /**< Notification type is Set Artwork */
    private static final int E_GNT_SET_WEB_PAGE = 17; /**< Notification type is Set Web Page */
    private static final int E_GNT_ADD_TO_FAVORITES = 18; /**< Notification type is Add To Favorites */
    private static final int E_GNT_DEVICE_SEARCH = 19; /**< Notification type is Device Search */
    private static final int E_GNT_BROWSE_QUERY = 20; /**< Notification type is Browse Query */
    private static final int E_GNT_DEVICE_OPERATION = 21; /**< Notification type is Device Operation */
    private static final int E_GNT_MEDIA_FILE_DOWNLOADED = 23;   /**< Notification type is Media File Downloaded */
    private static final int E_GNT_AD_AVAILABLE = 24;   /**< Notification type is Ad Available */
    private static final int E_GNT_SHOW_SEARCH = 22;   /**< Notification type is Show Search Screen */
    private static final int E_GNT_ADD_ITEM_TO_PLAY_QUEUE = 36; /**< Notification type is Add Item To Play Queue */
    private static final int E_GNT_APP_VERSION_TOO_OLD = 37;   /**< Notification type is App Version Too Old */
    private static final int E_GNT_READ_URL = 29;   /**< Notification type is Read URL */

    /**
     * Limit for diagText. Once it is exceeded, truncateDiagText drops whole lines from the front.
     */
    private static final int DIAG_TEXT_MAX_NR_OF_CHARS = 200000; ///< Maximum number of chars for diag text

    /**
     * Replaced on every resume reported to activityNotification, and set to null when the activity
     * count drops to zero. It can therefore be null while the admin loop winds down.
     */
    Activity activity = null;  ///< The activity using the Gizmoot manager
    /**
     * Set by the admin thread once create returns E_RC_OK, and cleared after destroy. UIProcessing
     * does nothing while it is false.
     */
    boolean initialised = false;  ///< True when Gizmoot manager is initialised
    /**
     * Set after the native suspend call on the first stopping tick. A RUNNING tick that finds it
     * set calls resume instead of doProcessing.
     */
    boolean suspended = false; ///< Suspended state when onPause is active
    /**
     * Raised by onConnectionNotification and after a resume. UIProcessing consumes it by sending
     * the current connection details to the native side.
     */
    boolean pendingNetworkNotification = false; ///< True when a network notification is pending
    /**
     * Gates the first native create in the admin loop. It is cleared on stop, so a restart waits
     * for a new connection report.
     */
    private boolean networkStateKnown = false;  ///< True when the network state is known (connected or not connected)
    /**
     * Becomes true after the first network notification reaches the native side. Only then does
     * UIProcessing create and drive the local player and media system.
     */
    private boolean networkStateSent = false;  ///< True when the network state is sent to the Gizmoot manager
    /**
     * Created once on the main looper and reused by every later startAdmin. Its runnable re-posts
     * itself until adminState reads STOPPED.
     */
    private Handler UIAdminTimer = null; ///< Handler running the UI processing on the main looper
    /**
     * Written by startAdmin, stopAdmin and the admin thread. The path is STOPPED, RUNNING,
     * MUST_STOP, STOPPING, STOPPED, and a pending start takes MUST_STOP or STOPPING back to
     * RUNNING.
     */
    private eAdminState adminState = eAdminState.E_AS_STOPPED;    ///< The current admin state
    /**
     * Nothing in this class gives a delegate a non-null value. activityNotification clears each
     * one when its screen pauses, and every use here checks for null first.
     */
    public GizmootSystemListDelegate systemListDelegate = null;    ///< Delegate to activity that displays the system list
    GizmootBrowseDelegate browseDelegate = null;   ///< Delegate to activity that displays the browse screen
    public GizmootControlDelegate controlDelegate = null; ///< Delegate to activity that displays the control screen
	GizmootSettingsDelegate settingsDelegate = null;  ///< Delegate to activity that displays the settings screen
	GizmootDiagDelegate diagDelegate = null; ///< Delegate to activity that displays the diag screen
	GizmootAdDelegate adDelegate = null;  ///< Delegate to activity that displays the ad banner
	/**
	 * Created lazily by getInAppBilling and dropped by releaseInAppBilling.
	 */
	private GizmootInAppBillingDelegate inAppBillingDelegate = null; ///< Delegate that handles in app billing
    /**
     * Holds a browse-list change that arrived while no browse delegate existed, together with
     * browseListRefresh and browseListIndex, until a browse screen resumes.
     */
    private boolean pendingBrowseListNotification = false;
    /**
     * Set when startAdmin runs during MUST_STOP or STOPPING. The admin thread then returns to
     * RUNNING on its next tick, or starts a new thread if its loop has already ended.
     */
    private boolean pendingStartAdmin = false;
    /**
     * Cleared on every resume, so an exit request is dropped if another screen resumes before the
     * admin thread finishes.
     */
    private boolean mustDoExit = false; ///< True when user explicitly wants to exit self while admin is still shutting down
    private boolean browseListRefresh = false;
    private int browseListIndex = 0;
    /**
     * Last title taken from a BROWSE_TITLE_CHANGED notification. It is kept after the browse
     * delegate goes away.
     */
    String browseListTitle = null;

    /**
     * Created when the first tone is played and reused for later tones.
     */
    private ToneGenerator toneGen = null; ///< Button clicks tone generator
    /**
     * Read from the native side right after create and overwritten by setSoundEffectsOn. playSound
     * is silent while it is false.
     */
    private boolean playSounds = false;  ///< True when sound effects are on
    /**
     * Incremented on each resume and decremented on each pause reported to activityNotification.
     * Reaching zero stops the admin loop.
     */
    private int activityCounter = 0;    ///< Counts activities using the library, 0 when no activities active

    int browseSelectionIndex = 0;    ///< Index of selected item when creating an activity
    int valueType = 0;
    int valueSelectionType = 0;
    int valueSelectionIndex = 0;
    int devSelectionType = 0;
    boolean controlShowingAd = false; ///< True if Ad banner should be shown
    /**
     * Filled line by line by appendDiagText. After each notification batch that added to it,
     * truncateDiagText trims it to DIAG_TEXT_MAX_NR_OF_CHARS.
     */
    StringBuffer diagText = null;  ///< Diag text
    /**
     * Loaded from the gizmoot.properties asset on the first readPropertiesAndCreate call and then
     * kept. Every feature switch reads it, and all switches read false while it is null.
     */
    private Properties properties = null;   ///< Properties from Asset directory
    /**
     * Directories under the activity cache dir, made by the constructor. resDir receives the
     * copied asset files, and both paths are passed to create.
     */
    private String resDir = null;
    private String tmpDir = null;

    /**
     * Ad state filled by AD_AVAILABLE and MEDIA_FILE_DOWNLOADED. adBannerUrl detects a changed
     * banner, adBannerImage holds the decoded banner and adUrl the target URL.
     */
    Bitmap adBannerImage = null;
    private String adBannerUrl = null;
    String adUrl = null;

    /**
     * Charset used for every UTF-8 conversion in stringToUTF8, UTF8ToString and unicodeToUTF8.
     */
    private final Charset utf8Charset = Charset.forName("UTF-8");

    private Map<String, String> hostname2IPAddr = null;


    /**
     * Only constructor for singleton instance.
     * @param activity The activity calling the Gizmoot Manager
     */
	private GizmootMgr(Activity activity) {
        this.activity = activity;
        // With no activity there is no cache dir, so resDir and tmpDir stay null and no
        // directories are made.
        if (activity != null) {
            resDir = this.activity.getCacheDir().getAbsolutePath() + File.separator + "res";
            createDir(stringToUTF8(resDir));
            tmpDir = this.activity.getCacheDir().getAbsolutePath() + File.separator + "tmp";
            createDir(stringToUTF8(tmpDir));
        }
        // Made before the loops start, because UIProcessing appends to it.
        diagText = new StringBuffer();
        // Starts both periodic loops at once. The native side is created later, on an admin tick
        // after the network state becomes known.
        startAdmin();
    }

    /**
     * Only raises flags. UIProcessing reads the connection details from networkMgr on the main
     * thread at its next tick. The admin thread waits for networkStateKnown before it creates the
     * native side.
     */
    @Override
    public void onConnectionNotification() {
        pendingNetworkNotification = true;
        networkStateKnown = true;
    }

    /**
     * Returns the existing billing delegate, creating an InAppBillingMgr for the given activity
     * only when none exists and ads are enabled. With ads disabled and no delegate created, it
     * returns null, so callers must check.
     */
    GizmootInAppBillingDelegate getInAppBilling(Activity activity) {
        if (inAppBillingDelegate == null && adsEnabled()) {
            inAppBillingDelegate = new InAppBillingMgr(activity);
        }
        return inAppBillingDelegate;
    }

    /**
     * Releases and forgets the billing delegate, so the next getInAppBilling call builds a new
     * one. Does nothing when none exists.
     */
    void releaseInAppBilling() {
        if (inAppBillingDelegate != null) {
            inAppBillingDelegate.release();
            inAppBillingDelegate = null;
        }
    }

    /**
     * Compares the current thread with the main looper's thread; true only on the UI thread.
     */
    public boolean onUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Sleeps only for more than 10 ms, so zero or negative remainders from the admin loop skip the
     * sleep. An interrupt ends the sleep early and is ignored.
     */
    private void sleepMillisec(long msec) {
        if (msec > 10) {
            try {
                Thread.sleep(msec);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Copies one asset into resDir in 1024-byte chunks, overwriting any existing file. Does
     * nothing when there is no activity, or when the file exists and forceCopy is false. Read and
     * write failures reach the caller after both streams are closed.
     */
    private void copyAssetFile(String name, boolean forceCopy) throws IOException {
        File f;
        FileOutputStream os = null;
        InputStream is = null;

        f = new File(resDir, name);
        if (activity != null && (forceCopy || !f.exists())) {
            try {
                AssetManager assets = activity.getAssets();

                if (assets == null) {
                    logDiag(E_GDT_ERROR, "Cannot get activity asset manager to copy '%s'", name);
                } else {
                    is = assets.open(name, AssetManager.ACCESS_BUFFER);
                    if (is == null) {
                        logDiag(E_GDT_ERROR, "Cannot open '%s'", name);
                    } else {
                        // Passing false truncates an existing file instead of appending to it.
                        os = new FileOutputStream(f, false);
                        byte[] buffer = new byte[1024];
                        int length;

                        // read returns -1 at end of stream. Each chunk is written with its actual
                        // length, which can be under 1024 for the last chunk.
                        length = is.read(buffer);
                        while (length != -1) {
                            os.write(buffer, 0, length);
                            length = is.read(buffer);
                        }
                    }
                }
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     * Compares the installed version name with the one stored in resDir/app_version.txt to decide
     * whether cached asset files must be refreshed. It then copies the description files for
     * whichever sharing features are enabled and writes the version file. Example: stored 2.0 with
     * installed 2.1 leaves forceCopy true, so every file is copied again. A first run with no
     * stored file keeps forceCopy false, copies only missing files and then writes the version
     * file.
     */
    private void copyAssetFiles() {
        String appVersion = null;
        File f;
        boolean forceCopy = false;

        // A failed version lookup, or no activity at all, forces a copy because no version can be
        // compared.
        if (activity != null){
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (Exception e) {
                forceCopy = true;
            }
        } else {
            forceCopy = true;
        }
        f = new File(resDir, "app_version.txt");
        if (appVersion != null && f.exists()) {
            // Copy again unless the stored version equals the installed version
            forceCopy = true;
            try {
                FileInputStream is = new FileInputStream(f);
                int len = (int) f.length();
                byte[] buffer = new byte[len];

                // The stored bytes are compared as UTF-8 text with the installed version name.
                // Only an exact match clears forceCopy; a read failure leaves it set.
                len = is.read(buffer, 0, len);
                is.close();
                if (len != -1 && appVersion.compareTo(new String(buffer, StandardCharsets.UTF_8)) == 0) {
                    forceCopy = false;
                }
            } catch (IOException e) {
            }
        }
        // Only logs; the copy calls below are what use forceCopy.
        if (forceCopy) {
            logDiag(E_GDT_INFO, "Copying cached asset files because new version of App might have been installed", null);
        }
        try {

            // Only the description files for enabled sharing features are copied. A failure on one
            // file skips the remaining copies and the version write, through the catch below.
            if (mediaSharingEnabled()) {
                copyAssetFile("ms_device_description.xml", forceCopy);
                copyAssetFile("ms_connection_manager.xml", forceCopy);
                copyAssetFile("ms_content_directory.xml", forceCopy);
            }
            if (playerSharingEnabled()) {
                copyAssetFile("mr_device_description.xml", forceCopy);
                copyAssetFile("mr_avtransport.xml", forceCopy);
                copyAssetFile("mr_connection_manager.xml", forceCopy);
                copyAssetFile("mr_rendering_control.xml", forceCopy);
            }
            // The version file is rewritten after a forced copy and written for the first time
            // when missing, so the next start compares against this version.
            if (forceCopy || !f.exists()) {
                FileOutputStream os = new FileOutputStream(f);
                os.write(appVersion.getBytes(StandardCharsets.UTF_8), 0, appVersion.length());
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the key exists and its value is exactly YES. A value of yes or Yes, a missing
     * key, or unloaded properties all give false.
     */
    private boolean getPropertyBooleanValue(String key) {
        String value;

        if (properties != null) {
            value = properties.getProperty(key);
            return value != null && value.compareTo("YES") == 0;
        }
        return false;
    }

    /**
     * Falls back to the built-in name only while properties are not loaded. If properties are
     * loaded but the key is absent, getProperty returns null and that null is returned.
     */
    String appCompanyName() {
        if (properties != null) {
            try {
                return properties.getProperty("gizmootlib.app_company_name");
            } catch (Exception e) { 
                e.printStackTrace(); 
            }
        }
        return "Example Company";
    }

	/**
	 * Each feature switch below reads one gizmootlib key through getPropertyBooleanValue.
	 */
	boolean diagEnabled() {
        return getPropertyBooleanValue("gizmootlib.diagnostics");
    }

    /**
     * As in appCompanyName, the built-in default applies only while properties are null; a missing
     * key gives null.
     */
    String diagEmail() {
        if (properties != null) {
            try {
                return properties.getProperty("gizmootlib.diagnostics.email");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "support@vendor.example";
    }

    boolean feedbackEnabled() {
        return getPropertyBooleanValue("gizmootlib.feedback");
    }

    String feedbackEmail() {
        if (properties != null) {
            try {
                return properties.getProperty("gizmootlib.feedback.email");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "support@vendor.example";
    }

    boolean ipconfigEnabled() {
        return getPropertyBooleanValue("gizmootlib.ip_config");
    }

    boolean adsEnabled() {
        return getPropertyBooleanValue("gizmootlib.ads");
    }

    boolean mediaSharingEnabled() {
        return getPropertyBooleanValue("gizmootlib.media_sharing");
    }

    boolean playerSharingEnabled() {
        return getPropertyBooleanValue("gizmootlib.player_sharing");
    }

    boolean langFilteringEnabled() {
        return getPropertyBooleanValue("gizmootlib.language.filter");
    }

    boolean genreFilteringEnabled() {
        return getPropertyBooleanValue("gizmootlib.genre.filter");
    }

    boolean internetMediaListEnabled() {
        return getPropertyBooleanValue("gizmootlib.internet_media_list");
    }

    boolean extraInternetMediaListEnabled() {
        return getPropertyBooleanValue("gizmootlib.extra_internet_media_list");
    }

    boolean feedEnabled() {
        return getPropertyBooleanValue("gizmootlib.feed");
    }

    boolean extraFeedEnabled() {
        return getPropertyBooleanValue("gizmootlib.extra_feed");
    }

    private boolean recentMediaListEnabled() {
        return getPropertyBooleanValue("gizmootlib.recent_media_list");
    }

    boolean favoritesMediaListEnabled() {
        return getPropertyBooleanValue("gizmootlib.favorites_media_list");
    }

    private boolean playQueueEnabled() { return getPropertyBooleanValue("gizmootlib.play_queue_media_list"); }

    private boolean playPhotoEnabled() { return getPropertyBooleanValue("gizmootlib.play_photo"); }

    /**
     * Loads the properties once, turns every switch into 1 or 0 and every text setting into UTF-8
     * bytes, copies the needed asset files, and passes everything to the native create. Returns
     * create's result code. Any exception, including the one thrown for a non-OK code, is printed
     * and swallowed, so the caller sees only the return value. That value stays E_RC_ERROR when
     * there is no activity or loading fails.
     */
    private int readPropertiesAndCreate() {
        int rc = E_RC_ERROR;

        if (activity != null) {
            try {
                // Loaded only once; a retry after a failed create reuses the same properties.
                if (properties == null) {
                    properties = new Properties();
                    InputStream in = activity.getAssets().open("gizmoot.properties");
                    properties.load(in);
                    in.close();
                }
                if (properties != null) {
                    String versionFile = properties.getProperty("gizmootlib.version_file");
                    String uddbUrl;
                    int uddbOn;
                    int dialOn;
                    String dialDbUrl;
                    int diagOn;
                    int adsOn;
                    String adsXmlUrl;
                    int internetMediaListOn;
                    String internetMediaListName;
                    String internetMediaListDesc;
                    String internetMediaListUrl;
                    int extraInternetMediaListOn;
                    String extraInternetMediaListUrl;
                    int feedOn;
                    String feedName;
                    String feedDesc;
                    String feedUrl;
                    int extraFeedOn;
                    String extraFeedUrl;
                    String localMediaListName;
                    String localMediaListDesc;
                    int localMediaPlayerOn;
                    String localMediaPlayerName;
                    int recentOn;
                    String recentName;
                    String playerType = properties.getProperty("gizmootlib.player_type");
                    String recentDesc;
                    int favOn;
                    String favName;

                    int upnpavMr = getPropertyBooleanValue("gizmootlib.upnpav_mr") ? 1 : 0;

                    String favDesc;
                    int playQueueOn;
                    String playQueueName;
                    String playQueueDesc;
                    int localMusic;
                    int localPhotos;
                    int mediaSharingOn;
                    int playerSharingOn;
                    int didlLite = getPropertyBooleanValue("gizmootlib.didl_lite") ? 1 : 0;
                    int playPhoto;
                    int playRadio;
                    int playTv;
                    int playVideo;
                    int playWebPage;
                    int langFilterOn;
                    int genreFilterOn;

                    // Missing string keys give null from getProperty, which stringToUTF8 passes on
                    // to create as null.
                    uddbOn = getPropertyBooleanValue("gizmootlib.uddb") ? 1 : 0;
                    uddbUrl = properties.getProperty("gizmootlib.uddb.url");
                    dialOn = getPropertyBooleanValue("gizmootlib.dial") ? 1 : 0;
                    dialDbUrl = properties.getProperty("gizmootlib.dial.db_url");
                    localMusic = getPropertyBooleanValue("gizmootlib.local_music") ? 1 : 0;
                    localPhotos = getPropertyBooleanValue("gizmootlib.local_photos") ? 1 : 0;
                    localMediaListName = properties.getProperty("gizmootlib.local_media_library.name");
                    localMediaListDesc = properties.getProperty("gizmootlib.local_media_library.desc");
                    localMediaPlayerOn = getPropertyBooleanValue("gizmootlib.local_media_player") ? 1 : 0;
                    localMediaPlayerName = properties.getProperty("gizmootlib.local_media_player.name");
                    internetMediaListOn = getPropertyBooleanValue("gizmootlib.internet_media_list") ? 1 : 0;
                    internetMediaListName = properties.getProperty("gizmootlib.internet_media_list.name");
                    internetMediaListDesc = properties.getProperty("gizmootlib.internet_media_list.desc");
                    internetMediaListUrl = properties.getProperty("gizmootlib.internet_media_list.url");
                    extraInternetMediaListOn = getPropertyBooleanValue("gizmootlib.extra_internet_media_list") ? 1 : 0;
                    extraInternetMediaListUrl = properties.getProperty("gizmootlib.extra_internet_media_list.url");
                    feedOn = getPropertyBooleanValue("gizmootlib.feed") ? 1 : 0;
                    feedName = properties.getProperty("gizmootlib.feed.name");
                    feedDesc = properties.getProperty("gizmootlib.feed.desc");
                    feedUrl = properties.getProperty("gizmootlib.feed.url");
                    extraFeedOn = getPropertyBooleanValue("gizmootlib.extra_feed") ? 1 : 0;
                    extraFeedUrl = properties.getProperty("gizmootlib.extra_feed.url");
                    recentOn = getPropertyBooleanValue("gizmootlib.recent_media_list") ? 1 : 0;
                    recentName = properties.getProperty("gizmootlib.recent_media_list.name");
                    recentDesc = properties.getProperty("gizmootlib.recent_media_list.desc");
                    favOn = getPropertyBooleanValue("gizmootlib.favorites_media_list") ? 1 : 0;
                    favName = properties.getProperty("gizmootlib.favorites_media_list.name");
                    favDesc = properties.getProperty("gizmootlib.favorites_media_list.desc");
                    playQueueOn = getPropertyBooleanValue("gizmootlib.play_queue_media_list") ? 1 : 0;
                    playQueueName = properties.getProperty("gizmootlib.play_queue_media_list.name");
                    playQueueDesc = properties.getProperty("gizmootlib.play_queue_media_list.desc");
                    mediaSharingOn = mediaSharingEnabled() ? 1 : 0;
                    playerSharingOn = playerSharingEnabled() ? 1 : 0;
                    playPhoto = playPhotoEnabled() ? 1 : 0;
                    playRadio = getPropertyBooleanValue("gizmootlib.play_radio") ? 1 : 0;
                    playTv = getPropertyBooleanValue("gizmootlib.play_tv") ? 1 : 0;
                    playVideo = getPropertyBooleanValue("gizmootlib.play_video") ? 1 : 0;
                    playWebPage = getPropertyBooleanValue("gizmootlib.play_web_page") ? 1 : 0;
                    langFilterOn = langFilteringEnabled() ? 1 : 0;
                    genreFilterOn = genreFilteringEnabled() ? 1 : 0;
                    diagOn = diagEnabled() ? 1 : 0;
                    adsOn = adsEnabled() ? 1 : 0;
                    adsXmlUrl = properties.getProperty("gizmootlib.ads.xml_url");

                    // The copies must finish before create, which receives the resDir where the
                    // copied description files live.
                    copyAssetFiles();
                    String ourAppName = activity.getResources().getString(R.string.app_name);
                    // The locale is lowercased, so en_US becomes en_us. setStrings sends the same
                    // form as the local device language.
                    String ourAppLocale = Locale.getDefault().toString().toLowerCase();
                    String cacheDir = activity.getCacheDir().getAbsolutePath();

                    // The argument order must match the native create parameter list exactly. All
                    // texts share the byte[] type and all switches the int type, so a swapped pair
                    // still compiles.
                    rc = create(stringToUTF8(ourAppName), stringToUTF8(versionFile), stringToUTF8(ourAppLocale), stringToUTF8(cacheDir),
                        stringToUTF8(resDir), stringToUTF8(tmpDir), stringToUTF8(appCompanyName()), stringToUTF8(playerType),
                        uddbOn, stringToUTF8(uddbUrl), dialOn, stringToUTF8(dialDbUrl), diagOn, adsOn, stringToUTF8(adsXmlUrl),
                        internetMediaListOn, stringToUTF8(internetMediaListName), stringToUTF8(internetMediaListDesc), stringToUTF8(internetMediaListUrl),
                        extraInternetMediaListOn, stringToUTF8(extraInternetMediaListUrl), feedOn, stringToUTF8(feedName), stringToUTF8(feedDesc),
                        stringToUTF8(feedUrl), extraFeedOn, stringToUTF8(extraFeedUrl), stringToUTF8(localMediaListName), stringToUTF8(localMediaListDesc),
                        localMediaPlayerOn, stringToUTF8(localMediaPlayerName), recentOn, stringToUTF8(recentName),
                        stringToUTF8(recentDesc), favOn, stringToUTF8(favName), stringToUTF8(favDesc),
                        playQueueOn, stringToUTF8(playQueueName), stringToUTF8(playQueueDesc), playPhoto, playRadio, playTv, playVideo, playWebPage,
                        localMusic, localPhotos, mediaSharingOn, playerSharingOn, upnpavMr, didlLite, langFilterOn, genreFilterOn);
                    // Turns a failed create into an exception that the catch below only prints; rc
                    // keeps the failing code for the caller.
                    if (rc != E_RC_OK) {
                        throw new RuntimeException("Problem creating Gizmoot Manager RC=" + rc);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * Called only from UIProcessing here, which runs on the main looper as Toast requires. Shows
     * nothing without an activity.
     */
    void displayAlertMsg(int msgId) {
        if (activity != null) {
            Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Synchronised with the end of the admin thread. It starts a new thread and UI timer only from
     * STOPPED. From MUST_STOP or STOPPING it just records a pending start, and while RUNNING it
     * does nothing.
     */
    private synchronized void startAdmin() {
        if (adminState == eAdminState.E_AS_STOPPED) {
            logDiag(E_GDT_INFO, "Starting application manager ...", null);
            adminState = eAdminState.E_AS_RUNNING;
            // On each tick the admin thread either advances the stop sequence, resumes, processes,
            // or tries to create the native side. It then sleeps out the rest of AT_PERIOD_MS.
            Thread adminThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long start;

                    // The first tick runs one full period after the thread starts.
                    sleepMillisec(AT_PERIOD_MS);
                    while (adminState != eAdminState.E_AS_STOPPED) {
                        start = System.currentTimeMillis();
                        // First stopping tick: a start requested in the meantime cancels the stop.
                        // Otherwise the native side is suspended, and the next tick tears it down.
                        if (adminState == eAdminState.E_AS_MUST_STOP) {
                            if (pendingStartAdmin) {
                                adminState = eAdminState.E_AS_RUNNING;
                                pendingStartAdmin = false;
                            } else {
                                suspend();
                                suspended = true;

                                adminState = eAdminState.E_AS_STOPPING;
                            }
                        } else if (adminState == eAdminState.E_AS_STOPPING) {
                            if (pendingStartAdmin) {
                                adminState = eAdminState.E_AS_RUNNING;
                                pendingStartAdmin = false;
                            } else {
                                if (localMediaPlayer != null) {
                                    localMediaPlayer.cleanup(false);
                                }
                                networkStateSent = false;
                                networkStateKnown = false;
                                destroy();
                                initialised = false;

                                adminState = eAdminState.E_AS_STOPPED;
                            }
                        } else if (adminState == eAdminState.E_AS_RUNNING) {
                            // Any pending start is already satisfied by being RUNNING.
                            pendingStartAdmin = false;
                            if (initialised) {
                                // A stop cancelled after the suspend step lands here. The native
                                // side is resumed and the network state sent again, since it may
                                // have changed meanwhile.
                                if (suspended) {
                                    resume();
                                    suspended = false;
                                    pendingNetworkNotification = true;
                                } else {
                                    doProcessing();
                                }
                            } else {
                                // Creation waits for a known network state, a current activity and
                                // readable string resources. Until all three hold, each tick
                                // simply tries again.
                                if (networkStateKnown && activity != null &&
                                        stringResourcesAvailable()) {
                                    // On success the localised labels are pushed and the sound
                                    // setting read back. On failure destroy is called, and the
                                    // next tick tries again because initialised stays false.
                                    if (readPropertiesAndCreate() == E_RC_OK) {
                                        initialised = true;
                                        setStrings();
                                        playSounds = getSoundEffectsOn();
                                    } else {
                                        destroy();
                                    }
                                }
                            }
                        }
                        // Sleeps the rest of the period, e.g. 1000 - 250 = 750 ms. Once STOPPED
                        // there is no sleep, so the loop exits at once.
                        if (adminState != eAdminState.E_AS_STOPPED) {
                            sleepMillisec(AT_PERIOD_MS - (System.currentTimeMillis()-start));
                        }
                    }
                    // startAdmin can run after the loop saw STOPPED but before the thread
                    // returned, so a fresh thread is started for it here. System.exit runs only
                    // when no restart is pending and the last accepted stopAdmin asked for it.
                    // startAdmin holds the same lock, so its pending flag is either seen here or
                    // it sees STOPPED and starts a thread itself.
                    synchronized (GizmootMgr.this) {
                        if (pendingStartAdmin) {
                            pendingStartAdmin = false;
                            startAdmin();
                        } else if (mustDoExit) {
                            System.exit(0);
                        }
                    }
                }
            });
            adminThread.setPriority(Thread.MIN_PRIORITY);
            adminThread.start();
            // The handler is created once on the main looper and reused by later restarts.
            if (UIAdminTimer == null) {
                UIAdminTimer = new Handler(Looper.getMainLooper());
            }
            // Main-thread timer: runs UIProcessing every AT_PERIOD_MS and stops re-posting after
            // the tick that sees STOPPED.
            UIAdminTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIProcessing();
                    if (adminState != eAdminState.E_AS_STOPPED) {
                        UIAdminTimer.postDelayed(this, AT_PERIOD_MS);
                    }
                }
            }, AT_PERIOD_MS);
        } else if (adminState != eAdminState.E_AS_RUNNING) {
            pendingStartAdmin = true;
            logDiag(E_GDT_INFO, "Application manager will be started later ...", null);
        }
    }

    /**
     * Only a RUNNING admin loop can be asked to stop. A call in any other state, including a
     * repeated call, is ignored and leaves mustDoExit unchanged. The stop itself takes the next
     * two admin ticks.
     */
    void stopAdmin(boolean mustDoExit) {
		if (adminState == eAdminState.E_AS_RUNNING) {
            adminState = eAdminState.E_AS_MUST_STOP;
            this.mustDoExit = mustDoExit;
		}
	}

	/**
	 * Each screen reports its resume and pause here. A resume takes over the activity reference
	 * and may replay a held browse-list change; a pause clears that screen's delegate. Example:
	 * when screen A pauses and screen B resumes, the count goes 1, 0, 1. A's pause calls
	 * stopAdmin, and B's resume calls startAdmin, which records a pending start, so the admin
	 * thread returns to RUNNING instead of finishing the stop.
	 */
	void activityNotification(Activity activity, int activityId, boolean onResume) {

	    if (onResume) {
            this.activity = activity;

            activityCounter++;

            mustDoExit = false; // User explicitly wants to go between Screens
            // Replays the browse-list change that UIProcessing held back while no browse delegate
            // existed, then clears the hold.
            if (activityId == BROWSE_SCREEN_ID && pendingBrowseListNotification && browseDelegate != null) {
                browseDelegate.displayAllBrowseItems(browseListRefresh, browseListIndex);
                pendingBrowseListNotification = false;
            }
        } else {
            // A pause drops the delegate of the screen that is going away, so UIProcessing stops
            // calling into it. The control screen also owns the ad delegate.
            activityCounter--;

            if (activityId == BROWSE_SCREEN_ID) {
                browseDelegate = null;
            } else if (activityId == CONTROL_SCREEN_ID) {
                controlDelegate = null;
                adDelegate = null;
            } else if (activityId == SETTINGS_SCREEN_ID) {
                settingsDelegate = null;
            } else if (activityId == SELECT_DEV_SCREEN_ID) {
                systemListDelegate = null;
            } else if (activityId == DIAG_MSG_SCREEN_ID) {
                diagDelegate = null;
            }
        }
        // While any screen is counted, the admin loop is kept running or brought back to RUNNING.
        // At zero the activity reference is dropped and, if the native side was created, a stop
        // without exit is requested.
        if (activityCounter > 0) {
            startAdmin();
        } else {
            this.activity = null;
            if (initialised) {
                logDiag(E_GDT_INFO, "No activities running, stopping application manager ...", null);
                stopAdmin(false);
            }
        }
    }

    /**
     * Resolving one known string shows whether resources can be read yet; any exception counts as
     * not available.
     */
    private boolean stringResourcesAvailable() {
        try {
            activity.getResources().getString(R.string.search);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the app version, device name, language, and the localised labels for search, loading
     * and each media category to the native side as UTF-8 values. The version falls back to 1.0
     * and the language to en when their lookups throw. A failing label lookup stops the remaining
     * labels and is only printed.
     */
    private void setStrings() {
        if (initialised && activity != null && activity.getResources() != null) {
            try {
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    setValue(E_GVT_APP_VERSION, stringToUTF8(pInfo.versionName),0,0,0);
                } catch (Exception e) {
                    setValue(E_GVT_APP_VERSION, stringToUTF8("1.0"),0,0,0);
                }
                setValue(E_GVT_LOCAL_DEVICE_NAME, stringToUTF8("Android"),0,0,0);
                try {
                    setValue(E_GVT_LOCAL_DEVICE_LANG, stringToUTF8(Locale.getDefault().toString().toLowerCase()),0,0,0);
                } catch (Exception e) {
                    setValue(E_GVT_LOCAL_DEVICE_LANG, stringToUTF8("en"),0,0,0);
                }
                setValue(E_GVT_SEARCH_NAME, stringToUTF8(activity.getResources().getString(R.string.search)),0,0,0);
                setValue(E_GVT_LOADING_NAME, stringToUTF8(activity.getResources().getString(R.string.loading)),0,0,0);
                setValue(E_GVT_EXTRA_INTERNET_LIST_NAME, stringToUTF8(activity.getResources().getString(R.string.extra_internet_list)),0,0,0);
                setValue(E_GVT_EXTRA_FEED_NAME, stringToUTF8(activity.getResources().getString(R.string.extra_feed)),0,0,0);
                setValue(E_GVT_MUSIC_NAME, stringToUTF8(activity.getResources().getString(R.string.music)),0,0,0);
                setValue(E_GVT_PHOTOS_NAME, stringToUTF8(activity.getResources().getString(R.string.photos)),0,0,0);
                setValue(E_GVT_PODCASTS_NAME, stringToUTF8(activity.getResources().getString(R.string.podcasts)),0,0,0);
                setValue(E_GVT_RADIO_NAME, stringToUTF8(activity.getResources().getString(R.string.radio)),0,0,0);
                setValue(E_GVT_TV_NAME, stringToUTF8(activity.getResources().getString(R.string.television)),0,0,0);
                setValue(E_GVT_VIDEOS_NAME, stringToUTF8(activity.getResources().getString(R.string.videos)),0,0,0);
                setValue(E_GVT_WEB_PAGES_NAME, stringToUTF8(activity.getResources().getString(R.string.web_pages)),0,0,0);
                setValue(E_GVT_ARTIST_NAME, stringToUTF8(activity.getResources().getString(R.string.artist)),0,0,0);
                setValue(E_GVT_ALBUM_NAME, stringToUTF8(activity.getResources().getString(R.string.album)),0,0,0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the singleton on first use. The native library is loaded first because the
     * constructor already reaches native diag through logDiag in startAdmin. Later calls return
     * the existing instance and ignore their argument.
     */
    public static GizmootMgr getMgr(Activity activity) {
	    if (mgr == null) {
            // Loaded once per process, before any native method can be called.
            System.loadLibrary("native-lib");

            mgr = new GizmootMgr(activity);
            // The network manager gets the finished singleton as its delegate, so its connection
            // reports arrive at onConnectionNotification.
            networkMgr = new NetworkMgr(mgr);
        }
		return mgr;
	}

    /**
     * Prefixes the text with the current date and time and ": ", and adds a newline unless the
     * text already ends with one. Null or empty text adds nothing. Example: x becomes the
     * timestamp, ": x" and a newline.
     */
    private void appendDiagText(String text) {
        if (text != null && text.length() > 0) {
            diagText.append(DateFormat.getDateTimeInstance().format(new Date()));
            diagText.append(": ");
            diagText.append(text);
            if (text.charAt(text.length() - 1) != '\n') {
                diagText.append("\n");
            }
        }
    }

    /**
     * Trims diagText from the front at line ends until at most DIAG_TEXT_MAX_NR_OF_CHARS remain.
     * Example: with 200010 chars and newlines at offsets 5 and 20, cut point 6 still leaves 200004
     * chars, but cut point 21 leaves 199989, so the first 21 chars are deleted. If the newlines
     * run out before the remainder fits, nothing is deleted.
     */
    private void truncateDiagText() {
        int index;
        int length;

        length = diagText.length();
        if (length > DIAG_TEXT_MAX_NR_OF_CHARS) {
            index = 0;
            do {
                index = diagText.indexOf("\n", index);
                if (index != -1) {
                    index++;
                }
            } while (index != -1 && length - index > DIAG_TEXT_MAX_NR_OF_CHARS);
            if (index != -1 && index < length) {
                diagText.delete(0, index);
            }
        }
    }

    /**
     * Runs on its own thread, started by a READ_URL notification. It reads the whole response body
     * into memory and hands it to the native side as an E_GVT_FILE add keyed by the URL. On an
     * IOException it hands over the same key with no data, so the native side gets an answer
     * either way. A null URL does nothing.
     */
    private void downloadURL(String fileUrl, int maxPeriodSec) {
        if (fileUrl != null) {
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // maxPeriodSec is converted to milliseconds for the connect timeout, e.g. 15
                // becomes 15000.
                urlConnection.setConnectTimeout(maxPeriodSec * 1000);
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                int current;
                byte[] buff = new byte[1024];

                while ((current = inputStream.read(buff)) != -1) {
                    baf.append(buff, 0, current);
                }
                // The length argument is needed because the buffer array can be larger than the
                // bytes actually read.
                doOperationOnValue(E_GVT_FILE, E_GVOT_ADD, stringToUTF8(fileUrl),
                        baf.buffer(), 0,baf.length(), 0,0, 0, 0);
            } catch(IOException e) {
                logDiag(E_GDT_ERROR, "Problem downloading '%s'", fileUrl);
                doOperationOnValue(E_GVT_FILE, E_GVOT_ADD, stringToUTF8(fileUrl),
                        null, 0,0, 0,0, 0,0);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Main-thread tick that does nothing until the native side exists. It forwards any pending
     * network change, then creates or drives the local player and media system. Next it handles
     * the notifications counted at the start of the tick, reading each one's values by position
     * before deleting it. Finally it refreshes the diagnostic text if any arrived.
     */
    private void UIProcessing() {
        int i;
        int numberOfNotifications;
        int netConType;
        boolean mustShowDiag = false;
        boolean fileDownloadPending = false;
        int type;
        String s0;

        if (initialised) {
            if (pendingNetworkNotification) {
                // Maps the network manager's enum onto the E_NCT codes, counting any other state
                // as not connected. Anything but WiFi also shows a toast.
                if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI) {
                    netConType = E_NCT_WIFI;
                } else  if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WAN) {
                    netConType = E_NCT_WAN;
                } else {
                    netConType = E_NCT_NONE;
                }
                if (netConType != E_NCT_WIFI) {
                    displayAlertMsg(R.string.no_wifi_connection);
                }
                networkConnectionNotification(netConType, stringToUTF8(networkMgr.SSID),
                        stringToUTF8(networkMgr.IPAddress), stringToUTF8(networkMgr.Netmask),
                        networkMgr.DNS);
                pendingNetworkNotification = false;
                networkStateSent = true;
            }
            // The local player starts suspended when there is no connection and is driven on later
            // ticks. The media system only needs creating here.
            if (networkStateSent) {
                if (localMediaPlayer == null) {
                    localMediaPlayer = new LocalMediaPlayer();
                    localMediaPlayer.suspend(networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_NONE);
                } else {
                    localMediaPlayer.doProcessing();
                }
                if (localMediaSystem == null) {
                    localMediaSystem = new LocalMediaSystem();
                }
            }
            // The count is read once, so notifications queued during the loop wait for the next
            // tick.
            numberOfNotifications = getNumberOfNotifications();
            // Stop handling notifications once a file download has been started
            for (i = 0; i < numberOfNotifications && !fileDownloadPending; i++) {
                type = getNextNotificationType();
                switch (type) {
                    // Shows a message, starts ExitScreen and finishes the current activity.
                    // Failures, including a null activity, are ignored.
                    case E_GNT_APP_VERSION_TOO_OLD:
                        mgr.displayAlertMsg(R.string.app_too_old_message);
                        try {
                            activity.startActivity(new Intent(activity, ExitScreen.class));
                            activity.finish();
                        } catch (Exception e) {
                        }
                        break;
                    case E_GNT_ADD_ITEM_TO_PLAY_QUEUE:
                        mgr.displayAlertMsg(R.string.added_to_play_queue);
                        break;
                    // E_GNT_LOG_MSG has no UI effect here; it is only deleted.
                    case E_GNT_LOG_MSG:
                        break;
                    case E_GNT_NETWORK_CONN:
                        // Skipped while the native side reports it is suspended. Otherwise it
                        // refreshes the settings IP view, suspends or wakes the local player by
                        // connection state, and shows a toast when int value 0 is nonzero.
                        if (!suspended()) {
                            if (settingsDelegate != null) {
                                settingsDelegate.displayIPConfig();
                            }
                            if (localMediaPlayer != null) {
                                localMediaPlayer.suspend(networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_NONE);
                            }
                            if (getNextNotificationIntValue(0) != 0) {
                                displayAlertMsg(R.string.ip_address_has_changed);
                            }
                        }
                        break;
                    // The diag text is appended now, but truncated and displayed only once, after
                    // the loop.
                    case E_GNT_DIAG_MSG:
                        mustShowDiag = true;
                        appendDiagText(UTF8ToString(getNextNotificationValue(0)));
                        break;
                    // Int 0 is the refresh flag and int 1 the list index. Without a browse
                    // delegate both are stored for activityNotification to replay, overwriting any
                    // earlier held change.
                    case E_GNT_BROWSE_LIST_CHANGED:
                        if (browseDelegate != null) {
                            browseDelegate.displayAllBrowseItems(getNextNotificationIntValue(0) != 0, getNextNotificationIntValue(1));
                        } else {
                            browseListRefresh = getNextNotificationIntValue(0) != 0;
                            browseListIndex = getNextNotificationIntValue(1);
                            pendingBrowseListNotification = true;
                        }
                        break;
                    // String 0 is the title and int 1 a translate flag. A null title falls back to
                    // the browse string resource when an activity exists. The delegate is given
                    // Browse while the title is still null.
                    case E_GNT_BROWSE_TITLE_CHANGED:
                        s0 = UTF8ToString(getNextNotificationValue(0));
                        if (s0 != null) {
                            if (getNextNotificationIntValue(1) != 0) {
                                browseListTitle = translateString(s0);
                            } else {
                                browseListTitle = s0;
                            }
                        } else if (activity != null) {
                            browseListTitle = activity.getResources().getString(R.string.browse);
                        }
                        if (browseDelegate != null) {
                            browseDelegate.setBrowseTitle(browseListTitle != null ? browseListTitle : "Browse");
                        }
                        break;
                    case E_GNT_SELECT_DEVICE:
                        if (browseDelegate != null) {
                            browseDelegate.showSelectDeviceScreen();
                        }
                        break;
                    // The device-list delegate is told first. A toast with string 0 follows only
                    // when int 1 equals 1 and an activity exists.
                    case E_GNT_DEVICE_LIST_CHANGED:
                        if (systemListDelegate != null) {
                            systemListDelegate.systemListChanged();
                        }
                        if (activity != null && getNextNotificationIntValue(1) == 1) {
                            s0 = UTF8ToString(getNextNotificationValue(0));
                            if (s0 != null) {
                                Toast.makeText(activity, s0, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case E_GNT_NO_CONTROL_DEVICE:
                        if (controlDelegate != null) {
                            controlDelegate.noSystemSelected();
                        }
                        break;
                    // String 0 is the device name and int 0 its can-control flag. The name is
                    // translated when the native side says so for selection type ANY at index -1.
                    // Nothing is sent for a null name.
                    case E_GNT_CONTROL_DEVICE_CHANGED:
                        if (controlDelegate != null) {
                            s0 = UTF8ToString(getNextNotificationValue(0));
                            int canControl = getNextNotificationIntValue(0);
                            if (s0 != null) {
                                if (deviceNameMustBeTranslated(E_GVST_ANY, -1)) {
                                    s0 = translateString(s0);
                                }
                                controlDelegate.setSystemName(s0, canControl != 0);
                            }
                        }
                        break;
                    // Opens the control screen in place of the current one only when none is
                    // showing, so repeated notifications do not stack screens.
                    case E_GNT_SHOW_CONTROL:
                        if (activity != null && controlDelegate == null) {
                            logDiag(E_GDT_INFO, "Showing control screen ...", null);
                            activity.startActivity(new Intent(activity, ControlScreen.class));
                            activity.finish();
                        }
                        break;
                    case E_GNT_DEVICE_CANNOT_PLAY_ITEM:
                        displayAlertMsg(R.string.device_cannot_play_media_format);
                        break;
                    // Ints 0 and 1, plus a flag in int 2, pass straight to the control delegate.
                    case E_GNT_SET_POS_DUR:
                        if (controlDelegate != null) {
                            controlDelegate.setPositionDuration(getNextNotificationIntValue(0), getNextNotificationIntValue(1),
                                    getNextNotificationIntValue(2) != 0);
                        }
                        break;
                    case E_GNT_SET_TEXT:
                        if (controlDelegate != null) {
                            controlDelegate.setText(UTF8ToString(getNextNotificationValue(0)), getNextNotificationIntValue(0) != 0);
                        }
                        break;
                    case E_GNT_SET_VOLUME:
                        if (controlDelegate != null) {
                            controlDelegate.setVolume(getNextNotificationIntValue(0), getNextNotificationIntValue(1) != 0);
                        }
                        break;
                    case E_GNT_SET_OPS:
                        if (controlDelegate != null) {
                            controlDelegate.setOps(getNextNotificationIntValue(0), getNextNotificationIntValue(1), getNextNotificationIntValue(2) != 0);
                        }
                        break;
                    // String 0, int 1 and a flag in int 2 go to the control delegate unchanged.
                    case E_GNT_SET_ARTWORK:
                        if (controlDelegate != null) {
                            controlDelegate.setArtwork(UTF8ToString(getNextNotificationValue(0)), getNextNotificationIntValue(1), getNextNotificationIntValue(2) != 0);
                        }
                        break;
                    case E_GNT_SET_WEB_PAGE:
                        if (controlDelegate != null) {
                            controlDelegate.setWebPage(UTF8ToString(getNextNotificationValue(0)), getNextNotificationIntValue(1) != 0);
                        }
                        break;
                    case E_GNT_ADD_TO_FAVORITES:
                        if (controlDelegate != null) {
                            controlDelegate.enableAddToFavorites(getNextNotificationIntValue(0) != 0);
                        }
                        break;
                    case E_GNT_DEVICE_SEARCH:
                        displayAlertMsg(R.string.searching_for_media_servers_and_players);
                        break;
                    // Int 0 is the busy state and int 1 a success flag. The error tone plays when
                    // the query has ended (busy 0) without success (int 1 is 0).
                    case E_GNT_BROWSE_QUERY:
                        int busy = getNextNotificationIntValue(0);

                        if (browseDelegate != null) {
                            browseDelegate.setBusyState(busy != 0);
                        }
                        if (busy == 0 && getNextNotificationIntValue(1) == 0) {
                            playError();
                        }
                        break;
                    // Same layout as BROWSE_QUERY, applied to the control screen.
                    case E_GNT_DEVICE_OPERATION:
                        busy = getNextNotificationIntValue(0);

                        if (controlDelegate != null) {
                            controlDelegate.setBusyState(busy != 0);
                        }
                        if (busy == 0 && getNextNotificationIntValue(1) == 0) {
                            playError();
                        }
                        break;
                    // A zero search value type means no search screen is shown.
                    case E_GNT_SHOW_SEARCH:
                        if (browseDelegate != null) {
                            int searchValueType = getNextNotificationIntValue(0);

                            if (searchValueType != 0) {
                                browseDelegate.showSearchScreen(searchValueType, getNextNotificationIntValue(1));
                            }
                        }
                        break;
                    // String 0 names the file, value 1 holds its bytes and int 4 its media type.
                    // Photos and cover art go to the image cache if one exists. An ad banner is
                    // decoded and handed to the ad delegate, and an error is logged when there are
                    // no bytes or they do not decode.
                    case E_GNT_MEDIA_FILE_DOWNLOADED:
                        String name = UTF8ToString(getNextNotificationValue(0));
                        byte[] bytes = getNextNotificationValue(1);
                        int imgType = getNextNotificationIntValue(4);

                        if (imgType == E_GMT_PHOTO || imgType == E_GMT_MUSIC_COVER_ART) {
                            if (imageCache != null && name != null && bytes != null) {
                                imageCache.imageRead(name, bytes);
                            }
                        } else if (imgType == E_GMT_AD_BANNER && name != null) {
                            boolean loaded = false;

                            if (bytes != null) {
                                adBannerImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (adBannerImage != null) {
                                    loaded = true;
                                    logDiag(E_GDT_INFO, "Downloaded Ad banner image '%s'", name);
                                }
                            }
                            if (loaded) {
                                if (adDelegate != null) {
                                    adDelegate.setAdBannerImage(adBannerImage);
                                }
                            } else {
                                logDiag(E_GDT_ERROR, "Problem downloading Ad banner image '%s'", name);
                            }
                        }
                        break;
                    // String 0 is the banner image URL and string 1 the target URL. The target is
                    // always stored. The banner is fetched again only when its URL differs from
                    // the last one, and the old bitmap is dropped at that point.
                    case E_GNT_AD_AVAILABLE:
                        String bannerUrl = UTF8ToString(getNextNotificationValue(0));
                        String targetUrl = UTF8ToString(getNextNotificationValue(1));

                        if (bannerUrl != null && targetUrl != null) {
                            boolean urlChanged = false;

                            if (adBannerUrl == null || adBannerUrl.compareTo(bannerUrl) != 0) {
                                adBannerUrl = bannerUrl;
                                urlChanged = true;
                                adBannerImage = null;
                            }
                            adUrl = targetUrl;
                            if (urlChanged) {
                                fetchImageForURL(adBannerUrl, 0, 0, E_GMT_AD_BANNER);
                            }
                        }
                        break;
                    // The URL and the timeout in seconds are copied into finals for the download
                    // thread, which does the network read off the main thread.
                    case E_GNT_READ_URL:
                        final String urlToDownload = UTF8ToString(getNextNotificationValue(0));
                        final int maxPeriodSec = getNextNotificationIntValue(1);

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadURL(urlToDownload, maxPeriodSec);
                            }
                        });
                        t.start();
                        fileDownloadPending = true;
                        break;
                }
                // Every notification, handled or not, is removed here before the next one is read.
                deleteNotification();
            }
            // Truncation and display happen once per tick, after all new diag lines have been
            // appended.
            if (mustShowDiag) {
                truncateDiagText();
                if (diagDelegate != null) {
                    diagDelegate.showDiagText();
                }
            }
        }
    }

    /**
     * Plays a 100 ms tone on the music stream at volume 50, only while sound effects are on. The
     * generator is created on first use.
     */
    private void playSound(int type) {
        if (playSounds) {
            if (toneGen == null) {
                toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            }
            toneGen.startTone(type, 100);
        }
    }

    void playError() {
        playSound(ToneGenerator.TONE_SUP_ERROR);
    }

    void playBeep() {
        playSound(ToneGenerator.TONE_CDMA_PIP);  // short beep tone
    }

    /**
     * Browse getters query the native browse state by value type, with the item index as index and
     * 0 as subIndex.
     */
    int getCurrentBrowseTreeLevel() {
        return getIntValue(E_GVT_BROWSE_TREE_LEVEL, null, 0, 0);
    }

    int getNumberOfBrowseItems() {
        return getIntValue(E_GVT_BROWSE_NR_OF_ITEMS, null, 0, 0);
    }

    boolean browseItemEnabled(int index) {
        return getIntValue(E_GVT_BROWSE_ITEM_ENABLED, null, index, 0) != 0;
    }

    /**
     * Names and details go through CharEncodingToString, so bytes that are not valid UTF-8 are
     * read as ISO-8859-1 instead.
     */
    String getBrowseItemName(int index) {
        return CharEncodingToString(getStringValue(E_GVT_BROWSE_ITEM_NAME, null, index, 0));
    }

    String getBrowseItemDetail(int index) {
        return CharEncodingToString(getStringValue(E_GVT_BROWSE_ITEM_DETAIL, null, index, 0));
    }

    boolean browseItemNameMustBeTranslated(int index) {
        return getIntValue(E_GVT_BROWSE_ITEM_NAME_TRANSLATE, null, index, 0) != 0;
    }

    boolean browseItemDetailMustBeTranslated(int index) {
        return getIntValue(E_GVT_BROWSE_ITEM_DETAIL_TRANSLATE, null, index, 0) != 0;
    }

    boolean browseItemIsLoading(int index) {
        return getIntValue(E_GVT_BROWSE_ITEM_LOADING, null, index, 0) != 0;
    }

    boolean currentBrowseContainerIsEditable() {
        return getIntValue(E_GVT_BROWSE_CONTAINER_EDITABLE, null, 0, 0) != 0;
    }
    /**
     * Browse navigation goes through doOperationOnValue on E_GVT_BROWSE_TREE_LEVEL, with the item
     * index in intValue1. Only select and requery report success back.
     */
    void browseGoUp() {
        doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_UP, null, null,
                0, 0,0, 0, 0, 0);
    }

    boolean browseGoDownToItem(int index) {
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_SELECT, null, null,
                index, 0, 0, 0, 0, 0) == E_RC_OK;
    }

    void browseDeleteItem(int index) {
        doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_DELETE, null, null,
                index, 0, 0, 0, 0, 0);
    }

    boolean browseRequery() {
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_QUERY, null, null, 0, 0, 0, 0, 0, 0) == E_RC_OK;
    }

    /**
     * The item index goes in intValue1 and the search value type in intValue2.
     */
    void browseSearch(int index, int valueType) {
        doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_SEARCH, null, null, index, valueType,
                0, 0,0,0);
    }

    /**
     * Device getters pass the selection type last, which for getStringValue and getIntValue is the
     * subIndex.
     */
    int getNumberOfDevices(int selectionType) {
        return getNumberOfValues(E_GVT_DEVICE_NAME, selectionType, 0);
    }

    String getDeviceName(int selectionType, int index) {
        return UTF8ToString(getStringValue(E_GVT_DEVICE_NAME, null, index, selectionType));
    }

    boolean deviceNameMustBeTranslated(int selectionType, int index) {
        return getIntValue(E_GVT_DEVICE_NAME_TRANSLATE, null, index, selectionType) != 0;
    }

    String getDeviceDetail(int selectionType, int index) {
        return UTF8ToString(getStringValue(E_GVT_DEVICE_DETAIL, null, index, selectionType));
    }

    int deviceCanPlayItem(int selectionType, int index) {
        return getIntValue(E_GVT_DEVICE_CAN_PLAY_ITEM, null, index, selectionType);
    }

    boolean deviceCanHaveAlias(int selectionType, int index) {
        return getIntValue(E_GVT_DEVICE_CAN_HAVE_ALIAS, null, index, selectionType) != 0;
    }

    boolean currentlySelectedControlSystemIsLocal() {
        return getIntValue(E_GVT_CUR_DEVICE_IS_LOCAL, null, 0, 0) != 0;
    }

    /**
     * The index goes in intValue1, the selection type in intValue2 and the force flag, as 1 or 0,
     * in intValue3. Any non-OK result plays the error tone.
     */
    void deviceSelected(int selectionType, int index, boolean force) {
        if (doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_SELECT, null, null, index, selectionType,
                force ? 1 : 0, 0, 0, 0) != E_RC_OK) {
            playError();
        }
    }

    /**
     * The enable flag is sent as 1 or 0 in intValue1.
     */
    void pollDeviceStatus(boolean enable) {
        doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_POLL_STATUS, null, null, enable ? 1 : 0,
                0,0, 0, 0, 0);
    }

    /**
     * Converts the first set operation bit into one operation code and sends it, with value in
     * intValue1. Example: ops 0x12 (PAUSE and NEXT) sends only PAUSE; ops 0 sends nothing.
     */
    void controlDoOperation(int ops, int value) {
        int gvot = E_GVOT_NONE;
        boolean playSound = false;

        if ((ops & GOB_PLAY) != 0) {
            gvot = E_GVOT_PLAY;
            playSound = true;
        } else if ((ops & GOB_PAUSE) != 0) {
            gvot = E_GVOT_PAUSE;
            playSound = true;
        } else if ((ops & GOB_STOP) != 0) {
            gvot = E_GVOT_STOP;
            playSound = true;
        } else if ((ops & GOB_PREV) != 0) {
            gvot = E_GVOT_PREV;
            playSound = true;
        } else if ((ops & GOB_NEXT) != 0) {
            gvot = E_GVOT_NEXT;
            playSound = true;
        } else if ((ops & GOB_SET_POSITION) != 0) {
            gvot = E_GVOT_SET_POSITION;
        } else if ((ops & GOB_SET_VOLUME) != 0) {
            gvot = E_GVOT_SET_VOLUME_LEVEL;
        } else if ((ops & GOB_MUTE) != 0) {
            gvot = E_GVOT_MUTE;
            playSound = true;
        }
        // The beep plays only when the operation returned OK. Position and volume changes never
        // beep.
        if (gvot != E_GVOT_NONE && doOperationOnValue(E_GVT_DEVICE_NAME, gvot, null, null, value, 0,
                        0, 0, 0, 0) == E_RC_OK && playSound) {
            playBeep();
        }
    }

    /**
     * Both lookups send the path or URL as the searchFor bytes.
     */
    String getMediaID(String filePath) {
        return UTF8ToString(getStringValue(E_GVT_MEDIA_FILE_ID, stringToUTF8(filePath), 0, 0));
    }

    boolean mediaURLIsLocal(String url) {
        return getIntValue(E_GVT_URL_IS_LOCAL, stringToUTF8(url), 0, 0) != 0;
    }

    /**
     * The URL and title go as the two string arguments; true only on E_RC_OK.
     */
    protected boolean playWebPageURL(String url, String title) {
        return doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_PLAY_WEB_PAGE_URL, stringToUTF8(url), stringToUTF8(title),
                0, 0, 0, 0, 0, 0) == E_RC_OK;
    }

    int getImageCacheSize() {
        return getIntValue(E_GVT_IMAGE_CACHE_SIZE, null, 0, 0);
    }

    /**
     * The size is sent as its decimal text, so 64 goes as the string 64. getImageCacheSize reads
     * it back as an int.
     */
    void setImageCacheSize(int cacheSize) {
        setValue(E_GVT_IMAGE_CACHE_SIZE, stringToUTF8(Long.toString(cacheSize)), 0, 0, 0);
    }

    /**
     * Filter switches are sent as 1 or 0 in intValue1. Per-entry switches send the entry index in
     * intValue1 and the on flag in intValue2.
     */
    boolean getLangFilterOn() {
        return getIntValue(E_GVT_LANG_FILTER_ON, null, 0, 0) != 0;
    }

    void setLangFilterOn(boolean langFilterOn) {
        setValue(E_GVT_LANG_FILTER_ON, null, langFilterOn ? 1 : 0, 0, 0);
    }

    boolean getLangOn(int langIndex) {
        return getIntValue(E_GVT_LANG_ON, null, langIndex, 0) != 0;
    }

    void setLangOn(int langIndex, boolean langOn) {
        setValue(E_GVT_LANG_ON, null, langIndex, langOn ? 1 : 0, 0);
    }

    int getNumberOfLanguages() {
        return getNumberOfValues(E_GVT_LANG_NAME, 0, 0);
    }

    /**
     * Language and genre names pass through translateString, so a matching string resource
     * replaces the name.
     */
    String getLanguageName(int langIndex) {
        return translateString(UTF8ToString(getStringValue(E_GVT_LANG_NAME, null, langIndex, 0)));
    }

    boolean getGenreFilterOn() {
        return getIntValue(E_GVT_GENRE_FILTER_ON, null, 0, 0) != 0;
    }

    void setGenreFilterOn(boolean genreFilterOn) {
        setValue(E_GVT_GENRE_FILTER_ON, null, genreFilterOn ? 1 : 0, 0, 0);
    }

    void setGenreOn(int genreIndex, boolean genreOn) {
        setValue(E_GVT_GENRE_ON, null, genreIndex, genreOn ? 1 : 0, 0);
    }

    boolean getGenreOn(int genreIndex) {
        return getIntValue(E_GVT_GENRE_ON, null, genreIndex, 0) != 0;
    }

    int getNumberOfGenres() {
        return getNumberOfValues(E_GVT_GENRE_NAME, 0, 0);
    }

    String getGenreName(int genreIndex) {
        return translateString(UTF8ToString(getStringValue(E_GVT_GENRE_NAME, null, genreIndex, 0)));
    }

    /**
     * Diagnostic category and type names are returned as the native side gives them, without
     * translation.
     */
    void setDiagCategoryOn(int catIndex, boolean catOn) {
        setValue(E_GVT_DIAG_CATEGORY, null, catIndex, catOn ? 1 : 0, 0);
    }

    boolean getDiagCategoryOn(int catIndex) {
        return getIntValue(E_GVT_DIAG_CATEGORY, null, catIndex, 0) != 0;
    }

    int getNumberOfDiagCategories() {
        return getNumberOfValues(E_GVT_DIAG_CATEGORY, 0, 0);
    }

    String getDiagCategoryName(int catIndex) {
        return UTF8ToString(getStringValue(E_GVT_DIAG_CATEGORY, null, catIndex, 0));
    }

    void setDiagTypeOn(int typeIndex, boolean typeOn) {
        setValue(E_GVT_DIAG_TYPE, null, typeIndex, typeOn ? 1 : 0, 0);
    }

    boolean getDiagTypeOn(int typeIndex) {
        return getIntValue(E_GVT_DIAG_TYPE, null, typeIndex, 0) != 0;
    }

    int getNumberOfDiagTypes() {
        return getNumberOfValues(E_GVT_DIAG_TYPE, 0, 0);
    }

    String getDiagTypeName(int typeIndex) {
        return UTF8ToString(getStringValue(E_GVT_DIAG_TYPE, null, typeIndex, 0));
    }

    boolean getDevAliasOn() {
        return getIntValue(E_GVT_DEV_ALIASES_ON, null, 0, 0) != 0;
    }

    void setDevAliasOn(boolean devAliasOn) {
        setValue(E_GVT_DEV_ALIASES_ON, null, devAliasOn ? 1 : 0, 0, 0);
    }

    /**
     * The alias getter passes index and selection type as index and subIndex. The setter sends
     * them as intValue2 and intValue3, with intValue1 set to 0.
     */
    String getDevAlias(int index, int selectionType) {
        return UTF8ToString(getStringValue(E_GVT_DEV_ALIAS, null, index, selectionType));
    }

    boolean setDevAlias(int index, int selectionType, String alias) {
        return setValue(E_GVT_DEV_ALIAS, stringToUTF8(alias), 0, index, selectionType) == E_RC_OK;
    }

    boolean getRememberDevicesOn() {
        return getIntValue(E_GVT_REMEMBER_DEVICES_ON, null, 0, 0) != 0;
    }

    void setRememberDevicesOn(boolean rememberDevs) {
        setValue(E_GVT_REMEMBER_DEVICES_ON, null, rememberDevs ? 1 : 0, 0, 0);
    }

    boolean getAlwaysSelectDeviceOn() {
        return getIntValue(E_GVT_ALWAYS_SELECT_DEVICE, null, 0, 0) != 0;
    }

    void setAlwaysSelectDeviceOn(boolean selectDev) {
        setValue(E_GVT_ALWAYS_SELECT_DEVICE, null, selectDev ? 1 : 0, 0, 0);
    }

    boolean getLoopOn() {
        return getIntValue(E_GVT_LOOP_ON, null, 0, 0) != 0;
    }

    void setLoopOn(boolean loopOn) {
        setValue(E_GVT_LOOP_ON, null, loopOn ? 1 : 0, 0, 0);
    }

    boolean getShuffleOn() {
        return getIntValue(E_GVT_SHUFFLE_ON, null, 0, 0) != 0;
    }

    void setShuffleOn(boolean shuffleOn) {
        setValue(E_GVT_SHUFFLE_ON, null, shuffleOn ? 1 : 0, 0, 0);
    }

    boolean getPlayQueueOn() {
        return getIntValue(E_GVT_PLAY_QUEUE_ON, null, 0, 0) != 0;
    }

    void setPlayQueueOn(boolean addToQueue) {
        setValue(E_GVT_PLAY_QUEUE_ON, null, addToQueue ? 1 : 0, 0, 0);
    }

    boolean getControlVolumeOn() {
        return getIntValue(E_GVT_CONTROL_VOLUME_ON, null, 0, 0) != 0;
    }

    void setControlVolumeOn(boolean controlVol) {
        setValue(E_GVT_CONTROL_VOLUME_ON, null, controlVol ? 1 : 0, 0, 0);
    }

    boolean getSharePhotosOn() {
        return getIntValue(E_GVT_SHARE_PHOTOS_ON, null, 0, 0) != 0;
    }

    void setSharePhotosOn(boolean sharePhotos) {
        setValue(E_GVT_SHARE_PHOTOS_ON, null, sharePhotos ? 1 : 0, 0, 0);
    }

    boolean getShareMusicOn() {
        return getIntValue(E_GVT_SHARE_MUSIC_ON, null, 0, 0) != 0;
    }

    void setShareMusicOn(boolean shareMusic) {
        setValue(E_GVT_SHARE_MUSIC_ON, null, shareMusic ? 1 : 0, 0, 0);
    }

    boolean getShareFavoritesOn() {
        return getIntValue(E_GVT_SHARE_FAVORITES_ON, null, 0, 0) != 0;
    }

    void setShareFavoritesOn(boolean shareFavorites) {
        setValue(E_GVT_SHARE_FAVORITES_ON, null, shareFavorites ? 1 : 0, 0, 0);
    }

    boolean getSharePlayerOn() {
        return getIntValue(E_GVT_SHARE_PLAYER_ON, null, 0, 0) != 0;
    }

    void setSharePlayerOn(boolean sharePlayerOn) {
        setValue(E_GVT_SHARE_PLAYER_ON, null, sharePlayerOn ? 1 : 0, 0, 0);
    }

    boolean getSlideshowOn() {
        return getIntValue(E_GVT_SLIDESHOW_ON, null, 0, 0) != 0;
    }

    void setSlideshowOn(boolean slideshowOn) {
        setValue(E_GVT_SLIDESHOW_ON, null, slideshowOn ? 1 : 0, 0, 0);
    }

    /**
     * Read with index -1, as are the extra list URL, the extra feed URL and the favourites folder.
     */
    String getSlideshowInterval() {
        return UTF8ToString(getStringValue(E_GVT_SLIDESHOW_INTERVAL, null, -1, 0));
    }

    /**
     * True only when the native side accepts the text with E_RC_OK.
     */
    boolean setSlideshowInterval(String interval) {
        return setValue(E_GVT_SLIDESHOW_INTERVAL, stringToUTF8(interval), 0, 0, 0) == E_RC_OK;
    }

    boolean getShowArtworkOn() {
        return getIntValue(E_GVT_SHOW_ARTWORK_ON, null, 0, 0) != 0;
    }

    void setShowArtworkOn(boolean showArtworkOn) {
        setValue(E_GVT_SHOW_ARTWORK_ON, null, showArtworkOn ? 1 : 0, 0, 0);
    }

    boolean getShowAdsOn() {
        return getIntValue(E_GVT_SHOW_ADS_ON, null, 0, 0) != 0;
    }

    void setShowAdsOn(boolean showAdsOn) {
        setValue(E_GVT_SHOW_ADS_ON, null, showAdsOn ? 1 : 0, 0, 0);
    }

    boolean getSoundEffectsOn() {
        return getIntValue(E_GVT_SOUND_EFFECTS_ON, null, 0, 0) != 0;
    }

    /**
     * Updates the local flag at once, so the next tone follows the new setting without another
     * native read.
     */
    void setSoundEffectsOn(boolean soundEffectsOn) {
        playSounds = soundEffectsOn;
        setValue(E_GVT_SOUND_EFFECTS_ON, null, soundEffectsOn ? 1 : 0, 0, 0);
    }

    boolean getExtraMediaListOn() {
        return getIntValue(E_GVT_EXTRA_MEDIA_LIST_ON, null, 0, 0) != 0;
    }

    void setExtraMediaListOn(boolean extraMediaListOn) {
        setValue(E_GVT_EXTRA_MEDIA_LIST_ON, null, extraMediaListOn ? 1 : 0, 0, 0);
    }

    String getExtraMediaListURL() {
        return UTF8ToString(getStringValue(E_GVT_EXTRA_MEDIA_LIST_URL, null, -1, 0));
    }

    boolean setExtraMediaListURL(String url) {
        return setValue(E_GVT_EXTRA_MEDIA_LIST_URL, stringToUTF8(url),0,0,0) == E_RC_OK;
    }

    boolean getExtraFeedOn() {
        return getIntValue(E_GVT_EXTRA_FEED_ON, null, 0, 0) != 0;
    }

    void setExtraFeedOn(boolean extraFeedOn) {
        setValue(E_GVT_EXTRA_FEED_ON, null, extraFeedOn ? 1 : 0, 0, 0);
    }

    String getExtraFeedURL() {
        return UTF8ToString(getStringValue(E_GVT_EXTRA_FEED_URL, null, -1, 0));
    }

    boolean setExtraFeedURL(String url) {
        return setValue(E_GVT_EXTRA_FEED_URL, stringToUTF8(url),0,0,0) == E_RC_OK;
    }

    String getFavFolder() {
        return UTF8ToString(getStringValue(E_GVT_FAV_FOLDER, null, -1, 0));
    }

    /**
     * Adds the URL under the favourites-folder value type; true on E_RC_OK.
     */
    boolean addToFavorites(String url) {
        return doOperationOnValue(E_GVT_FAV_FOLDER, E_GVOT_ADD, stringToUTF8(url), null,
                0,0, 0,0, 0,0) == E_RC_OK;
    }

    /**
     * The caller picks which search value type to read or write, and it is used as given.
     */
    String getSearchValue(int valueType) {
        return UTF8ToString(getStringValue(valueType, null, -1, 0));
    }

    boolean setSearchValue(int valueType, String value) {
        return setValue(valueType, stringToUTF8(value),0,0,0) == E_RC_OK;
    }

    /**
     * Width and height go in intValue1 and intValue2.
     */
    protected void setAdSize(int width, int height) {
        setValue(E_GVT_AD_SIZE, null, width, height, 0);
    }

    void setAdBannerSize(int width, int height) {
        setValue(E_GVT_AD_BANNER_SIZE, null, width, height, 0);
    }

    /**
     * Requests an image download with width and height in intValue3 and intValue4, and the media
     * type in intValue5. E_RC_BUSY counts as success. Any other failure is logged with the URL, or
     * an empty string for a null URL, and returns false.
     */
    boolean fetchImageForURL(String url, int width, int height, int mediaType) {
		int rc;
		
        rc = doOperationOnValue(E_GVT_MEDIA_FILE, E_GVOT_FETCH, stringToUTF8(url), null, 
						 0, 0, width, height, mediaType, 0);
		if (rc != E_RC_OK && rc != E_RC_BUSY) {
			logDiag(E_GDT_ERROR, "Problem downloading image '%s'", url != null ? url : "");
			return false;
		}
        return true;
    }

    String getAdURL() {
        return UTF8ToString(getStringValue(E_GVT_AD_URL, null, 0, 0));
    }

    /**
     * Looks for a string resource named after the value. The value is lowercased, spaces, hyphens
     * and slashes become underscores and & becomes n, so Rock & Roll becomes rock_n_roll. Returns
     * the resource text when it exists, and the value unchanged otherwise, including when there is
     * no activity or the lookup throws.
     */
    String translateString(String currentValue) {
        String newLocaleValue = null;
        int id;
        String id_name;
        if (currentValue != null && activity != null) {
            try {
                id_name = currentValue.toLowerCase().replace(' ', '_').replace('-', '_').replace('/', '_').replace('&', 'n');
                id = activity.getResources().getIdentifier(id_name, "string", activity.getPackageName());
                if (id != 0) {
                    newLocaleValue = activity.getString(id);
                }
            } catch (Exception e) {
            }
        }
        return newLocaleValue != null ? newLocaleValue : currentValue;
    }

    /**
     * Same lookup for UTF-8 bytes; null in gives null out.
     */
    public byte[] translateBytes(byte[] currentValue) {
	    return stringToUTF8(translateString(UTF8ToString(currentValue)));
	}

    /**
     * A new random UUID in its 36-character text form, as UTF-8 bytes.
     */
    public byte[] getUUID() {
	    return stringToUTF8(UUID.randomUUID().toString());
	}

    /**
     * Decodes as UTF-8; if that produced any replacement character, it decodes the same bytes as
     * ISO-8859-1 instead. Example: the single byte 0xE9 is not valid UTF-8, so it becomes é
     * through ISO-8859-1. Null gives null.
     */
    private String CharEncodingToString(byte[] value) {
        String s = null;

        if (value != null) {
            try {
                s = new String(value, StandardCharsets.UTF_8);
                if (s.contains("\ufffd")) {
                    s = new String(value, StandardCharsets.ISO_8859_1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Decodes the bytes with the UTF-8 charset and encodes them back to UTF-8, so invalid
     * sequences come out as replacement characters. Null gives null.
     */
    public byte[] unicodeToUTF8(byte[] unicode) {
	    if (unicode != null) {
	        try {
	            return stringToUTF8(new String(unicode, utf8Charset));
            } catch (Exception e) {
	            e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns a value from 0 to maxValue - 1, or 0 when maxValue is 1 or less. The remainder of a
     * signed random int can be negative, so it is negated: with maxValue 10, -1234567 % 10 is -7
     * and the result is 7.
     */
    public int getRandomInt(int maxValue) {
        int rand = 0;

        if (maxValue > 1) {
            rand = new Random().nextInt() % maxValue;
        }
        if (rand < 0) {
	        rand = -rand;
        }
        return rand;
    }


    /**
     * Counts directory entries of any kind. A null path or a path that is not a directory gives 0.
     */
    public int getNumberOfFilesInDir(byte[] dirPath) {
        File f;

        if (dirPath != null) {
            f = new File(UTF8ToString(dirPath));
            if (f.isDirectory()) {
                return f.list().length;
            }
        }
        return 0;
    }


    /**
     * Returns the name at index in the order File.list gives, which is not sorted. A bad index, a
     * missing directory or any exception gives null.
     */
    public byte[] getDirFilename(byte[] dirPath, int index) {
        File f;
        String fileName = null;

        if (dirPath != null) {
            try {
                f = new File(UTF8ToString(dirPath));
                if (f.isDirectory()) {
                    fileName = f.list()[index];
                }
            } catch (Exception e) {
            }
        }
        return stringToUTF8(fileName);
    }

    /**
     * Creates the directory and any missing parents. An existing path is left alone, and a failed
     * mkdirs is not reported.
     */
    public void createDir(byte[] dirPath) {
        File f;

        if (dirPath != null) {
            f = new File(UTF8ToString(dirPath));
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }


    /**
     * Size in bytes, or 0 for a null path or missing file, so a missing file and an empty one look
     * the same.
     */
    public long getFileSize(byte[] filePath) {

        File f;

        if (filePath != null) {
            f = new File(UTF8ToString(filePath));
            if (f.exists()) {
                return f.length();
            }
        }
        return 0;
    }


    /**
     * Last modification time in whole seconds since the epoch, so 1500 ms becomes 1. Gives 0 for a
     * null path or missing file.
     */
    public long getFileModDateTime(byte[] filePath) {
        File f;

        if (filePath != null) {
            f = new File(UTF8ToString(filePath));
            if (f.exists()) {
                return f.lastModified() / 1000;
            }
        }
        return 0;
    }

    /**
     * Current address and netmask from the network manager as UTF-8 bytes. Null before the manager
     * exists or while it holds no value.
     */
    public byte[] getIPAddress() {
        return networkMgr != null ? stringToUTF8(networkMgr.IPAddress) : null;
    }

    public byte[] getIPNetmask() {
        return networkMgr != null ? stringToUTF8(networkMgr.Netmask) : null;
    }

    /**
     * Handles queries only for E_GMDT_LOCAL_MEDIA and returns the local media system's result.
     * Other device types return E_RC_ERROR without a log; a missing local system logs an error.
     */
    public int AMSQuery(int itemType, byte[] queryValue, boolean waitForResult,
                        int deviceType, int timeoutMilliSecs) {
        int rc = E_RC_ERROR;

        if (deviceType == E_GMDT_LOCAL_MEDIA) {
            if (localMediaSystem != null) {
                rc = localMediaSystem.query(itemType, UTF8ToString(queryValue));
            } else {
                logDiag(E_GDT_ERROR, "Unsupported media device type for querying media", null);
            }
        }
        return rc;
    }

    /**
     * Reads photos, cover art and music from the local media system by media ID. Other media types
     * log an error. A null ID or missing system returns E_RC_ERROR silently, and any non-local
     * device type logs an error.
     */
    public int AMSRead(byte[] mediaId, byte[] folderName, int mediaType,
                        int startIndex, int maxItems, int included,
                        int deviceType, int timeoutMilliSecs) {
        int rc = E_RC_ERROR;

        if (deviceType == E_GMDT_LOCAL_MEDIA) {
            if (localMediaSystem != null && mediaId != null) {
                if (mediaType == E_GMT_PHOTO || mediaType == E_GMT_MUSIC_COVER_ART) {
                    rc = localMediaSystem.readMedia(UTF8ToString(mediaId), mediaType);
                } else if (mediaType == E_GMT_MUSIC) {
                    rc = localMediaSystem.readMedia(UTF8ToString(mediaId), mediaType);
                } else {
                    logDiag(E_GDT_ERROR, "Cannot read local media file type '%s'", UTF8ToString(mediaId));
                }
            }
        } else {
            logDiag(E_GDT_ERROR,"Unsupported media device type for reading media file", null);
        }
        return rc;
    }

    /**
     * For E_GMDT_LOCAL_PLAYER, passes the operation to the local player and returns its result.
     * Other device types, or no player yet, return E_RC_ERROR.
     */
    public int AMPDoOperation(int mediaType, int ops, byte[] url, byte[] mimeType,
				int extra, boolean force, int deviceType, int timeoutMilliSecs) {
		int rc = E_RC_ERROR;
		
		if (deviceType == E_GMDT_LOCAL_PLAYER && localMediaPlayer != null) {
			// Play without force brings up the control screen in place of the current one. It
			// also selects index 0 of the controllable devices, the argument layout
			// deviceSelected uses.
			if ((ops & GOB_PLAY) != 0 && !force) {
				if (controlDelegate == null) {
					logDiag(E_GDT_INFO, "Showing Control screen because remote ControlPoint is playing on local player ...", null);
					if (activity != null) {
						activity.startActivity(new Intent(activity, ControlScreen.class));
						activity.finish();
					}
				}
				doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_SELECT, null, null,
								   0, E_GVST_CONTROLLABLE, 0, 0, 0, 0);
			}
			rc = localMediaPlayer.doOperation(mediaType, ops, UTF8ToString(url), UTF8ToString(mimeType), extra);
		}
		return rc;
    }

    /**
     * False unless the device type is the local player, the player exists, and it accepts the
     * media type and MIME type.
     */
    public boolean AMPCanPlay(int mediaType, byte[] mimeType, int deviceType, int timeoutMilliSecs) {
        boolean canPlay = false;

        if (deviceType == E_GMDT_LOCAL_PLAYER) {
            if (localMediaPlayer != null) {
                canPlay = localMediaPlayer.canPlay(mediaType, UTF8ToString(mimeType));
            }
        }
        return canPlay;
    }

    /**
     * Creates the image cache on the first call, so later MEDIA_FILE_DOWNLOADED notifications have
     * somewhere to store photos.
     */
    Bitmap getImageForURL(String url, int width, int height) {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache != null ? imageCache.getImageForURL(url, width, height) : null;
    }

    /**
     * Works only for items the native side marks as having a thumbnail. The item ID is split on $
     * and the last part is used for the photo thumbnail lookup, so ID a$b$42 uses 42. Returns null
     * when there is no local media system or no thumbnail.
     */
    Bitmap getThumbnailImageAtIndex(int index) {
        Bitmap bm = null;
        String itemId;

        if (localMediaSystem != null &&
                getIntValue(E_GVT_BROWSE_ITEM_HAS_THUMBNAIL, null, index, 0) != 0) {
            itemId = UTF8ToString(getStringValue(E_GVT_BROWSE_ITEM_ID, null, index, 0));
            if (itemId != null) {
                String[] split = itemId.split("\\$");

                if (split.length > 0) {
                    bm = localMediaSystem.getPhotoThumbnail(split[split.length - 1]);
                }
            }
        }
        return bm;
    }

    /**
     * Generic per-index string read and delete for any value type, with the index passed as index
     * or intValue1.
     */
    String getValueAtIndex(int valueType, int index) {
        return UTF8ToString(getStringValue(valueType, null, index, 0));
    }

    void deleteValueAtIndex(int valueType, int index) {
        doOperationOnValue(valueType,E_GVOT_DELETE, null,
                null, index,0, 0, 0, 0, 0);
    }

    /**
     * No formatting happens here. The format string and the optional argument go to native diag as
     * UTF-8 bytes, and a null argument is passed as null.
     */
    public void logDiag(int diagType, String diagFormat, String arg) {
        diag(diagType, stringToUTF8(diagFormat), stringToUTF8(arg));
    }

    /**
     * Null gives null; encoding errors are printed and also give null.
     */
    byte[] stringToUTF8(String s) {
        if (s != null) {
            try {
                return s.getBytes(utf8Charset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null gives null; decoding errors are printed and also give null.
     */
    private String UTF8ToString(byte[] ba) {
				
        if (ba != null) {
            try {
                return new String(ba, utf8Charset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return null;
    }

    /**
     * Implemented in the native library loaded by getMgr. Each on/off switch is 1 or 0, and each
     * text is a UTF-8 byte array that may be null.
     */
    public native int create(byte[] ourAppName, byte[] versionFile, byte[] ourAppLocale,
                             byte[] cacheDir, byte[] resDir, byte[] tmpDir,
                             byte[] appCompanyName, byte[] playerType,
                             int uddbOn, byte[] uddbUrl,
                             int dialOn, byte[] dialDbUrl,
                             int diagOn,
                             int adsOn, byte[] adsXmlUrl,
                             int internetMediaListOn, byte[] internetMediaListName, byte[] internetMediaListDesc, byte[] internetMediaListUrl,
                             int extraInternetMediaListOn, byte[] extraInternetMediaListUrl,
                             int feedOn, byte[] feedName, byte[] feedDesc, byte[] feedUrl,
                             int extraFeedOn, byte[] extraFeedUrl,
                             byte[] localMediaListName, byte[] localMediaListDesc,
                             int localMediaPlayerOn, byte[] localMediaPlayerName,
                             int recentOn, byte[] recentName, byte[] recentDesc,
                             int favOn, byte[] favName, byte[] favDesc,
                             int playQueueOn, byte[] playQueueName, byte[] playQueueDesc,
                             int playPhoto, int playRadio, int playTv, int playVideo, int playWebPage,
                             int localMusic, int localPhotos,
                             int mediaSharingOn, int playerSharingOn,
                             int upnpavMr, int didlLite,
                             int langFilterOn, int genreFilterOn);
    /**
     * General entry point for operations. In this class the int slots carry an item index, a
     * selection or value type, a force flag, a width and height, or a media type, depending on the
     * operation.
     */
    public native int doOperationOnValue(int valueType, int op,
										 byte[] strValue1, byte[] strValue2,
										 int intValue1, int intValue2,
										 int intValue3, int intValue4,
										 int intValue5, int intValue6);
    /**
     * Getters take the value type, optional UTF-8 search bytes, an index and a subIndex.
     */
    public native int getIntValue(int valueType, byte[] searchFor, int index, int subIndex);
    public native byte[] getStringValue(int valueType, byte[] searchFor, int index, int subIndex);
    public native int getNumberOfValues(int valueType, int intValue1, int intValue2);
    public native void diag(int diagType, byte[] diagFormat, byte[] arg);
    /**
     * destroy, suspend and resume are called only from the admin thread here; suspended is read by
     * UIProcessing.
     */
    public native int destroy();
    public native void suspend();
    public native void resume();
    public native boolean suspended();
    public native void doProcessing();
    /**
     * Notification queue read by UIProcessing: first the count, then for each entry its type and
     * its values by position, then deleteNotification before moving on.
     */
    public native int getNumberOfNotifications();
    public native int getNextNotificationType();
    public native int getNextNotificationIntValue(int valueNr);
    public native byte[] getNextNotificationValue(int valueNr);
    public native void deleteNotification();
    /**
     * Sent from UIProcessing with the current connection type code and the network manager's
     * details.
     */
    public native void networkConnectionNotification(int connectionType,
                                                     byte[] SSID,
                                                     byte[] IPAddress,
                                                     byte[] Netmask,
                                                     boolean DNS);
    /**
     * Setters take the value type, optional UTF-8 text, and three int slots used as a value, an
     * index or a size depending on the type.
     */
    public native int setValue(int valueType, byte[] strValue1,
                               int intValue1, int intValue2, int intValue3);
}
