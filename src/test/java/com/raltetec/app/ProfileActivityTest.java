/*
 * Checks what a person's profile screen shows and what its actions do, always on Bob, user 2.
 * openBob fetches Bob from the server as the logged-in viewer, puts him into the mActor extra,
 * starts ProfileActivity and waits for his name in the title. Each test logs in as a different
 * viewer first, because what the server returns and what the screen offers depend on who is
 * looking. Effects are checked through the popup, the next started activity, or a direct server
 * request made after logging in as Bob.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltetec.TestSupport;
import com.raltetec.api.UserRequest;
import com.raltetec.model.User;

import net.velvitro.instantmessage.MessengerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A person's profile: details and hobbies from the server, message, block, report. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void servers() {
        // Every test starts from fresh servers; logging in is left to each test because the viewer
        // differs.
        TestSupport.freshServers();
    }

    /** Bob's profile (user 2), opened as the home list does, with him as get_user gives him; the screen then refreshes him. */
    private ProfileActivity openBob() {
        // Bob is fetched as the current viewer, so the User placed in mActor is the one that
        // viewer's get_user answer gives.
        JSONObject person = TestSupport.answer(new UserRequest(TestSupport.app(), 2));
        Intent intent = new Intent(TestSupport.app(), ProfileActivity.class);
        try {
            intent.putExtra("mActor", new User(person.getJSONObject("user")));
        } catch (Exception e) {
            throw new AssertionError(person.toString(), e);
        }
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The title reads "Bob D." once the profile is filled, so the assertions that follow see
        // loaded views.
        TestSupport.waitUntil("profile", () -> profile.getTitle().toString().equals("Bob D."));
        return profile;
    }

    @Test
    public void showsDetailsHobbiesAndEntity() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        ProfileActivity profile = openBob();

        assertTrue(((TextView) profile.findViewById(R.id.description)).getText().toString().contains("Barista"));
        assertTrue(((TextView) profile.findViewById(R.id.place)).getText().toString().startsWith("Paris, "));
        assertEquals(profile.getString(R.string.legend_wip), ((TextView) profile.findViewById(R.id.user_status)).getText().toString());
        // tel_checked is visible for Bob, whose phone is marked as checked.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tel_checked).getVisibility());
        ViewGroup hobbies = profile.findViewById(R.id.hobbies_wrapper);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < hobbies.getChildCount(); i++)
            tags.add(((TextView) hobbies.getChildAt(i)).getText().toString());
        // Hobby tags are compared in on-screen order, so their order matters as well as their
        // content.
        assertEquals(List.of("Musique", "Cinéma"), tags);
        // Bob belongs to the Café des Arts: one button leads to it
        assertTrue(((TextView) profile.findViewById(R.id.entity_btn)).getText().toString().contains("Café des Arts"));
    }

    @Test
    public void messagingWithAnUncheckedPhoneAsksToValidateIt() {
        // David is the viewer here; the popup expected below is the one that asks him to validate
        // his phone before messaging.
        TestSupport.loginAs("david@example.com", "david1234");
        // The messenger must be connected before the profile opens.
        TestSupport.waitUntil("messenger", () -> MessengerClient.getInstance().isConnected());
        ProfileActivity profile = openBob();

        Toolbar toolbar = profile.findViewById(R.id.my_toolbar);
        // The message item is added to the menu asynchronously, so the test waits for it before
        // invoking it.
        TestSupport.waitUntil("menu", () -> toolbar.getMenu().findItem(R.id.menu_msg) != null);
        toolbar.getMenu().performIdentifierAction(R.id.menu_msg, 0);
        View popup = profile.findViewById(R.id.profile_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(profile.getString(R.string.phone_required_for_messenger),
                ((TextView) popup.findViewById(R.id.popup_txt)).getText().toString());
        popup.findViewById(R.id.popup_positive_btn).performClick();
        // The positive button leads to EditProfileActivity, and the profile stays open underneath
        // it.
        assertEquals(EditProfileActivity.class, TestSupport.nextStarted(profile));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void blockingHidesMeFromThePerson() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        ProfileActivity profile = openBob();

        profile.findViewById(R.id.block_btn).performClick();
        View popup = profile.findViewById(R.id.profile_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.findViewById(R.id.popup_positive_btn).performClick();
        // Confirming the block finishes the profile once the request has been made.
        TestSupport.waitUntil("block", profile::isFinishing);

        // Bob can no longer see Alice's profile
        TestSupport.loginAs("bob@example.com", "bob12345");
        // Seen by Bob after the block, Alice (user 1) comes back without a user key.
        assertFalse(TestSupport.answer(new UserRequest(TestSupport.app(), 1)).has("user"));
    }

    @Test
    public void reportOpensContactUsWithTheSubject() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        ProfileActivity profile = openBob();

        profile.findViewById(R.id.repport_btn).performClick();
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), next.getComponent().getClassName());
        // The subject passed to ContactUsActivity names the reported person.
        assertTrue(next.getStringExtra("subject").contains("Bob D."));
    }

    @Test
    public void openedWithoutAPersonItCloses() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        // Started with no intent and so no mActor extra, the profile finishes during setup.
        assertTrue(Robolectric.buildActivity(ProfileActivity.class).setup().get().isFinishing());
    }
}
