package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.raltetec.TestSupport;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.utils.GeocoderThread;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: Alice edits her entity (Café des Arts, id 1) from the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class EditEntityActivityTest {
    private EditEntityActivity edit;

    @Before
    public void openEditorFromProfileTab() {
        TestSupport.freshServers();
        TestSupport.loginAs("alice@example.com", "alice1234");
        TestSupport.app().getSharedPreferences("RalteTec", 0).edit().putBoolean("geotracking_ask", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bot_profile_btn).performClick();
        TestSupport.waitUntil("profile tab", () -> true);
        ((ViewGroup) main.findViewById(R.id.entities_btns)).getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(EditEntityActivity.class.getName(), next.getComponent().getClassName());
        edit = Robolectric.buildActivity(EditEntityActivity.class, next).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    private void click(View root, String contentDescription) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private JSONObject saveAndFetch() throws Exception {
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_validate);
        TestSupport.waitUntil("entity saved", edit::isFinishing);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        GetEntityRequest request = new GetEntityRequest(TestSupport.app(), 1);
        request.setResultListener(answer::set);
        request.execute();
        TestSupport.waitUntil("entity", () -> answer.get() != null);
        return answer.get().getJSONObject("entite");
    }

    @Test
    public void fieldsCategoriesHoursAndNewAddressAreSaved() throws Exception {
        type(R.id.input_name, "Café des Lettres");
        type(R.id.input_adresse, "1 place du Parvis Notre-Dame");
        edit.findViewById(R.id.edit_entity_categories).performClick();
        View popup = edit.findViewById(R.id.edit_profile_popup);
        TestSupport.waitUntil("categories", () -> true);
        click(popup, "1");
        click(popup, "3");
        edit.findViewById(R.id.popup_positive_btn).performClick();
        edit.findViewById(R.id.edit_entity_horaires).performClick();
        ((EditText) popup.findViewById(R.id.input_horaires_1)).setText("9h-18h");
        popup.findViewById(R.id.horaires_copier_tous).performClick();
        popup.findViewById(R.id.valide_horaires_btn).performClick();
        JSONObject saved = saveAndFetch();

        assertEquals("Café des Lettres", saved.getString("nom"));
        assertEquals("[2,3]", saved.getJSONArray("categories_ids").toString());
        assertEquals("9h-18h", saved.getJSONArray("horaires").getString(6));
        // geocoded: the known place, no longer the seeded 48.8556
        assertEquals(48.853, saved.getDouble("lat"), 1e-6);
    }

    @Test
    public void pickedPhotoIsUploadedAndHoursKept() throws Exception {
        edit.findViewById(R.id.library_btn).performClick();
        Intent pick = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals(View.GONE, edit.findViewById(R.id.library_btn).getVisibility());
        JSONObject saved = saveAndFetch();
        assertEquals(1, saved.getJSONArray("photos").length());
        assertEquals("8h-23h", saved.getJSONArray("horaires").getString(4));
    }

    /** The platform geocoder gives up under the host (a wait of about 15 s); the geocode_url lookup answers. */
    @Test
    public void addressLookupGivesPositionAndCountry() {
        AtomicReference<Bundle> reply = new AtomicReference<>();
        new GeocoderThread(edit, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                reply.set(message.getData());
            }
        }, "Grand-Place, 1000 Bruxelles, BE").start();
        TestSupport.waitUntil("lookup", () -> reply.get() != null);

        assertEquals(50.8503, reply.get().getDouble("lat"), 1e-6);
        assertEquals("BE", reply.get().getString("code_pays"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        type(R.id.input_site, "https://other.example");
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("closed", edit::isFinishing);
    }
}
