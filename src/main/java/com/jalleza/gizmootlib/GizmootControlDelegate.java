/*
 * A screen implementing this is told, piece by piece, what to show for the current device: its
 * name, playback position, volume, enabled operations, artwork, web page and video. Only the last
 * two members return anything: the surface that video is drawn on and its holder.
 */
package com.jalleza.gizmootlib;

import android.view.Surface;
import android.view.SurfaceHolder;

/* ************************************************************************ */
interface GizmootControlDelegate {

    /**
     * Contract for the screen that controls the current device and shows what plays.
     */
    void noSystemSelected();

    void setSystemName(String title, boolean local);

    void setPositionDuration(int position, int duration, boolean jumpTo);

    void setText(String text, boolean isVisible);

    void setVolume(int percentage, boolean jumpTo);

    void setOps(int ops, int state, boolean isPlay);

    void setArtwork(String imageURL, int type, boolean isVisible);

    void setWebPage(String url, boolean isVisible);

    void enableAddToFavorites(boolean isEnable);

    void setBusyState(boolean isBusy);

    void showVideo(boolean isVisible);

    void setVideoSize(int width, int height);

    Surface getVideoSurface();

    SurfaceHolder getVideoSurfaceHolder();
}
/* END PUBLIC INTERFACE */
