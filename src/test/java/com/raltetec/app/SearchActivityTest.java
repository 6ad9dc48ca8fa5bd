/*
 * Exercises the search filters. setUp opens home as Alice, waits for the people list, and starts
 * SearchActivity from the intent home sent for a result. Each test sets filters on the search
 * screen, and searchShows hands the result back to home and waits until the chosen page lists
 * exactly the expected names in order. Page 0 holds people and page 1 holds entities, as read
 * through the MainActivityTest helpers.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.raltetec.TestSupport;
import com.raltetec.utils.LocationTrackingTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search screen's filters, applied to the home lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private MainActivity main;
    private SearchActivity search;
    private Intent searchIntent;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServers();
        // The location tracker is reset so that positions from an earlier test do not affect the
        // people listed around.
        LocationTrackingTest.resetTracker();
        main = MainActivityTest.home("alice@example.com", "alice1234");
        TestSupport.waitUntil("people around", () -> MainActivityTest.list(main, 0) != null);
        main.findViewById(R.id.search_btn).performClick();
        // The intent is kept so that the search result can be delivered back to home against the
        // same request.
        searchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
    }

    /** Taps the search button, hands its result back to home, and waits for the page to list these names. */
    private void searchShows(int page, String... expected) {
        // Pressing search must finish the activity with a result.
        search.findViewById(R.id.search_btn).performClick();
        assertTrue(search.isFinishing());
        // The result code and intent are handed to home, as happens when an activity started for a
        // result returns.
        shadowOf(main).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The list is null until the page loads; names must match exactly, in this order.
        TestSupport.waitUntil("list " + List.of(expected), () -> MainActivityTest.list(main, page) != null
                && MainActivityTest.names(main, page).equals(List.of(expected)));
    }

    /** The child of a filter group that shows this text or description. */
    private static View child(View group, String label) {
        // Depth-first search of the group, matching a child by content description or by TextView
        // text. A nested group is searched again when it holds a match, so the same view is
        // returned.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            View v = ((ViewGroup) group).getChildAt(i);
            if (label.equals(v.getContentDescription()) || v instanceof TextView && label.equals(((TextView) v).getText().toString()))
                return v;
            if (v instanceof ViewGroup && child(v, label) != null)
                return child(v, label);
        }
        return null;
    }

    @Test
    public void statusGenderAndAgeNarrowThePeopleAround() {
        ((CheckBox) search.findViewById(R.id.filter_wo)).setChecked(false);
        ((CheckBox) search.findViewById(R.id.filter_male)).setChecked(false);
        ((RangeBar) search.findViewById(R.id.age_range)).setRangePinsByValue(30, 100);
        // The label shows the chosen bounds, here 30 and 100.
        assertEquals(search.getString(R.string.age_range, "30", "100"), ((TextView) search.findViewById(R.id.age_range_label)).getText().toString());

        // not David (WO), not Bob (man), not Chloé (26)
        searchShows(0, "Gina R.");

        View clear = main.findViewById(R.id.clear_filter_btn);
        assertEquals(View.VISIBLE, clear.getVisibility());
        RecyclerView.Adapter<?> filtered = MainActivityTest.list(main, 0);
        clear.performClick();
        // Clearing the filters installs a new adapter, so comparing identity with the filtered one
        // detects the reload; all 4 people are back.
        TestSupport.waitUntil("all people", () -> MainActivityTest.list(main, 0) != filtered);
        assertEquals(4, MainActivityTest.list(main, 0).getItemCount());
    }

    @Test
    public void hobbyFilter() {
        child(search.findViewById(R.id.hobbies), "Cuisine").performClick();
        // Only people with Cuisine are left, in this order.
        searchShows(0, "Gina R.", "David L.");
    }

    @Test
    public void languageFilter() {
        // Alice's own languages start selected: leaving only French drops David and Gina
        child(search.findViewById(R.id.langs), "en").performClick();
        // Only French is left selected, so Bob and Chloé remain.
        searchShows(0, "Bob D.", "Chloé P.");
    }

    @Test
    public void networkFilter() {
        // "+" opens the networks popup, whose choices load asynchronously.
        child(search.findViewById(R.id.networks), "+").performClick();
        View popup = search.findViewById(R.id.networks_popup);
        TestSupport.waitUntil("networks offered", () -> child(popup, "2") != null);
        child(popup, "2").performClick();
        popup.findViewById(R.id.validate_btn).performClick();
        searchShows(0, "Bob D.", "Chloé P.");
    }

    @Test
    public void categoryFilterOnEntities() {
        search.findViewById(R.id.filtersCompaniesBtn).performClick();
        // After switching to companies, category "3" filters entities, which are shown on page 1.
        child(search.findViewById(R.id.categories), "3").performClick();
        searchShows(1, "Atelier Vélo");
    }
}
