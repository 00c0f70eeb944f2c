package com.melterex.crookcatcher.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith

/**
 * The free/Pro split, on RevenueCat. Pro is held while the "pro_sub" or "pro_permanent"
 * entitlement is active; the last answer is kept in the preferences so that the app knows the
 * plan offline. Nothing here grants Pro by itself: with no store answer the app stays free.
 */
class BillingHelper(context: Context) {

    private val appContext: Context = context.applicationContext

    /** The activity that purchase flows run on; MainActivity sets it when it is created. */
    var activity: Activity? = null

    enum class PurchaseResult { PURCHASED, CANCELLED, FAILED }

    enum class BillingIssue { NONE, GRACE, ON_HOLD }

    private var customerInfo: CustomerInfo? = null
    /**
     * True until the first offerings answer or error comes in; trialAvailable means nothing before
     * that.
     */
    private var initializing = true
    private var trialAvailable = false
    private val customerInfoListeners = mutableListOf<(Boolean, CustomerInfo?) -> Unit>()

    init {
        if (Purchases.isConfigured) {
            // Assigning replaces any listener set before, so only the latest BillingHelper hears
            // the store's updates.
            Purchases.sharedInstance.updatedCustomerInfoListener =
                com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener { onCustomerInfo(it) }
            Purchases.sharedInstance.getOfferingsWith(onError = { initializing = false }) { offerings ->
                trialAvailable = offerings.current?.annual?.product?.subscriptionOptions?.freeTrial != null
                initializing = false
            }
        } else {
            initializing = false
        }
    }

    private fun onCustomerInfo(info: CustomerInfo) {
        customerInfo = info
        // Pro on either entitlement. KEY_PRO is what isPro and the other offline checks read.
        val pro = info.entitlements[PRO_SUBSCRIPTION]?.isActive == true ||
            info.entitlements[PRO_PERMANENT]?.isActive == true
        prefs(appContext).edit().putBoolean(KEY_PRO, pro).apply()
        // The trial reminder is scheduled once when a trial starts, and cancelled when it ends
        val sub = info.entitlements[PRO_SUBSCRIPTION]
        val trial = sub?.isActive == true && sub.periodType == com.revenuecat.purchases.PeriodType.TRIAL
        // Comparing with the stored flag makes this run only on a change. A trial without an
        // expiration date is marked running with no reminder.
        if (trial != prefs(appContext).getBoolean(KEY_TRIAL, false)) {
            if (trial) sub?.expirationDate?.let { TrialReminderWorker.scheduleReminder(appContext, it.time) }
            else TrialReminderWorker.cancel(appContext)
            prefs(appContext).edit().putBoolean(KEY_TRIAL, trial).apply()
        }
        for (listener in customerInfoListeners) listener(pro, info)
    }

    fun isInitializing(): Boolean = initializing

    fun isTrialAvailable(): Boolean = trialAvailable

    fun addCustomerInfoListener(listener: (Boolean, CustomerInfo?) -> Unit) {
        customerInfoListeners.add(listener)
        // A listener added after an answer has come in gets the last one at once.
        customerInfo?.let { listener(isPro(appContext), it) }
    }

    /**
     * Asks the store for the customer's plan; the callback gets null when it can't be had. It is
     * answered later on the main thread, as the store does, also when no store is configured.
     */
    fun getCustomerInfo(callback: (Boolean, CustomerInfo?) -> Unit) {
        if (!Purchases.isConfigured) {
            Handler(Looper.getMainLooper()).post { callback(false, null) }
            return
        }
        // An error leaves the stored Pro flag as it was.
        Purchases.sharedInstance.getCustomerInfoWith(onError = { callback(false, null) }) {
            onCustomerInfo(it)
            callback(isPro(appContext), it)
        }
    }

    fun getBillingIssue(): BillingIssue {
        val sub = customerInfo?.entitlements?.get(PRO_SUBSCRIPTION) ?: return BillingIssue.NONE
        if (sub.billingIssueDetectedAt == null) return BillingIssue.NONE
        // A billing issue on an active entitlement is the grace period; once it is no longer
        // active, it is on hold.
        return if (sub.isActive) BillingIssue.GRACE else BillingIssue.ON_HOLD
    }

    /** Opens the store's subscription management page. */
    fun openManageSubscriptions() {
        // Without customer info, the store's general subscriptions page opens.
        val uri = customerInfo?.managementURL ?: Uri.parse("https://play.google.com/store/account/subscriptions")
        // With no activity set, this starts from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        val starter = activity ?: appContext
        try {
            starter.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            ErrorReporter.logException("No app to manage subscriptions", e)
        }
    }

    fun purchasePackage(
        pkg: Package,
        callback: (PurchaseResult) -> Unit,
        params: Bundle,
        pickIntroOfferPricing: Boolean = false,
        locallyRestorePurchase: Boolean = false
    ) {
        val activity = activity
        // Without an activity or a configured store, the callback hears FAILED at once, before
        // this returns.
        if (activity == null || !Purchases.isConfigured) {
            callback(PurchaseResult.FAILED)
            return
        }
        ErrorReporter.logEvent(activity, "purchase_started", params)
        val introOffer = if (pickIntroOfferPricing) pkg.product.subscriptionOptions?.introOffer else null
        val builder = if (introOffer != null) PurchaseParams.Builder(activity, introOffer) else PurchaseParams.Builder(activity, pkg)
        Purchases.sharedInstance.purchaseWith(builder.build(), onError = { error, userCancelled ->
            if (!userCancelled && locallyRestorePurchase && error.code == PurchasesErrorCode.ProductAlreadyPurchasedError) {
                (activity as? MainActivity)?.let { restorePurchases(it) }
            }
            callback(if (userCancelled) PurchaseResult.CANCELLED else PurchaseResult.FAILED)
        }) { _, info ->
            onCustomerInfo(info)
            // A completed purchase that still leaves no active Pro entitlement counts as FAILED.
            callback(if (isPro(appContext)) PurchaseResult.PURCHASED else PurchaseResult.FAILED)
        }
    }

    /** Buys the yearly plan, telling the user first that its free trial starts now. */
    fun startPurchase(showTrialMessage: Boolean) {
        val activity = activity ?: return
        if (!Purchases.isConfigured) {
            Toast.makeText(activity, R.string.error_please_restart, Toast.LENGTH_SHORT).show()
            return
        }
        Purchases.sharedInstance.getOfferingsWith(onError = {
            Toast.makeText(activity, R.string.error_please_restart, Toast.LENGTH_SHORT).show()
        }) { offerings ->
            val annual = offerings.current?.annual ?: return@getOfferingsWith
            if (showTrialMessage) Toast.makeText(activity, R.string.try_pro_features_for_free, Toast.LENGTH_LONG).show()
            // The result is ignored here; the customer-info listeners hear of a purchase.
            purchasePackage(annual, {}, Bundle().apply { putString("source", "start_purchase") })
        }
    }

    /** Called by BillingManager: a store purchase was found again, so RevenueCat is asked to restore it. */
    fun restoreOrder(activity: MainActivity) {
        restorePurchases(activity)
    }

    /** Set by BillingManager from the store's own purchase list while RevenueCat has not caught up. */
    fun setUpgraded(upgraded: Boolean) {
        // Only ever sets the flag. In this class, only setDowngraded clears it.
        if (upgraded) prefs(appContext).edit().putBoolean(KEY_PROVISIONAL, true).apply()
    }

    fun setDowngraded(downgraded: Boolean) {
        if (downgraded) prefs(appContext).edit().putBoolean(KEY_PROVISIONAL, false).apply()
    }

    companion object {
        private const val PRO_SUBSCRIPTION = "pro_sub"
        private const val PRO_PERMANENT = "pro_permanent"
        private const val KEY_PRO = "key_pro"
        private const val KEY_PROVISIONAL = "key_pro_provisional"
        private const val KEY_FAILED_PAYMENTS = "key_failed_payments"
        private const val KEY_TRIAL = "key_trial_running"

        // Keys of the current offering's metadata, read by the paywall
        const val paywallEnabledKey = "paywall_enabled"
        const val showIntroOfferKey = "show_intro_offer"
        const val trialDaysKey = "trial_days"
        const val discountOfferDurationKey = "discount_offer_duration"
        const val discountOfferStartDelayKey = "discount_offer_start_delay"
        const val showRestoreKey = "show_restore"
        const val premiumKey = "premium"
        const val discountCyclesKey = "discount_cycles"
        const val yearlyPromoKey = "yearly_promo"
        const val paywallVariantKey = "paywall_variant"
        const val promoCountKey = "promo_count"

        private fun prefs(context: Context) =
            context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)

        /** Pro as the store last said. */
        @JvmStatic
        fun isPro(context: Context?): Boolean = context != null && prefs(context).getBoolean(KEY_PRO, false)

        /** Pro features held on a store purchase that RevenueCat has not confirmed yet. */
        @JvmStatic
        fun hasProvisionalAccess(context: Context?): Boolean =
            context != null && prefs(context).getBoolean(KEY_PROVISIONAL, false)

        /** Provisional access without the plan itself: the features, without the Pro badges. */
        @JvmStatic
        fun isPartialPro(context: Context?): Boolean = !isPro(context) && hasProvisionalAccess(context)

        /**
         * Either the confirmed plan or provisional access unlocks the features.
         */
        @JvmStatic
        fun hasProAccess(context: Context?): Boolean = isPro(context) || hasProvisionalAccess(context)

        /**
         * Badges show only to users without any Pro access.
         */
        @JvmStatic
        fun showsProBadges(context: Context?): Boolean = !hasProAccess(context)

        /** A user whose payments fail keeps the app as a free user until the store settles it. */
        @JvmStatic
        fun isBlocked(context: Context?): Boolean =
            context != null && prefs(context).getBoolean(KEY_FAILED_PAYMENTS, false)

        /**
         * Any entitlement with a billing issue counts, active or not; null info counts as no
         * issue.
         */
        @JvmStatic
        fun hasFailedPayments(info: CustomerInfo?): Boolean =
            info?.entitlements?.all?.values?.any { it.billingIssueDetectedAt != null } ?: false

        /**
         * Stores the flag that isBlocked reads; the caller decides when the store has settled.
         */
        @JvmStatic
        fun saveFailedPayments(context: Context, failed: Boolean) {
            prefs(context).edit().putBoolean(KEY_FAILED_PAYMENTS, failed).apply()
        }

        /** Several alert recipients are a Pro feature. */
        @JvmStatic
        fun supportsMultipleEmails(context: Context?): Boolean = hasProAccess(context)

        @JvmStatic
        fun restorePurchases(activity: MainActivity) {
            if (!Purchases.isConfigured) {
                // No store here: offline that is the network; online there is nothing to restore.
                if (!AppUtils.isNetworkConnected(activity)) AppUtils.showNoInternetDialog(activity)
                else Toast.makeText(activity, R.string.no_purchase_to_restore, Toast.LENGTH_LONG).show()
                return
            }
            Purchases.sharedInstance.restorePurchasesWith(onError = {
                Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
            }) {
                // Updates the stored Pro flag before the message below reads it.
                activity.getBillingHelper().onCustomerInfo(it)
                Toast.makeText(
                    activity,
                    if (isPro(activity)) R.string.purchase_restored else R.string.no_purchase_to_restore,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        @JvmStatic
        fun showUpgradeScreen(activity: Activity?, source: String) {
            (activity as? MainActivity)?.openUpgradeScreen(source)
        }

        /** Countries where the store sells no subscriptions, by ISO code. */
        @JvmStatic
        fun getCountryNames(): Map<String, String> = UNSUPPORTED_COUNTRIES.associateWith {
            // Named in the device's current language, for example "CU" as Cuba in English.
            java.util.Locale("", it).displayCountry
        }

        /**
         * Goes by the device locale's country, not the store account's. An empty country is never
         * in the list.
         */
        @JvmStatic
        fun isBillingUnsupported(context: Context): Boolean =
            context.resources.configuration.locale.country in UNSUPPORTED_COUNTRIES

        /**
         * Two-letter ISO 3166 codes, the form Locale uses.
         */
        private val UNSUPPORTED_COUNTRIES = listOf("CU", "IR", "KP", "SY", "RU", "BY")
    }
}
