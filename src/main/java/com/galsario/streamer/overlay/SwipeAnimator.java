/*
 * Builds one overlay pointer view whose layered ring drawable pulses, plus a fade animation used
 * to dismiss it. The pulse plays three value animators together for one resource-set duration: the
 * shared stroke color of both rings and the size of each ring. Size changes re-inset each layer so
 * the rings stay centered. DefaultItemAdapter calls getView once, restartAnimation each time the
 * view is reused, and startDismiss when it is hidden. The end of the fade hands the view back to
 * the TouchOverlay through releaseView.
 */
package com.galsario.streamer.overlay;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galsario.streamer.color.HsvColorEvaluator;
import com.galsario.streamer.internal.R;

/**
 * Registers itself as the fade's listener only while a dismiss is in progress.
 */
public class SwipeAnimator implements Animator.AnimatorListener {
    private static final int LAYER_OUTER = 0;
    private static final int LAYER_INNER = 1;

    private final TouchOverlay listener;

    private final LayerDrawable drawable;
    private final GradientDrawable outerRing;
    private final GradientDrawable innerRing;

    private final Animator pulse;
    private final Animator fadeAnimator;
    private final ImageView view;

    /**
     * Below API 23 changing layer insets does not by itself re-lay out the layers, so the bounds
     * are set to 1x1 and then restored to force that.
     */
    private static void invalidateLayer(LayerDrawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Rect bounds = drawable.getBounds();
            int left = bounds.left;
            int top = bounds.top;
            int right = bounds.right;
            int bottom = bounds.bottom;
            // Resize the drawable to force its layers to be updated.
            drawable.setBounds(0, 0, 1, 1);
            drawable.setBounds(left, top, right, bottom);
        }
    }

    public SwipeAnimator(ViewGroup container, TouchOverlay listener) {
        this.listener = listener;
        Context context = container.getContext();
        Resources resources = context.getResources();

        // mutate() gives this pointer its own drawable state, so animating its rings does not
        // change other drawables loaded from the same resource.
        drawable = (LayerDrawable) resources.getDrawable(R.drawable.pointer_swipe).mutate();
        outerRing = (GradientDrawable) drawable.getDrawable(LAYER_OUTER);
        innerRing = (GradientDrawable) drawable.getDrawable(LAYER_INNER);

        int duration = resources.getInteger(R.integer.pointer_pulse_time_ms);
        final int maxSize =
                resources.getDimensionPixelSize(R.dimen.pointer_pulse_max_size_px);
        final int strokeWidth =
                resources.getDimensionPixelSize(R.dimen.pointer_pulse_stroke_width_px);

        ValueAnimator.AnimatorUpdateListener strokeUpdate =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        outerRing.setStroke(strokeWidth, value);
                        innerRing.setStroke(strokeWidth, value);
                    }
                };
        ValueAnimator.AnimatorUpdateListener sizeOuterUpdate =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        // A size of 0 is raised to 1 before it reaches setSize.
                        if (0 == value) value = 1;
                        // Centers the ring inside the maxSize box: with maxSize 100 and a size of
                        // 40, each side is inset by 30.
                        int inset = (maxSize - value) / 2;
                        outerRing.setSize(value, value);
                        drawable.setLayerInset(LAYER_OUTER, inset, inset, inset, inset);
                        invalidateLayer(drawable);
                    }
                };
        ValueAnimator.AnimatorUpdateListener sizeInnerUpdate =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        int inset = (maxSize - value) / 2;
                        innerRing.setSize(value, value);
                        drawable.setLayerInset(LAYER_INNER, inset, inset, inset, inset);
                        invalidateLayer(drawable);
                    }
                };

        int startStrokeColor =
                resources.getColor(R.color.pointer_pulse_stroke_color_start);
        int endStrokeColor =
                resources.getColor(R.color.pointer_pulse_stroke_color_end);
        int startOuterSize =
                resources.getDimensionPixelSize(R.dimen.pointer_pulse_start_size_px);
        int endOuterSize =
                resources.getDimensionPixelSize(R.dimen.pointer_pulse_end_size_px);
        int startInnerSize =
                resources.getDimensionPixelSize(R.dimen.pointer_pulse_start_inner_size_px);
        int endInnerSize =
                resources.getDimensionPixelSize(R.dimen.pointer_pulse_end_inner_size_px);

        Animator strokeAnimator =
                ValueAnimator.ofInt(startStrokeColor, endStrokeColor);
        strokeAnimator.setDuration(duration);
        ((ValueAnimator) strokeAnimator).setEvaluator(new HsvColorEvaluator());
        ((ValueAnimator) strokeAnimator).addUpdateListener(strokeUpdate);

        Animator sizeOuterAnim = ValueAnimator.ofInt(startOuterSize, endOuterSize);
        sizeOuterAnim.setDuration(duration);
        ((ValueAnimator) sizeOuterAnim).addUpdateListener(sizeOuterUpdate);

        Animator sizeInnerAnim = ValueAnimator.ofInt(startInnerSize, endInnerSize);
        sizeInnerAnim.setDuration(duration);
        ((ValueAnimator) sizeInnerAnim).addUpdateListener(sizeInnerUpdate);

        AnimatorSet pulseSet = new AnimatorSet();
        pulseSet.playTogether(strokeAnimator, sizeOuterAnim, sizeInnerAnim);
        // Setting the duration on the set applies it to all three children.
        pulseSet.setDuration(duration);
        pulse = pulseSet;

        // A throwaway parent lets inflation build layout parameters for the ImageView without
        // attaching it anywhere.
        ViewGroup dummyParent = new FrameLayout(context);
        view = (ImageView) LayoutInflater.from(context)
                .inflate(R.layout.pointer_swipe, dummyParent, false);
        view.setImageDrawable(drawable);

        fadeAnimator = AnimatorInflater.loadAnimator(context, R.animator.pointer_fade);
        fadeAnimator.setTarget(view);
    }

    public View getView() {
        return view;
    }

    public void restartAnimation() {
        // The listener must be removed before the cancel below: cancelling an Animator also calls
        // onAnimationEnd, which would otherwise release a view that is being reused.
        fadeAnimator.removeListener(this);
        pulse.cancel();
        // Starting and at once cancelling the fade stops any dismiss fade still running on this
        // recycled view before the pulse restarts.
        fadeAnimator.start();
        fadeAnimator.cancel();
        pulse.start();
    }

    /**
     * Always returns false, so DefaultItemAdapter.canRecycleView reports the view as not
     * recyclable yet. The view goes back through listener.releaseView once the fade ends.
     */
    public boolean startDismiss() {
        fadeAnimator.addListener(this);
        fadeAnimator.start();
        return false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Detaches first so the listener fires once per dismiss, then returns the view to the
        // overlay.
        fadeAnimator.removeListener(this);
        listener.releaseView(view);
    }

    @Override
    public void onAnimationStart(Animator arg0) {
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
