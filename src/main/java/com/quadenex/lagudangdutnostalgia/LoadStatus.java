/*
 * Lists the stages of loading, expanding and saving a playlist, each with in-progress, success and
 * error forms, plus cancelled forms for loading and expanding.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * What a PlaylistManager is doing or last did. The managers store the name, so a renamed constant
 * makes stored values unreadable.
 */
public enum LoadStatus {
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
