// Stand-in for Google Sign-In (play-services-auth needs Google Play services on the device, which no
// machine here has): the entry point that reads the sign-in screen's answer.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
