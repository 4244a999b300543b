/*
 * Looks up theme attributes. getTextColor recycles the array that getTextAppearance returns, so
 * each array must be passed there exactly once.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Resolves theme attributes: the toolbar theme and the text colour it gives.
 */
public class ThemeResolver {

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolves references, so an attribute that points at another attribute gives the final
        // resource. An attribute missing from the theme gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text attributes of a theme. */
    public static TypedArray getTextAppearance(Context context, int theme) {
        return context.obtainStyledAttributes(theme, new int[]{android.R.attr.textColorPrimary});
    }

    /** The primary text colour of the attributes, white when they have none. */
    public static int getTextColor(TypedArray appearance) {
        int color = appearance.getColor(0, Color.WHITE);
        // Recycled here, so the caller must not use the array again.
        appearance.recycle();
        return color;
    }
}
