/*
 * Tests the multi-page profile completion that follows sign-up, for a seeded user logged in before
 * the screen opens. The main test fills each page in turn, advancing with the next button, and
 * accepts the terms popup. It then logs in again to read what the server saved. Two smaller tests
 * cover the confirmation on going back from the first page and the screen closing itself when
 * nobody is logged in.
 */
package com.raltetec.signupin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.raltetec.TestSupport;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile completion after sign-up (gender, phone, languages, hobbies, description, terms). */
@RunWith(RobolectricTestRunner.class)
public class SignupProfileActivityTest {
    private SignupProfileActivity profile;

    @Before
    public void open() {
        TestSupport.freshServers();
        TestSupport.loginAs("felix@example.com", "felix1234");
        // The screen is built without an intent extra and works on the user the login stored.
        profile = Robolectric.buildActivity(SignupProfileActivity.class).setup().get();
    }

    private void next() {
        profile.findViewById(R.id.next_btn).performClick();
        // Runs waitUntil with a condition that already holds, right after the click that changes
        // page.
        TestSupport.waitUntil("page", () -> true);
    }

    @Test
    public void completedProfileIsSavedAndTermsAccepted() {
        ((RadioButton) profile.findViewById(R.id.gender_female)).setChecked(true);
        ((EditText) profile.findViewById(R.id.input_phone)).setText("+33 6 12 34 56 78");
        next();

        GridView langs = profile.findViewById(R.id.langs);
        // The language grid fills asynchronously, so the test waits for both an adapter and at
        // least one cell before scanning the cells.
        TestSupport.waitUntil("languages", () -> langs.getAdapter() != null && langs.getChildCount() > 0);
        for (int i = 0; i < langs.getChildCount(); i++) {
            View flag = ((ViewGroup) langs.getChildAt(i)).getChildAt(0);
            // A flag with no content description is compared as "". This avoids calling
            // contentEquals with null.
            if ("fr".contentEquals(flag.getContentDescription() == null ? "" : flag.getContentDescription()))
                flag.performClick();
        }
        ViewGroup hobbies = profile.findViewById(R.id.hobbies);
        hobbies.getChildAt(0).performClick();
        // Tapping hobby cells 0 and 5 is expected to save activity ids 1 and 6, as asserted below.
        hobbies.getChildAt(5).performClick();
        next();

        ((EditText) profile.findViewById(R.id.description)).setText("Marcheur du dimanche.");
        next();
        View terms = profile.findViewById(R.id.popup);
        TestSupport.waitUntil("terms popup", () -> terms.getVisibility() == View.VISIBLE);
        terms.findViewById(R.id.popup_positive_btn).performClick();
        TestSupport.waitUntil("home", () -> MainActivity.class.equals(TestSupport.nextStarted(profile)));

        // Logging in again reads the profile back from the server, so the assertions check what
        // was saved rather than the screen's state.
        User saved = TestSupport.loginAs("felix@example.com", "felix1234");
        // The female radio button is stored as "F".
        assertEquals("F", saved.getGender());
        assertEquals("+33 6 12 34 56 78", saved.getTelephone());
        assertEquals("Marcheur du dimanche.", saved.getDescription());
        assertEquals(Arrays.asList(1, 6), saved.getActivityIds());
        assertEquals(Arrays.asList(1, 2), saved.getLangIds());
        assertTrue(saved.getConventionChecked());
    }

    @Test
    public void backOnFirstPageAsksBeforeLeaving() {
        profile.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("home", () -> MainActivity.class.equals(TestSupport.nextStarted(profile)));
        // Confirming the dialog both starts the home screen and finishes this one.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void withNobodyLoggedInItCloses() {
        User.logout(TestSupport.app());
        // With no current user, the screen finishes during setup, before it shows anything.
        assertTrue(Robolectric.buildActivity(SignupProfileActivity.class).setup().get().isFinishing());
    }
}
