// Stand-in for Google Sign-In (play-services-auth needs Google Play services on the device, which no
// machine here has): turns the sign-in screen's answer into a result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    /**
     * The sign-in screen answers with the account it was asked for (the request's extra) when the
     * user picks it; a cancelled screen answers without one. A picked account is signed in on its
     * device from then on.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null
                : GoogleSignIn.accountById(data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT));
        if (account == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        }
        account.signedIn = true;
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
