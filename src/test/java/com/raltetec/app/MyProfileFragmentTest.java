/*
 * Checks the profile tab for several seeded users. openTab logs a user in and opens the tab, and
 * one test calls it several times to switch users. assertEntityButtonOpens checks that the entity
 * buttons replace the become-a-WIP offer, taps the first entity, and checks that the started
 * screen carries the expected entity under the given key. Each test starts from fresh servers.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltetec.TestSupport;
import com.raltetec.createentity.PaymentActivity;
import com.raltetec.model.Entity;
import com.raltetec.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile tab: my data, my entities (edit / pay / show), terms, log out. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {
    private MainActivity main;

    @Before
    public void servers() {
        TestSupport.freshServers();
    }

    private void openTab(String email, String password) {
        TestSupport.loginAs(email, password);
        main = TestSupport.profileTab();
    }

    /** The entity button's tap starts this activity with the entity under this key. */
    private void assertEntityButtonOpens(Class<? extends Activity> screen, String key, String entityName) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.entities_btns).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_popup_become_wip_btn).getVisibility());
        // The returned intent is the one the tap started, read for its entity extra.
        Intent next = TestSupport.tapFirstEntity(main, screen);
        assertEquals(entityName, ((Entity) next.getSerializableExtra(key)).getName());
    }

    @Test
    public void showsMyDataAndOpensMyProfileAndItsEditor() {
        openTab("alice@example.com", "alice1234");

        assertEquals("Alice M.", ((TextView) main.findViewById(R.id.name)).getText().toString());
        // every field but the avatar is filled in: 100 - 14
        assertTrue(((TextView) main.findViewById(R.id.profile_completion)).getText().toString().contains("86"));
        // Alice's terms button is hidden, unlike Chloé's in the terms test.
        assertEquals(View.GONE, main.findViewById(R.id.convention_btn_wrapper).getVisibility());
        main.findViewById(R.id.show_my_profile_btn).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile opens on Alice's own user, id 1.
        assertEquals(1, ((User) next.getSerializableExtra("mActor")).getId().intValue());
        main.findViewById(R.id.modify_profile_btn).performClick();
        assertEquals(EditProfileActivity.class, TestSupport.nextStarted(main));
    }

    @Test
    public void myEntityOpensItsEditorWhenPaidItsPaymentWhenDueAndItsPageWhenOnlyAMember() {
        openTab("alice@example.com", "alice1234");
        assertEntityButtonOpens(EditEntityActivity.class, "entity", "Café des Arts");

        openTab("david@example.com", "david1234");
        assertEntityButtonOpens(PaymentActivity.class, "entity", "Atelier Vélo");

        openTab("bob@example.com", "bob12345");
        // The entity page takes its entity under mActor, while the editor and payment screens use
        // entity.
        assertEntityButtonOpens(EntityActivity.class, "mActor", "Café des Arts");
    }

    @Test
    public void moreNetworksAsAWipOffersAUserWithoutEntityToBecomeOne() {
        openTab("gina@example.com", "gina12345");
        main.findViewById(R.id.modify_profile_btn).performClick();
        Intent edit = Shadows.shadowOf(main).getNextStartedActivity();
        EditProfileActivity form = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        form.findViewById(R.id.edit_profile_my_networks).performClick();
        form.findViewById(R.id.more_networks_as_a_wip).performClick();
        // Choosing to do more as a WIP ends the editor with a result.
        assertTrue(form.isFinishing());

        // The editor's result code and intent are handed back to the home screen under the intent
        // that started the editor, as happens on return.
        Shadows.shadowOf(main).receiveResult(edit, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        // isShown also requires every parent to be visible, so the popup is on screen and not just
        // marked visible.
        assertTrue(main.findViewById(R.id.become_a_wip_popup).isShown());
    }

    @Test
    public void acceptingTheTermsIsStoredAndHidesTheButton() throws Exception {
        openTab("chloe@example.com", "chloe1234");
        View wrapper = main.findViewById(R.id.convention_btn_wrapper);
        assertEquals(View.VISIBLE, wrapper.getVisibility());

        main.findViewById(R.id.convention_btn).performClick();
        View popup = main.findViewById(R.id.popup_positive_btn);
        assertTrue(popup.isShown());
        popup.performClick();
        // Acceptance goes through the server, and the wrapper hides once it answers.
        TestSupport.waitUntil("terms accepted", () -> wrapper.getVisibility() == View.GONE);

        // The server stores the acceptance as 1 in convention_checked.
        assertEquals(1, TestSupport.serverUser().getInt("convention_checked"));
    }

    @Test
    public void loggingOutEndsTheSessionAndGoesToWelcome() {
        // signed in on the login screen, as the user does (it also starts the Facebook SDK that logging out closes)
        TestSupport.signIn("alice@example.com", "alice1234");
        main = TestSupport.profileTab();

        main.findViewById(R.id.disconnect_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog ends the home screen once logout completes.
        TestSupport.waitUntil("logout", main::isFinishing);

        assertNull(User.getCurrentUser());
        // Both the in-memory user and the stored token are cleared.
        assertNull(User.getToken(TestSupport.app()));
        // Welcome is started from the application context, so it is read from the application's
        // shadow rather than the activity's.
        assertEquals(WelcomeActivity.class.getName(),
                Shadows.shadowOf((android.app.Application) TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
