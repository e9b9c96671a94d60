package com.mivorio.dev781143.app1014473;

/**
 * Stand-in for the ad service. The real ad network is not part of this build: this plain
 * replacement keeps the screen's calls and shows, loads and counts no ads.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Called when a screen with an ad area is set up. The stand-in has nothing to set up.
     */
    public static void init() {
    }

    /**
     * Called when a screen with an ad area comes back. The stand-in has nothing to resume.
     */
    public static void resume() {
    }
}
