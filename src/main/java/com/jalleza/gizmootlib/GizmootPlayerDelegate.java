/*
 * Declares the calls a player implementation must answer: a media-type check, coded operations on
 * a URL, processing, suspend and cleanup, and the hand-off of a video surface with its holder.
 */
package com.jalleza.gizmootlib;

import android.view.Surface;
import android.view.SurfaceHolder;

/* ************************************************************************ */
interface GizmootPlayerDelegate {

    boolean canPlay(int mediaType, String mimeType);

    int doOperation(int mediaType, int action, String url, String mimeType, int optVal);

    void doProcessing();

    void cleanup(boolean onExit);

    void suspend(boolean onOff);

    boolean waitingForVideoSurface();

    void resumeVideoPlayback();

    boolean playingVideo();

    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);
}
/* END PUBLIC INTERFACE */
