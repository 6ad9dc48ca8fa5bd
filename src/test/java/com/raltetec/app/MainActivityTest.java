/*
 * Checks the home screen for users seeded around Paris: what the people and entities lists show,
 * the map's clustering and marker taps, and the status popup with its effect on tracking. home()
 * logs in, grants location permissions and plants a last-known position before building the
 * screen, so the lists can load around that point. list, row and names read the pager's lists; row
 * binds a fresh view holder, so rows off screen are read too. Each test starts from fresh servers
 * and a reset tracker.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.raltetec.TestSupport;
import com.raltetec.createentity.CreateEntityActivity;
import com.raltetec.model.Actor;
import com.raltetec.utils.LocationTrackingTest;
import com.raltetec.utils.SharedPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Home lists and maps the people and entities near you; the status popup. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServers();
        // Tracking state is reset so that tracking left on by an earlier test cannot carry into
        // this one.
        LocationTrackingTest.resetTracker();
    }

    /** Home for a seeded user standing in central Paris, tracking already asked and allowed. */
    static MainActivity home(String email, String password) {
        TestSupport.loginAs(email, password);
        // Permissions are granted before the screen is built, so it can read the location on
        // start.
        shadowOf((Application) TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // Stamped with the current time so the planted fix is current rather than stale.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return TestSupport.home().get();
    }

    /** The list on a page of the home pager (0 people, 1 entities); null until loaded. */
    static RecyclerView.Adapter<?> list(MainActivity main, int page) {
        ViewGroup pager = main.findViewById(R.id.filters_pager);
        // Page 0 holds people and page 1 entities. The page's view must already exist in the pager
        // for getChildAt to find it.
        return ((RecyclerView) pager.getChildAt(page).findViewById(R.id.list)).getAdapter();
    }

    /** Row i of the page's list, bound as the list binds it when scrolled to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(MainActivity main, int page, int i) {
        RecyclerView list = ((ViewGroup) main.findViewById(R.id.filters_pager)).getChildAt(page).findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder directly works for any index below getItemCount, whether
        // or not that row is laid out on screen.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(row, i);
        return row.itemView;
    }

    /** The names the page's list shows, scrolling through all its rows. */
    static List<String> names(MainActivity main, int page) {
        List<String> names = new ArrayList<>();
        // The adapter is looked up again on every pass, and one new holder is built per row.
        for (int i = 0; i < list(main, page).getItemCount(); i++)
            names.add(((TextView) row(main, page, i).findViewById(R.id.user_item_nom)).getText().toString());
        return names;
    }

    /** Lets simulated time pass, so the map's cluster animations run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            // Each pass advances 100 ms of simulated time, 3 seconds over 30 passes. The short
            // real sleep gives work on other threads time to post back to the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void homeListsAndMapsWhoIsAround() throws Exception {
        main = home("alice@example.com", "alice1234");
        // The list's adapter stays null until the nearby people have loaded.
        TestSupport.waitUntil("people around", () -> list(main, 0) != null);
        // nearest first; not Emma (OFF) nor Félix (Lyon)
        assertEquals(List.of("Bob D.", "Chloé P.", "Gina R.", "David L."), names(main, 0));

        main.findViewById(R.id.filtersCompaniesBtn).performClick();
        TestSupport.waitUntil("entities around", () -> list(main, 1) != null);
        // paid and near: the café and the bike workshop; not the unpaid club nor Lyon's coworking
        assertEquals(List.of("Café des Arts", "Atelier Vélo"), names(main, 1));

        // Switches from list mode to map mode, which hides the actors list.
        main.findViewById(R.id.toogle_btn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.actors).getVisibility());
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The map fragment is added asynchronously, and getMapAsync hands the GoogleMap to the
        // reference once it is ready.
        TestSupport.waitUntil("map", () -> main.getSupportFragmentManager().findFragmentById(R.id.map_wrapper) != null);
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_wrapper)).getMapAsync(map::set);
        TestSupport.waitUntil("markers", () -> map.get() != null && !map.get().getMarkers().isEmpty());
        settle();
        // at city zoom everyone in Paris is one cluster; a tap zooms onto it and splits it
        assertEquals(1, map.get().getMarkers().size());
        // clickMarker returns true when the tap is handled, here by zooming onto the cluster.
        assertTrue(map.get().clickMarker(map.get().getMarkers().get(0)));
        settle();
        // A zoom above 8 shows the camera has moved in from the starting view.
        assertTrue(map.get().getCameraPosition().zoom > 8);
        Marker gina = null;
        for (Marker m : map.get().getMarkers())
            if (m.getPosition().latitude == 48.862 && m.getPosition().longitude == 2.34)
                gina = m;
        // Gina now stands alone, with her halo; the others still pair up
        assertEquals(1, map.get().getCircles().size());
        assertTrue(map.get().clickMarker(gina));
        // started for its result, under the list's code, so the person comes back updated
        ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        // A request made from a fragment reaches the activity with the fragment's index in the
        // upper 16 bits. Masking with 0xFFFF keeps the list's own code, 11.
        assertEquals(11, profile.requestCode & 0xFFFF);
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        // The Actor passed under mActor is the one whose marker was tapped, here with id 7.
        assertEquals(7, ((Actor) profile.intent.getSerializableExtra("mActor")).getId().intValue());

        // Toggling again returns to list mode and shows the actors list.
        main.findViewById(R.id.toogle_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.actors).getVisibility());
    }

    @Test
    public void aTapOnTheWipsTabInListModeShowsTheEntities() {
        main = home("alice@example.com", "alice1234");
        main.skipProfile(null);
        View tab = main.findViewById(R.id.filtersCompaniesBtn);
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        // Takes the tab's centre in window coordinates, e.g. a tab at x 200 that is 100 wide gives
        // x 250. Unlike performClick, a real touch there reaches whichever view is on top.
        float x = at[0] + tab.getWidth() / 2f, y = at[1] + tab.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click that the UP event posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ViewPager) main.findViewById(R.id.filters_pager)).getCurrentItem());
        // A tap in list mode must not open the map's info popup.
        assertEquals(View.GONE, main.findViewById(R.id.map_infos_popup).getVisibility());
    }

    private void chooseStatus(int circle, String shown) {
        main.findViewById(R.id.top_status_icon).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_popup).getVisibility());
        ((View) main.findViewById(circle).getParent()).performClick();
        // The status change goes through the server, so the wait polls the top button's label
        // until it shows the chosen status.
        TestSupport.waitUntil("status " + shown, () -> shown.equals(((Button) main.findViewById(R.id.top_status_icon)).getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(circle).getVisibility());
        // The same status must also be stored on the server's copy of the user.
        assertEquals(shown, TestSupport.serverUser().optString("status"));
    }

    @Test
    public void memberOfAnEntityBecomesWip() {
        main = home("alice@example.com", "alice1234");
        chooseStatus(R.id.status_wip_circle, "WIP");
    }

    @Test
    public void goingOffStopsTracking() {
        main = home("alice@example.com", "alice1234");
        AlarmManager alarms = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // Tracking is switched on first, so the empty alarm queue after going OFF comes from the
        // status change and not from tracking never having been on.
        SharedPrefs.setLocationTracking(main, true);
        chooseStatus(R.id.status_off_circle, "OFF");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void withoutEntityBecomeAWipOffersCreateOrJoin() {
        main = home("gina@example.com", "gina12345");
        // Gina belongs to no entity, so the WIP status option stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.status_wip_btn_wrapper).getVisibility());
        main.findViewById(R.id.top_status_icon).performClick();
        main.findViewById(R.id.status_popup_become_wip_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.become_a_wip_popup).getVisibility());

        main.findViewById(R.id.create_wip_btn).performClick();
        assertEquals(CreateEntityActivity.class, TestSupport.nextStarted(main));
        // The status popup is opened again before the second choice.
        main.findViewById(R.id.top_status_icon).performClick();
        main.findViewById(R.id.status_popup_become_wip_btn).performClick();
        main.findViewById(R.id.join_wip_btn).performClick();
        assertEquals(JoinEntityActivity.class, TestSupport.nextStarted(main));
    }
}
