// Stand-in for Google Play services' account picker (com.google.android.gms.common.AccountPicker),
// whose chooser lives in the Play services app, absent here. It hands out the platform's own
// account chooser for the allowed account types, which answers with the same result extras
// (AccountManager.KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE).
package standin.google;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

public final class AccountPicker {

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return AccountManager.newChooseAccountIntent(null, null, options.accountTypes, null, null, null, null);
    }

    public static final class AccountChooserOptions {
        final String[] accountTypes;

        AccountChooserOptions(String[] accountTypes) {
            this.accountTypes = accountTypes;
        }

        public static final class Builder {
            private String[] accountTypes;

            public Builder setAllowableAccountsTypes(List<String> types) {
                accountTypes = types.toArray(new String[0]);
                return this;
            }

            public AccountChooserOptions build() {
                // Unset types stay null, which lets the chooser offer accounts of every type.
                return new AccountChooserOptions(accountTypes);
            }
        }
    }
}
