package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.net.Uri;

/* ************************************************************************ */
interface GizmootMediaSystemDelegate {

    /**
     * Contract for a media system backend: queries and reads of local media, thumbnails and the
     * content URIs of music and photos by media ID.
     */
    int query(int itemType, String queryValue);

    int readMedia(String mediaId, int resType);

    Bitmap getPhotoThumbnail(String mediaId);

    Uri getMusicURI(String mediaId);

    Uri getPhotoURI(String mediaId, int resType);
}
/* END PUBLIC INTERFACE */
