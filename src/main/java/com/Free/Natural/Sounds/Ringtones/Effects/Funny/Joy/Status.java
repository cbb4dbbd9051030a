package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

/**
 * Progress of the playlist manager's requests, stored by name.
 */
public enum Status {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
