package app.settings

import android.Manifest
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.SwitchPreferenceCompat
import com.melterex.crookcatcher.R
import permissions.LocationPermissions

/**
 * Video and sound recording at a failed unlock (Pro). Sound needs the microphone: turning it on
 * asks for the permission, and the switch turns on once it is granted.
 */
class VideoActionFragment : SubScreenFragment(R.xml.config_action_video) {
    private lateinit var micLauncher: ActivityResultLauncher<String>

    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        val recordSound: SwitchPreferenceCompat = findPreference("key_record_sound")!!
        // Registered during creation. The switch follows the answer, so a denial leaves it off.
        micLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> recordSound.isChecked = granted }
        recordSound.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean && !LocationPermissions.hasMicPermission(activity)) {
                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                // Returning false keeps the switch off until the permission result sets it.
                // Turning it off applies at once.
                false
            } else {
                true
            }
        }
        requirePro("key_record_video", "key_record_sound")
    }
}
