// Stand-in for the licence library's application error passed to l.a(r), whose name the app shows.
// The stand-in checker never reports one, so there are no values.
package com.android.vending.licensing;

public enum r {
}
