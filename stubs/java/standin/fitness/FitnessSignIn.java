/*
 * Stand-in for the fitness service's sign-in: no account is ever signed in.
 */
package standin.fitness;

import android.content.Context;

public final class FitnessSignIn {
    private FitnessSignIn() {
    }

    /** The signed-in account's name, null when none is. */
    public static String getSignedInAccount(Context context) {
        return null;
    }

    /** Asks to sign in; answers the account signed in, null when none is. */
    public static String signIn(Context context) {
        return null;
    }
}
