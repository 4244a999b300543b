/*
 * Named steps of playlist loading, expanding and saving. They are stored by name, so renaming a
 * constant leaves stored values that no longer match it.
 */
package com.mivorio.dev739265.app951308;

/**
 * The last step of the playlist manager, stored by name in its shared preferences.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
