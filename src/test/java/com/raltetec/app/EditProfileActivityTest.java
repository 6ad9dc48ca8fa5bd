/*
 * Exercises Alice's profile editor after a fresh login against restarted stub servers. The tests
 * drive its form fields and the single popup view that the description, hobbies, languages,
 * networks and SMS code editors all use. Each save goes through the validate menu item, waits for
 * the form to finish, and reads Alice back with serverUser, so every assertion covers stored
 * state. The avatar test follows the uploaded picture to her profile tab, the reopened editor and
 * Bob's people-around list. The phone tests cover a wrong and then a right SMS code, and a number
 * too short to send.
 */
package com.raltetec.app;

import static com.raltetec.TestSupport.serverUser;
import static com.raltetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.raltetec.TestSupport;
import com.raltetec.utils.LocationTrackingTest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing my profile: fields, hobbies, languages, networks, avatar, phone confirmation by SMS. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private EditProfileActivity form;

    /** Alice opens the editor from her profile tab. */
    @Before
    public void openEditor() {
        TestSupport.freshServers();
        TestSupport.loginAs("alice@example.com", "alice1234");
        form = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
    }

    /**
     * Every editor opens in this same view, so it is looked up again at each step rather than kept
     * in a field.
     */
    private View popup() {
        return form.findViewById(R.id.edit_profile_popup);
    }

    /**
     * Saving starts from the action bar's validate item, not from a button in the layout.
     */
    private void validate() {
        Shadows.shadowOf(form).clickMenuItem(R.id.menu_validate);
    }

    @Test
    public void savesFieldsHobbiesLanguagesAndNetworks() throws Exception {
        type(form, R.id.input_firstname, "Alicia");
        form.findViewById(R.id.edit_description_btn).performClick();
        ((EditText) popup().findViewById(R.id.description)).setText("Toujours en voyage.");
        popup().findViewById(R.id.popup_positive_btn).performClick();

        // hobbies: Sport off, Cuisine on
        form.findViewById(R.id.edit_profile_activities).performClick();
        // The hobby tags are the first child of the popup wrapper. Each one is matched by its
        // label and tapped to toggle it.
        ViewGroup tags = (ViewGroup) ((ViewGroup) popup().findViewById(R.id.popup_view_wrapper)).getChildAt(0);
        for (int i = 0; i < tags.getChildCount(); i++) {
            String tag = ((TextView) tags.getChildAt(i)).getText().toString();
            if (tag.equals("Sport") || tag.equals("Cuisine"))
                tags.getChildAt(i).performClick();
        }
        popup().findViewById(R.id.popup_positive_btn).performClick();

        // languages: English off
        form.findViewById(R.id.edit_profile_langs).performClick();
        // tapDescribed first lets the language grid lay out for 100 ms, then taps the cell
        // described as en.
        TestSupport.tapDescribed(popup(), "en");
        popup().findViewById(R.id.popup_positive_btn).performClick();

        // networks: Startups on, then the confirmation step
        form.findViewById(R.id.edit_profile_my_networks).performClick();
        // Network 2 is tapped on. validate_btn then moves to the confirmation step, whose positive
        // button closes the popup.
        TestSupport.tapDescribed(popup(), "2");
        popup().findViewById(R.id.validate_btn).performClick();
        popup().findViewById(R.id.popup_positive_btn).performClick();

        validate();
        TestSupport.waitUntil("saved", form::isFinishing);
        JSONObject me = serverUser();
        assertEquals("Alicia", me.getString("prenom"));
        assertEquals("Toujours en voyage.", me.getString("description"));
        assertEquals("[2,5,6]", me.getJSONArray("activities_ids").toString());
        assertEquals("[1]", me.getJSONArray("langs_ids").toString());
        assertEquals("[1,2]", me.getJSONArray("networks_ids").toString());
        // The number is left as seeded, so this save goes through without an SMS step and
        // tel_checked still reads 1.
        assertEquals(1, me.getInt("tel_checked"));
    }

    @Test
    public void aNewPhoneIsConfirmedWithTheSmsCode() throws Exception {
        // the networks popup, closed with its X, leaves the shared popup its buttons
        form.findViewById(R.id.edit_profile_my_networks).performClick();
        popup().findViewById(R.id.popup_close_btn).performClick();
        type(form, R.id.input_telephone, "+33698765432");
        validate();
        // A new number goes through the code request before the popup switches to the SMS code
        // field, so the test waits for both views to be shown.
        TestSupport.waitUntil("code sent", () -> popup().isShown() && popup().findViewById(R.id.sms_code).isShown());
        assertTrue(popup().findViewById(R.id.popup_positive_btn).isShown());
        EditText code = popup().findViewById(R.id.sms_code);

        // Picks a code that cannot match the one just sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        code.setText("000000".equals(PhoneAuthProvider.getLastSentCode()) ? "111111" : "000000");
        popup().findViewById(R.id.popup_positive_btn).performClick();
        // A wrong code only sets an error on the field. The form stays open and the server still
        // has tel_checked at 0.
        TestSupport.waitUntil("wrong code", () -> code.getError() != null);
        assertFalse(form.isFinishing());
        assertEquals(0, serverUser().getInt("tel_checked"));

        // The code actually sent now confirms the number, so the form finishes and the server
        // holds the new number with tel_checked 1.
        code.setText(PhoneAuthProvider.getLastSentCode());
        popup().findViewById(R.id.popup_positive_btn).performClick();
        TestSupport.waitUntil("phone confirmed", form::isFinishing);
        JSONObject me = serverUser();
        assertEquals("+33698765432", me.getString("telephone"));
        assertEquals(1, me.getInt("tel_checked"));
    }

    @Test
    public void aPickedPictureBecomesMyAvatar() throws Exception {
        // A real 40 by 40 PNG is written to the cache directory so the picked file decodes as an
        // image.
        File picture = new File(TestSupport.app().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.library_btn).performClick();
        Intent pick = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file's URI comes back as the result, and the avatar frame then becomes
        // visible.
        Shadows.shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.avatar_wrapper).getVisibility());

        validate();
        TestSupport.waitUntil("saved", form::isFinishing);
        // The stored avatar is a URL on the local stub at port 8089, which is what Picasso then
        // fetches in the checks below.
        assertTrue(serverUser().getString("avatar").startsWith("http://localhost:8089/img/"));

        // Picasso loads it from the stub: on my profile tab, in the reopened editor, in Bob's list of people around
        assertLoaded(TestSupport.profileTab().findViewById(R.id.profile_avatar));
        assertLoaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get().findViewById(R.id.profile_avatar));
        LocationTrackingTest.resetTracker();
        MainActivity bobHome = MainActivityTest.home("bob@example.com", "bob12345");
        TestSupport.waitUntil("people around", () -> MainActivityTest.list(bobHome, 0) != null);
        // List 0 on Bob's home is waited for first. indexOf gives -1 if no row shows Alice M.
        int alice = MainActivityTest.names(bobHome, 0).indexOf("Alice M.");
        assertLoaded(MainActivityTest.row(bobHome, 0, alice).findViewById(R.id.user_item_img));
    }

    /** Waits for Picasso's image, letting time pass for the batch it delivers. */
    private static void assertLoaded(ImageView avatar) {
        TestSupport.waitUntil("avatar loaded", () -> {
            // Each poll moves the main looper 200 ms of simulated time on, so Picasso's delayed
            // batch gets delivered. Only a BitmapDrawable counts as loaded.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return avatar.getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void aShortPhoneIsRefusedAndLeavingAsksFirst() throws Exception {
        type(form, R.id.input_telephone, "06123");
        validate();
        assertNotNull(((EditText) form.findViewById(R.id.input_telephone)).getError());
        // The condition is already true, so this only idles the main looper once. Anything the
        // validate tap queued gets its chance to run before the server is read.
        TestSupport.waitUntil("nothing sent", () -> true);
        // The short number was refused, so the server still has the seeded number.
        assertEquals("+33612345678", serverUser().getString("telephone"));

        form.onBackPressed();
        // Back after an unsaved edit shows a dialog and leaves the form open.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(form.isFinishing());
    }
}
