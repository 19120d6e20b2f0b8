/*
 * The states are grouped by phase: one in-progress value each for loading, expanding and saving,
 * each followed by its outcomes, with UNKNOWN first.
 */
package com.elnorel.hayati;

/**
 * What a PlaylistManager did last; kept in its shared preferences under the constant's name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
