// Stand-in for Google Sign-In's client (see GoogleSignIn in this folder): its sign-in intent is
// the platform's account chooser for Google accounts.
package standin.google;

import android.accounts.AccountManager;
import android.content.Intent;

public final class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }
}
