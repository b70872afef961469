package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Stand-in for Google Play services' sign-in status codes: the user's cancel (12501, as
 * GoogleSignInNative names it), then the common codes of play-services-basement.
 */
public final class GoogleSignInStatusCodes extends CommonStatusCodes {

    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int statusCode) {
        if (statusCode == SIGN_IN_CANCELLED) {
            return "SIGN_IN_CANCELLED";
        }
        return CommonStatusCodes.getStatusCodeString(statusCode);
    }
}
