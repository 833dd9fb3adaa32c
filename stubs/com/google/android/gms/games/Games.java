/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(account);
    }
}
