/*
 * Three phases, loading, expanding and saving, each have a running state and their outcomes;
 * UNKNOWN comes before them all.
 */
package com.galrino.acc;

/**
 * The state of a playlist manager, stored in its SharedPreferences under "STATUS" and sent in its
 * broadcasts by name.
 */
public enum PlaylistStatus
{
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
