package app.data2

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.api.client.util.ExponentialBackOff
import standin.google.AccountPicker
import standin.google.GoogleAccountCredential

class GoogleAuthHelper(private val fragment: Fragment) {

    enum class AuthState {
        NOT_INITIALIZED,
        NOT_AUTHORIZED,
        AUTHORIZED,
        ERROR,
    }

    private val logTag = "AuthHelperLegacy"
    private val scopes = arrayOf("https://www.googleapis.com/auth/gmail.send")

    /**
     * Requests only the gmail.send scope; the back-off governs retries of token fetches.
     */
    private val credential = GoogleAccountCredential
        .usingOAuth2(fragment.requireContext(), scopes.toList())
        .setBackOff(ExponentialBackOff())

    private var callback: ((AuthState, Any?) -> Unit)? = null

    /**
     * Restores the saved sender account so checkAccess can succeed without showing the picker;
     * credential must be declared above this block, because initializers run in order.
     */
    init {
        val prefs = fragment.requireActivity()
            .getSharedPreferences("com.melterex.crookcatcher_preferences", android.content.Context.MODE_PRIVATE)
        val saved = prefs.getString("key_email_sender_account", null)
        if (saved != null) {
            credential.selectedAccount = Account(saved, "com.google")
        }
    }

    /**
     * Registering launchers during construction means the helper must be created while the
     * fragment initialises, before it is started.
     */
    private val accountPickerLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val accountName = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            // Non-Gmail accounts reopen the picker. An OK result with no account name does
            // nothing, and the callback is not invoked.
            if (accountName != null && !accountName.endsWith("@gmail.com") && !accountName.endsWith("@googlemail.com")) {
                // Not a Gmail account: show the picker again
                launchAccountPicker()
            } else if (accountName != null) {
                credential.selectedAccount = Account(accountName, "com.google")
                requestToken()
            }
        } else {
            callback?.invoke(AuthState.NOT_AUTHORIZED, null)
        }
    }

    /**
     * After the user grants consent, the token fetch is retried; a cancelled consent reports
     * NOT_AUTHORIZED.
     */
    private val recoveryLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            requestToken()
        } else {
            callback?.invoke(AuthState.NOT_AUTHORIZED, null)
        }
    }

    private fun launchAccountPicker() {
        val picker = AccountPicker.newChooseAccountIntent(
            AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(listOf("com.google"))
                .build()
        )
        accountPickerLauncher.launch(picker)
    }

    /**
     * Fetching the token blocks, so it runs off the main thread. Results are posted to the UI
     * thread and dropped if the fragment has no activity.
     */
    private fun requestToken() {
        Thread {
            try {
                credential.token
                fragment.activity?.runOnUiThread {
                    callback?.invoke(AuthState.AUTHORIZED, credential.selectedAccountName)
                }
            } catch (e: UserRecoverableAuthException) {
                fragment.activity?.runOnUiThread {
                    // The consent screen's result is handled by recoveryLauncher, which retries
                    // the fetch.
                    recoveryLauncher.launch(e.intent)
                }
            } catch (e: Exception) {
                Log.e(logTag, "Failed to get token", e)
                fragment.activity?.runOnUiThread {
                    callback?.invoke(AuthState.ERROR, null)
                }
            }
        }.start()
    }

    /**
     * With no account, the listener runs synchronously on the caller's thread; otherwise it runs
     * later on the UI thread. Recoverable errors report NOT_AUTHORIZED without prompting.
     */
    fun checkAccess(listener: (AuthState) -> Unit) {
        val account = credential.selectedAccountName
        if (account == null) {
            listener(AuthState.NOT_AUTHORIZED)
            return
        }
        Thread {
            try {
                credential.token
                fragment.activity?.runOnUiThread {
                    listener(AuthState.AUTHORIZED)
                }
            } catch (e: UserRecoverableAuthException) {
                fragment.activity?.runOnUiThread {
                    listener(AuthState.NOT_AUTHORIZED)
                }
            } catch (e: Exception) {
                Log.e(logTag, "Failed to check access", e)
                fragment.activity?.runOnUiThread {
                    listener(AuthState.ERROR)
                }
            }
        }.start()
    }

    fun authorize(listener: (AuthState, Any?) -> Unit) {
        // Only the most recent listener receives results.
        callback = listener
        launchAccountPicker()
    }
}
