package com.galsario.streamer.media;

import android.view.Surface;

/**
 * Is handed the surface to draw into; null when the surface is gone.
 */
public interface SurfaceSink {
    void setSurface(Surface surface);
}
