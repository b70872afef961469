/*
 * Wraps Google Sign-In for a host activity. initialize finds or adds the fragment, and
 * createConfiguration builds a client that requests email, profile and an ID token for the given
 * server client id. signIn then launches the sign-in screen from this fragment. onActivityResult
 * reports the outcome to the stored SignInCallback: 0 with the ID token, -1 when no token came
 * back, or the API status code with its name. createConfiguration must run before signIn or
 * signOut, and it needs the fragment's activity.
 */
package com.zalvovan.googlesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Headless fragment that receives the sign-in activity result. There is one per activity, found by
 * FRAGMENT_TAG, and it is retained, with its callback, when the activity is recreated.
 */
public class GoogleSignInNative extends Fragment {
    /**
     * This is the key that getFragment looks up, so repeated initialize calls on one activity
     * reuse a single fragment.
     */
    public static final String FRAGMENT_TAG = "googlesignin.GoogleSignInNative";

    private static final String TAG = "GoogleSignInNative";
    /**
     * 999 tags the sign-in launch so onActivityResult can pick out its result. The 0 and -1
     * statuses share the callback's status slot with the ApiException codes.
     */
    private static final int RC_SIGN_IN = 999;
    private static final int RC_SIGN_IN_RESULT_SUCCESS = 0;
    private static final int RC_SIGN_IN_RESULT_FAIL = -1;

    private GoogleSignInClient googleSignInClient;
    /**
     * signIn sets this and onActivityResult reads it; each signIn replaces it, so only the latest
     * caller hears the result.
     */
    private SignInCallback callback;

    public static GoogleSignInNative initialize(Activity activity) {
        return getFragment(activity);
    }

    public void createConfiguration(String serverClientId) {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(serverClientId)
                .build();
        Log.d(TAG, "Create Configuration. ClientId: " + serverClientId);
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    public void signIn(SignInCallback callback) {
        this.callback = callback;
        if(googleSignInClient == null) {
            Log.e(TAG, "googleSignInClient is null. Please Call createConfiguration() method");
            callback.onSignIn(RC_SIGN_IN_RESULT_FAIL, "googleSignInClient is null. Please Call createConfiguration() method", "");
            return;
        }

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Launching from the fragment, not the activity, routes the result to this fragment's
        // onActivityResult.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void signOut() {
        if(googleSignInClient == null) {
            Log.e(TAG, " googleSignInClient is null. Please Call createConfiguration() method");
            return;
        }
        googleSignInClient.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String idToken = account.getIdToken();
                String email = account.getEmail();
                Log.d(TAG, " idToken received: " + (idToken != null));
                Log.d(TAG, " email: " + email);

                // An account with no ID token is reported as -1 with an empty token, never as
                // success.
                if (idToken == null) {
                    callback.onSignIn(RC_SIGN_IN_RESULT_FAIL, "IdToken is null or empty", "");
                } else {
                    callback.onSignIn(RC_SIGN_IN_RESULT_SUCCESS, "Success", idToken);
                }
            } catch (ApiException e) {
                // The status code is passed through as the status, so a user cancel arrives as
                // 12501 (SIGN_IN_CANCELLED) with its name as the message.
                int signInStatusCode = e.getStatusCode();
                Log.w(TAG, "signInStatusCode:" + signInStatusCode);
                callback.onSignIn(signInStatusCode, GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()), "");
            }
        }
    }

    /**
     * commit only schedules the add, so a newly created fragment may not be attached yet when
     * returned. setRetainInstance keeps the same instance across activity recreation.
     */
    private static GoogleSignInNative getFragment(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        GoogleSignInNative fragment = (GoogleSignInNative) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Log.d(TAG, " create fragment");
            fragment = new GoogleSignInNative();
            fragment.setRetainInstance(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, FRAGMENT_TAG);
            transaction.commit();
        }
        return fragment;
    }

    public interface SignInCallback {
        public void onSignIn(int status, String message, String idToken);
    }
}
