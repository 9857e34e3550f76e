package com.galsario.streamer.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * A ViewGroup that lays out its children at the real display size,
 * taking the system window insets into account.
 */
public class DisplayInsetLayout extends ViewGroup implements DisplayManager.DisplayListener {

    /**
     * insets holds the latest system window insets and displaySize the real full display size.
     * Layout and measuring both depend on these two values.
     */
    private final Rect insets = new Rect();
    private final Rect visibleFrame = new Rect();
    private final Point displaySize = new Point();

    public DisplayInsetLayout(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void applyInsets() {
        requestApplyInsets();
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets.set(insets);
        // Force the children in this set a relayout.
        requestLayout();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        this.insets.set(insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());

        // Force the children in this set a relayout.
        requestLayout();
        // Consumed so the children do not apply the same insets again.
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fetch the Display Size.
        getDisplay().getRealSize(displaySize);

        DisplayManager manager = (DisplayManager) getContext()
                .getSystemService(Context.DISPLAY_SERVICE);
        manager.registerDisplayListener(this, new Handler());
    }

    @Override
    protected void onDetachedFromWindow() {
        DisplayManager manager = (DisplayManager) getContext()
                .getSystemService(Context.DISPLAY_SERVICE);
        // Unregistered before detaching, so no display change arrives once the view has no
        // display.
        manager.unregisterDisplayListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Keep an eye on the Display Size at all times.
        getDisplay().getRealSize(displaySize);
        // If the Android System is >= 20 (KitKatWatch) then apply the system
        // insets again.
        if (Build.VERSION_CODES.KITKAT_WATCH <= Build.VERSION.SDK_INT) {
            applyInsets();
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: on a 1080x1920 display with visible frame (0, 63, 1080, 1794) and insets (0,
        // 63, 0, 126), right becomes 0 and bottom 126. Subtracting the insets then leaves all four
        // margins at 0.
        getWindowVisibleDisplayFrame(visibleFrame);
        // Turn right and bottom into distances from the display edges.
        visibleFrame.right = displaySize.x - visibleFrame.right;
        visibleFrame.bottom = displaySize.y - visibleFrame.bottom;

        visibleFrame.left -= insets.left;
        // Only adjust the top when the visible frame does not start at the top edge.
        if (visibleFrame.top > 0) {
            visibleFrame.top -= insets.top;
        }
        visibleFrame.right -= insets.right;
        visibleFrame.bottom -= insets.bottom;

        int count = getChildCount();
        // Lay out all of the child views.
        int voffset = - visibleFrame.left;
        int hoffset = - visibleFrame.top;
        for (int x = 0; x < count; x++) {
            View child = getChildAt(x);
            if (View.GONE != child.getVisibility()) {
                child.layout(voffset,
                        hoffset,
                        voffset + child.getMeasuredWidth(),
                        hoffset + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children always get the exact real display size, whatever specs this layout received.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure the children with the full size.
        measureChildren(MeasureSpec.makeMeasureSpec(displaySize.x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(displaySize.y, MeasureSpec.EXACTLY));
    }
}
