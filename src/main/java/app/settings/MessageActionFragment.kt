package app.settings

import android.os.Bundle
import com.melterex.crookcatcher.R

/** The message shown on the lock screen after a failed unlock: on/off (Pro), title, text, button. */
class MessageActionFragment : SubScreenFragment(R.xml.config_action_message) {
    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        // Without Pro, the enable switch becomes one full Pro row that opens the upgrade screen.
        requirePro("key_show_alert_dialog")
    }
}
