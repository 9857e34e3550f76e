package com.galsario.streamer.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the views that show a remote pointer on the touch overlay.
 */
public interface OverlayHost {
    void setListener(TouchOverlay listener);

    Context getContext();

    View createPointerView(ViewGroup parent);

    /** The view is about to show a pointer. */
    void onPointerViewObtained(View view);

    /**
     * The pointer went up: true when the view can be taken away now; otherwise the host hands it
     * back through TouchOverlay.releaseView when it is done with it.
     */
    boolean canRecycleView(View view);
}
