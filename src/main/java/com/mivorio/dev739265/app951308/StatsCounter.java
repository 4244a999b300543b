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
            return attributes.getColor(0, -1);
        } finally {
            attributes.recycle();
        }
    }
}
