// Stand-in for Google Play Games services (not served by any registry here).
package com.google.android.gms.games;

public final class GamesCallbackStatusCodes {
    public static final int OK = 0;

    private GamesCallbackStatusCodes() {
    }
}
