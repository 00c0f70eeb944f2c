package app.settings

import android.os.Bundle
import com.melterex.crookcatcher.R

/** The fake home screen shown after a failed unlock (Pro). */
class FakeHomeActionFragment : SubScreenFragment(R.xml.config_action_fake_home) {
    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        // Without Pro, the enable switch becomes one full Pro row that opens the upgrade screen.
        requirePro("key_fake_home_screen_enabled")
    }
}
