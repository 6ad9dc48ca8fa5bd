/*
 * Runs the renewal of an entity by its administrator. Each test logs in, taps the first entity on
 * the profile tab to reach the payment screen, and presses pay while the billing stub reports the
 * purchase as paid or unpaid. The outcome is checked through the latest toast and through the
 * entity's payment_expiration, which is read from the server before and after the press.
 */
package com.raltetec.createentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.raltetec.TestSupport;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.BillingStandIn;

/** An administrator renews an entity from the profile tab's pay button (entity_pay). */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Before
    public void unpaid() {
        TestSupport.freshServers();
        // Every test starts unpaid. The paid test switches the stub only after the screen is open,
        // so opening the screen runs under the unpaid state.
        BillingStandIn.setPaidForTest(false);
    }

    private static PaymentActivity openFromProfileTab() {
        TestSupport.loginAs("david@example.com", "david1234");
        // tapFirstEntity both taps and returns the queued intent, expected to target
        // PaymentActivity. The screen is then built from that intent.
        Intent next = TestSupport.tapFirstEntity(TestSupport.profileTab(), PaymentActivity.class);
        return Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
    }

    /** The expiration of the seeded entity 2 (Atelier Vélo, administered by David) as the server holds it. */
    private static long expiration() {
        // optLong gives 0 if the entity carries no payment_expiration.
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
        // 360 * 86400 is 31,104,000, a little under a year in seconds. Any renewal of about a year
        // therefore passes, whatever the exact day count.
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
        // An unchanged expiration shows that nothing reached the server.
        assertEquals(before, expiration());
    }
}
