// Stand-in for Google Sign-In (play-services-auth needs Google Play services on the device, which no
// machine here has): the one account of a device, which is its Play Games player.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    boolean signedIn;

    GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
