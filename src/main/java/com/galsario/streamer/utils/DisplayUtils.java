/*
 * Helpers for Android UI code: looking up framework resources by name, measuring drawables,
 * converting between px and dp, classifying screens by smallest width, and styling a substring of
 * a TextView with color, highlight or underline spans. The methods keep no state and work only on
 * the Context, view or metrics passed in.
 */
package com.galsario.streamer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TextView.BufferType;

public class DisplayUtils {
    public enum ScreenSize {
        SIZE_UNKNOWN,
        SIZE_3INCH, /* Smart phone */
        SIZE_5INCH, /* Phablet */
        SIZE_7INCH, /* Small tablet */
        SIZE_10INCH /* Large tablet */
    };

    public static void setUnderline(TextView view){
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Returns 0 when the framework has no dimen of that name, and otherwise the size in pixels,
     * truncated.
     */
    public static int getSystemDimenPixels(String name) {
        Resources sys = Resources.getSystem();
        int id = sys.getIdentifier(name, "dimen", "android");
        if (id == 0)
            return 0;

        return (int)sys.getDimension(id);
    }

    /**
     * This lookup and the two after it return 0 when no framework resource has the name.
     */
    public static int getSystemDrawableId(String name) {
        return Resources.getSystem().getIdentifier(name, "drawable", "android");
    }

    public static int getSystemIdId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }

    public static int getSystemLayoutId(String name) {
        return Resources.getSystem().getIdentifier(name, "layout", "android");
    }

    /**
     * Decodes only the bounds, so no bitmap is allocated. When the resource has a density, the
     * size is scaled to the target density: 100 px at density 160 on a 320 target reports 200.
     * Returns null when the size is not positive, for example when the resource cannot be decoded.
     */
    public static Point getImageSize(int resId, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        int width, height;
        if (options.inDensity != 0)
        {
            width = options.outWidth * options.inTargetDensity / options.inDensity;
            height = options.outHeight * options.inTargetDensity / options.inDensity;
        }else
        {
            width = options.outWidth;
            height = options.outHeight;
        }

        if (width > 0 && height > 0)
            return new Point(width, height);
        else
            return null;
    }

    public static int pxToDp(Context context, int px) {
        return pxToDpWithMetrics(context.getResources().getDisplayMetrics(), px);
    }

    /**
     * Rounds to the nearest dp: 100 px at density 1.5 is 66.67, returned as 67.
     */
    public static int pxToDpWithMetrics(DisplayMetrics metrics, int px) {
        float density = metrics.density;
        return Math.round((float) px / density);
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5 px.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Each threshold overwrites the previous one, so the largest one met wins: 600 dp and 719 dp
     * both give SIZE_7INCH, and anything under 320 stays SIZE_UNKNOWN. Before HONEYCOMB_MR2 the
     * width is derived from the shorter side of the display in pixels.
     */
    public static ScreenSize getScreenSize(Context ctx) {
        ScreenSize screenSize = ScreenSize.SIZE_UNKNOWN;
        int smallestScreenWidthDp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration config = ctx.getResources().getConfiguration();
            smallestScreenWidthDp = config.smallestScreenWidthDp;
        } else {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            smallestScreenWidthDp = pxToDpWithMetrics(metrics,
                    Math.min(metrics.heightPixels, metrics.widthPixels));
        }
        if (smallestScreenWidthDp >= 320) {
            screenSize = ScreenSize.SIZE_3INCH;
        }
        if (smallestScreenWidthDp >= 480) {
            screenSize = ScreenSize.SIZE_5INCH;
        }
        if (smallestScreenWidthDp >= 600) {
            screenSize = ScreenSize.SIZE_7INCH;
        }
        if (smallestScreenWidthDp >= 720) {
            screenSize = ScreenSize.SIZE_10INCH;
        }
        return screenSize;
    }

    /**
     * Same lookup as getScreenSize, without the classification.
     */
    public static int getSmallestScreenWidthDp(Context ctx) {
        int smallestScreenWidthDp = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration config = ctx.getResources().getConfiguration();
            smallestScreenWidthDp = config.smallestScreenWidthDp;
        } else {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            smallestScreenWidthDp = pxToDpWithMetrics(metrics,
                    Math.min(metrics.heightPixels, metrics.widthPixels));
        }
        return smallestScreenWidthDp;
    }

    /**
     * Returns 0 when the theme attribute does not resolve to a resource id.
     */
    public static int getActionBarHeight(Context ctx) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        if (tv.resourceId != 0)
            return ctx.getResources().getDimensionPixelSize(tv.resourceId);
        return 0;
    }

    /**
     * subContent must occur in content; otherwise start is -1 and setSpan throws. Only the first
     * occurrence is colored.
     */
    public static void colorText(final TextView textView, String content, String subContent, int color) {
        // Setting the text as SPANNABLE is what lets getText() be cast to Spannable on the next
        // line.
        textView.setText(content, BufferType.SPANNABLE);
        Spannable text = (Spannable) textView.getText();
        int start = content.indexOf(subContent);
        int end = start + subContent.length();
        text.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * With ignoreCase, both strings are lower-cased for the search, and the span length still
     * comes from subContent. Returns without styling when there is no match. foreground picks a
     * text color span, otherwise a background span.
     */
    public static void highlightText(final TextView textView, String content, String subContent, int color, boolean ignoreCase, boolean foreground) {
        textView.setText(content, BufferType.SPANNABLE);
        Spannable text = (Spannable) textView.getText();
        int start = content.indexOf(subContent);
        if (ignoreCase)
        {
            start = content.toLowerCase().indexOf(subContent.toLowerCase());
        }
        if (start < 0)
            return;
        int end = start + subContent.length();
        if(foreground)
        {
            text.setSpan(new ForegroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else
        {
            text.setSpan(new BackgroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Same precondition as colorText; color and underline cover the same range.
     */
    public static void colorAndUnderline(final TextView textView, String content, String subContent, int color){
        textView.setText(content, BufferType.SPANNABLE);
        Spannable text = (Spannable) textView.getText();
        int start = content.indexOf(subContent);
        int end = start + subContent.length();
        text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Expects each tab's title TextView to sit in a RelativeLayout; it clears the bottom alignment
     * rule and centers the title instead.
     */
    public static void setTabTextSize(TabHost tabHost, float tabTextSize) {
        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildAt(i);
            TextView tv = (TextView)v.findViewById(android.R.id.title);
            tv.setTextSize(tabTextSize);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        }
    }

    /**
     * Same precondition as colorText.
     */
    public static void underlineText(final TextView textView, String content, String subContent){
        textView.setText(content, BufferType.SPANNABLE);
        Spannable text = (Spannable) textView.getText();
        int start = content.indexOf(subContent);
        int end = start + subContent.length();
        text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
