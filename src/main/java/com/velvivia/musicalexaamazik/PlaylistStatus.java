/*
 * Lists the load, expand and save phases of a playlist manager. Each phase has an in-progress, a
 * success and a failure constant, and the load and expand phases also have a cancelled one.
 * UNKNOWN stands apart from the phases.
 */
package com.velvivia.musicalexaamazik;

/**
 * Where a playlist manager stands with its playlist. The managers store and broadcast the
 * name() of a status, and the screens read it back with valueOf.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
