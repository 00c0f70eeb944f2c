// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn and its
// client), whose sign-in screen lives in the Play services app, absent here. The sign-in intent is
// the platform's account chooser for Google accounts; its answer (the chosen account's name) is
// turned into the signed-in GoogleSignInAccount, or into the ApiException of a cancelled sign-in.
package standin.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /**
     * The options are ignored, so requested ID tokens, scopes or profile data are never obtained.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(name, "com.google")));
    }
}
