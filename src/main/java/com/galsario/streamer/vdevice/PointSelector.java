/*
 * Holds two candidate points and keeps as selected the one with the smaller nonzero y, recomputed
 * whenever either point is set. A null candidate, or one whose y is 0, is passed over while the
 * other is present; x is never compared.
 */
package com.galsario.streamer.vdevice;

import android.graphics.Point;

public class PointSelector {
    private Point selected;
    private Point primary;
    private Point secondary;

    public Point getSecondary() {
        return secondary;
    }

    public Point getSelected() {
        return selected;
    }

    public Point getPrimary() {
        return primary;
    }

    /**
     * On equal y, including both zero, the point that was not just set is kept: primary here,
     * secondary in setPrimary.
     */
    public void setSecondary(Point secondary) {
        this.secondary = secondary;
        if (secondary == null) {
            selected = primary;
        } else if (primary == null) {
            selected = secondary;
        } else if (secondary.y == 0) {
            selected = primary;
        } else if (primary.y == 0) {
            selected = secondary;
        } else if (secondary.y < primary.y) {
            selected = secondary;
        } else {
            selected = primary;
        }
    }

    public void setPrimary(Point primary) {
        this.primary = primary;
        if (secondary == null) {
            selected = primary;
        } else if (primary == null) {
            selected = secondary;
        } else if (primary.y == 0) {
            selected = secondary;
        } else if (secondary.y == 0) {
            selected = primary;
        } else if (primary.y < secondary.y) {
            selected = primary;
        } else {
            selected = secondary;
        }
    }
}
