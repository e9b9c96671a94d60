package com.mivorio.dev781143.app1014473;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    /** Tracks are played from their source as they arrive. */
    STREAM
}
