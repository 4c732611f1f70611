// Stand-in for the YouTube Android Player API: why a player did or did not initialize.
package com.google.android.youtube.player;

/**
 * Only four values here; the real enum has more, plus isUserRecoverableError().
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    SERVICE_MISSING,
    NETWORK_ERROR
}
