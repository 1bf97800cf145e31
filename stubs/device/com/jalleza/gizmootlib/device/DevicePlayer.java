/*
 * Stand-in for the device's media decoders behind MediaPlayer: tells Robolectric's MediaPlayer
 * (ShadowMediaPlayer) what any data source holds. A track of the media store
 * (content://media/<volume>/audio/media/<id>) lasts its DURATION; an http or https stream is live
 * (duration -1, never completes, plays on after any seek, stop and play); anything else lasts
 * DEFAULT_DURATION_MS. Preparation takes PREPARE_MS. The position follows the main looper's clock,
 * and onCompletion fires at the end. As on a device, a surface that has been released is refused
 * (VideoOutput, a shadow of MediaPlayer named in robolectric.properties).
 */
package com.jalleza.gizmootlib.device;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

public final class DevicePlayer {
    public static final int DEFAULT_DURATION_MS = 180_000;
    public static final int PREPARE_MS = 10;

    private DevicePlayer() {
    }

    /** Answers every data source from now on (Robolectric forgets it after each test). */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            if (s.startsWith("http://") || s.startsWith("https://")) {
                MediaInfo live = new MediaInfo(-1, PREPARE_MS);
                live.events.clear();  // no completion: a live stream plays on
                // A seek holds the position at the duration, -1, and the player waits (event offset
                // less position, an int) for its next event: one below Integer.MAX_VALUE never overflows.
                live.scheduleEventAtOffset(Integer.MAX_VALUE - 1, (player, shadow) -> { });
                return live;
            }
            return new MediaInfo(duration(s), PREPARE_MS);
        });
    }

    /** The player's video output: MediaPlayer.setSurface with a released surface throws, as a device's does. */
    @Implements(MediaPlayer.class)
    public static class VideoOutput extends ShadowMediaPlayer {
        @Implementation
        protected void _setVideoSurface(Surface surface) {
            if (surface != null && DeviceSurface.released.contains(surface)) {
                throw new IllegalArgumentException("The surface has been released");
            }
        }
    }

    private static int duration(String source) {
        Uri uri = Uri.parse(source);
        if ("content".equals(uri.getScheme()) && "media".equals(uri.getAuthority())) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                    new String[] {MediaStore.Audio.Media.DURATION}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0);
                }
            } catch (RuntimeException e) {
                // not a track of the store: the default below
            }
        }
        return DEFAULT_DURATION_MS;
    }
}
