/*
 * Reads single attributes from a context's theme with obtainStyledAttributes, always recycling the
 * TypedArray after taking index 0, and wraps contexts in a ContextThemeWrapper for another theme.
 * The control colour is the theme's primary text colour, and its inactive shade scales that
 * colour's alpha by the theme's disabledAlpha.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens: the resource a theme attribute names, a context under another theme, and the
 * colours of the controls drawn on it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, such as R.attr.toolbar_theme's style; 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        // A one-element array, so the wanted value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        // Recycled before returning; the array must not be used after this.
        values.recycle();
        return id;
    }

    /** The context under the given theme laid over its own. */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour a theme attribute gives, such as R.attr.colorPrimary; 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The colour of active controls: the theme's primary text colour. */
    public static int getControlColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The inactive shade of a control colour: that colour at the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int controlColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to half alpha when the theme gives no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Example: an opaque colour (alpha 255) with disabledAlpha 0.5 gets alpha round(127.5) =
        // 128; the red, green and blue parts are kept.
        return ColorUtils.setAlphaComponent(controlColor, Math.round(Color.alpha(controlColor) * alpha));
    }
}
