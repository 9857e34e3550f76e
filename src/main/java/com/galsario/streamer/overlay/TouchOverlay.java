package com.galsario.streamer.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galsario.streamer.vdevice.EventSink;

import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The input of a session that can't inject events (MediaProjection): the remote user's touches
 * and keys are shown on a system overlay, as pointers from the OverlayHost and key hints from the
 * KeyHintProvider, for the local user to follow.
 */
public class TouchOverlay extends EventSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    private static final long KEY_HINT_MILLIS = 1000;

    private final OverlayHost host;
    private final KeyHintProvider keyHints;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<View> pointers = new SparseArray<>();
    private final ArrayDeque<View> recycled = new ArrayDeque<>();
    private DisplayInsetLayout layer;

    public TouchOverlay(OverlayHost host, KeyHintProvider keyHints) {
        this.host = host;
        this.keyHints = keyHints;
        if (host != null) {
            host.setListener(this);
        }
    }

    private Context context() {
        return host != null ? host.getContext() : keyHints.getContext();
    }

    /** Puts the overlay on screen. */
    public void requestShow() {
        handler.post(this::show);
    }

    /** Takes the pointers and the overlay away. */
    public void requestReset() {
        handler.post(() -> {
            pointers.clear();
            recycled.clear();
            if (layer != null) {
                layer.removeAllViews();
                ((WindowManager) context().getSystemService(Context.WINDOW_SERVICE)).removeView(layer);
                layer = null;
            }
        });
    }

    private boolean show() {
        if (layer != null) {
            return true;
        }
        DisplayInsetLayout view = new DisplayInsetLayout(context());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            ((WindowManager) context().getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            layer = view;
            return true;
        } catch (RuntimeException e) {
            logger.warn("Unable to show the touch overlay\n", e);
            return false;
        }
    }

    /** The host is done with a pointer view it kept after the pointer went up. */
    public void releaseView(final View view) {
        handler.post(() -> {
            if (layer != null) {
                layer.removeView(view);
            }
            recycled.push(view);
        });
    }

    @Override
    protected void sendMotion(MotionEvent event) {
        dispatchMotion(event);
    }

    @Override
    protected void dispatchMotion(MotionEvent event) {
        final MotionEvent copy = MotionEvent.obtain(event);
        event.recycle();
        handler.post(() -> {
            showPointers(copy);
            copy.recycle();
        });
    }

    private void showPointers(MotionEvent event) {
        if (host == null || !show()) {
            return;
        }
        final int action = event.getActionMasked();
        for (int i = 0; i < event.getPointerCount(); i++) {
            final int id = event.getPointerId(i);
            final boolean lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex());
            View view = pointers.get(id);
            if (lifted) {
                if (view != null) {
                    pointers.remove(id);
                    if (host.canRecycleView(view)) {
                        layer.removeView(view);
                        recycled.push(view);
                    }
                }
                continue;
            }
            if (view == null) {
                view = recycled.isEmpty() ? host.createPointerView(layer) : recycled.pop();
                layer.addView(view);
                pointers.put(id, view);
                host.onPointerViewObtained(view);
            }
            view.setTranslationX(event.getX(i) - view.getWidth() / 2f);
            view.setTranslationY(event.getY(i) - view.getHeight() / 2f);
        }
    }

    @Override
    protected void sendKey(final KeyEvent event) {
        if (keyHints == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        handler.post(() -> {
            final View hint = keyHints.createHintView(event);
            if (hint == null || !show()) {
                return;
            }
            final DisplayInsetLayout shownOn = layer;
            shownOn.addView(hint);
            handler.postDelayed(() -> shownOn.removeView(hint), KEY_HINT_MILLIS);
        });
    }
}
