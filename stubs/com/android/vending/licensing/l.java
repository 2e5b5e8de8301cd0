// Stand-in for the licence library's result callback, as implemented by the app's LicenseListener.
package com.android.vending.licensing;

public interface l {
    /** A raw response code from the licence server (4 server error, 5 and 257 network). */
    void a(int reason);

    /** The check could not be made because of an error in the app's own set-up. */
    void a(r error);

    /** The app is licensed. */
    void a();

    /** The app is not licensed. */
    void b();
}
