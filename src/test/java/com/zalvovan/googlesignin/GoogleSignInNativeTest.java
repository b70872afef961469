/*
 * Drives GoogleSignInNative through a Robolectric activity. setUp builds the activity with an
 * ActivityController so a test can recreate it, initializes sign-in and idles the main looper.
 * signIn starts an activity for result, and answer() plays the other side, returning an intent
 * with either an account or a status code. Every callback is recorded as status|message|idToken in
 * results, so each test compares the whole sequence.
 */
package com.zalvovan.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInNativeTest {

    private ActivityController<UnityPlayerActivity> controller;
    private Activity activity;
    private GoogleSignInNative signIn;
    private final List<String> results = new ArrayList<>();
    /**
     * Failures are expected to pass "" as idToken, which is why the failure entries end in a bare
     * "|".
     */
    private final GoogleSignInNative.SignInCallback callback =
            (status, message, idToken) -> results.add(status + "|" + message + "|" + idToken);

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        signIn = GoogleSignInNative.initialize(activity);
        // Idling runs whatever initialize posted before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the sign-in service: answers the started sign-in intent with the given result. */
    private void answer(GoogleSignInAccount account, int statusCode) {
        // Takes the pending sign-in request, so this must follow a signIn that started one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result code is always RESULT_OK; success or failure is carried only by the extras.
        Intent data = account != null ? new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account)
                : new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, statusCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void signInReturnsTheIdToken() {
        // initialize hands back the same instance for the same activity.
        assertSame(signIn, GoogleSignInNative.initialize(activity));
        signIn.createConfiguration("client-1");
        signIn.signIn(callback);
        // The token is built from the client id on the request intent, proving the id from
        // createConfiguration was passed through.
        String clientId = shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra("serverClientId");
        answer(new GoogleSignInAccount("player@example.com", "token-for-" + clientId), 0);
        // signOut after the result adds no further callback entry.
        signIn.signOut();

        assertEquals(List.of("0|Success|token-for-client-1"), results);
    }

    /** The activity is recreated (rotated) while the sign-in screen is open. */
    @Test
    public void theResultReachesTheCallbackAfterTheActivityIsRecreated() {
        signIn.createConfiguration("client-1");
        signIn.signIn(callback);
        // The activity is replaced while sign-in is pending, and the result delivered to the new
        // one must still reach the original callback.
        activity = controller.recreate().get();
        answer(new GoogleSignInAccount("player@example.com", "token-1"), 0);

        assertEquals(List.of("0|Success|token-1"), results);
    }

    @Test
    public void failuresGiveMinusOneOrTheStatusCode() {
        // Without a configuration the call fails at once with -1 and starts nothing, so the next
        // answer() pairs with the later signIn.
        signIn.signIn(callback);
        signIn.createConfiguration("client-1");
        signIn.signIn(callback);
        // An account without a token is reported as -1.
        answer(new GoogleSignInAccount("player@example.com", null), 0);
        signIn.signIn(callback);
        // A status-code result reports that code with its name as the message.
        answer(null, CommonStatusCodes.NETWORK_ERROR);

        assertEquals(List.of(
                "-1|googleSignInClient is null. Please Call createConfiguration() method|",
                "-1|IdToken is null or empty|",
                CommonStatusCodes.NETWORK_ERROR + "|NETWORK_ERROR|"), results);
    }
}
