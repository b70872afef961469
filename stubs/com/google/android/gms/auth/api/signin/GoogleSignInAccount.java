package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' signed-in account: the host (the sign-in service's part)
 * makes one and puts it into the result intent under GoogleSignIn.EXTRA_ACCOUNT.
 */
public class GoogleSignInAccount implements Serializable {

    private final String email;
    private final String idToken;

    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
