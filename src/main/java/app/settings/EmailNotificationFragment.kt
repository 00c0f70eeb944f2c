package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.data2.GoogleAuthHelper
import com.melterex.crookcatcher.R

/**
 * The alert e-mail: on/off, the Gmail account it is sent from, the recipient, the subject and the
 * deferred sending. Turning it on without an account first asks for one (Gmail authorisation).
 */
class EmailNotificationFragment : SubScreenFragment(R.xml.config_notification_email) {
    private lateinit var authHelper: GoogleAuthHelper
    private lateinit var sendEmail: SwitchPreferenceCompat
    private lateinit var account: Preference

    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        // The helper registers its activity-result launchers, so it is made while the fragment is created.
        authHelper = GoogleAuthHelper(this)
        val prefs = requireActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)

        sendEmail = findPreference("key_send_email")!!
        account = findPreference("key_email_sender_account")!!
        prefs.getString("key_email_sender_account", null)?.let { account.summary = it }

        // The account is read on each change, so one stored by a finished authorisation counts at
        // once.
        sendEmail.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean && prefs.getString("key_email_sender_account", null) == null) {
                authorize()
                // Returning false keeps the switch off; authorize turns it on after it succeeds.
                false
            } else {
                true
            }
        }
        account.setOnPreferenceClickListener {
            authorize()
            true
        }
    }

    private fun authorize() {
        authHelper.authorize { state, address ->
            if (state == GoogleAuthHelper.AuthState.AUTHORIZED && address != null && activity != null) {
                requireActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
                    .edit().putString("key_email_sender_account", address.toString()).apply()
                account.summary = address.toString()
                // Setting isChecked from code does not call the change listener above, so this
                // does not start authorisation again.
                sendEmail.isChecked = true
            }
        }
    }
}
