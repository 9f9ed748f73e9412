/*
 * Values are grouped by operation (loading, expanding or saving), each with a running value and
 * its outcomes; UNKNOWN stands alone.
 */
package com.velvevia.lagunoah.fulloffline;

/**
 * The playlist managers' status, stored by name in their shared preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
