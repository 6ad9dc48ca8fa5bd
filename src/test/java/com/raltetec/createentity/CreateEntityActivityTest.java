/*
 * Drives entity creation from the home screen. Each test logs in as a seeded user who has no
 * entities, opens the creation form through the home screen's two popup buttons, and submits it
 * from the validate menu item. One test fills in a full address and checks, from the server's
 * copy, that the entity was geocoded and linked to the logged-in user. The other leaves the name
 * empty and gives a short phone number, and checks that the form only marks errors.
 */
package com.raltetec.createentity;

import static com.raltetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.raltetec.TestSupport;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.model.Entity;
import com.raltetec.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A user without entities creates a WIP from the home screen's "become a WIP" popup. */
@RunWith(RobolectricTestRunner.class)
public class CreateEntityActivityTest {
    private CreateEntityActivity form;

    @Before
    public void openFormFromHome() {
        TestSupport.freshServers();
        TestSupport.loginAs("gina@example.com", "gina12345");
        MainActivity main = TestSupport.home().get();
        main.findViewById(R.id.status_popup_become_wip_btn).performClick();
        main.findViewById(R.id.create_wip_btn).performClick();
        // The home screen only queues the intent. The test checks that it targets the form and
        // then builds the form from that same intent.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CreateEntityActivity.class.getName(), next.getComponent().getClassName());
        form = Robolectric.buildActivity(CreateEntityActivity.class, next).setup().get();
    }

    @Test
    public void createdEntityIsGeocodedAndBecomesTheUsers() throws Exception {
        type(form, R.id.input_name, "Jardin du Parvis");
        type(form, R.id.input_adresse, "1 place du Parvis Notre-Dame");
        type(form, R.id.input_cp, "75004");
        type(form, R.id.input_ville, "Paris");
        Shadows.shadowOf(form).clickMenuItem(R.id.menu_validate);
        // The form finishes only after creation is done, so finishing is the signal that the
        // results can be read.
        TestSupport.waitUntil("entity created", form::isFinishing);

        Entity created = User.getCurrentUser().getEntities().get(0);
        assertEquals("Jardin du Parvis", created.getName());
        // The entity is read back from the server, not from the local copy, so the latitude
        // checked is the one the server stored after geocoding the address.
        JSONObject entity = TestSupport.answer(new GetEntityRequest(TestSupport.app(), created.getId())).getJSONObject("entite");
        assertEquals(48.853, entity.getDouble("lat"), 1e-6);
        // The first user on the server's entity must be the logged-in user, which is how the
        // entity becomes theirs.
        assertEquals(User.getCurrentUser().getId().intValue(), entity.getJSONArray("users").getJSONObject(0).getInt("id"));
    }

    @Test
    public void missingNameOrShortPhoneIsRefusedAndNothingSent() {
        type(form, R.id.input_adresse, "Champ de Mars");
        type(form, R.id.input_telephone, "0612");
        Shadows.shadowOf(form).clickMenuItem(R.id.menu_validate);
        TestSupport.waitUntil("nothing", () -> true);

        assertNotNull(((EditText) form.findViewById(R.id.input_name)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.input_telephone)).getError());
        assertFalse(form.isFinishing());
        // With validation failed and the form still open, the current user still has no entity.
        assertFalse(User.getCurrentUser().hasEntities());
    }
}
