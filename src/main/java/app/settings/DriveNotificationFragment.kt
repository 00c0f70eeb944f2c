package app.settings

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.DriveUploadAllService
import com.melterex.crookcatcher.utilities.GoogleSignInHelper

/**
 * The Google Drive backup (Pro): turning it on signs in with the Drive scope first, and it is on
 * once the sign-in has made the Drive folders; "upload all" uploads every capture on the phone.
 */
class DriveNotificationFragment : SubScreenFragment(R.xml.config_notification_drive) {
    private lateinit var signInHelper: GoogleSignInHelper
    private lateinit var driveUpload: SwitchPreferenceCompat

    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        driveUpload = findPreference("key_drive_upload")!!
        // The helper registers its activity-result launcher, so it is made while the fragment is created.
        signInHelper =
            GoogleSignInHelper(
                requireActivity() as AppCompatActivity,
                this,
                object : GoogleSignInHelper.SignInCallback {
                    override fun onSignedIn(account: GoogleSignInAccount) {
                        // Only a finished sign-in turns the switch on. A cancel leaves it off.
                        driveUpload.isChecked = true
                    }

                    override fun onCancelled() {}

                    override fun onException(e: Exception) {
                        // The error may arrive off the main thread, so the toast is posted to the
                        // UI thread. Once the fragment has no activity, no toast is made.
                        activity?.runOnUiThread {
                            Toast.makeText(activity, R.string.config_drive_sign_in_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                },
            )
        driveUpload.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                signInHelper.startSignIn()
                // Returning false keeps the switch off until the sign-in callback sets it. Turning
                // it off applies at once.
                false
            } else {
                true
            }
        }
        findPreference<Preference>("drive_upload_all")!!.setOnPreferenceClickListener {
            DriveUploadAllService.start(requireContext(), true, true)
            true
        }
        requirePro("key_drive_upload")
    }
}
