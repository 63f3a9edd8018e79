/*
 * Offers static game-services and cloud-save hooks that all do nothing: every notification method
 * ignores its arguments, both capability checks and cloudSignIn report false, and cloudRead
 * returns null, so callers have to treat these features as unavailable.
 */
package de.evberen.phantomkingdom;

import android.app.Activity;

public final class PlayGamesBridge {
    /**
     * Private, so the class is only used through its static methods.
     */
    private PlayGamesBridge() {
    }

    public static boolean enabled() {
        return false;
    }

    public static boolean cloudSupported() {
        return false;
    }

    public static void initialize(Activity activity) {
    }

    public static void treasures(Activity activity, int total) {
    }

    public static void onlineCrest(Activity activity) {
    }

    public static void achievement(Activity activity, int identifier) {
    }

    public static void areaVisited(Activity activity, int identifier) {
    }

    public static void labAction(Activity activity, int kind) {
    }

    public static void questCompleted(Activity activity) {
    }

    public static boolean cloudSignIn(Activity activity, boolean interactive) {
        return false;
    }

    public static void cloudWrite(Activity activity, byte[] data, String detail) {
    }

    /**
     * Returns null, so any caller must cope with there being no cloud file.
     */
    public static CloudFile cloudRead(Activity activity) {
        return null;
    }

    public static void showAchievements(Activity activity) {
    }

    public static void showLeaderboards(Activity activity) {
    }

    public static void rankedResult(Activity activity, int floor, int defeats) {
    }
}
