package com.galsario.streamer.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implements {@link OverlayHost} to provide default pointer item view.
 */
public class DefaultItemAdapter implements OverlayHost {
    private final Context context;
    /**
     * Must be set before createPointerView, since each SwipeAnimator keeps the listener it is
     * given.
     */
    private TouchOverlay listener;

    public DefaultItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(TouchOverlay listener) {
        this.listener = listener;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * @return a view that could be used as a cursor on overlay.
     */
    @Override
    public View createPointerView(ViewGroup parent) {
        // The view carries its SwipeAnimator as its tag. Both callbacks below cast that tag, so
        // they only work on views made here.
        SwipeAnimator animator = new SwipeAnimator(parent, listener);
        View view = animator.getView();
        view.setTag(animator);
        return view;
    }

    // Called when the newly created or an cached item view (that can be recycle)
    // is going to be used for displaying a pointer.
    @Override
    public void onPointerViewObtained(View view) {
        SwipeAnimator animator = (SwipeAnimator)view.getTag();
        animator.restartAnimation();
    }

    // called when an used item view is hidden, starts its dismiss animation
    @Override
    public boolean canRecycleView(View view) {
        SwipeAnimator animator = (SwipeAnimator)view.getTag();
        // Always false. The view is not recycled at once; the animator hands it back through
        // releaseView when the fade ends.
        return animator.startDismiss();
    }
}
