// Stand-in for the ad SDK's targeting settings: it keeps what it is given and shows nothing.
package com.kyview;

public class AdViewTargeting {
    /** How an interstitial may be closed. */
    public enum InstlSwitcher {
        CANCLOSED
    }

    public static InstlSwitcher instlSwitcherMode;
    public static int adWidth;
    public static int adHeight;

    public static void setInstlSwitcherMode(InstlSwitcher mode) {
        instlSwitcherMode = mode;
    }

    public static void setAdWidthHeight(int width, int height) {
        adWidth = width;
        adHeight = height;
    }
}
