// Stand-in for an in-app billing SDK (none is served for this build): it issues payment tokens, and answers unpaid unless a test's own call sets it paid.
package stubs.billing;

/**
 * Payment for an entity. getPaymentToken answers null (unpaid) unless setPaidForTest(true) was
 * called; then it issues one token and is unpaid again, one payment per call of the test.
 * <p>
 * Token format: {@code "stub-pay-" + entityId + "-" + n}, n counting the tokens issued in this
 * process (1, 2, ...). The web API stub accepts for entity_pay only a token that starts with
 * "stub-pay-" followed by the paid entity's id and "-".
 */
public final class BillingStandIn {
    private static final String TOKEN_PREFIX = "stub-pay-";

    private static boolean paid = false;
    private static int issued = 0;

    private BillingStandIn() {}

    public static synchronized String getPaymentToken(String entityId) {
        if (!paid) return null;
        paid = false;
        issued++;
        return TOKEN_PREFIX + entityId + "-" + issued;
    }

    /** For tests only: the next getPaymentToken is paid (true) or unpaid (false). */
    public static synchronized void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}
