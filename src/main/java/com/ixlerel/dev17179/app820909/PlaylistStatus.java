package com.ixlerel.dev17179.app820909;

/**
 * Progress and outcome of a playlist manager's jobs. Stored by name in the manager's preferences
 * and sent by name in its broadcasts, so the constant names must not change.
 */
public enum PlaylistStatus {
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
