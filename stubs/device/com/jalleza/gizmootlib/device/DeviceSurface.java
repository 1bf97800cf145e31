/*
 * Stand-in for the device's window compositor, which creates a SurfaceView's surface once the view
 * shows and destroys it when the view is hidden. Robolectric's SurfaceView keeps its holder's
 * callbacks but never creates a surface (its holder's getSurface() is null); created(view) hands
 * the callbacks a holder with a real Surface (over a SurfaceTexture), as surfaceCreated and then
 * surfaceChanged, the way the OS does; destroyed(view, holder) calls surfaceDestroyed and
 * releases it.
 */
package com.jalleza.gizmootlib.device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class DeviceSurface {
    /** The surfaces destroyed(view, holder) released (a native Surface of Robolectric does not tell). */
    static final Set<Surface> released = Collections.newSetFromMap(new WeakHashMap<>());

    private DeviceSurface() {
    }

    /** Creates the view's surface: every callback of its holder gets surfaceCreated and surfaceChanged. */
    public static SurfaceHolder created(SurfaceView view) {
        SurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getSurface")) {
                        return surface;
                    }
                    try {
                        return method.invoke(fake, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return holder;
    }

    /** Destroys the surface that created(view) made: every callback gets surfaceDestroyed. */
    public static void destroyed(SurfaceView view, SurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        released.add(holder.getSurface());
        holder.getSurface().release();
    }
}
