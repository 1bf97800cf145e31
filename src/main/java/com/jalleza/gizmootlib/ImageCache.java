/*
 * Keeps a small most-recently-used cache of decoded bitmaps keyed by URL, held in two parallel
 * lists whose index 0 is the newest or most recently hit entry. getImageForURL returns a cached
 * bitmap, or on a miss asks the manager to fetch the URL and returns null. imageRead decodes the
 * bytes delivered for a URL, scaled to the size from the last started fetch, and puts the bitmap
 * at the front. The last failed URL is remembered, so repeat requests for it are not fetched
 * again.
 */
package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

/* ************************************************************************ */
public class ImageCache {

    /**
     * urlArray.get(i) and imageArray.get(i) always describe the same entry, because every add and
     * remove below is done on both lists at the same index.
     */
    private ArrayList<String> urlArray = null;
    private ArrayList<Bitmap> imageArray = null;
    private int maxNrOfImages = 0;
    private int reqWidth = 0;
    private int reqHeight = 0;
    /**
     * Only one failed URL is held. A new failure replaces it, so an older failed URL can be
     * fetched again.
     */
    private String lastFailedUrl = null;

    /* ******************************************************************** */
    ImageCache() {

        urlArray = new ArrayList<String>();
        imageArray = new ArrayList<Bitmap>();

        // The size is read once here; after that it changes only through setImageCacheSize in
        // imageRead's out-of-memory path.
        maxNrOfImages = GizmootMgr.getMgr(null).getImageCacheSize();

        if (maxNrOfImages <= 0) {
            maxNrOfImages = 5;
        }

        lastFailedUrl = null;
    }

    /* ******************************************************************** */
    private void imageDownloadFailed(String url) {

        GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR,
                "Problem fetching image '%s'", ((url != null) ? url : ""));
        lastFailedUrl = url;
    }

    /* ******************************************************************** */
    private Bitmap findImageForURL(String url) {

        Bitmap value = null;

        synchronized (this) {
            // The loop stops as soon as a match is found. With URLs [a, b, c], a hit on c at index
            // 2 reorders both lists to [c, a, b].
            for (int i = 0, size = urlArray.size(); (i < size) && (value == null); i++) {
                if (url.compareTo(urlArray.get(i)) == 0) {
                    // Found image in cache ...
                    value = imageArray.get(i);

                    // Move this image up to the front of the queue ...
                    if (i > 0) {
                        urlArray.remove(i);
                        urlArray.add(0, url);
                        imageArray.remove(i);
                        imageArray.add(0, value);
                    }
                }
            }
        }

        return value;
    }

    /* ******************************************************************** */
    Bitmap getImageForURL(String url, int width, int height) {

        Bitmap value = null;

        if (url != null) {
            value = findImageForURL(url);

            if (value == null) {
                // Do we need to fetch this image ?
                if ((lastFailedUrl == null) || (lastFailedUrl.compareTo(url) != 0)) {
                    // A miss on the remembered failed URL returns null without a new fetch. When a
                    // fetch starts, its requested size is kept for decoding in imageRead; a
                    // refused fetch is recorded as the last failure.
                    if (GizmootMgr.getMgr(null).fetchImageForURL(url, width, height, GizmootMgr.E_GMT_PHOTO) == false) {
                        imageDownloadFailed(url);
                    } else {
                        reqWidth = width;
                        reqHeight = height;
                    }
                }
            }
        }

        return value;
    }

    /* ******************************************************************** */
    private void removeOldestImage() {

        int size = urlArray.size();

        // Drops the tail entry when the list is full, so the image added next keeps it within
        // maxNrOfImages.
        if (size >= maxNrOfImages) {
            // The tail holds the least recently used entry, because hits and new images both go to
            // index 0.
            String url = urlArray.get(size - 1);

            if (url != null) {
                GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Removing oldest image '%s' from cache", url);
                imageArray.remove(size - 1);
                urlArray.remove(size - 1);
            }
        }
    }

    /* ******************************************************************** */
    void imageRead(String url, byte[] imageBytes) {

        final GizmootMgr mgr = GizmootMgr.getMgr(null);
        boolean imageFetched = false;

        if (url != null) {
            if (imageBytes != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Calculate reduced image size, if necessary ...
                    if ((reqWidth > 0) && (reqHeight > 0)) {
                        // First decode with inJustDecodeBounds=true to check dimensions
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight
                        // and returns no bitmap, so the full image is not allocated just to
                        // measure it.
                        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                        // Calculate inSampleSize
                        final int height = options.outHeight;
                        final int width = options.outWidth;
                        int inSampleSize = 1;

                        // For example, outWidth 2000, outHeight 1000, reqWidth 400 and reqHeight
                        // 300: width is above height, so inSampleSize = round(1000 / 300) = 3.
                        if ((height > reqHeight) || (width > reqWidth)) {
                            if (width > height) {
                                inSampleSize = Math.round((float) height / reqHeight);
                            } else {
                                // For an 800 by 1600 portrait image and a request of 400 by 300,
                                // this branch gives round(800 / 400) = 2.
                                inSampleSize = Math.round((float) width / reqWidth);
                            }
                        }

                        options.inSampleSize = inSampleSize;

                        // Decode bitmap with inSampleSize set
                        options.inJustDecodeBounds = false;
                    }

                    // When no size was requested, the options keep their defaults and the image
                    // decodes at full size.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                    if (bitmap == null) {
                        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Cannot convert image bytes from '%s' into a bitmap", url);
                    } else {
                        // Store new image & URL in cache arrays ...
                        removeOldestImage();
                        imageArray.add(0, bitmap);
                        urlArray.add(0, url);
                        imageFetched = true;
                    }
                } catch (OutOfMemoryError e) {
                    mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Not enough memory to store downloaded image bitmap '%s'", url);
                    // Drops one cached bitmap to free memory, then lowers the limit by one and
                    // stores it in the manager; a limit of 5 becomes 4. Setting imageFetched keeps
                    // this URL from being recorded as a failure, so it can be fetched again. Once
                    // the limit is 1, the error falls through to imageDownloadFailed.
                    removeOldestImage();

                    // Reduce image cache size ...
                    if (maxNrOfImages > 1) {
                        mgr.logDiag(GizmootMgr.E_GDT_INFO, "Reducing image cache size ...", null);

                        mgr.setImageCacheSize(--maxNrOfImages);
                        imageFetched = true;
                    }
                }
            }

            // Missing bytes, an image that cannot be decoded, or an out-of-memory error at a limit
            // of 1 all end here and make this URL the remembered failure.
            if (imageFetched == false) {
                imageDownloadFailed(url);
            }
        }
    }
}
/* END PUBLIC CLASS */
