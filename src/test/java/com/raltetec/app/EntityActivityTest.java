/*
 * Checks Bob's view of the Café des Arts page after a fresh login on restarted stub servers. The
 * page is opened with his first entity passed as the mActor extra. setUp waits until the members
 * grid has an adapter before any test reads the page. The tests read its text views and open the
 * hours popup. They toggle the like and compare it with the server's copy of entity 1, and follow
 * the site, mail, phone and Facebook buttons. A static helper follows the address tap into the
 * home map; EditEntityActivityTest reuses it with new coordinates.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.raltetec.TestSupport;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.model.User;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** An entity's page: details, opening hours, like, links, show on map. */
@RunWith(RobolectricTestRunner.class)
public class EntityActivityTest {
    private EntityActivity page;

    /** Bob opens the Café des Arts, as the "show" button of his profile tab does. */
    @Before
    public void openCafe() {
        TestSupport.freshServers();
        User bob = TestSupport.loginAs("bob@example.com", "bob12345");
        Intent intent = new Intent(TestSupport.app(), EntityActivity.class);
        // The entity object itself goes in the intent under mActor, as the profile tab's show
        // button passes it.
        intent.putExtra("mActor", bob.getEntities().get(0));
        page = Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
        // the refreshed entity brings its members
        TestSupport.waitUntil("members", () -> ((GridView) page.findViewById(R.id.users)).getAdapter() != null);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The server's copy of entity 1 is fetched as the signed-in Bob.
     */
    private JSONObject serverCopy() throws Exception {
        return TestSupport.answer(new GetEntityRequest(TestSupport.app(), 1)).getJSONObject("entite");
    }

    @Test
    public void showsDetailsAndOpeningHoursAndLikesAreStored() throws Exception {
        assertEquals("Café des Arts", text(R.id.name));
        assertEquals("12 rue de Rivoli, Paris, FR", text(R.id.place));
        assertEquals("Café et expositions.", text(R.id.description));
        assertEquals("+33140000001", text(R.id.tel));
        // The members grid, filled once the refreshed entity arrives, lists two people.
        assertEquals(2, ((GridView) page.findViewById(R.id.users)).getAdapter().getCount());

        page.findViewById(R.id.horaires_btn).performClick();
        assertTrue(page.findViewById(R.id.popup).isShown());
        // The popup lays out one view per day; the first and sixth are checked against the seeded
        // hours.
        assertEquals("8h-20h", text(R.id.horaires_1));
        assertEquals("10h-23h", text(R.id.horaires_6));

        // one like (Chloé's); Bob likes it, then takes it back
        assertEquals("1", text(R.id.likeBtn));
        page.findViewById(R.id.likeBtn).performClick();
        TestSupport.waitUntil("liked", () -> text(R.id.likeBtn).equals("2"));
        // Only the button's text is watched while waiting. The server copy, fetched afterwards,
        // shows the like was stored.
        assertTrue(serverCopy().getBoolean("liked"));
        page.findViewById(R.id.likeBtn).performClick();
        TestSupport.waitUntil("unliked", () -> text(R.id.likeBtn).equals("1"));
        // After the second tap the server counts one like again, Chloé's.
        assertEquals(1, serverCopy().getInt("likes"));
    }

    @Test
    public void linksOpenTheSiteTheMailAndTheDialer() {
        page.findViewById(R.id.link_btn).performClick();
        // The site button opens the entity's site URL, and the mail button a mailto URI for its
        // address.
        assertEquals("https://cafedesarts.example", Shadows.shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.mail_btn).performClick();
        assertEquals("mailto:contact@cafedesarts.example", Shadows.shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.tel).performClick();
        // Only the dial action is checked, not the number.
        assertEquals(Intent.ACTION_DIAL, Shadows.shadowOf(page).getNextStartedActivity().getAction());
        // no Facebook page: its button does nothing
        page.findViewById(R.id.facebook_btn).performClick();
        // A null next intent means the tap started nothing.
        assertEquals(null, Shadows.shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void addressShowsTheEntityOnTheHomeMap() {
        // The seeded coordinates of the café.
        assertAddressShowsOnTheHomeMap(page, 48.8556, 2.358);
    }

    /** A tap on the page's address opens the home map with its camera on this place. */
    static void assertAddressShowsOnTheHomeMap(EntityActivity page, double lat, double lng) {
        page.findViewById(R.id.place).performClick();
        Intent next = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // TestSupport.home marks the tracking prompt as answered first, so this home stays up and
        // shows its map.
        MainActivity main = TestSupport.home(next).get();
        // The map fragment is added after setup, so the looper runs until the fragment manager
        // holds it.
        TestSupport.waitUntil("map", () -> main.getSupportFragmentManager().findFragmentById(R.id.map_wrapper) != null);
        Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.map_wrapper);
        AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
        ((SupportMapFragment) map).getMapAsync(googleMap::set);
        // The camera is polled rather than read once, and both coordinates must be within 1e-6 of
        // the target.
        TestSupport.waitUntil("camera on the entity", () -> googleMap.get() != null
                && Math.abs(googleMap.get().getCameraPosition().target.latitude - lat) < 1e-6
                && Math.abs(googleMap.get().getCameraPosition().target.longitude - lng) < 1e-6);
    }
}
