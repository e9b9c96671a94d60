/*
 * Values fall into groups: LOADING, EXPANDING and SAVING are each followed by their outcome
 * values, and UNKNOWN comes first.
 */
package com.mivorio.dev781143.app1014473;

/**
 * What the playlist managers are doing or last did. The names are stored in the managers'
 * preferences and sent in their broadcasts, so they must not be renamed.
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
