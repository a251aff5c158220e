// Stand-in for Google Sign-In (play-services-auth needs Google Play services on the device, which no
// machine here has): signs the device's account in and out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    /** The host's sign-in screen. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The account that the sign-in screen offers, and answers with once it is picked. */
    public static final String EXTRA_ACCOUNT = "account_id";

    private final GoogleSignInAccount account;

    GoogleSignInClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT, account.getId());
    }

    /** Succeeds for a device that signed in before and has not signed out since. */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (account.signedIn) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        account.signedIn = false;
        return Tasks.forResult(null);
    }
}
