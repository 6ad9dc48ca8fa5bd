/*
 * Exercises each way into the app from the login screen against the fake servers. openLogin
 * reaches the login screen through the welcome screen's sign-in button and builds it from the
 * started intent, so each test begins on a freshly set up screen. expectHomeAs waits for the home
 * screen to be started, then checks who the session belongs to. The Facebook test feeds back a
 * hand-built SDK result, while the Google tests pass a token object through a TestSupport helper.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.raltetec.TestSupport;
import com.raltetec.model.User;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Log in with email/password, the lost-password popup, Facebook and Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void openLogin() {
        TestSupport.freshServers();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.sign_in_btn).performClick();
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Clearing what the welcome screen started keeps later checks for a started screen from
        // picking up the login screen itself.
        Shadows.shadowOf(welcome).clearNextStartedActivities();
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private void expectHomeAs(String email) {
        // Sign-in answers asynchronously, so the current user is read only after home has been
        // started.
        TestSupport.waitUntil("home", () -> MainActivity.class.equals(TestSupport.nextStarted(login)));
        assertEquals(email, User.getCurrentUser().getEmail());
    }

    @Test
    public void emailAndPasswordLeadHome() {
        TestSupport.signIn(login, "gina@example.com", "gina12345");
        expectHomeAs("gina@example.com");
    }

    @Test
    public void wrongPasswordMarksBothFields() {
        TestSupport.signIn(login, "gina@example.com", "wrong-pass");
        EditText email = login.findViewById(R.id.input_login);
        // The server's rejection arrives asynchronously, so the test waits for the email field's
        // error before reading it.
        TestSupport.waitUntil("error", () -> email.getError() != null);
        assertEquals(login.getString(R.string.bad_email_or_pass), email.getError().toString());
        assertEquals(login.getString(R.string.bad_email_or_pass),
                ((android.support.design.widget.TextInputLayout) login.findViewById(R.id.input_layout_password)).getError().toString());
        // No screen is started when the credentials are refused.
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void lostPasswordPopupSendsTheRequest() {
        ((EditText) login.findViewById(R.id.input_login)).setText("nobody");
        login.findViewById(R.id.pass_lost).performClick();
        View popup = login.findViewById(R.id.pass_lost_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        EditText field = popup.findViewById(R.id.pass_lost_field);
        // The popup's field is prefilled with whatever the login field held, even when that is not
        // an address.
        assertEquals("nobody", field.getText().toString());
        View send = popup.findViewById(R.id.popup_positive_btn);

        // The refusal of 'nobody' is checked right after the tap, without any wait, and the popup
        // stays open showing an error on its field.
        send.performClick();
        assertEquals(login.getString(R.string.please_enter_your_email_address), field.getError().toString());
        assertEquals(View.VISIBLE, popup.getVisibility());

        field.setText("nobody@example.com");
        send.performClick();
        // A well-formed address closes the popup at once. The server then answers that no account
        // uses it.
        assertEquals(View.GONE, popup.getVisibility());
        TestSupport.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.account_not_register), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.pass_lost).performClick();
        field = popup.findViewById(R.id.pass_lost_field);
        field.setText("gina@example.com");
        // Resetting the toasts makes the wait below see only the toast for this second request.
        // Otherwise the earlier not-registered toast would still count as the latest one.
        ShadowToast.reset();
        popup.findViewById(R.id.popup_positive_btn).performClick();
        TestSupport.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The success message ends with a space and the address it was sent to.
        assertEquals(login.getString(R.string.password_request_sent) + " gina@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookLoginLeadsHome() throws Exception {
        login.findViewById(R.id.facebook_btn).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(login).getNextStartedActivityForResult();
        // The SDK request stored in the started intent is pulled out so the hand-built result can
        // carry the same request back.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", "100000000000000", "100007",
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // the result FacebookActivity hands back: a LoginClient.Result parcel (code, token, error, error code, request, maps)
        Parcel p = Parcel.obtain();
        p.writeString("SUCCESS");
        p.writeParcelable(token, 0);
        p.writeString(null);
        p.writeString(null);
        p.writeParcelable(request, 0);
        p.writeInt(-1);
        p.writeInt(-1);
        // Rewinds the parcel so the result's creator reads the values starting from the first one
        // written.
        p.setDataPosition(0);
        java.lang.reflect.Field creator = Class.forName("com.facebook.login.LoginClient$Result").getField("CREATOR");
        creator.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(p));
        // Delivers the result to the login screen as if the Facebook screen had returned. The fake
        // servers are expected to resolve this token to Gina's account.
        Shadows.shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
        expectHomeAs("gina@example.com");
    }

    @Test
    public void googleLoginLeadsHome() throws Exception {
        // This token is expected to map to Gina's account on the fake servers.
        TestSupport.googleSignIn(login, new JSONObject().put("tokenId", "gina-google-7"));
        expectHomeAs("gina@example.com");
    }

    @Test
    public void unknownGoogleAccountIsNotRegistered() throws Exception {
        // A token the servers do not know yields the not-registered toast instead of the home
        // screen.
        TestSupport.googleSignIn(login, new JSONObject().put("tokenId", "stranger-google"));
        TestSupport.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.account_not_register), ShadowToast.getTextOfLatestToast());
    }
}
