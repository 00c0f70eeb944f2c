package app.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.alert.LocationService
import com.melterex.crookcatcher.config.MySetPatternActivity
import com.melterex.crookcatcher.preferences.CurrentPlanPreference
import com.melterex.crookcatcher.preferences.CustomLayoutPreference
import com.melterex.crookcatcher.utilities.AdManager
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.BillingHelper
import com.melterex.crookcatcher.utilities.ErrorReporter
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.Store
import com.takisoft.preferencex.PreferenceFragmentCompat
import app.ui.subscription.NotificationHelper
import permissions.LocationPermissions
import app.ui.CenteredImageSpan
import java.text.SimpleDateFormat
import java.util.Locale

class ConfigFragment : PreferenceFragmentCompat() {
    private lateinit var prefs: SharedPreferences

    private lateinit var breakInSwitch: SwitchPreferenceCompat

    private lateinit var recurringAlertsSwitch: SwitchPreferenceCompat

    private lateinit var appLockSwitch: SwitchPreferenceCompat
    private lateinit var actionExpPref: Preference
    private lateinit var actionPicturePref: Preference
    private lateinit var actionVideoPref: Preference
    private lateinit var actionAlarmPref: Preference
    private lateinit var actionMessagePref: Preference
    private lateinit var actionFakeHomePref: Preference

    private lateinit var notificationEmailPref: Preference
    private lateinit var notificationDevicePref: Preference
    private lateinit var notificationDrivePref: Preference

    private var proPromoShown = false

    private var proPromoAttempts = 0
    private lateinit var analytics: FirebaseAnalytics
    private var errorPrefShown = false
    private var locationPrefShown = false

    private lateinit var geotagSwitch: SwitchPreferenceCompat

    private lateinit var locationLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var disguiseSwitch: SwitchPreferenceCompat
    private var planRefreshCount = 0

    private var rootView: View? = null

    override fun onCreatePreferencesFix(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        // The preference tree must exist before bindPreferences looks up keys, because every
        // non-null assertion there expects the key to be present.
        setPreferencesFromResource(R.xml.config_main, null)

        prefs = requireActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)

        analytics = FirebaseAnalytics.getInstance(requireActivity())

        // The launcher is registered during creation, before the fragment is started, as the
        // activity-result API requires.
        locationLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) { result -> onLocationPermissionResult(result) }

        bindPreferences()
        // Pro status is requested after binding, so its callback finds the preferences already set
        // up.
        observeProStatus()
    }

    /**
     * Each flag is true when that permission was granted. A missing entry counts as denied.
     */
    private fun onLocationPermissionResult(result: Map<String, Boolean>) {
        val fineGranted = result["android.permission.ACCESS_FINE_LOCATION"] ?: false
        val coarseGranted = result["android.permission.ACCESS_COARSE_LOCATION"] ?: false

        when {
            // Precise location is checked before approximate, so a result granting both follows
            // this branch.
            fineGranted -> {
                Log.i(TAG, "Precise location access granted.")
                // Background location is its own step from Android 10 (Q) on, so granting a
                // foreground permission leads to a dialog asking for it. Below Q no further step
                // is taken.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showLocationPermissionDialog()
                }
            }
            coarseGranted -> {
                Log.i(TAG, "Only approximate location access granted.")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showLocationPermissionDialog()
                }
            }
            else -> {
                Log.i(TAG, "No location access granted.")
                // With neither permission granted the switch is forced off, so geotagging never
                // appears enabled without permission.
                geotagSwitch.isChecked = false
            }
        }
    }

    /**
     * Called by the host with the result of the location-settings screen. The switch is on only
     * for RESULT_OK, and both warning cards are checked again right after.
     */
    fun onLocationSettingsResult(resultCode: Int) {
        geotagSwitch.isChecked = resultCode == Activity.RESULT_OK
        checkLocationError()
        checkLocationPermission()
    }

    fun refreshSummaries() {
        bindActionSummaries()
    }

    private fun bindPreferences() {
        breakInSwitch = findPreference("key_detect_break_in")!!
        breakInSwitch.setOnPreferenceChangeListener { preference, newValue -> onBreakInChanged(preference, newValue) }
        updateBreakInSummary()

        val failsNumPref: Preference = findPreference("key_failsnum")!!
        failsNumPref.setOnPreferenceChangeListener { preference, newValue -> onFailsNumChanged(preference, newValue) }

        recurringAlertsSwitch = findPreference("key_recurring_alerts")!!
        recurringAlertsSwitch.setOnPreferenceChangeListener { preference, newValue -> onRecurringAlertsChanged(preference, newValue) }
        updateBreakInSummary()

        actionExpPref = findPreference("action_exp")!!
        actionExpPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onActionExpClick(preference) }

        actionPicturePref = findPreference("action_picture")!!
        actionPicturePref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onActionPictureClick(preference) }

        actionVideoPref = findPreference("action_video")!!
        actionVideoPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onActionVideoClick(preference) }

        actionAlarmPref = findPreference("action_alarm")!!
        actionAlarmPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onActionAlarmClick(preference) }

        actionMessagePref = findPreference("action_message")!!
        actionMessagePref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onActionMessageClick(preference) }

        actionFakeHomePref = findPreference("action_fake_home_screen")!!
        actionFakeHomePref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference ->
                onActionFakeHomeClick(preference)
            }

        geotagSwitch = findPreference("key_geotag")!!
        geotagSwitch.setOnPreferenceChangeListener { preference, newValue -> onGeotagChanged(preference, newValue) }

        // The warning cards are checked on creation as well as in onResume.
        checkLocationError()
        checkLocationPermission()
        notificationEmailPref = findPreference("notification_email")!!
        notificationEmailPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference ->
                onNotificationEmailClick(
                    preference,
                )
            }

        notificationDevicePref = findPreference("notification_device")!!
        notificationDevicePref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference ->
                onNotificationDeviceClick(
                    preference,
                )
            }

        notificationDrivePref = findPreference("notification_drive")!!
        notificationDrivePref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> onNotificationDriveClick(preference) }

        appLockSwitch = findPreference("key_app_lock")!!
        appLockSwitch.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference ->
                onAppLockClick(
                    preference,
                )
            }
        appLockSwitch.setOnPreferenceChangeListener { preference, newValue -> onAppLockChanged(preference, newValue) }

        disguiseSwitch = findPreference("key_disguise_app")!!
        disguiseSwitch.setOnPreferenceChangeListener { preference, newValue -> onDisguiseChanged(preference, newValue) }

        val analyticsSwitch: Preference = findPreference<SwitchPreferenceCompat>("key_analytics")!!
        analyticsSwitch.setOnPreferenceChangeListener { preference, newValue ->
            onAnalyticsChanged(
                preference,
                newValue,
            )
        }

        val changeLanguage: ListPreference? = findPreference("key_change_language")
        changeLanguage?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                onLanguageChanged(preference, newValue)
            }

        // The GDPR entry is assumed to exist in both branches; it is hidden where GDPR does not
        // apply.
        if (AppUtils.isPhoneRestricted(activity)) {
            val gdprSettings: Preference = findPreference("pref_GDPR_settings")!!
            gdprSettings.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { preference ->
                    onGdprClick(
                        preference,
                    )
                }
        } else {
            val gdprSettings: Preference = findPreference("pref_GDPR_settings")!!
            gdprSettings.isVisible = false
        }

        val uninstallPref: Preference = findPreference("pref_uninstall")!!
        uninstallPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference ->
                onUninstallClick(
                    preference,
                )
            }

        bindActionSummaries()
        bindPlanClicks()

        // Without pro access each premium entry gets premium styling. Full stands alone, and Top,
        // Middle and Bottom form one grouped block, so the position order here must match the
        // screen order.
        val showProBadges = BillingHelper.showsProBadges(requireActivity())
        if (!BillingHelper.hasProAccess(requireActivity())) {
            showProPromo()

            addProSuffix(breakInSwitch)
            // withIntercept is true only for switches: tapping opens the upgrade screen and their
            // toggle is refused.
            applyPremiumPosition(breakInSwitch, PremiumPosition.Full, true)

            addProSuffix(actionVideoPref)
            applyPremiumPosition(actionVideoPref, PremiumPosition.Full, false)
            addProSuffix(notificationDrivePref)
            applyPremiumPosition(notificationDrivePref, PremiumPosition.Full, false)

            addProSuffix(actionAlarmPref)
            applyPremiumPosition(actionAlarmPref, PremiumPosition.Top, false)
            addProSuffix(actionMessagePref)
            applyPremiumPosition(actionMessagePref, PremiumPosition.Middle, false)
            addProSuffix(actionFakeHomePref)
            applyPremiumPosition(actionFakeHomePref, PremiumPosition.Bottom, false)

            addProSuffix(appLockSwitch)
            applyPremiumPosition(appLockSwitch, PremiumPosition.Top, true)

            addProSuffix(disguiseSwitch)
            applyPremiumPosition(disguiseSwitch, PremiumPosition.Bottom, true)
        } else if (showProBadges) {
            setPremiumPreferencesEnabled(true)
        } else {
            setPremiumPreferencesEnabled(false)
        }
    }

    private fun setDisguise(state: Boolean) {
        AppUtils.setDisguised(activity, state)
        val analytics = FirebaseAnalytics.getInstance(requireActivity())
        analytics.setUserProperty("key_disguise_app", state.toString())
        Toast.makeText(
            activity,
            if (state) R.string.disguising else R.string.changing_back,
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun applyPremiumPosition(
        preference: Preference,
        premiumPosition: PremiumPosition,
        withIntercept: Boolean,
    ) {
        applyPremiumStyle(preference, premiumPosition, requireActivity(), withIntercept)
    }

    private fun onLanguageChanged(
        preference: Preference,
        newValue: Any?,
    ): Boolean {
        // The empty value means the default, so the app-specific locale is cleared and the app
        // follows the system language.
        if (newValue == "") { // DEFAULT value
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        } else {
            // Any other value is used as a language tag and must be a String.
            val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(newValue as String)
            AppCompatDelegate.setApplicationLocales(appLocale)
        }
        ErrorReporter.logEvent(activity, "changed_lang_config")
        return true
    }

    private fun onUninstallClick(preference: Preference): Boolean {
        AppUtils.showUninstallDialog(activity, "uninstalling_app_from_preferences")
        return true
    }

    /**
     * The provider is evaluated each time the list binds, so setting it again after a fails-count
     * change makes the new text show.
     */
    private fun updateBreakInSummary() {
        breakInSwitch.setSummaryProvider { breakInSummary(it) }
    }

    private fun breakInSummary(preference: Preference): CharSequence = getBreakInSummary()

    private fun bindActionSummaries() {
        actionPicturePref.setSummaryProvider { pictureSummary(it) }
        actionVideoPref.setSummaryProvider { recordVideoSummary(it) }
        actionAlarmPref.setSummaryProvider { alarmSoundSummary(it) }
        actionMessagePref.setSummaryProvider { alertDialogSummary(it) }
        actionFakeHomePref.setSummaryProvider { fakeHomeSummary(it) }
        notificationEmailPref.setSummaryProvider { emailSummary(it) }
        notificationDevicePref.setSummaryProvider { notificationSummary(it) }
        notificationDrivePref.setSummaryProvider { driveUploadSummary(it) }
    }

    private fun onAppLockClick(preference: Preference): Boolean {
        Log.i(TAG, "onPreferenceClick: ")
        // Without pro access the click is not consumed.
        if (!BillingHelper.hasProAccess(requireActivity())) return false

        // Turning the lock on starts pattern setup. The switch state is set again from prefs in
        // onResume, so the pattern screen's outcome decides the final state.
        if (appLockSwitch.isChecked) {
            val patternIntent = Intent(activity, MySetPatternActivity::class.java)

            startActivity(patternIntent)
        } else {
            // Turning it off writes the preference directly as well, so onResume reads false.
            prefs.edit().putBoolean("key_app_lock", false).apply()
            appLockSwitch.isChecked = false
        }
        return true
    }

    private fun onAppLockChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        analytics.setUserProperty("key_app_lock", newValue.toString())
        return true
    }

    private fun onGdprClick(preference: Preference): Boolean {
        AdManager.showPrivacyOptions(activity)
        return true
    }

    private fun onRecurringAlertsChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        analytics.setUserProperty("key_recurring_alerts", newValue.toString())
        // The data warning is shown only when recurring alerts are turned on; turning them off
        // shows nothing.
        if (newValue as Boolean) {
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.data_warning)
                .setMessage(R.string.data_warning_message)
                .setPositiveButton(R.string.action_ok, null)
                .show()
        }

        return true
    }

    private fun onAnalyticsChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        // Returns false while detached, so the change is refused and nothing is stored.
        if (activity == null) return false

        val edit = prefs.edit()
        val enabled = newValue as Boolean
        edit.putBoolean("key_analytics", enabled).apply()

        analytics.setUserProperty("key_analytics", enabled.toString())

        // Consent is applied after the new value is saved, so the saved setting is what gets
        // applied.
        ErrorReporter.applyAnalyticsConsent(requireContext())

        return true
    }

    private fun getBreakInSummary(): String {
        return buildBreakInSummary(-1)
    }

    /**
     * Pass -1 to read the stored key_failsnum, which defaults to "1". Any other value is used as
     * the attempt count directly.
     */
    private fun buildBreakInSummary(failsNumParam: Int): String {
        return try {
            val sb = StringBuilder()

            val summaryPrefix = resources.getString(R.string.config_break_in_summary)
            sb.append(summaryPrefix)
            var selected = failsNumParam
            if (selected == -1) {
                val failsNumStr = prefs.getString("key_failsnum", "1")
                selected = failsNumStr!!.toInt()
            }

            val names = resources.getStringArray(R.array.numberOfUnlockAttemptsNames)
            val values: Array<String> = resources.getStringArray(R.array.numberOfUnlockAttemptsValues)
            // The count is matched against the values array as text. For example, 3 is looked up
            // as "3", and the name at the same index is appended.
            val idx = values.toList().indexOf(selected.toString())

            // No suffix when the count is not listed or its index is 5 or higher; the whole
            // summary is then empty rather than just the prefix.
            if (idx == -1 || idx >= 5) return ""
            sb.append(" " + names[idx])
            sb.toString()
        } catch (e: Exception) {
            ErrorReporter.logException("Exception when parsing summary for break in preference", e)
            ""
        }
    }

    private fun onActionExpClick(preference: Preference): Boolean {
        showFragment(ExperimentalActionFragment(), preference.title.toString(), "action_exp")
        return true
    }

    private fun onActionPictureClick(preference: Preference): Boolean {
        showFragment(PictureActionFragment(), preference.title.toString(), "action_picture")
        return true
    }

    private fun onActionVideoClick(preference: Preference): Boolean {
        showFragment(VideoActionFragment(), preference.title.toString(), "action_video")
        return true
    }

    private fun onActionAlarmClick(preference: Preference): Boolean {
        showFragment(AlarmActionFragment(), preference.title.toString(), "action_alarm")
        return true
    }

    private fun onActionFakeHomeClick(preference: Preference): Boolean {
        showFragment(FakeHomeActionFragment(), preference.title.toString(), "action_fake_home_screen")
        return true
    }

    private fun onActionMessageClick(preference: Preference): Boolean {
        showFragment(MessageActionFragment(), preference.title.toString(), "action_message")
        return true
    }

    private fun onNotificationEmailClick(preference: Preference): Boolean {
        showFragment(EmailNotificationFragment(), preference.title.toString(), "notification_email")
        return true
    }

    private fun onNotificationDeviceClick(preference: Preference): Boolean {
        showFragment(DeviceNotificationFragment(), preference.title.toString(), "notification_device")
        return true
    }

    private fun onBreakInChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        analytics.setUserProperty("key_detect_break_in", newValue.toString())
        return true
    }

    private fun onNotificationDriveClick(preference: Preference): Boolean {
        showFragment(DriveNotificationFragment(), preference.title.toString(), "notification_drive")
        return true
    }

    private fun onFailsNumChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        analytics.setUserProperty("key_failsnum", newValue.toString())
        updateBreakInSummary()
        return true
    }

    /**
     * Title and tag are passed as arguments, so the opened fragment can read them after being
     * recreated. Nothing opens while detached.
     */
    private fun showFragment(
        fragment: Fragment,
        title: String,
        tag: String,
    ) {
        if (activity == null) return
        val arguments = Bundle()
        arguments.putString("title", title)
        arguments.putString("tag", tag)
        fragment.arguments = arguments
        (activity as MainActivity).openFragment(fragment, tag)
    }

    private fun onDisguiseChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        // Enabling disguise waits for confirmation. Cancel and dismissal set the switch back to
        // off, since returning true already accepted the change.
        if (newValue as Boolean) {
            // Ask for confirmation before disguising the app
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle(preference.title)
                .setView(R.layout.disguise_info_layout)
                .setPositiveButton(
                    R.string.action_activate,
                ) { dialog, which -> onDisguiseConfirm(dialog, which) }
                .setNegativeButton(
                    R.string.action_cancel,
                ) { dialog, which -> onDisguiseCancel(dialog, which) }
                .setOnCancelListener {
                    onDisguiseDismiss(it)
                }
                .show()
        } else {
            // Turning disguise off applies at once, without a dialog.
            setDisguise(false)
        }
        return true
    }

    private fun onDisguiseCancel(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        disguiseSwitch.isChecked = false
    }

    private fun onDisguiseConfirm(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        setDisguise(true)
    }

    private fun onDisguiseDismiss(dialogInterface: DialogInterface) {
        disguiseSwitch.isChecked = false
    }

    override fun onResume() {
        super.onResume()
        // The lock state is read again from prefs because the pattern screen may have changed it.
        // The check guards against onResume running before bindPreferences.
        val value = prefs.getBoolean("key_app_lock", false)

        if (::appLockSwitch.isInitialized) {
            appLockSwitch.isChecked = value
        }
        checkLocationError()
        checkLocationPermission()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The window root is kept, not the fragment's own view.
        rootView = view.rootView
        setDividerHeight(0)
        setDivider(null)
        listView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        val mainActivity = activity as MainActivity
        // Applies the activity's current configuration when the view is created, since
        // onConfigurationChanged only covers later changes.
        applyConfiguration(mainActivity.getCurrentConfiguration())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration(newConfig)
    }

    private fun applyConfiguration(configuration: Configuration) {
        AppUtils.applyHorizontalMargins(activity, listView, configuration)
    }

    private fun observeProStatus() {
        (activity as MainActivity).getBillingHelper()?.getCustomerInfo { proStatus, info -> onCustomerInfoUpdated(proStatus, info) }
    }

    /**
     * A null info means the lookup failed. The spinner is hidden and the refresh button shown
     * again so the user can retry.
     */
    private fun onCustomerInfoUpdated(
        proStatus: Boolean,
        info: CustomerInfo?,
    ) = if (info != null) {
        applyCustomerInfo(info)
    } else {
        val current = findPreference<Preference>("pref_current_plan") as CurrentPlanPreference?
        current?.progressIndicator?.visibility = View.GONE
        current?.refreshButton?.visibility = View.VISIBLE
        Unit
    }

    private fun applyCustomerInfo(info: CustomerInfo) {
        // The customer-info callback may arrive after the fragment has detached, so nothing is
        // touched then.
        if (activity == null) return

        showCurrentPlan(info)

        // Entitlement keys are "pro_sub" and "pro_permanent". A missing entitlement counts as
        // inactive or not renewing.
        val hasProSubscription = info.entitlements["pro_sub"]?.isActive ?: false
        val hasProPermanent = info.entitlements["pro_permanent"]?.isActive ?: false
        // A subscription that is not active but still set to renew is treated as a grace period,
        // so managing and changing the plan stay available.
        val hasProGracePeriod = !hasProSubscription && (info.entitlements["pro_sub"]?.willRenew ?: false)
        val hasProWithoutAds = BillingHelper.hasProvisionalAccess(requireContext())
        val hasFailedPayments = BillingHelper.hasFailedPayments(info)
        val proWillRenew = info.entitlements["pro_sub"]?.willRenew ?: false
        // The failed-payment state is stored so other code can read it without new customer info.
        BillingHelper.saveFailedPayments(requireContext(), hasFailedPayments)

        findPreference<Preference>("pref_manage_subscription")?.isEnabled =
            hasProSubscription || hasProGracePeriod
        findPreference<Preference>("pref_change_plan")?.isEnabled =
            hasProSubscription || hasProGracePeriod

        // Upgrade options show only when no form of pro is held, including provisional access.
        findPreference<Preference>("pref_upgrade_options")?.isVisible =
            !hasProSubscription && !hasProPermanent && !hasProGracePeriod && !hasProWithoutAds
        // A permanent owner sees plan changes only if a subscription is also active.
        findPreference<Preference>("pref_change_plan")?.isVisible =
            !hasProPermanent || hasProSubscription
        findPreference<Preference>("pref_manage_subscription")?.isVisible =
            (!hasProPermanent || hasProSubscription) &&
            !hasFailedPayments
        // Cancel-trial appears only when a payment failed and the plan would still renew.
        findPreference<Preference>("pref_cancel_trial")?.isVisible =
            hasFailedPayments && proWillRenew
        findPreference<Preference>("pref_restore_purchase")?.isVisible = !hasProPermanent
        setPremiumPreferencesEnabled(hasFailedPayments)
    }

    /**
     * The plan rows act whatever the store answers; applyCustomerInfo only shows or hides them,
     * so without customer info (no store) restore and upgrade still do what unpaid users get.
     */
    private fun bindPlanClicks() {
        findPreference<Preference>("pref_manage_subscription")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { onManageSubscriptionClick(it) }
        findPreference<Preference>("pref_cancel_trial")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { onCancelTrialClick(it) }
        findPreference<Preference>("pref_change_plan")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { onChangePlanClick(it) }
        findPreference<Preference>("pref_restore_purchase")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { onRestorePurchaseClick(it) }
        findPreference<Preference>("pref_upgrade_options")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { onUpgradeOptionsClick(it) }
    }

    private fun onManageSubscriptionClick(it: Preference) =
        true.also {
            (activity as MainActivity).getBillingHelper().openManageSubscriptions()
        }

    private fun onCancelTrialClick(it: Preference) =
        true.also {
            (activity as MainActivity).getBillingHelper().openManageSubscriptions()
        }

    private fun onChangePlanClick(it: Preference) =
        true.also {
            (
                activity as MainActivity
            ).openUpgradeScreen("pref_change_plan")
        }

    private fun onRestorePurchaseClick(it: Preference) =
        true.also {
            BillingHelper.restorePurchases(requireActivity() as MainActivity)
        }

    private fun onUpgradeOptionsClick(it: Preference) =
        true.also {
            (activity as MainActivity).openUpgradeScreen("pref_upgrade_options")
        }

    private fun buildPlanSummary(info: CustomerInfo): Spanned {
        // Provisional access overrides all entitlement text.
        if (BillingHelper.hasProvisionalAccess(requireContext())) {
            return Html.fromHtml("" + getString(R.string.provisional_pro_access), Html.FROM_HTML_MODE_COMPACT)
        }
        var planText = ""
        // Entitlements that are inactive, not renewing and free of billing issues are skipped;
        // every other entitlement adds lines to the summary.
        for ((_, entitlement) in info.entitlements.all) {
            val hasBillingIssue = entitlement.billingIssueDetectedAt != null
            if (!entitlement.isActive && !entitlement.willRenew && !hasBillingIssue) continue

            val isTrial = entitlement.periodType == PeriodType.TRIAL
            // Inactive but renewing is treated as paused, and that case adds a free-plan line
            // before the plan text.
            val isPaused = !entitlement.isActive && entitlement.willRenew
            val isCancelled = entitlement.isActive && !entitlement.willRenew
            val isExpired = !entitlement.isActive && !entitlement.willRenew && hasBillingIssue

            if (isPaused) planText += "CrookCatcher Free"
            // Each entitlement after the first starts on a new line, so several plans stack.
            if (planText != "") planText += "\n"

            when (entitlement.productIdentifier) {
                "crookcatcher_pro" -> {
                    when (entitlement.productPlanIdentifier) {
                        "monthly" ->
                            planText +=
                                when {
                                    isTrial -> getString(R.string.monthly_subscription_on_trial)
                                    isPaused -> getString(R.string.monthly_subscription_paused)
                                    isCancelled -> getString(R.string.monthly_subscription_cancelled)
                                    isExpired -> getString(R.string.monthly_subscription_expired)
                                    else -> getString(R.string.monthly_subscription)
                                }
                        "yearly" ->
                            planText +=
                                when {
                                    isTrial -> getString(R.string.yearly_subscription_on_trial)
                                    isPaused -> getString(R.string.yearly_subscription_paused)
                                    isCancelled -> getString(R.string.yearly_subscription_cancelled)
                                    isExpired -> getString(R.string.yearly_subscription_expired)
                                    else -> getString(R.string.yearly_subscription)
                                }
                        "weekly" ->
                            planText +=
                                when {
                                    isTrial -> getString(R.string.weekly_subscription_on_trial)
                                    isPaused -> getString(R.string.weekly_subscription_paused)
                                    isCancelled -> getString(R.string.weekly_subscription_cancelled)
                                    isExpired -> getString(R.string.weekly_subscription_expired)
                                    else -> getString(R.string.weekly_subscription)
                                }
                    }
                    if (isTrial && isCancelled) {
                        planText += "\n" + getString(R.string.canceled)
                    }
                    val formattedDate =
                        entitlement.expirationDate?.let {
                            SimpleDateFormat("MMM. dd, yyyy, HH:mm", Locale.getDefault()).format(it)
                        }
                    // A missing expiration date counts as 0, that is already past, so no expiry
                    // line is added for it.
                    val expiresInFuture = (entitlement.expirationDate?.time ?: 0L) > System.currentTimeMillis()
                    // Renewal takes priority over expiry, so at most one date line is added.
                    if (entitlement.willRenew) {
                        planText += "\n" + getString(R.string.renews_on, formattedDate)
                    } else if (expiresInFuture) {
                        planText += "\n" + getString(R.string.expires_on, formattedDate)
                    }
                    if (hasBillingIssue) {
                        // Raw HTML is used because the finished text goes through Html.fromHtml.
                        planText += "\n <b><font color='#ff6347'>" + getString(R.string.payment_failed) + "</font></b>"
                    }
                }
                "permanent_upgrade", "unlock_ads", "permanent_upgrade_reduced" -> {
                    planText += getString(R.string.permanent_upgrade)
                }
                else -> {
                    if (entitlement.store == Store.PROMOTIONAL) {
                        val separator = if (planText != "") "\n" else ""
                        val promotionalText = planText + separator + "Promotional access"
                        val formattedDate =
                            entitlement.expirationDate?.let {
                                SimpleDateFormat("MMM. dd, yyyy, HH:mm", Locale.getDefault()).format(it)
                            }
                        // Promotional access rebuilds planText from what came before, so earlier
                        // plan lines are kept.
                        planText = promotionalText + "\n" + getString(R.string.expires_on, formattedDate)
                    } else {
                        planText += getString(R.string.unknown_plan_PLAN_IDENTIFIER, entitlement.productIdentifier)
                    }
                }
            }
        }
        // No qualifying entitlement gives the free-plan label. Newlines become <br> because HTML
        // parsing collapses plain newlines.
        val text = if (planText == "") "CrookCatcher Free" else planText
        return Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
    }

    private fun showCurrentPlan(info: CustomerInfo) {
        val current = findPreference<Preference>("pref_current_plan")!!
        (current as CurrentPlanPreference).apply {
            setSummary(buildPlanSummary(info))

            progressIndicator?.visibility = View.GONE
            refreshButton?.visibility = View.VISIBLE

            setRefreshClickListener {
                onCurrentPlanClick(this, it)
            }

            // This checks only the "pro_sub" billing issue, not every entitlement.
            val hasFailedPayments = info.entitlements["pro_sub"]?.billingIssueDetectedAt != null
            setFixPaymentVisible(hasFailedPayments)
            fixPaymentButton?.visibility = if (hasFailedPayments) View.VISIBLE else View.GONE
            setFixPaymentClickListener {
                onBillingFixClick(it)
            }
        }
    }

    private fun showProPromo() {
        // Runs once per fragment instance, and not while detached.
        if (proPromoShown || activity == null) return

        // While the purchase client is still initializing, up to 3 retries run 1500 ms apart, so
        // about 4.5 s in all. After that the promo is not shown.
        if ((activity as MainActivity).getBillingHelper().isInitializing()) {
            // Not ready yet: retry a few times.
            if (proPromoAttempts < 3) {
                proPromoAttempts++
                Handler(Looper.getMainLooper()).postDelayed({
                    retryShowProPromo()
                }, 1500)
            }
            return
        }

        val rootScreen = preferenceScreen
        val pref = Preference(requireActivity())
        // Order 0 puts the promo at the top of the screen.
        pref.order = 0
        // Whether a trial is offered is read once here. Both the layout and the click behaviour
        // use this value, so they stay consistent.
        val offerFreeTrial = (activity as MainActivity).getBillingHelper().isTrialAvailable()

        pref.layoutResource =
            if (offerFreeTrial) {
                R.layout.pref_pro_promo_free_trial
            } else {
                R.layout.pref_pro_promo
            }
        pref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference ->
                onProPromoClick(
                    offerFreeTrial,
                    preference,
                )
            }
        rootScreen.addPreference(pref)
        preferenceScreen = rootScreen

        proPromoShown = true
    }

    private fun refreshProStatus() {
        observeProStatus()
    }

    private fun onCurrentPlanClick(
        current: CurrentPlanPreference,
        view: View,
    ) {
        // Offline refreshes return before the spinner shows, so the refresh button stays visible.
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showNoInternetDialog(activity)
            return
        }
        // The notice appears on exactly the third refresh tap; later taps do not show it again.
        planRefreshCount++
        if (planRefreshCount == 3) {
            MaterialAlertDialogBuilder(requireActivity())
                .setMessage(getString(R.string.current_plan_refresh_notice))
                .setPositiveButton(R.string.action_ok, null)
                .show()
        }

        current.progressIndicator?.visibility = View.VISIBLE
        current.refreshButton?.visibility = View.GONE

        // Refresh the plan after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            refreshProStatus()
        }, 1000)
    }

    private fun retryShowProPromo() {
        showProPromo()
    }

    private fun onProPromoClick(
        offerFreeTrial: Boolean,
        preference: Preference,
    ): Boolean {
        val mainActivity = activity as MainActivity?
        if (mainActivity != null) {
            if (offerFreeTrial) {
                mainActivity.getBillingHelper().startPurchase(showTrialMessage = true)
            } else {
                mainActivity.openUpgradeScreen("config_top_ad")
            }

            ErrorReporter.logEvent(activity, "config_top_pro_button_clicked")
        }
        return true
    }

    private fun onBillingFixClick(it: View) {
        ErrorReporter.logEvent(activity, "clicked_billing_fix_config")
        (activity as MainActivity).getBillingHelper()?.openManageSubscriptions()
        // A long toast follows opening subscription management, telling the user that the fix may
        // not show up at once.
        Toast.makeText(
            requireActivity(),
            getString(R.string.note_revenue_cat_delay),
            Toast.LENGTH_LONG,
        ).show()
    }

    enum class PremiumPosition {
        Full,
        Top,
        Middle,
        Bottom,
    }

    private fun setPremiumPreferencesEnabled(enabled: Boolean) {
        if (enabled) {
            addProBadgeSpan(breakInSwitch, requireContext())
            addProBadgeSpan(actionVideoPref, requireContext())
            addProBadgeSpan(notificationDrivePref, requireContext())
            addProBadgeSpan(actionAlarmPref, requireContext())
            addProBadgeSpan(actionMessagePref, requireContext())
            addProBadgeSpan(actionFakeHomePref, requireContext())
            addProBadgeSpan(appLockSwitch, requireContext())
            addProBadgeSpan(disguiseSwitch, requireContext())
        } else {
            addProSuffix(breakInSwitch)
            addProSuffix(actionVideoPref)
            addProSuffix(notificationDrivePref)

            addProSuffix(actionAlarmPref)
            addProSuffix(actionMessagePref)
            addProSuffix(actionFakeHomePref)

            addProSuffix(appLockSwitch)
            addProSuffix(disguiseSwitch)
        }
    }

    private fun pictureSummary(preference: Preference): CharSequence {
        if (!prefs.getBoolean("key_picture_enabled", true)) return resources.getString(R.string.off)

        val detectionConfig = prefs.getString("key_picture_config", "2")
        val values = resources.getStringArray(R.array.picture_config_values)
        val names = resources.getStringArray(R.array.picture_config)
        val idx = values.toList().indexOf(detectionConfig)
        return names[idx]
    }

    private fun recordVideoSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_record_video", false)
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    private fun alarmSoundSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_alarm_sound_enabled", false)
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    private fun alertDialogSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_show_alert_dialog", false)
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    private fun fakeHomeSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_fake_home_screen_enabled", false)
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    private fun emailSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_send_email", false)
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    private fun notificationSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_show_alert_notification", false)
        if (enabled) {
            val hideOnLockScreen = prefs.getBoolean("key_hide_notifications_on_lock_screen", false)
            if (hideOnLockScreen) {
                return resources.getString(R.string.config_hide_notifications_title)
            }
        }
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    private fun driveUploadSummary(preference: Preference): CharSequence {
        val enabled = prefs.getBoolean("key_drive_upload", false)
        return if (enabled) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    /**
     * The services-off card is shown when geotagging is on but the device's location service is
     * off. Otherwise any card already shown is removed. Nothing happens while the fragment is
     * detached.
     */
    private fun checkLocationError() {
        if (activity != null) {
            if (prefs.getBoolean("key_geotag", false) && !AppUtils.isLocationEnabled(activity)) {
                showLocationErrorPref()
                return
            }
            if (errorPrefShown) {
                removePreference("error_pref")
            }
        }
    }

    /**
     * The permission card is shown when geotagging is on but location permission is missing, and
     * removed once that no longer holds.
     */
    private fun checkLocationPermission() {
        if (activity != null) {
            if (prefs.getBoolean("key_geotag", false) && !LocationPermissions.hasLocationPermission(activity)) {
                showLocationPermissionPref()
                return
            }
            if (locationPrefShown) {
                removePreference("perm_error_pref")
            }
        }
    }

    /**
     * The flag keeps the card from being added twice when onResume and other callers run this
     * check again.
     */
    private fun showLocationPermissionPref() {
        if (locationPrefShown) return

        val rootScreen = preferenceScreen
        val explanationPref = CustomLayoutPreference(activity)
        explanationPref.key = "perm_error_pref"
        // Order 2 places the warning card near the top of the screen, after the promo entry, which
        // uses order 0.
        explanationPref.order = 2
        explanationPref.layoutResource = R.layout.preference_location_services_off
        explanationPref.setLayoutListener { bindLocationWarning(it) }
        rootScreen.addPreference(explanationPref)
        // The screen is assigned again after the preference is added, so the list is rebound with
        // the new entry.
        preferenceScreen = rootScreen

        val geotagPref = findPreference<SwitchPreferenceCompat>("key_geotag")
        val icon =
            ContextCompat.getDrawable(requireActivity(), R.drawable.ic_location_off_32dp)!!
        // The geotag icon turns red while a warning is shown. removePreference restores the normal
        // location icon.
        icon.setTint(resources.getColor(R.color.material_red_A200))
        geotagPref!!.icon = icon

        locationPrefShown = true
    }

    private fun bindLocationWarning(holder: PreferenceViewHolder) {
        val explanationTitle = holder.findViewById(R.id.title) as TextView
        explanationTitle.text = resources.getString(R.string.notification_location_perm_missing_title)
        val explanationContent = holder.findViewById(R.id.summary) as TextView
        explanationContent.text = resources.getString(R.string.notification_location_perm_missing_content)
        val explanationCard: View = holder.findViewById(R.id.card)
        explanationCard.setOnClickListener { onLocationWarningClick(it) }
    }

    private fun showLocationErrorPref() {
        if (errorPrefShown) return

        val rootScreen = preferenceScreen

        val explanationPref = CustomLayoutPreference(activity)
        explanationPref.key = "error_pref"
        explanationPref.order = 2
        explanationPref.layoutResource = R.layout.preference_location_services_off
        explanationPref.setLayoutListener { bindErrorWarning(it) }
        rootScreen.addPreference(explanationPref)
        preferenceScreen = rootScreen

        val geotagPref = findPreference<SwitchPreferenceCompat>("key_geotag")
        val icon =
            ContextCompat.getDrawable(requireActivity(), R.drawable.ic_location_off_32dp)!!
        icon.setTint(resources.getColor(R.color.material_red_A200))
        geotagPref!!.icon = icon

        errorPrefShown = true
    }

    private fun bindErrorWarning(holder: PreferenceViewHolder) {
        holder.findViewById(R.id.card).setOnClickListener { onErrorWarningClick(it) }
    }

    /**
     * Looks up the key on the root screen, so only the cards added there are found. A missing key
     * is a no-op and leaves the flags and the icon alone.
     */
    private fun removePreference(key: String) {
        val pref = preferenceScreen.findPreference<Preference>(key)
        if (pref != null) {
            preferenceScreen.removePreference(pref)
            if (key == "error_pref") errorPrefShown = false else locationPrefShown = false
            val geotagPref = findPreference<SwitchPreferenceCompat>("key_geotag")
            val icon =
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_location_white_32dp)
            geotagPref!!.icon = icon
        }
    }

    private fun onLocationWarningClick(view: View) {
        requestGeotagPermission()
    }

    private fun onErrorWarningClick(view: View) {
        // Request code 1004 marks settings opened from the warning card, apart from the 1005 used
        // when the switch is turned on.
        LocationService.checkLocationSettings(activity, activity, 1004)
    }

    private fun onGeotagChanged(
        preference: Preference,
        newValue: Any,
    ): Boolean {
        val newBoolean = newValue as Boolean
        if (newBoolean) {
            // The switch stays off until the permission and location-settings flow turns it on: on
            // success, requestGeotagPermission, the permission callbacks or
            // onLocationSettingsResult set it to true.
            geotagSwitch.isChecked = false
            requestGeotagPermission()
        } else {
            // Turning geotagging off clears both warning cards, so none is left over from an
            // earlier failed check.
            removePreference("error_pref")
            removePreference("perm_error_pref")
        }
        if (activity != null) {
            val analytics = FirebaseAnalytics.getInstance(requireActivity())
            analytics.setUserProperty("key_geotag", newBoolean.toString())
        }
        // Turning on is left to the flow above; a true here would switch it on before it ends.
        return !newBoolean
    }

    private fun requestGeotagPermission() {
        // The order of checks matters: an existing permission skips every prompt, Android 12+ uses
        // the multi-permission launcher, and older versions may show a notice before the plain
        // request.
        when {
            // Location is granted here, so what remains is whether the device's location service
            // is on; if it is off, the system settings screen opens with request code 1005.
            LocationPermissions.hasLocationPermission(activity) -> {
                if (AppUtils.isLocationEnabled(activity)) {
                    geotagSwitch.isChecked = true
                } else {
                    LocationService.checkLocationSettings(
                        activity,
                        activity,
                        1005,
                    )
                }
            }
            AppUtils.isAndroid12OrHigher() -> {
                // Fine and coarse location are requested together, and the user may grant only the
                // coarse one. The result goes to onLocationPermissionResult.
                locationLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            AppUtils.needsAlwaysLocationNotice() -> {
                showAlwaysLocationNotice()
            }
            else -> {
                requestLocationPermissions()
            }
        }
    }

    private fun requestLocationPermissions() {
        requestPermissions(LocationPermissions.getLocationPermissions(), LOCATION_PERMISSION_REQUEST_CODE)
    }

    private fun requestBackgroundLocation() {
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Only this fragment's own request code is handled. The switch follows the permission
        // state read again afterwards, not the grantResults array.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            val granted = LocationPermissions.hasLocationPermission(activity)
            geotagSwitch.isChecked = granted
        }
    }

    /**
     * Shown before the plain request on versions that need it. Only OK goes on to request; Cancel
     * and dismissal leave geotagging off.
     */
    private fun showAlwaysLocationNotice() {
        var message =
            requireActivity().resources.getString(R.string.location_permission_always_notice)
        MaterialAlertDialogBuilder(requireActivity())
            .setMessage(message)
            .setPositiveButton(R.string.action_ok) { dialog, which ->
                onAlwaysLocationOk(
                    dialog,
                    which,
                )
            }
            .setNegativeButton(R.string.action_cancel) { dialog, which ->
                onAlwaysLocationCancel(dialog, which)
            }
            .setOnCancelListener {
                onAlwaysLocationDismiss(it)
            }
            .show()
    }

    private fun onAlwaysLocationOk(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        requestLocationPermissions()
    }

    private fun onAlwaysLocationCancel(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        geotagSwitch.isChecked = false
    }

    private fun onAlwaysLocationDismiss(dialogInterface: DialogInterface) {
        geotagSwitch.isChecked = false
    }

    /**
     * On Android 12+ a different explanation text is shown before background location is
     * requested. Cancelling or dismissing the dialog turns geotagging off.
     */
    private fun showLocationPermissionDialog() {
        var message =
            requireActivity().resources.getString(R.string.location_permission_always_notice)
        if (AppUtils.isAndroid12OrHigher()) {
            message =
                requireActivity().resources.getString(R.string.location_permission_always_notice_android12)
        }
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.location_permission_title)
            .setMessage(message)
            .setPositiveButton(R.string.action_ok) { dialog, which ->
                onLocationPermissionOk(dialog, which)
            }
            .setNegativeButton(
                R.string.action_cancel,
            ) { dialog, which -> onLocationPermissionCancel(dialog, which) }
            .setOnCancelListener {
                onLocationPermissionDismiss(it)
            }
            .show()
    }

    private fun onLocationPermissionOk(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        // The background request reuses LOCATION_PERMISSION_REQUEST_CODE, so its result is handled
        // by onRequestPermissionsResult like the foreground request.
        requestBackgroundLocation()
    }

    private fun onLocationPermissionCancel(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        geotagSwitch.isChecked = false
    }

    private fun onLocationPermissionDismiss(dialogInterface: DialogInterface) {
        geotagSwitch.isChecked = false
    }

    companion object {
        private const val TAG = "ConfigFragment"
        private const val LOCATION_PERMISSION_REQUEST_CODE = 2002

        private fun onPremiumClick(
            activity: Activity,
            preference: Preference,
            it: Preference,
        ): Boolean {
            BillingHelper.showUpgradeScreen(activity, preference.key)
            return true
        }

        private fun rejectChange(
            preference: Preference,
            it: Any?,
        ): Boolean {
            return false
        }

        @JvmStatic
        fun applyPremiumStyle(
            preference: Preference,
            premiumPosition: PremiumPosition,
            activity: Activity,
            withIntercept: Boolean,
        ) {
            // The click listener and the change listener are both replaced, so the handlers set
            // earlier in bindPreferences stop working on intercepted preferences.
            if (withIntercept) {
                preference.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        onPremiumClick(
                            activity,
                            preference,
                            it,
                        )
                    }
                // Returning false from the change listener keeps the stored value unchanged.
                preference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { changedPreference, newValue ->
                        rejectChange(changedPreference, newValue)
                    }
            }
            when (premiumPosition) {
                PremiumPosition.Full -> preference.layoutResource = R.layout.preference_premium_full
                PremiumPosition.Top -> preference.layoutResource = R.layout.preference_premium_top
                PremiumPosition.Middle -> preference.layoutResource = R.layout.preference_premium_middle
                PremiumPosition.Bottom -> preference.layoutResource = R.layout.preference_premium_bottom
            }
            // Switches get a disabled-looking widget so they do not seem toggleable without pro
            // access.
            if (preference is SwitchPreferenceCompat) {
                preference.widgetLayoutResource = R.layout.preference_widget_switch_disabled
            }
        }

        @JvmStatic
        fun addProSuffix(preference: Preference) {
            // A null title becomes empty. A trailing " PRO" is removed, so calling this repeatedly
            // gives the same title.
            val prefTitle = preference.title?.toString() ?: ""
            preference.title = prefTitle.removeSuffix(" PRO").trim()
        }

        @JvmStatic
        fun addProBadgeSpan(
            preference: Preference,
            context: Context,
        ) {
            val prefTitle = preference.title?.toString() ?: ""
            // The " PRO" text is removed first, so the badge replaces the text instead of adding
            // to it and repeated calls do not stack text.
            val proTitle = prefTitle.removeSuffix(" PRO").trim()
            val spannableStringBuilder = SpannableStringBuilder(proTitle)
            spannableStringBuilder.append("  ") // Add extra two spaces
            val imageSpan =
                CenteredImageSpan(context, R.drawable.pro_badge_16dp)
            // The image span covers only the one space added after the two padding spaces.
            // SPAN_EXCLUSIVE_EXCLUSIVE stops text appended later from taking on the image.
            val start = spannableStringBuilder.length
            spannableStringBuilder.append(" ")
            val end = spannableStringBuilder.length
            spannableStringBuilder.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            preference.title = spannableStringBuilder
        }

        @JvmStatic
        fun showEmailNotification(mainActivity: MainActivity?) {
            if (mainActivity == null) return
            val fragment: Fragment = EmailNotificationFragment()
            val arguments = Bundle()
            arguments.putString("title", mainActivity.getString(R.string.alert_notification_email))
            fragment.arguments = arguments
            mainActivity.openFragment(fragment, "notification_email")
        }

        @JvmStatic
        fun showDeviceNotification(mainActivity: MainActivity?) {
            // Without a helper there is nothing to open, so the call does nothing.
            if (mainActivity == null || mainActivity.getNotificationHelper() == null) return
            val notifications: NotificationHelper = mainActivity.getNotificationHelper()!!
            notifications.open()
            // Navigation happens only if the helper provides a navigator after opening.
            if (notifications.getNavigator() != null) {
                notifications.getNavigator()!!.navigateTo("notification_device")
            }
        }

        @JvmStatic
        fun showDriveNotification(mainActivity: MainActivity?) {
            if (mainActivity == null) return
            val fragment: Fragment = DriveNotificationFragment()
            val arguments = Bundle()
            arguments.putString("title", mainActivity.getString(R.string.google_drive))
            fragment.arguments = arguments
            mainActivity.openFragment(fragment, "notification_drive")
        }
    }
}
