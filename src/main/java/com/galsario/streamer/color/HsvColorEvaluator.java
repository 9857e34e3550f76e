package com.galsario.streamer.color;

import android.animation.TypeEvaluator;
import android.graphics.Color;

/**
 * Animates between two ARGB colours through hue, saturation and value, taking the shorter way
 * round the hue circle, so that the colours in between stay bright.
 */
public class HsvColorEvaluator implements TypeEvaluator<Integer> {
    private final float[] start = new float[3];
    private final float[] end = new float[3];
    private final float[] mixed = new float[3];

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        Color.colorToHSV(startValue, start);
        Color.colorToHSV(endValue, end);
        float hueDelta = end[0] - start[0];
        if (hueDelta > 180) {
            hueDelta -= 360;
        } else if (hueDelta < -180) {
            hueDelta += 360;
        }
        mixed[0] = (start[0] + hueDelta * fraction + 360) % 360;
        mixed[1] = start[1] + (end[1] - start[1]) * fraction;
        mixed[2] = start[2] + (end[2] - start[2]) * fraction;
        int alpha = Math.round(Color.alpha(startValue) + (Color.alpha(endValue) - Color.alpha(startValue)) * fraction);
        return Color.HSVToColor(alpha, mixed);
    }
}
