/*
 * Covers the sign-up screen, reached the way a visitor reaches it: from the welcome screen's
 * sign-up button. The helpers fill the four form fields and press the button labelled sign_up, or
 * feed Google account data to the sign-in path. The tests check the outcomes through the popups
 * the screen reveals, the field errors, the intents it queues, and logins made afterwards against
 * the stub server. Covered are a successful sign-up followed by profile completion or going home,
 * form and server errors, the terms page, and a Google account that is new or already tied to
 * another account.
 */
package com.raltetec.signupin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.raltetec.TestSupport;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.app.WelcomeActivity;
import com.raltetec.model.User;
import com.raltetec.utils.WebviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Sign up with email and password or Google, the errors the form and the server give, the terms page. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    private SignupActivity signup;

    @Before
    public void openSignup() {
        TestSupport.freshServers();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.sign_up_btn).performClick();
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        // Empties the started-activity queue once the signup intent is taken, so later checks for
        // the next started screen do not find that intent.
        Shadows.shadowOf(welcome).clearNextStartedActivities();
        signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
    }

    private EditText field(int id) {
        return signup.findViewById(id);
    }

    private void fill(String first, String last, String email, String password) {
        field(R.id.input_firstname).setText(first);
        field(R.id.input_lastname).setText(last);
        field(R.id.input_login).setText(email);
        field(R.id.input_password).setText(password);
        // The button is found by its label, not by an id.
        TestSupport.button(signup, R.string.sign_up).performClick();
    }

    @Test
    public void signupOffersProfileCompletion() {
        fill("Hugo", "Martin", "hugo@example.com", "hugo12345");
        View popup = signup.findViewById(R.id.complete_profile_popup);
        TestSupport.waitUntil("complete profile popup", () -> popup.getVisibility() == View.VISIBLE);
        // the new account logs in through the app's own request
        assertEquals("Hugo", TestSupport.loginAs("hugo@example.com", "hugo12345").getFirstName());

        TestSupport.button(signup, R.string.complete_my_profile).performClick();
        // Accepting profile completion starts SignupProfileActivity.
        assertEquals(SignupProfileActivity.class, TestSupport.nextStarted(signup));
    }

    @Test
    public void laterGoesHome() {
        fill("Hugo", "Martin", "hugo@example.com", "hugo12345");
        View popup = signup.findViewById(R.id.complete_profile_popup);
        TestSupport.waitUntil("complete profile popup", () -> popup.getVisibility() == View.VISIBLE);
        TestSupport.button(signup, R.string.later).performClick();
        Intent home = Shadows.shadowOf(signup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going home from the popup marks the intent with from_signup, so the home screen can tell
        // it follows a sign-up.
        assertEquals(true, home.getBooleanExtra("from_signup", false));
    }

    @Test
    public void formErrorsSendNothing() {
        // Empty names and email, with a five-character password, trigger all four form errors. The
        // errors are checked right after the click, with no wait.
        fill("", "", "", "short");
        assertEquals(signup.getString(R.string.please_enter_your_firstname), field(R.id.input_firstname).getError().toString());
        assertEquals(signup.getString(R.string.please_enter_your_lastname), field(R.id.input_lastname).getError().toString());
        assertEquals(signup.getString(R.string.please_enter_your_email_address), field(R.id.input_login).getError().toString());
        assertEquals(signup.getString(R.string.please_enter_a_password_8_char), field(R.id.input_password).getError().toString());
        assertEquals(View.GONE, signup.findViewById(R.id.complete_profile_popup).getVisibility());
    }

    @Test
    public void serverRejectsTakenAndInvalidAddresses() {
        // The address belongs to a seeded account, so the server refuses it as taken.
        fill("Hugo", "Martin", "alice@example.com", "hugo12345");
        EditText email = field(R.id.input_login);
        TestSupport.waitUntil("taken", () -> email.getError() != null);
        assertEquals(signup.getString(R.string.address_already_taken), email.getError().toString());

        // The old error is cleared first. Otherwise the next wait would pass at once on the stale
        // "taken" error instead of waiting for the server's new answer.
        email.setError(null);
        // A string with no @ passes the form but is refused by the server as invalid.
        fill("Hugo", "Martin", "hugo-at-example", "hugo12345");
        TestSupport.waitUntil("invalid", () -> email.getError() != null);
        assertEquals(signup.getString(R.string.invalid_address), email.getError().toString());
        assertEquals(View.GONE, signup.findViewById(R.id.complete_profile_popup).getVisibility());
    }

    @Test
    public void termsLinkOpensTheTermsPage() {
        signup.findViewById(R.id.cgu_btn).performClick();
        Intent page = Shadows.shadowOf(signup).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        // The WebView must have loaded exactly the URL held in the cgu_link string resource.
        assertEquals(signup.getString(R.string.cgu_link),
                Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // a visitor reads it: the page stays open, no login screen comes instead
        assertFalse(web.isFinishing());
        assertNull(TestSupport.nextStarted(web));
    }

    private void googleAccount(String idToken, String email) throws Exception {
        // Stands in for the Google sign-in result. The token and email go to the server, and the
        // names fill the new account.
        TestSupport.googleSignIn(signup, new JSONObject().put("tokenId", idToken).put("email", email)
                .put("givenName", "Hugo").put("familyName", "Martin"));
    }

    @Test
    public void googleSignupCreatesTheAccount() throws Exception {
        googleAccount("hugo-google", "hugo@example.com");
        View popup = signup.findViewById(R.id.complete_profile_popup);
        TestSupport.waitUntil("complete profile popup", () -> popup.getVisibility() == View.VISIBLE);
        // The new account becomes the current user with the Google email.
        assertEquals("hugo@example.com", User.getCurrentUser().getEmail());
    }

    @Test
    public void usedGoogleAccountOffersLogin() throws Exception {
        // This token is already tied to a seeded account whose email differs from the one given
        // here.
        googleAccount("gina-google-7", "gina.other@example.com");
        View popup = signup.findViewById(R.id.social_already_used_popup);
        TestSupport.waitUntil("already used popup", () -> popup.getVisibility() == View.VISIBLE);
        popup.findViewById(R.id.popup_positive_btn).performClick();
        TestSupport.waitUntil("home", () -> MainActivity.class.equals(TestSupport.nextStarted(signup)));
        // After confirming, the logged-in user is the account the token was tied to, not the one
        // named by the Google email.
        assertEquals("gina@example.com", User.getCurrentUser().getEmail());
    }
}
