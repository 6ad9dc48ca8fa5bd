/*
 * Tests Alice's entity editor, opened as a user would from the first entity button of her profile
 * tab, after a fresh login against restarted stub servers. Changes are made through the editor's
 * own fields and popups and saved with the validate menu item. They are then checked against the
 * server's copy of entity 1. A member's later view confirms that a looked-up address reaches the
 * home map, and leaving with unsaved edits must ask first.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.raltetec.TestSupport;
import com.raltetec.api.GetEntityRequest;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Alice edits her entity (Café des Arts, id 1) from the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class EditEntityActivityTest {
    private EditEntityActivity edit;

    @Before
    public void openEditorFromProfileTab() {
        TestSupport.freshServers();
        TestSupport.loginAs("alice@example.com", "alice1234");
        // tapFirstEntity fails unless the tap targets the editor; the intent it returns, extras
        // included, builds the editor under test.
        Intent next = TestSupport.tapFirstEntity(TestSupport.profileTab(), EditEntityActivity.class);
        edit = Robolectric.buildActivity(EditEntityActivity.class, next).setup().get();
    }

    /**
     * Saving finishes the editor only after the server has answered, so the fetch after the wait
     * sees the stored state. Id 1 is the entity the editor opened.
     */
    private JSONObject saveAndFetch() throws Exception {
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_validate);
        TestSupport.waitUntil("entity saved", edit::isFinishing);
        return TestSupport.answer(new GetEntityRequest(TestSupport.app(), 1)).getJSONObject("entite");
    }

    @Test
    public void fieldsCategoriesHoursAndNewAddressAreSaved() throws Exception {
        TestSupport.type(edit, R.id.input_name, "Café des Lettres");
        TestSupport.type(edit, R.id.input_adresse, "1 place du Parvis Notre-Dame");
        edit.findViewById(R.id.edit_entity_categories).performClick();
        View popup = edit.findViewById(R.id.edit_profile_popup);
        // Category cells are found by content description. The saved ids come out as [2,3] after
        // tapping 1 and 3, so the seed held 1 and 2: the first tap removed 1 and the second added
        // 3.
        TestSupport.tapDescribed(popup, "1");
        TestSupport.tapDescribed(popup, "3");
        edit.findViewById(R.id.popup_positive_btn).performClick();
        edit.findViewById(R.id.edit_entity_horaires).performClick();
        ((EditText) popup.findViewById(R.id.input_horaires_1)).setText("9h-18h");
        // Only the first day is typed; copying it to all days is why the seventh entry, index 6,
        // reads 9h-18h as well.
        popup.findViewById(R.id.horaires_copier_tous).performClick();
        popup.findViewById(R.id.valide_horaires_btn).performClick();
        JSONObject saved = saveAndFetch();

        assertEquals("Café des Lettres", saved.getString("nom"));
        assertEquals("[2,3]", saved.getJSONArray("categories_ids").toString());
        assertEquals("9h-18h", saved.getJSONArray("horaires").getString(6));
        // the app's address lookup found the known place, no longer the seeded 48.8556 / 2.358
        assertEquals(48.853, saved.getDouble("lat"), 1e-6);
        assertEquals(2.3499, saved.getDouble("lng"), 1e-6);

        // Bob, a member, opens its page from his profile tab and is shown that place on the map
        TestSupport.loginAs("bob@example.com", "bob12345");
        Intent show = TestSupport.tapFirstEntity(TestSupport.profileTab(), EntityActivity.class);
        // Bob has to log in again here because loginAs replaces Alice's session. The helper taps
        // the address and waits for the map camera to reach these coordinates, so the looked-up
        // place must be the one stored.
        EntityActivityTest.assertAddressShowsOnTheHomeMap(Robolectric.buildActivity(EntityActivity.class, show).setup().get(), 48.853, 2.3499);
    }

    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        edit.findViewById(R.id.library_btn).performClick();
        // The library button starts a pick for a result. The test answers it with the file URI of
        // a four-byte temporary file.
        Intent pick = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The library button is hidden as soon as a photo is attached, before anything is saved.
        assertEquals(View.GONE, edit.findViewById(R.id.library_btn).getVisibility());
        JSONObject saved = saveAndFetch();
        // A single pick gives exactly one stored photo.
        assertEquals(1, saved.getJSONArray("photos").length());
        // the hours editor was left unopened: the seeded hours stand
        assertEquals("10h-23h", saved.getJSONArray("horaires").getString(5));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        TestSupport.type(edit, R.id.input_site, "https://other.example");
        // Back after changing the site field must not close the editor. Only the dialog's positive
        // button lets it finish.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("closed", edit::isFinishing);
    }
}
