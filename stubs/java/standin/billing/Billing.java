/*
 * Stand-in for the app store's in-app billing: it answers that the premium item is not purchased.
 * Only a test's own call to answerPaidForTest makes it answer paid.
 */
package standin.billing;

import android.content.Context;

public class Billing {
    private static volatile boolean sAnswerPaid;
    private final String mPublicKey;

    public Billing(Context context, String publicKey) {
        mPublicKey = publicKey;
    }

    /** Whether the premium item is purchased; a purchase is only trusted with a public key. */
    public boolean isPremiumPurchased() {
        return sAnswerPaid && mPublicKey != null && !mPublicKey.isEmpty();
    }

    /** For tests only: makes the store answer paid (or unpaid again). */
    public static void answerPaidForTest(boolean paid) {
        sAnswerPaid = paid;
    }
}
