package app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.preferences.AlarmPreference

/** The alarm played at a failed unlock (Pro) and its sound; a sound picked from the files is added to the list. */
class AlarmActionFragment : SubScreenFragment(R.xml.config_action_alarm) {
    private lateinit var alarmPref: AlarmPreference

    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        alarmPref = findPreference("alarm_sound")!!
        // The preference starts the sound picker from this fragment, so the result comes back to
        // onActivityResult below.
        alarmPref.setHostFragment(this)
        requirePro("key_alarm_sound_enabled")
    }

    @Deprecated("AlarmPreference starts the picker with startActivityForResult (request 1006)")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, another request or a result without a uri adds nothing.
        if (requestCode == 1006 && resultCode == Activity.RESULT_OK && uri != null) alarmPref.addSoundUri(uri)
    }
}
