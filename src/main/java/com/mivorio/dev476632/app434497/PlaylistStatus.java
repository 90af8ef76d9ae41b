/*
 * Enumerates load, expand and save stages with their error and cancel outcomes; getStatus turns
 * stored names back into constants.
 */
package com.mivorio.dev476632.app434497;

/**
 * States of a playlist manager service, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, NOT_FOUND, STALE, FRESH, EXPANDING, EXPANDED, SAVING, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
