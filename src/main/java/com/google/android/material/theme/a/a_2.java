/*
 * Builds a themed context from view attributes. b reads the materialThemeOverlay style, falling
 * back to defStyleAttr and defStyleRes. a reads the android or app theme attribute. c calls b
 * first and calls a only once it has decided to wrap. Both readers recycle their TypedArray before
 * returning.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import androidx.appcompat.view.ContextThemeWrapper;

public class a_2 {
    private static final int[] a = {android.R.attr.theme, com.google.android.material.R.attr.theme};
    private static final int[] b = {com.google.android.material.R.attr.materialThemeOverlay};

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private a_2() {
    }

    @StyleRes
    private static int a(@NonNull Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, a);
        // Indexes 0 and 1 follow the order of the array a: the android theme attribute first, then
        // the material library's theme attribute.
        int androidAttr = ta.getResourceId(0, 0);
        int materialAttr = ta.getResourceId(1, 0);
        ta.recycle();
        // The android theme wins. If it is unset (0) and the app attribute is set, the app
        // attribute's id is returned; if both are unset, the result is 0.
        return androidAttr == 0 ? materialAttr : androidAttr;
    }

    @StyleRes
    private static int b(
            @NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
        int materialStyleResId = ta.getResourceId(0, 0);
        ta.recycle();
        return materialStyleResId;
    }

    /**
     * Wraps the context with the style resource read from the attributes, unless it is already
     * wrapped with it, and applies the theme attribute of the attributes on top.
     */
    @NonNull
    public static Context c(
            @NonNull Context originalContext,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        int materialStyleResId = b(originalContext, attrs, defStyleAttr, defStyleRes);
        boolean wrapped =
                originalContext instanceof ContextThemeWrapper
                        && ((ContextThemeWrapper) originalContext).getThemeResId() == materialStyleResId;
        // A style id of 0 means no overlay is configured. An already matching ContextThemeWrapper
        // is returned as is, so repeated calls do not nest wrappers of the same style.
        if (materialStyleResId == 0 || wrapped) {
            return originalContext;
        }
        Context context = new ContextThemeWrapper(originalContext, materialStyleResId);
        int themeOverlayResId = a(originalContext, attrs);
        if (themeOverlayResId != 0) {
            // The true force flag lets the theme attribute's values replace those already set by
            // the overlay style.
            context.getTheme().applyStyle(themeOverlayResId, true);
        }

        return context;
    }
}
