// Stand-in for the Google Play services token service behind GoogleAccountCredential
// (GoogleAuthUtil.getToken needs the Play services app, which is not on these machines).
// It is the real credential of google-api-client-android with getToken() answered here: a Google
// account that is on the device gets a bearer token handed out locally; any other account is
// refused as GoogleAuthUtil refuses it, with a GoogleAuthException.
package standin.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.util.Joiner;

import java.util.Collection;
import java.util.UUID;

public class GoogleAccountCredential extends com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential {

    public GoogleAccountCredential(Context context, String scope) {
        super(context, scope);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2:" + Joiner.on(' ').join(scopes));
    }

    @Override
    public String getToken() throws GoogleAuthException {
        Account selected = getSelectedAccount();
        if (selected != null) {
            for (Account account : AccountManager.get(getContext()).getAccountsByType("com.google")) {
                // Scopes are granted without any consent step, where the real service can throw
                // UserRecoverableAuthException.
                if (account.name.equals(selected.name)) return "local-" + UUID.randomUUID();
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
