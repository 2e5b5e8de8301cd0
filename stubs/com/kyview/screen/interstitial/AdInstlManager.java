// Stand-in for the ad SDK's interstitial: it keeps its context and key, notes that it was asked
// to show, and shows nothing.
package com.kyview.screen.interstitial;

import android.content.Context;

public class AdInstlManager {
    public final Context context;
    public final String sdkKey;
    /** True once requestAndshow() was called. */
    public boolean showRequested;

    public AdInstlManager(Context context, String sdkKey) {
        this.context = context;
        this.sdkKey = sdkKey;
    }

    public void requestAndshow() {
        showRequested = true;
    }
}
