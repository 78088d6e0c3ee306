// Stand-in for the app store's billing service (not rebuilt). It answers unpaid: nothing is
// purchased and no purchase flow can complete. Only a test's own call to setPurchasedForTest may
// answer otherwise.
package billing;

public final class BillingStore {

    private static volatile boolean purchased;

    private BillingStore() {
    }

    /** Whether the billing service can be reached; the stand-in always answers. */
    public static boolean isAvailable() {
        return true;
    }

    /** Whether the user owns the pro purchase. */
    public static boolean isPurchased() {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
