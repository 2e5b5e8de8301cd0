// Stand-in for the ad SDK's interstitial: it keeps its context and key, and shows nothing. The
// last manager asked to show is kept in the static lastShown, so that a check can see the request.
package com.kyview.screen.interstitial;

import android.content.Context;

public class AdInstlManager {
    /** The last manager whose requestAndshow() was called. */
    public static AdInstlManager lastShown;
    public final Context context;
    public final String sdkKey;

    public AdInstlManager(Context context, String sdkKey) {
        this.context = context;
        this.sdkKey = sdkKey;
    }

    public void requestAndshow() {
        lastShown = this;
    }
}
