package com.galsario.streamer.remote.host;

import android.graphics.Rect;
import android.view.Surface;

/** The companion's displays that mirror the screen into a surface. */
interface CaptureHost {
    IBinder createDisplay(String name, IBinder owner);
    int destroyDisplay(IBinder display);
    int setDisplaySurface(IBinder display, in Surface surface, int layerStack);
    int setDisplayProjection(IBinder display, int orientation, in Rect layerStackRect, in Rect displayRect);
}
