package com.raltetec.createentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.raltetec.TestSupport;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.app.R;
import com.raltetec.model.Action;
import com.raltetec.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.BillingStandIn;

/** Job 16: an administrator renews an entity from the profile tab's pay button (entity_pay). */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Before
    public void unpaid() {
        TestSupport.freshServers();
        BillingStandIn.setPaidForTest(false);
    }

    private static PaymentActivity openFromProfileTab() {
        TestSupport.loginAs("david@example.com", "david1234");
        Intent next = TestSupport.tapFirstEntity(TestSupport.profileTab(), PaymentActivity.class);
        return Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
    }

    /** The expiration of the seeded entity 2 (Atelier Vélo, administered by David) as the server holds it. */
    private static long expiration() {
        return TestSupport.answer(new GetEntityRequest(TestSupport.app(), 2)).optJSONObject("entite").optLong("payment_expiration");
    }

    @Test
    public void paidRenewalExtendsTheEntityByAYear() {
        PaymentActivity payment = openFromProfileTab();
        long before = expiration();
        BillingStandIn.setPaidForTest(true);
        payment.findViewById(R.id.pay_btn).performClick();
        TestSupport.waitUntil("payment", payment::isFinishing);

        assertEquals(payment.getString(R.string.payment_done), ShadowToast.getTextOfLatestToast());
        assertTrue(expiration() - before > 360 * 86400L);
    }

    @Test
    public void unpaidShowsAnErrorAndSendsNothing() {
        PaymentActivity payment = openFromProfileTab();
        long before = expiration();
        payment.findViewById(R.id.pay_btn).performClick();
        TestSupport.waitUntil("nothing", () -> true);

        assertEquals(payment.getString(R.string.payment_not_made), ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
        assertEquals(before, expiration());
    }

    /** An accepted join request (as the notifications centre starts it): paying makes the requester a member. */
    @Test
    public void paidMembershipAddsTheMemberAndClosesTheRequest() throws Exception {
        User alice = TestSupport.loginAs("alice@example.com", "alice1234");
        Action request = alice.getActions().get(1); // seeded: David asks to join Café des Arts
        assertTrue(request.getUrl().startsWith("action://request_join/1/4/"));
        Intent intent = new Intent(TestSupport.app(), PaymentActivity.class).putExtra("entity", alice.getEntities().get(0))
                .putExtra("user_id", 4).putExtra("user_name", "David L.").putExtra("action_id", request.getId().intValue());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        BillingStandIn.setPaidForTest(true);
        payment.findViewById(R.id.pay_btn).performClick();
        TestSupport.waitUntil("payment", payment::isFinishing);

        assertFalse(alice.getActions().contains(request));
        assertTrue(TestSupport.answer(new GetEntityRequest(TestSupport.app(), 1)).getJSONObject("entite").getJSONArray("users").toString().contains("\"id\":4,"));
    }
}
