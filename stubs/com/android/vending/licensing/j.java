// Stand-in for the licence library's policy, the object handed to the checker o. The stand-in
// checker always refuses, so the policy holds no settings.
package com.android.vending.licensing;

public class j {
}
