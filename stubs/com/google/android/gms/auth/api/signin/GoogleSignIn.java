// Stand-in for Google Sign-In (play-services-auth needs Google Play services on the device, which no
// machine here has). Each activity stands for one device with its own account, signed in or not.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleSignIn {
    private static final Map<Context, GoogleSignInAccount> devices = new WeakHashMap<>();
    private static final Map<String, GoogleSignInAccount> accounts = new HashMap<>();

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(deviceAccount(activity));
    }

    /** The device's account while it is signed in, else null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        GoogleSignInAccount account;
        synchronized (devices) {
            account = devices.get(context);
        }
        return account != null && account.signedIn ? account : null;
    }

    static GoogleSignInAccount deviceAccount(Context context) {
        synchronized (devices) {
            GoogleSignInAccount account = devices.get(context);
            if (account == null) {
                int n = accounts.size() + 1;
                account = new GoogleSignInAccount("player" + n, "Player " + n);
                devices.put(context, account);
                accounts.put(account.getId(), account);
            }
            return account;
        }
    }

    static GoogleSignInAccount accountById(String id) {
        synchronized (devices) {
            return accounts.get(id);
        }
    }
}
