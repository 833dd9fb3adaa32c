package com.hg.coreframework;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class PlayGamesManager {
    /**
     * The account that the last successful Play Games sign-in stored on the device, or null.
     */
    public static GoogleSignInAccount getSignInAccount() {
        return GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());
    }

    public static boolean isSignedIn() {
        return getSignInAccount() != null;
    }
}
