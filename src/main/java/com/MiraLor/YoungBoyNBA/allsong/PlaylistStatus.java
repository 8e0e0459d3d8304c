package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Status of a playlist manager's last load, expand or save, as kept in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Load, expand and save each have an in-progress, a done and an error value; only load and
     * expand have a cancelled one.
     */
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
