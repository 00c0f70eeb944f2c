package app.settings

import android.os.Bundle
import androidx.annotation.XmlRes
import androidx.preference.Preference
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.BillingHelper
import com.takisoft.preferencex.PreferenceFragmentCompat

/**
 * A settings sub-screen opened from ConfigFragment: its preferences come from one xml, and the
 * "title" argument shows in the app bar while it is open.
 */
abstract class SubScreenFragment(@XmlRes private val screen: Int) : PreferenceFragmentCompat() {

    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        setPreferencesFromResource(screen, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, so coming back from another screen restores this title.
        arguments?.getString("title")?.let { activity?.title = it }
    }

    override fun onPause() {
        super.onPause()
        // Leaving always puts back the app name; the screen title is not saved.
        activity?.setTitle(R.string.app_name)
    }

    /**
     * Pro rows of the screen, in screen order: without Pro access they get the Pro style of the
     * main screen, and a tap opens the upgrade screen instead of changing them.
     */
    protected fun requirePro(vararg keys: String) {
        if (BillingHelper.hasProAccess(requireActivity())) return
        keys.forEachIndexed { i, key ->
            val position =
                when {
                    // One key gives a Full row, two give Top and Bottom, and three or more put
                    // Middle in between.
                    keys.size == 1 -> ConfigFragment.PremiumPosition.Full
                    i == 0 -> ConfigFragment.PremiumPosition.Top
                    i == keys.size - 1 -> ConfigFragment.PremiumPosition.Bottom
                    else -> ConfigFragment.PremiumPosition.Middle
                }
            // Each key must name a preference of this screen, or the !! throws.
            ConfigFragment.applyPremiumStyle(findPreference<Preference>(key)!!, position, requireActivity(), true)
        }
    }
}
