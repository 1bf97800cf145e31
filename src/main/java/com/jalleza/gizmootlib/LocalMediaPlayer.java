/*
 * Wraps the Android MediaPlayer to play local media by content Uri, remote URLs, and URLs taken
 * from downloaded PLS or M3U playlists. Requests arrive through doOperation, which classifies the
 * media type and action bits. New media then goes through createMediaPlayer and playMedia, whose
 * prepareAsync ends in onPrepared starting playback. Video needs a surface, so without one the
 * state waits until setVideoSurface or resumeVideoPlayback continues. Playlists are parsed on a
 * background thread, and doProcessing later plays the parsed URL, runs deferred show or hide of
 * the video area, and reports position, volume and mute. Player, state and flags are shared, and
 * most methods lock on the instance.
 */
package com.jalleza.gizmootlib;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/* class defining a local media player based on the Android native MediaPlayer,
   able to play local media files, streamed media and playlists
*/

public class LocalMediaPlayer implements 
                              GizmootPlayerDelegate,
                              MediaPlayer.OnPreparedListener,
                              MediaPlayer.OnCompletionListener,
                              MediaPlayer.OnErrorListener {
  // private internals
  private static final int maxVolume = 100;

  /**
   * IDLE has no player. WAITING_FOR_URL means a playlist download is running, and PLAYLIST_URL
   * means a parsed URL is ready for doProcessing. WAITING_FOR_SURFACE means a video player exists
   * but has no surface yet. PAUSED is set by pause and by a non-destroying stop.
   */
  protected enum eState {
    E_PS_IDLE,
    E_PS_PLAY_WAITING_FOR_URL,
    E_PS_PLAYLIST_URL,
    E_PS_PLAY_WAITING_FOR_SURFACE,
    E_PS_PLAYING,
    E_PS_PAUSED,
    E_PS_STOPPED
  };

  /**
   * Written under the instance lock, but waitingForVideoSurface reads it without the lock.
   */
  private eState state = eState.E_PS_IDLE;
  private MediaPlayer mediaPlayer = null;
  /**
   * doOp sets one of mediaURI and mediaURL and clears the other; playMedia tries mediaURI first.
   */
  private Uri mediaURI = null;
  private String mediaURL = null;
  private String mediaMIMEtype = null;
  private boolean mediaIsVideo = false;
  /**
   * Set when video must be shown or hidden off the UI thread; the next doProcessing call carries
   * it out.
   */
  private boolean showPending = false;
  private boolean hidePending = false;
  /**
   * When true, doOp refuses new remote URLs; local media and transport actions are unaffected.
   */
  private boolean suspended = false;
  /**
   * Last known position in seconds, refreshed by doProcessing and set-position; onPrepared resumes
   * from it.
   */
  private int playbackPosSec = 0;
  /**
   * Applied through setVolume; doOp stores optVal here without range checks.
   */
  private int volume = 50;
  private boolean mute = false;



  // OnPreparedListener interface
  public void onPrepared(MediaPlayer player) {
    // Runs after prepareAsync finishes. A new player has not had its volume applied, so it is
    // applied here before starting.
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    mgr.logDiag(GizmootMgr.E_GDT_INFO, "Starting to play media on local media player ...", null);
    mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_PLAYING);
    setVolume();
    if (mediaIsVideo && (mgr.controlDelegate != null)) {
      mgr.controlDelegate.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }
    // Resumes one second before the last known position, e.g. 42 becomes a seek to 41000 ms. The
    // field itself is decremented too. It is non-zero here only when a player is rebuilt for the
    // same media, as in resumeVideoPlayback.
    if (playbackPosSec > 0) {
      this.playbackPosSec--;
      mediaPlayer.seekTo(this.playbackPosSec * 1000);
    }
    mediaPlayer.start();
  }



  // OnCompletionListener interface
  public void onCompletion(MediaPlayer mediaPlayer) {
    // Only reports the stop; the player is kept and state is left as it was.
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    mgr.logDiag(GizmootMgr.E_GDT_INFO, "Reached end of media on local media player", null);
    mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_STOPPED);
  }



  // OnErrorListener interface
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    final String errText;
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    // The server-died code is checked in what; the other cases are identified by extra.
    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
      errText = "media player died";
    } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
      errText = "network error";
    } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
      errText = "bad media stream";
    } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
      errText = "unsupported media type";
    } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
      errText = "time out";
    } else {
      errText = null;
    }
    mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem playing media on local media player '%s'", errText == null ? "unknown error" : errText);
    mgr.playError();
    mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_STOPPED);
    // The video area is kept. Returning true marks the error as handled, so MediaPlayer does not
    // also call onCompletion.
    destroyMediaPlayer(false);
    return true;
  }



  // instance methods



  private synchronized int resumePlayingVideo() {
    // Rebuilds a video player for the current media while playbackPosSec is kept. Returns 1 when
    // no surface is ready yet; playback then starts from setSurface once a surface arrives.
    return createMediaPlayer(true) ? playMedia(true) : 1;
  }



  /**
   * Values above 99 all give 1.0, because Math.max keeps the logarithm argument at least 1.
   */
  private synchronized void setVolume() {
    if (mediaPlayer != null) {
      // set the media player volume on a logarithmic scale
      float level = 0;
      if (!mute) {
        // Volume is mapped on a logarithmic scale, so 50 gives 1 - log(50)/log(100) ≈ 0.15, 90
        // gives 0.5, 99 and above give 1.0 and 0 gives 0.
        level = 1 - (float)(Math.log(Math.max(1, LocalMediaPlayer.maxVolume - this.volume)) / Math.log(LocalMediaPlayer.maxVolume));
      }
      mediaPlayer.setVolume(level, level);
    }
  }



  /**
   * Acts only while a player waits for a surface. The data source was not yet set when
   * createMediaPlayer returned false, so playback runs with init. On failure the state stays
   * waiting. The holder is not used.
   */
  private synchronized void setSurface(Surface videoSurface, SurfaceHolder videoSurfaceHolder) {
    if ((videoSurface != null) && (state == eState.E_PS_PLAY_WAITING_FOR_SURFACE) && (mediaPlayer != null)) {
      try {
        mediaPlayer.setSurface(videoSurface);
        this.playMedia(true);
      } catch (Exception e) {
        GizmootMgr mgr = GizmootMgr.getMgr(null);
        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem setting video surface for local media player", null);
      }
    }
  }



  /**
   * Returns 0 once playback is started or preparing, and 1 when there is no player, no media, or
   * an exception. withInit must be true only for a fresh player, whose data source is still unset.
   */
  private synchronized int playMedia(boolean withInit) {
    int res = 1;
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    if (mediaPlayer != null) {
      try {
        if (mediaURI != null) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing currently selected local media on local media player ...", null);
          if (withInit) {
        		mediaPlayer.setDataSource(mgr.activity, mediaURI);
          }
          // A paused player is already prepared, so it restarts directly and reports playing here,
          // since onPrepared will not run.
          if (state == eState.E_PS_PAUSED) {
            mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_PLAYING);
            mediaPlayer.start();
          } else {
        		mediaPlayer.prepareAsync();
          }
          // Set before preparation completes; onPrepared does the actual start.
          state = eState.E_PS_PLAYING;
          res = 0;
        } else if (mediaURL != null) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing currently selected media on local media player '%s' ...", mediaURL);
          if (withInit) {
      	    mediaPlayer.setDataSource(mediaURL);
          }
          if (state == eState.E_PS_PAUSED) {
            mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_PLAYING);
            mediaPlayer.start();
          } else {
        		mediaPlayer.prepareAsync();
          }
          state = eState.E_PS_PLAYING;
          res = 0;
        } else {
        	mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Media URI/URL undefined for local media player", null);
        }
      } catch (Exception e) {
        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem playing media on local media player", null);
        mgr.playError();
      }
    }
    return res;
  }



  /**
   * Returns true when the player can play at once: always for audio, and for video only when a
   * surface was attached now. The old player is destroyed first. For audio the old video area is
   * hidden too, and this reads the previous mediaIsVideo, so it must run before that field is
   * overwritten.
   */
  private synchronized boolean createMediaPlayer(boolean forVideo) {
    boolean creatingNow = false;
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    destroyMediaPlayer(!forVideo);
    mediaPlayer = new MediaPlayer();
    mgr.logDiag(GizmootMgr.E_GDT_INFO, "Creating local media player ...", null);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    // The stream type has to be set before preparation to take effect.
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaIsVideo = forVideo;
    if (forVideo) {
      // With no control delegate there is nothing to take the surface from; a later
      // setVideoSurface call continues.
      if (mgr.controlDelegate == null) {
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "Waiting for Control screen to start for video playback ...", null);
        state = eState.E_PS_PLAY_WAITING_FOR_SURFACE;
      } else if (mgr.onUIThread()) {
        Surface videoSurface = mgr.controlDelegate.getVideoSurface();
        if (videoSurface != null) {
          try {
            mediaPlayer.setSurface(videoSurface);
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Video surface is ready for video playback", null);
            creatingNow = true;
          } catch (Exception e) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Existing video surface cannot be reused ...", null);
            videoSurface = null;
          }
        }
        if (videoSurface == null) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Waiting for video surface to be ready for video playback ...", null);
          // A hidden video area has no surface: showing it makes one, and surfaceCreated hands it over.
          mgr.controlDelegate.showVideo(true);
          state = eState.E_PS_PLAY_WAITING_FOR_SURFACE;
        }
      } else {
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "Showing video surface will be done later on UI thread ...", null);
        showPending = true;
        state = eState.E_PS_PLAY_WAITING_FOR_SURFACE;
      }
    } else {
      creatingNow = true;
    }
    return creatingNow;
  }



  /**
   * Stops only a playing player, then detaches the surface, resets and releases it, and returns to
   * IDLE. With no player, nothing happens at all, not even a hide. The video area is hidden only
   * when asked and the last media was video.
   */
  private synchronized void destroyMediaPlayer(boolean hideVideoToo) {
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    if (mediaPlayer != null) {
    	mgr.logDiag(GizmootMgr.E_GDT_INFO, "Destroying local media player ...", null);
    	if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.setSurface(null);
      mediaPlayer.reset();
      mediaPlayer.release();
      mediaPlayer = null;
      state = eState.E_PS_IDLE;
      if (hideVideoToo && mediaIsVideo && (mgr.controlDelegate != null)) {
        if (mgr.onUIThread()) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Hiding video surface ...", null);
          mgr.controlDelegate.showVideo(false);
        } else {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Hiding video surface will be done later on UI thread ...", null);
          hidePending = true;
        }
      }
    }
  }



  /**
   * For a ready playlist URL, createMediaPlayer(false) always returns true. A successful playMedia
   * sets PLAYING, so this branch does not run again.
   */
  private synchronized void doCyclicProcessing() {
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    if (state == eState.E_PS_PLAYLIST_URL) {
      mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing playlist URL '%s' on local media player ...", mediaURL);
      if (createMediaPlayer(false)) {
        playMedia(true);
      }
    } else if ((mediaPlayer != null) || hidePending) {
      // A pending hide takes priority over a pending show. Only one of them is handled per cycle,
      // and position and volume reporting are skipped for that cycle. A pending hide is handled
      // even when the player is already gone.
      if (hidePending) {
        if (mgr.controlDelegate != null) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Hiding video surface on UI thread ...", null);
          mgr.controlDelegate.showVideo(false);
        }
        hidePending = false;
      } else if (showPending) {
        if (mgr.controlDelegate != null) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Showing video surface on UI thread ...", null);
          mgr.controlDelegate.showVideo(true);
          // After showing the area, the delegate's surface is offered; setSurface uses it only
          // while a player waits for one.
          setVideoSurface(mgr.controlDelegate.getVideoSurface(), mgr.controlDelegate.getVideoSurfaceHolder());
        }
        showPending = false;
      } else {
        try {
          // isPlaying can throw in an invalid player state; catching it still lets volume and mute
          // be reported.
          if (mediaPlayer.isPlaying()) {
          	// Milliseconds are truncated to whole seconds, e.g. 61999 gives 61.
          	playbackPosSec = mediaPlayer.getCurrentPosition() / 1000;
            mgr.setValue(GizmootMgr.E_GVT_AMP_POSITION, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, playbackPosSec);
          }
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        mgr.setValue(GizmootMgr.E_GVT_AMP_VOLUME_LEVEL, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, this.volume);
        mgr.setValue(GizmootMgr.E_GVT_AMP_MUTE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, this.mute ? 1 : 0);
      }
    }
  }



  /**
   * Returns the trimmed text after the first '=' on the first line starting with "File", e.g.
   * "File1= abc " gives "abc", or null when no such line exists. Trimming also drops a trailing
   * carriage return left by splitting on newline.
   */
  private String parsePLS(String plscontent) {
    String url = null;
    String[] lines = plscontent.split("\n");
    for (int i = 0; (i < lines.length) && (url == null); i++) {
      if (lines[i].startsWith("File")) {
        int index = lines[i].indexOf('=');
        if (index != -1) {
          url = lines[i].substring(index+1).trim();
        }
      }
    }
    return url;
  }




  /**
   * Returns the first non-blank line not starting with "#EXT". Other lines starting with '#' are
   * not skipped. E.g. "#EXTM3U", "", "x.mp3" gives "x.mp3". Returns null when no such line exists.
   */
  private String parseM3U(String m3ucontent) {
    String url = null;
    String[] lines = m3ucontent.split("\n");
    for (int i = 0; (i < lines.length) && (url == null); i++) {
      if (!lines[i].startsWith("#EXT")) {
        url = lines[i].trim();
        if (url.length() == 0) {
          url = null;
        }
      }
    }
    return url;
  }




  /**
   * This runs on its own thread; it takes the instance lock only to write the result. It
   * overwrites mediaURL with the parsed stream URL, or with null when parsing finds none.
   */
  private void downloadPlaylist(final String playlist, final String mimeType) {
    // Does nothing when either argument is null. Only the connect timeout is set. The whole body
    // is read into a growing buffer and decoded with the platform default charset.
    HttpURLConnection urlConnection = null;
    GizmootMgr mgr = GizmootMgr.getMgr(null);
    if ((playlist != null) && (mimeType != null)) {
      try {
        URL url = new URL(playlist);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(3000);
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        ByteArrayBuffer baf = new ByteArrayBuffer(1024);
        int current = 0;
        byte[] buffer = new byte[1024];
        while ((current = in.read(buffer)) != -1) {
          baf.append(buffer, 0, current);
        }
        String parsedURL = null;
        // Any other MIME type leaves parsedURL null and goes down the error path.
        if (mimeType.compareTo("audio/x-scpls") == 0) {
          parsedURL = parsePLS(new String(baf.toByteArray(), 0, baf.length()));
        } else if (mimeType.compareTo("audio/x-mpegurl") == 0) {
          parsedURL = parseM3U(new String(baf.toByteArray(), 0, baf.length()));
        }
        // Only the writes take the lock: the engine calls in under its own lock, so logging while
        // holding this one could deadlock.
        synchronized (this) {
          this.mediaURL = parsedURL;
          if (parsedURL != null) {
            // Marks the URL ready whatever the current state, so the next doProcessing call plays
            // it.
            state = eState.E_PS_PLAYLIST_URL;
          } else if (state == eState.E_PS_PLAY_WAITING_FOR_URL) {
            state = eState.E_PS_IDLE;
          }
        }
        if (parsedURL != null) {
          mgr.logDiag(GizmootMgr.E_GDT_INFO, "Parsed URL '%s' from playlist file, will be played later ...", parsedURL);
        } else {
          mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem parsing URL from playlist", null);
          mgr.playError();
        }
      } catch (IOException e) {            
        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem downloading '%s'", playlist);
        mgr.playError();
        synchronized (this) {
          if (state == eState.E_PS_PLAY_WAITING_FOR_URL) {
            state = eState.E_PS_IDLE;
          }
        }
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
    }
  }





  /**
   * Returns 0 on success and non-zero on failure; pause and stop pass on the result of setValue.
   * Photos and web pages set neither flag, so they do nothing and return 0. An unknown type
   * without a URL counts as audio, so transport actions still work. With a URL it is rejected.
   */
  private synchronized int doOp(int mediaType, int action, String URL, String mimeType, int optVal) {
    int res = 0;
    boolean video = false, media = false, playlist = false;
    GizmootMgr mgr = GizmootMgr.getMgr(null);
      // commence processing of the various operation types
      switch (mediaType) {
        case GizmootMgr.E_GMT_PHOTO:
        case GizmootMgr.E_GMT_WEB_PAGE:
      	  break;
        case GizmootMgr.E_GMT_MUSIC:
        case GizmootMgr.E_GMT_RADIO_STATION:
          if (mimeType != null) {
            // Music or radio with a PLS or M3U MIME type is fetched as a playlist instead of
            // played directly.
            playlist = ((mimeType.compareTo("audio/x-scpls") == 0) || (mimeType.compareTo("audio/x-mpegurl") == 0));
          }
          media = true;
          break;
        case GizmootMgr.E_GMT_PODCAST:
          media = true;
          break;
        case GizmootMgr.E_GMT_MOVIE:
        case GizmootMgr.E_GMT_TV_STATION:
        case GizmootMgr.E_GMT_VODCAST:
          video = true;
          break;
        default:
          if (URL != null) {
        	  mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Unsupported action for local media player for '%s'", URL);
            res = 1;
          } else {
            media = true;
          }
          break;
      }
      if ((res == 0) && (media || video)) {
        // process the media operation
        if (((action & GizmootMgr.GOB_PLAY) != 0) && (URL == null)) {
          // resume playback of the current media
          if (mediaPlayer != null) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Resuming playback on local media player ...", null);
            res = playMedia(false);
          }
        } else if (((action & GizmootMgr.GOB_PLAY) == 0) && ((action & GizmootMgr.GOB_PREV) == 0) && (((action & GizmootMgr.GOB_NEXT) == 0))) {
          // Without PLAY, PREV or NEXT, the first set bit wins in this order: pause, stop,
          // position, volume, mute.
          if ((action & GizmootMgr.GOB_PAUSE) != 0) {
        	  // it's a pause operation, playback is resumed later
            // when play is selected
            if (this.mediaPlayer != null) {
              mgr.logDiag(GizmootMgr.E_GDT_INFO, "Pausing playback on local media player ...", null);
              this.mediaPlayer.pause();
              state = eState.E_PS_PAUSED;
              res = mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_PAUSED);
            }
          } else if ((action & GizmootMgr.GOB_STOP) != 0) {
        	  // it's a stop operation, the media player is destroyed
            // when optVal is set, otherwise playback is rewound and paused
            if (mediaPlayer != null) {
              // A non-zero optVal destroys the player and forgets the media, so a later plain play
              // has nothing to resume.
              if (optVal != 0) {
                destroyMediaPlayer(true);
                mediaURI = null;
                mediaURL = null;
                mediaMIMEtype = null;
                mediaIsVideo = false;
                playbackPosSec = 0;
                state = eState.E_PS_IDLE;
              } else {
                // A stop while paused changes nothing here but still reports stopped.
                if (mediaPlayer.isPlaying()) {
                  mgr.logDiag(GizmootMgr.E_GDT_INFO, "Stopping playback on local media player ...", null);
                  playbackPosSec = 0;
                  mediaPlayer.seekTo(0);
                  mediaPlayer.pause();
                  state = eState.E_PS_PAUSED;
                }
              }
              res = mgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, GizmootMgr.E_GDS_STOPPED);
            }
          } else if ((action & GizmootMgr.GOB_SET_POSITION) != 0) {
            // seek to the position given in seconds
            if (mediaPlayer != null) {
              // optVal is in seconds, e.g. 90 seeks to 90000 ms.
              playbackPosSec = optVal;
              mediaPlayer.seekTo(playbackPosSec * 1000);
            }
          } else if ((action & GizmootMgr.GOB_SET_VOLUME) != 0) {
            // set the audio output volume
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Setting audio volume on local media player ...", null);
            // Stored even without a player; onPrepared applies it to the next one.
            this.volume = optVal;
            setVolume();
          } else if ((action & GizmootMgr.GOB_MUTE) != 0) {
            // toggle audio mute
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Muting audio volume on local media player ...", null);
            // Each mute action flips the flag, so two in a row restore sound.
            this.mute = !this.mute;
            setVolume();
          } else {
            mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Unsupported action for local media player", null);
            res = 1;
          }
        } else if (URL != null) {
          // Local media is resolved only for audio through the local media system; local video is
          // rejected.
          if (mgr.mediaURLIsLocal(URL)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing local media '%s' on local media player ...", URL);
            if (media && (GizmootMgr.localMediaSystem != null)) {
              String mediaID = mgr.getMediaID(URL);
              if (mediaID != null) {
                Uri media_uri = GizmootMgr.localMediaSystem.getMusicURI(mediaID);
                if (media_uri != null) {
                  mediaURI = media_uri;
                  mediaURL = null;
              	  mediaMIMEtype = mimeType;
                  playbackPosSec = 0;
                  if (createMediaPlayer(video)) {
                    playMedia(true);
                  }
                } else {
                  mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem getting media URI for ID '%s'", mediaID);
                  res = 1;
                }
              } else {
                mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem parsing media ID from '%s'", URL);
                res = 1;
              }
            } else {
              mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Not possible to play local media on local media player", null);
              res = 1;
            }
          } else {
            if (!suspended) {
          	  mediaURI = null;
              mediaURL = URL;
              mediaMIMEtype = mimeType;
              playbackPosSec = 0;
              if (playlist) {
                // the playlist is downloaded and parsed in the background,
                // the parsed URL is played later by the cyclic processing
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Fetching playlist '%s' for later playback on local media player ...", URL);
                state = eState.E_PS_PLAY_WAITING_FOR_URL;
                // Runs on a new thread so doOp returns at once. The thread reads mediaURL and
                // mediaMIMEtype when it starts.
                new Thread(new Runnable() {
                  public void run() {
                    downloadPlaylist(mediaURL, mediaMIMEtype);
                  }
                }).start();
              } else {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing '%s' on local media player ...", URL);
                // False when video waits for a surface; playback then starts from setSurface.
                if (createMediaPlayer(video)) {
                  playMedia(true);
                }
              }
            } else {
              mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Cannot play media '%s' without an IP connection", URL);
              res = 1;
            }
          }
        } else {
          mgr.logDiag(GizmootMgr.E_GDT_ERROR, "No URL supplied for local media player play operation", null);
          res = 1;
        }
      }
    return res;
  }



  // GizmootPlayerDelegate interface
  public int doOperation(int mediaType, int action, String URL, String mimeType, int optVal) {
    return doOp(mediaType, action, URL, mimeType, optVal);
  }



  /**
   * Photos and web pages are reported playable although doOp does nothing for them. Video is
   * accepted unless its MIME type is one of the listed container types, and a null MIME type is
   * accepted. Any other media type gives false.
   */
  public boolean canPlay(int mediaType, String mimeType) {
    boolean answer = false;
    switch (mediaType) {
      case GizmootMgr.E_GMT_PHOTO:
      case GizmootMgr.E_GMT_MUSIC:
      case GizmootMgr.E_GMT_RADIO_STATION:
      case GizmootMgr.E_GMT_PODCAST:
      case GizmootMgr.E_GMT_WEB_PAGE:
        answer = true;
        break;
      case GizmootMgr.E_GMT_MOVIE:
      case GizmootMgr.E_GMT_VODCAST:
      case GizmootMgr.E_GMT_TV_STATION:
        answer = (mimeType == null) ||
                 !((mimeType.compareTo("video/quicktime") == 0) ||
                   (mimeType.compareTo("video/avi") == 0) ||
                   (mimeType.compareTo("video/msvideo") == 0) ||
                   (mimeType.compareTo("video/x-msvideo") == 0));
        break;
      default:
        break;
    }
    return answer;
  }



  /**
   * Reads state without the instance lock.
   */
  public boolean waitingForVideoSurface() {
    return state == eState.E_PS_PLAY_WAITING_FOR_SURFACE;
  }


  public void setVideoSurface(Surface videoSurface, SurfaceHolder videoSurfaceHolder) {
    setSurface(videoSurface, videoSurfaceHolder);
  }


  /**
   * Tells the kind of the last created player. It is cleared only by a destroying stop, so it
   * stays set after an error.
   */
  public boolean playingVideo() {
    return mediaIsVideo;
  }


  public void resumeVideoPlayback() {
    // The result is discarded; if no surface is ready, playback waits for setVideoSurface.
    resumePlayingVideo();
  }

  public void suspend(boolean yes) {
    suspended = yes;
  }


  public void doProcessing() {
    doCyclicProcessing();
  }


  public void cleanup(boolean stopping) {
    // Passing true also hides the video area when the last media was video.
    destroyMediaPlayer(stopping);
  }
}
