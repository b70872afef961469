package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play services' sign-in client. The sign-in intent names the sign-in service
 * (ACTION_SIGN_IN) and carries the options (extras serverClientId, requestEmail, requestProfile);
 * whoever answers it (the host) returns an intent for GoogleSignIn.getSignedInAccountFromIntent.
 */
public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.email)
                .putExtra("requestProfile", options.profile);
    }

    /**
     * The stand-in keeps no session, so there is nothing to forget.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
