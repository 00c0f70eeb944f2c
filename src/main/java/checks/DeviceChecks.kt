package checks

import android.content.Context
import android.provider.Settings
import com.melterex.crookcatcher.utilities.BillingHelper

/** Defaults of stored settings and the checks that depend on the user's plan. */
object DeviceChecks {

    /** The recipient address stored when none has been entered. */
    const val DEFAULT_VALUE = ""

    /**
     * An alias that follows DEFAULT_VALUE, so a stored address checked against either constant
     * gives the same answer.
     */
    const val DEFAULT_EMAIL = DEFAULT_VALUE

    /** The alarm sound used until the user picks one. */
    @JvmField
    val DEFAULT_SOUND: String = Settings.System.DEFAULT_ALARM_ALERT_URI.toString()

    /** What the user told the onboarding they want to catch; the paywall speaks to it. */
    enum class PaywallGoal { CATCH_THIEVES, CATCH_SNOOPERS }

    /** Shared captures carry a watermark on the free plan. */
    @JvmStatic
    fun shouldAddWatermark(context: Context?): Boolean = !BillingHelper.hasProAccess(context)

    /** Whether the user bought the one-time unlock of the versions before 3.0. */
    @JvmStatic
    fun isPreviousOwner(context: Context): Boolean =
        context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
            .contains("key_ads_temp_token")
}
