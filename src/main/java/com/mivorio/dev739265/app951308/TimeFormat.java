/*
 * Formats playback times and byte counts as text, and scales byte counts to fit an int progress
 * bar.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times as m:ss or h:mm:ss, and download progress as byte sizes.
 */
public class TimeFormat {

    public static String formatMillis(int millis) {
        // Truncates toward zero: 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // Expects seconds of 0 or more. Example: 3725 gives 1:02:05, and 125 gives 2:05.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a two-placeholder template with the current and total byte sizes. */
    public static String formatByteProgress(Context context, long current, long total, String template) {
        // Unlike the time formats, this uses the default locale, and the size units follow the
        // context's locale.
        return String.format(template, Formatter.formatShortFileSize(context, current),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills a one-placeholder template with the current byte size. */
    public static String formatBytes(Context context, long current, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, current));
    }

    /** Bytes in KiB, so that a progress bar's int range holds large files. */
    public static int toProgressUnits(long bytes) {
        // Truncates: 1500 bytes becomes 1. The int holds sizes up to about 2 TiB.
        return (int) (bytes / 1024);
    }
}
