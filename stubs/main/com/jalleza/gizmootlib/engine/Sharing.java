/*
 * Part of the stand-in for the native engine "native-lib" (see Engine): its sharing side, a small
 * HTTP server on the loopback address. With media sharing on it serves the description files that
 * GizmootMgr copied to its res folder and the local media: GET /music/<media ID> and
 * GET /photo/<media ID> read the file through GizmootMgr.AMSRead (LocalMediaSystem.readMedia sends
 * it back in MEDIA_FILE chunks). With player sharing on, GET or POST /play?url=<URL>&mime=<type>
 * plays a URL on the local player as a remote control point would (AMPDoOperation, force false).
 */
package com.jalleza.gizmootlib.engine;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class Sharing {
    static final int PORT = 8766;
    private static final String NO_UUID = "00000000-0000-0000-0000-000000000000";

    private final Engine e;
    private final HttpServer server;
    private final String uuid;
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();

    private Sharing(Engine e, HttpServer server) {
        this.e = e;
        this.server = server;
        this.uuid = Engine.str(e.mgr.getUUID());
    }

    static Sharing start(Engine e) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            Sharing s = new Sharing(e, server);
            server.createContext("/", s::handle);
            server.start();
            e.log(3, Engine.CAT_SHARING, "Sharing at http://127.0.0.1:" + PORT + "/ as uuid:" + s.uuid);
            return s;
        } catch (IOException ex) {
            e.log(1, Engine.CAT_SHARING, "Cannot start sharing: " + ex.getMessage());
            return null;
        }
    }

    void stop() {
        server.stop(0);
    }

    /** MEDIA_FILE chunks from LocalMediaSystem.readMedia, collected by media ID. */
    int chunk(String mediaId, byte[] data, int length) {
        synchronized (files) {
            ByteArrayOutputStream out = files.computeIfAbsent(mediaId, k -> new ByteArrayOutputStream());
            if (data != null) {
                out.write(data, 0, length);
            }
        }
        return Engine.RC_OK;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String[] parts = path.split("/");
        int status;
        byte[] body = null;
        if (!sameNetwork(x.getRemoteAddress().getAddress())) {
            status = 403;
        } else if (parts.length == 3 && (parts[1].equals("music") || parts[1].equals("photo"))) {
            boolean music = parts[1].equals("music");
            body = read(parts[2], music);
            status = body == null ? (allowed(music ? Engine.SHARE_MUSIC_ON : Engine.SHARE_PHOTOS_ON) ? 404 : 403) : 200;
        } else if (parts.length == 2 && parts[1].equals("play")) {
            status = play(query(x.getRequestURI().getRawQuery())) ? 202 : 403;
        } else if (parts.length == 2 && parts[1].endsWith(".xml")) {
            body = description(parts[1]);
            status = body == null ? 404 : 200;
        } else {
            status = 404;
        }
        x.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }

    private boolean allowed(int switchType) {
        synchronized (Engine.class) {
            return e.on(switchType);
        }
    }

    /** Only callers inside this device's network (its address and netmask) are served. */
    private boolean sameNetwork(InetAddress client) {
        try {
            byte[] own = InetAddress.getByName(Engine.str(e.mgr.getIPAddress())).getAddress();
            byte[] mask = InetAddress.getByName(Engine.str(e.mgr.getIPNetmask())).getAddress();
            byte[] other = client.getAddress();
            for (int i = 0; i < own.length && i < other.length; i++) {
                if ((own[i] & mask[i]) != (other[i] & mask[i])) {
                    return false;
                }
            }
            return own.length == other.length;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private synchronized byte[] read(String mediaId, boolean music) {
        if (!e.flag("mediaSharing") || !allowed(music ? Engine.SHARE_MUSIC_ON : Engine.SHARE_PHOTOS_ON)) {
            return null;
        }
        synchronized (files) {
            files.remove(mediaId);
        }
        int rc = e.mgr.AMSRead(Engine.bytes(mediaId), null, music ? 4 : 1, 0, 0, 0, 1, 10000);
        synchronized (files) {
            ByteArrayOutputStream out = files.remove(mediaId);
            return rc == Engine.RC_OK && out != null ? out.toByteArray() : null;
        }
    }

    private byte[] description(String name) throws IOException {
        boolean media = name.startsWith("ms_") && e.flag("mediaSharing");
        boolean player = name.startsWith("mr_") && e.flag("playerSharing");
        File f = new File(e.config.get("resDir"), name);
        if (!(media || player) || !f.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        return text.replace(NO_UUID, uuid).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    q.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** A remote play request: the local player plays the URL on the main thread, ControlScreen comes up. */
    private boolean play(Map<String, String> q) {
        String url = q.get("url");
        if (url == null || !e.flag("playerSharing") || !allowed(Engine.SHARE_PLAYER_ON)) {
            return false;
        }
        String mime = q.get("mime");
        new Handler(Looper.getMainLooper()).post(() -> {
            Node item;
            synchronized (Engine.class) {
                item = e.playback.remote(url, mime);
            }
            int rc = e.mgr.AMPDoOperation(Playback.mediaType(item), Playback.GOB_PLAY, Engine.bytes(url),
                    Engine.bytes(mime), 0, false, Playback.LOCAL_PLAYER, Playback.TIMEOUT_MS);
            if (rc != Engine.RC_OK) {
                e.log(1, Engine.CAT_SHARING, "Remote play of '" + url + "' failed");
            }
        });
        return true;
    }
}
