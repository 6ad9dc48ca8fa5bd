/*
 * Drives the notifications centre under Robolectric against fresh test servers. The setup logs
 * Alice in, checks that her home badge reads 3, follows the profile tab into the centre and waits
 * for its three rows. Each test then taps a row by part of its title, presses a button in the
 * popup, and waits for the list to lose a row. Where the badge matters, the home controller is
 * paused and resumed before the badge is read. Server-side effects are checked by logging in as
 * another user and calling the request classes directly through TestSupport.answer.
 */
package com.raltetec.app;

import static com.raltetec.TestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.raltetec.TestSupport;
import com.raltetec.api.GetActionsRequest;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.api.UserRequest;
import com.raltetec.createentity.PaymentActivity;
import com.raltetec.messagerie.ConversationActivity;
import com.raltetec.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.MessengerClientTest;
import net.velvitro.instantmessage.MessengerClientTest.Peer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.billing.BillingStandIn;

/** The notifications centre: Alice's contact and join requests, and the badge on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsCenterActivityTest {
    /**
     * Home screen controller, kept so that tests can pause and resume it and then read the badge
     * again.
     */
    private ActivityController<MainActivity> home;
    /**
     * Centre controller, kept so that the join-payment test can stop the centre while payment is
     * in front and restart it afterwards.
     */
    private ActivityController<NotificationsCenterActivity> centreScreen;
    private NotificationsCenterActivity centre;

    /** Alice opens the centre from her profile tab; she has three pending requests. */
    @Before
    public void openFromHome() {
        TestSupport.freshServers();
        TestSupport.loginAs("alice@example.com", "alice1234");
        home = TestSupport.home();
        MainActivity main = home.get();
        // The badge starts at 3, matching the three rows awaited below; the tests that answer one
        // request expect 2 afterwards.
        assertEquals("3", ((TextView) main.findViewById(R.id.profile_notif)).getText().toString());
        main.findViewById(R.id.bot_profile_btn).performClick();
        // The centre button exists only once the profile tab has been built, so clicking straight
        // away would find null.
        TestSupport.waitUntil("profile tab", () -> main.findViewById(R.id.notifications_center_btn) != null);
        main.findViewById(R.id.notifications_center_btn).performClick();
        // Robolectric only records started activities, so the intent home sent is replayed into a
        // new controller, which gives the centre the same extras.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        centreScreen = Robolectric.buildActivity(NotificationsCenterActivity.class, next).setup();
        centre = centreScreen.get();
        // Rows load asynchronously; waiting for exactly three keeps every test starting from the
        // same list.
        TestSupport.waitUntil("list", () -> rows().getChildCount() == 3);
    }

    private RecyclerView rows() {
        return centre.findViewById(R.id.list);
    }

    /**
     * Clicks the first laid-out row whose action_titre text contains titlePart. Only rows that are
     * current children of the RecyclerView are searched, so a row that is not laid out is not
     * found, and the method fails with an AssertionError naming the text.
     */
    private void tapRow(String titlePart) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            if (((TextView) row.findViewById(R.id.action_titre)).getText().toString().contains(titlePart)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + titlePart);
    }

    private void tapInPopup(int id) {
        // The button is looked up inside the popup, so a view with the same id elsewhere on screen
        // is not clicked.
        centre.findViewById(R.id.popup).findViewById(id).performClick();
    }

    @Test
    public void acceptingAPhoneRequestSharesMyNumberAndLowersTheBadge() throws Exception {
        tapRow("asks for your phone number");
        assertTrue(centre.findViewById(R.id.popup).isShown());
        tapInPopup(R.id.accept_btn);
        // An answered request leaves the list, so the count goes from 3 to 2.
        TestSupport.waitUntil("request answered", () -> rows().getChildCount() == 2);

        // The badge is read after home has been paused and resumed, and the test expects it to
        // have dropped to 2 by then.
        home.pause().resume();
        assertEquals("2", ((TextView) home.get().findViewById(R.id.profile_notif)).getText().toString());
        // Chloé is told, and now sees Alice's number
        TestSupport.loginAs("chloe@example.com", "chloe1234");
        // The newest entry in Chloé's own action list must be the acceptance, recognised by its
        // action URL prefix.
        assertTrue(answer(new GetActionsRequest(TestSupport.app())).getJSONArray("actions").getJSONObject(0)
                .getString("url").startsWith("action://request_phone_accepted/"));
        // User 1 is Alice, seen here by Chloé, who now receives the telephone field.
        assertEquals("+33612345678", answer(new UserRequest(TestSupport.app(), 1)).getJSONObject("user").getString("telephone"));
    }

    @Test
    public void refusingAPhoneRequestKeepsMyNumberHidden() throws Exception {
        tapRow("asks for your phone number");
        tapInPopup(R.id.no_btn);
        TestSupport.waitUntil("request answered", () -> rows().getChildCount() == 2);

        TestSupport.loginAs("chloe@example.com", "chloe1234");
        // After a refusal, Alice's user object as Chloé sees it has no telephone key at all.
        assertFalse(answer(new UserRequest(TestSupport.app(), 1)).getJSONObject("user").has("telephone"));
    }

    @Test
    public void aSharedNumberOpensThatPersonsProfile() {
        tapRow("shares their phone number");
        // Tapping this row finishes the centre; the profile it starts carries Bob's User, number
        // included, in the mActor extra.
        TestSupport.waitUntil("profile", centre::isFinishing);
        Intent next = Shadows.shadowOf(centre).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        User bob = (User) next.getSerializableExtra("mActor");
        assertEquals("+33623456789", bob.getTelephone());
    }

    @Test
    public void aRequestersProfileOffersToWriteToThem() throws Exception {
        // Chloé joins the messenger as a peer so that the ConversationNew event can be checked;
        // the finally block closes her connection even if an assertion fails.
        Peer chloe = new Peer(MessengerClientTest.CHLOE);
        try {
            TestSupport.waitUntil("messenger", () -> MessengerClient.getInstance().isConnected());
            tapRow("asks for your phone number");
            tapInPopup(R.id.show_profile_btn);
            // as on the phone, the menu is built before Chloé's details come back: her request waits until then
            List<Runnable> requests = new ArrayList<>();
            // While the profile is set up, AsyncTask work is queued in this list instead of
            // running, so the toolbar menu is built before Chloé's details arrive.
            ShadowPausedAsyncTask.overrideExecutor(requests::add);
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, Shadows.shadowOf(centre).getNextStartedActivity()).setup().get();
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The executor is restored first, then the queued requests run on the real thread
            // pool.
            requests.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            // opened with her id alone: once she is loaded, the message button is there
            Toolbar toolbar = profile.findViewById(R.id.my_toolbar);
            TestSupport.waitUntil("message button", () -> toolbar.getMenu().findItem(R.id.menu_msg) != null);
            toolbar.getMenu().performIdentifierAction(R.id.menu_msg, 0);
            TestSupport.waitUntil("conversation", profile::isFinishing);

            Intent conversation = Shadows.shadowOf(profile).getNextStartedActivity();
            assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
            // The conversation opened must be the one whose id Chloé's peer received in its
            // ConversationNew event.
            assertEquals(((Map<?, ?>) chloe.event("ConversationNew").get("conversation")).get("_id"), conversation.getStringExtra("conversation"));
        } finally {
            chloe.close();
        }
    }

    @Test
    public void aJoinRequestPaidForLeavesTheCentreAndTheBadge() throws Exception {
        tapRow("asks to join");
        tapInPopup(R.id.accept_btn);
        Intent payment = Shadows.shadowOf(centre).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The centre is paused and stopped while PaymentActivity is in front, as happens when
        // another activity covers it.
        centreScreen.pause().stop();
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        BillingStandIn.setPaidForTest(true);
        pay.findViewById(R.id.pay_btn).performClick();
        TestSupport.waitUntil("payment", pay::isFinishing);
        // David is a member now
        assertTrue(answer(new GetEntityRequest(TestSupport.app(), 1)).getJSONObject("entite").getJSONArray("users").toString().contains("\"id\":4,"));

        // Bringing the centre back through restart, start and resume should leave it without the
        // paid request, so three rows become two.
        centreScreen.restart().start().resume();
        TestSupport.waitUntil("paid request gone", () -> rows().getChildCount() == 2);
        home.pause().resume();
        assertEquals("2", ((TextView) home.get().findViewById(R.id.profile_notif)).getText().toString());
    }

    @Test
    public void aJoinRequestIsRejectedOnceConfirmed() throws Exception {
        tapRow("asks to join");
        tapInPopup(R.id.no_btn);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A rejection needs the positive button of the confirmation dialog; the row then leaves
        // the list.
        TestSupport.waitUntil("request rejected", () -> rows().getChildCount() == 2);
        // The server agrees: Alice has two actions left.
        assertEquals(2, answer(new GetActionsRequest(TestSupport.app())).getJSONArray("actions").length());
    }
}
