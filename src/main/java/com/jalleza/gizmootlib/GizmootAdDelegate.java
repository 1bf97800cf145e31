package com.jalleza.gizmootlib;

import android.graphics.Bitmap;

/* ************************************************************************ */
interface GizmootAdDelegate {

    /**
     * Shows the downloaded ad banner.
     */
    void setAdBannerImage(Bitmap image);
}
/* END PUBLIC INTERFACE */
