/*
 * Each phase (loading, expanding, saving) has an ongoing state and its done, failed and cancelled
 * outcomes.
 */
package com.velsalor.avb;

/**
 * The state of a playlist manager's last action, kept in its preferences under its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
