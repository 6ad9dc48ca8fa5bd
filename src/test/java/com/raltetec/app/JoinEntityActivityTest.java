/*
 * Drives the join flow end to end against the fake servers. open() logs Gina in, walks from the
 * home screen's become-a-WIP popup to the join screen, and builds that screen from the intent the
 * home screen started. join() searches, waits for results, taps the first row and confirms. The
 * first test checks the request from the other side by logging in as the entity's administrator.
 * The second checks a repeated request and how the search field handles blank input and late
 * answers.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.raltetec.TestSupport;
import com.raltetec.api.SearchEntityRequest;
import com.raltetec.model.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** From the home screen's "become a WIP" popup, search an entity and ask to join it. */
@RunWith(RobolectricTestRunner.class)
public class JoinEntityActivityTest {

    private static JoinEntityActivity open() {
        TestSupport.freshServers();
        TestSupport.loginAs("gina@example.com", "gina12345");
        MainActivity main = TestSupport.home().get();
        main.findViewById(R.id.status_popup_become_wip_btn).performClick();
        main.findViewById(R.id.join_wip_btn).performClick();
        // The home screen's intent is read rather than launched, so the join screen gets the
        // extras the home screen set.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(JoinEntityActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(JoinEntityActivity.class, next).setup().get();
    }

    private static void join(JoinEntityActivity join, String search) {
        RecyclerView list = join.findViewById(R.id.list);
        ((EditText) join.findViewById(R.id.search_field)).setText(search);
        // Results arrive asynchronously, so the wait lasts until at least one row is laid out and
        // getChildAt(0) cannot be null.
        TestSupport.waitUntil("search results", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // Tapping a result opens a confirmation dialog, and its positive button sends the join
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void joinRequestReachesTheEntitysAdministrator() {
        JoinEntityActivity join = open();
        join(join, "velo");
        View popup = join.findViewById(R.id.popup);
        // The popup appears only after the server has answered the request. Its positive button
        // ends the screen.
        TestSupport.waitUntil("confirmation", () -> popup.getVisibility() == View.VISIBLE);
        popup.findViewById(R.id.popup_positive_btn).performClick();
        assertTrue(join.isFinishing());

        // David administers Atelier Vélo: the request is among his pending actions
        boolean found = false;
        // Logging in as David replaces the current session, and his pending actions come back from
        // the server. The loop ORs every match, so a single matching URL is enough.
        for (Action action : TestSupport.loginAs("david@example.com", "david1234").getActions())
            found |= action.getUrl().startsWith("action://request_join/2/7/");
        assertTrue(found);
    }

    @Test
    public void askingTwiceIsToldAndBlankSearchClearsTheList() {
        JoinEntityActivity join = open();
        join(join, "Atelier");
        TestSupport.waitUntil("confirmation", () -> join.findViewById(R.id.popup).getVisibility() == View.VISIBLE);
        join.findViewById(R.id.popup_close_btn).performClick();
        // 'vélo' is expected to find the entity already asked for with 'Atelier', so this request
        // is a duplicate and comes back as the already-requested toast.
        join(join, "vélo");
        TestSupport.waitUntil("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(join.getString(R.string.error_entity_join_already_requested), ShadowToast.getTextOfLatestToast());

        EditText field = join.findViewById(R.id.search_field);
        field.setText("Atelier");
        // A whitespace-only query counts as blank, so the adapter is dropped at once without
        // waiting for any server answer.
        field.setText("  ");
        assertNull(((RecyclerView) join.findViewById(R.id.list)).getAdapter());
        // the answer to the search cleared meanwhile comes after it: the list stays empty
        TestSupport.answer(new SearchEntityRequest(join, "Atelier"));
        assertNull(((RecyclerView) join.findViewById(R.id.list)).getAdapter());
    }
}
