/*
 * Gives the screens their theme accent colour, the app's name as share text, and a class name from
 * a resource array by index.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Values the screens look up once, right after super.onCreate.
 */
public class StatsCounter {

    /**
     * The accent colour of the context's theme, or -1 when the theme has none.
     */
    public static int getAccentColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        try {
            // Colours are ARGB ints, so -1 is also opaque white. A theme whose accent is white
            // reads the same as a theme with no accent.
            return attributes.getColor(0, -1);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            attributes.recycle();
        }
    }

    /**
     * What the screen is about, for text shared when nothing is playing: the app's name.
     */
    public static String describe(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The class name at the index of R.array.activity_000_classes, or "" for -1.
     */
    public static String getParentName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index out of range, not just -1, gives "".
        return index >= 0 && index < classNames.length ? classNames[index] : "";
    }
}
