package com.tordenia.music.wahyudev;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from themes, for the music controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute of the context names, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given theme laid over it. */
    static Resources.Theme themeFor(Context context, int themeRes) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int readColor(Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The colour faded by the theme's disabled alpha, for controls that are off. */
    static int blendColor(Resources.Theme theme, int color) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** A colour attribute of the context's theme, or 0. */
    static int getColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
