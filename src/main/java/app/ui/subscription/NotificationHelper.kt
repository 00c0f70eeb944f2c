package app.ui.subscription

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R

/**
 * Leads to the alert settings from elsewhere in the app: open() shows the settings tab, and its
 * navigator opens one of the settings' sub-screens by the key of its row.
 */
class NotificationHelper(private val activity: MainActivity) {

    fun interface Navigator {
        fun navigateTo(tag: String)
    }

    /**
     * Selecting the item runs MainActivity's item listener, which commits the settings fragment.
     * Running the pending transactions at once lets getNavigator find that fragment right after
     * open() returns.
     */
    fun open() {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.selectedItemId = R.id.nav_settings
        activity.supportFragmentManager.executePendingTransactions()
    }

    /** Null while the settings tab is not showing. */
    fun getNavigator(): Navigator? {
        // MainActivity tags each tab's fragment with the tab's id.
        val settings = activity.supportFragmentManager.findFragmentByTag(R.id.nav_settings.toString()) as? PreferenceFragmentCompat
        if (settings == null || !settings.isAdded) return null
        // A key with no matching row, or a row without a click listener, does nothing.
        return Navigator { tag ->
            settings.findPreference<Preference>(tag)?.let { it.onPreferenceClickListener?.onPreferenceClick(it) }
        }
    }
}
