/*
 * Lists the stages of loading, expanding and saving a playlist, each with an error value, cancel
 * values for loading and expanding, and UNKNOWN.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * The status of a playlist manager's request, stored by the managers so that other components can
 * read it.
 * </p>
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
