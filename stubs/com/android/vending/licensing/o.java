// Stand-in for the licence library's checker and its licence server. It always refuses: every
// check ends at once in the callback's not-allowed method, whatever key or policy it is given.
package com.android.vending.licensing;

import android.content.Context;

public class o {
    /** Takes the app's context, a policy and the app's public key; none of them changes the answer. */
    public o(Context context, j policy, String publicKey) {
        // Nothing is kept: the stand-in asks no server and reads no key.
    }

    /** Runs a licence check: refuses at once, on the calling thread, through callback.b(). */
    public void a(l callback) {
        callback.b();
    }
}
