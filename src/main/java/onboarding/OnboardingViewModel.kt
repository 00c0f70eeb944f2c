package onboarding

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.BillingHelper
import com.melterex.crookcatcher.utilities.ErrorReporter

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith

import app.onboarding.components.PlanItem

import preferences.PreferenceDelegate

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class OnboardingViewModel(application: Application, private val revCatUtils: BillingHelper) :
    AndroidViewModel(application) {

    private val tag = "OnboardingViewModel"
    private val purchaseCompleted = mutableStateOf(false)
    private var lastPurchaseResult: BillingHelper.PurchaseResult? = null

    /**
     * This reads and writes the app's default preferences file, so these keys are shared with the
     * settings elsewhere in the app.
     */
    private val sharedPrefs: SharedPreferences = appContext().getSharedPreferences(
        "com.melterex.crookcatcher_preferences",
        Context.MODE_PRIVATE
    )

    /**
     * Typed views over the preference keys. The third argument is the value returned when a key is
     * unset; the onboarding and email times use -1 to mean "not yet recorded".
     */
    inner class OnboardingPrefs {
        var setupHasRun: Boolean? by PreferenceDelegate(sharedPrefs, "key_setup_complete", false)
        var onboardingFinishTime: Long? by PreferenceDelegate(sharedPrefs, "key_onboarding_finish_time", -1L)
        var goalId: String? by PreferenceDelegate(sharedPrefs, "key_onboarding_goal", null)
        var lockType: String? by PreferenceDelegate(sharedPrefs, "key_onboarding_lock_type", null)
        var gmailAccount: String? by PreferenceDelegate(sharedPrefs, "key_email_sender_account", null)
        var emailEnabled: Boolean? by PreferenceDelegate(sharedPrefs, "key_send_email", false)
        var emailActivationTime: Long? by PreferenceDelegate(sharedPrefs, "key_email_auth_time", -1L)
        var emailRecipient: String? by PreferenceDelegate(sharedPrefs, "key_email_sender_recipient", null)
        var locationEnabled: Boolean? by PreferenceDelegate(sharedPrefs, "key_geotag", false)
        var failedUnlockCount: Int? by PreferenceDelegate(sharedPrefs, "key_failed_unlock_count", 0)
        var lastOnboardingPage: String? by PreferenceDelegate(sharedPrefs, "key_last_onboarding_page", "")
        var onboardingLaunchCount: Int? by PreferenceDelegate(sharedPrefs, "key_onboarding_launch_count", 0)
        var userScrolledPaywall: Boolean? by PreferenceDelegate(sharedPrefs, "key_onboarding_scrolled_paywall", false)
        var onboardingPictureTestResult: String? by PreferenceDelegate(sharedPrefs, "key_onboarding_picture_test_result", "")
    }

    /** The goal picked on the welcome page, as the id of its option. */
    inner class GoalStore {
        fun saveGoal(goalId: String) {
            OnboardingPrefs().goalId = goalId
        }

        fun loadGoal(): String? = OnboardingPrefs().goalId
    }

    /** The kind of screen lock the user says the phone has; null clears it. */
    inner class LockTypeStore {
        fun save(lockType: String?) {
            OnboardingPrefs().lockType = lockType
        }

        fun load(): String? = OnboardingPrefs().lockType
    }

    inner class LockSettings {
        fun getLockType(): String? = OnboardingPrefs().lockType
    }

    inner class Settings {
        fun setLocationEnabled(enabled: Boolean) {
            OnboardingPrefs().locationEnabled = enabled
        }
    }

    /** Writes the alert e-mail settings that the e-mail page sets up. */
    inner class PreferencesEditor {
        fun putEmail(account: String) {
            OnboardingPrefs().gmailAccount = account
        }

        fun putFlag(enabled: Boolean) {
            OnboardingPrefs().emailEnabled = enabled
        }

        fun putTimestamp(time: Long) {
            OnboardingPrefs().emailActivationTime = time
        }

        fun putRecipient(recipient: String) {
            OnboardingPrefs().emailRecipient = recipient
        }
    }

    /**
     * The purchase source is sent along in a Bundle under the key "source". The result is stored,
     * and the purchase is marked completed, only when the helper invokes the callback.
     */
    fun purchase(
        revPackage: Package,
        showIntroOffer: Boolean,
        source: String,
        showRestore: Boolean
    ) {
        Bundle().apply {
            putString("source", source)
            revCatUtils.purchasePackage(
                pkg = revPackage,
                callback = {
                    onPurchaseSuccess(it)
                },
                params = this,
                pickIntroOfferPricing = showIntroOffer,
                locallyRestorePurchase = showRestore
            )
        }
    }

    /**
     * Buys the package of the plan with id "yearly". This does nothing if plans have not loaded or
     * the offering has no annual package.
     */
    fun purchaseYearly(source: String, showIntroOffer: Boolean = false) {
        plansState.value.firstOrNull { it.id == "yearly" }?.revPackage?.let {
            Bundle().apply {
                putString("source", source)
                revCatUtils.purchasePackage(
                    pkg = it,
                    callback = {
                        onPurchaseCompleted(it)
                    },
                    params = this,
                    pickIntroOfferPricing = true,
                    locallyRestorePurchase = showIntroOffer
                )
            }
        }
    }

    /**
     * Keeps the most recent result for getLastPurchaseResult, then raises the completed flag. Once
     * set, the flag stays true, because nothing here clears it.
     */
    private fun onPurchaseCompleted(purchaseResult: BillingHelper.PurchaseResult) {
        lastPurchaseResult = purchaseResult
        setPurchaseCompleted(true)
    }

    private fun onPurchaseSuccess(purchaseResult: BillingHelper.PurchaseResult) {
        lastPurchaseResult = purchaseResult
        setPurchaseCompleted(true)
    }

    private fun appContext(): Application {
        return getApplication()
    }

    fun getAnnualPackage(): Package? {
        return annualPackage.value
    }

    fun getPremium(): Boolean {
        return premium.value
    }

    // Plans (loaded from RevenueCat)
    private val plans = mutableStateOf<List<PlanItem>>(emptyList())
    val plansState: State<List<PlanItem>> = plans
    private val loading = mutableStateOf(false)

    private val freeTrialAvailable = mutableStateOf(false)

    private val priceText = mutableStateOf<String?>(null)
    private val annualMonthlyPrice = mutableStateOf<String?>(null)
    private val introPrice = mutableStateOf<String?>(null)
    private val annualPackage = mutableStateOf<Package?>(null)
    /**
     * These defaults hold until an offering with metadata loads, so the paywall is shown and
     * variant 4 is used even while offline.
     */
    private val paywallEnabled = mutableStateOf(true)
    private val trialDays = mutableStateOf(-1)
    private val discountOfferDuration = mutableStateOf(-1)
    private val showIntroOffer = mutableStateOf(false)
    private val showRestore = mutableStateOf(false)
    private val premium = mutableStateOf(false)
    private val discountCycles = mutableStateOf(0)
    private val yearlyPromo = mutableStateOf(false)
    private val paywallVariant = mutableStateOf(4)
    private val promoCount = mutableStateOf(0)
    private val offerStartDelay = mutableStateOf(-1)

    private val callbacks: MutableSet<() -> Unit> = mutableSetOf()

    init {
        loadOfferings()
    }

    /**
     * Loads the current offering's plans and paywall settings. With no network it returns at once
     * without retrying and leaves the loading flag as it was. The same attempt counter drives both
     * retry paths below, so a run that starts unconfigured and then fails to fetch continues
     * counting from where it left off.
     */
    private fun loadOfferings(attempt: Int = 0) {
        if (!AppUtils.isNetworkConnected(appContext())) return
        // make sure RevenueCat is configured before attempting to read offerings
        if (Purchases.isConfigured) {
            setLoading(true)
            // A fetch error retries twice, at attempt 0 and 1, with delays of 1000 ms and 2000 ms.
            // At attempt 2 it gives up and reports the error, so there are at most three fetches
            // in all.
            Purchases.sharedInstance.getOfferingsWith(onError = {
                setLoading(false)
                if (attempt < 2) {
                    val next = attempt + 1
                    Log.w(tag, "Failed to load offerings, retrying ($next/2)")
                    // small backoff (1s, 2s)
                    android.os.Handler(Looper.getMainLooper()).postDelayed(
                        { loadOfferings(attempt + 1) },
                        1000L * (attempt + 1)
                    )
                } else {
                    ErrorReporter.logException(
                        "Failed to load offerings after retries",
                        Exception("LoadOfferingsFailed")
                    )
                }
            }) { offerings ->
                setLoading(false)
                val items = mutableListOf<PlanItem>()
                val current = offerings.current

                // Read paywall metadata if a current offering exists
                current?.let { currentOffering ->
                    currentOffering.metadata.run {
                        // Each metadata value is read with a safe cast. A missing key, or a value
                        // of another type, falls back to the default shown, so a wrongly typed
                        // entry silently acts as if it were absent.
                        setPaywallEnabled(this[BillingHelper.paywallEnabledKey] as? Boolean ?: true)
                        setShowIntroOffer(this[BillingHelper.showIntroOfferKey] as? Boolean ?: false)
                        setTrialDays(this[BillingHelper.trialDaysKey] as? Int ?: -1)
                        setDiscountOfferDuration(this[BillingHelper.discountOfferDurationKey] as? Int ?: -1)
                        setShowRestore(this[BillingHelper.showRestoreKey] as? Boolean ?: false)
                        setPremium(this[BillingHelper.premiumKey] as? Boolean ?: false)
                        setDiscountCycles(this[BillingHelper.discountCyclesKey] as? Int ?: 0)
                        setYearlyPromo(this[BillingHelper.yearlyPromoKey] as? Boolean ?: false)
                        setPaywallVariant(this[BillingHelper.paywallVariantKey] as? Int ?: 4)
                        setPromoCount(this[BillingHelper.promoCountKey] as? Int ?: 0)
                        offerStartDelay.value = this[BillingHelper.discountOfferStartDelayKey] as? Int ?: -1
                    }
                    Log.d(
                        tag,
                        "discountOfferDuration: ${getDiscountOfferDuration()}"
                    )
                }


                // Weekly
                current?.weekly?.let { pkg ->
                    items.add(
                        PlanItem(
                            id = "weekly",
                            title = appContext().getString(R.string.weekly),
                            secondaryPrice = pkg.product.pricePerWeek()?.formatted
                                ?: pkg.product.price.formatted,
                            oldPrice = null,
                            discountPercent = null,
                            revPackage = pkg
                        )
                    )
                }

                // Yearly
                current?.annual?.let { pkg ->
                    val annualPerMonth = pkg.product.pricePerMonth()
                    // This is the monthly plan's price scaled to a year, used as the yearly plan's
                    // struck-through price and as the base for the savings figure. It is null when
                    // there is no monthly package, and then no discount is shown.
                    val monthlyPerYear = current?.monthly?.product?.pricePerYear()
                    val annualPrice = pkg.product.price



                    val discount = calculateSavings(annualPrice.amountMicros, monthlyPerYear?.amountMicros)

                    val freeTrial =
                        pkg.product.subscriptionOptions?.freeTrial?.freePhase != null

                    setFreeTrialAvailable(freeTrial)
                    setPriceText(pkg.product.price.formatted)
                    setAnnualMonthlyPrice(annualPerMonth?.formatted)
                    setAnnualPackage(pkg)

                    // Only the first pricing phase of the intro offer is used, scaled to a year.
                    // If the intro offer has no phases, `get(0)` throws instead of yielding null.
                    val introOfferPhase = pkg.product.subscriptionOptions?.introOffer?.pricingPhases?.get(0)?.pricePerYear()
                    setIntroPrice(introOfferPhase?.formatted)

                    items.add(
                        PlanItem(
                            id = "yearly",
                            title = getApplication<Application>().getString(R.string.yearly),
                            subtitle = annualPerMonth?.formatted ?: annualPrice.formatted,
                            price = pkg.product.pricePerYear()?.formatted ?: pkg.product.price.formatted,
                            oldPrice = monthlyPerYear?.formatted,
                            discountPercent = discount,
                            revPackage = pkg
                        )
                    )
                }

                // Monthly
                current?.monthly?.let { pkg ->
                    items.add(
                        PlanItem(
                            id = "monthly",
                            title = appContext().getString(R.string.monthly),
                            subtitle = pkg.product.pricePerMonth()?.formatted ?: pkg.product.price.formatted,
                            price = null,
                            oldPrice = null,
                            discountPercent = null,
                            revPackage = pkg
                        )
                    )
                }

                // Lifetime
                current?.lifetime?.let { pkg ->
                    items.add(
                        PlanItem(
                            id = "lifetime",
                            title = appContext().getString(R.string.lifetime_access),
                            oneTimePrice = pkg.product.price.formatted,
                            discountLabel = appContext().getString(R.string.pay_once_use_forever),
                            revPackage = pkg
                        )
                    )
                }

                // Plans are replaced in the order weekly, yearly, monthly, lifetime, skipping any
                // package the offering lacks. Listeners run after each successful load, including
                // retries that succeed, so a listener can run more than once.
                plans.value = items
                for (l in callbacks) l()
            }
        } else {
            // Purchases not yet configured — schedule retries with short delays
            setLoading(true)
            // Used when Purchases is not yet configured: it waits 2 s, 5 s and then 10 s between
            // checks. After the third wait, attempt 3 clears the loading flag and reports the
            // error without scheduling another check.
            val delays = listOf(2000L, 5000L, 10000L)
            if (attempt < delays.size) {
                // Uses the current thread's looper, so this path needs to run on a thread that has
                // one, such as the main thread during init.
                android.os.Handler().postDelayed({
                    loadOfferings(attempt + 1)
                }, delays[attempt])
            } else {
                setLoading(false)
                ErrorReporter.logException(
                    "Purchases never configured in OnboardingViewModel",
                    Exception("PurchasesNotConfiguredError")
                )
            }
        }
    }

    /**
     * The first argument is the annual price and the second is the monthly price over a year, both
     * in micros. It returns the whole percent saved as text, or null if either is missing or zero.
     * For example, 30,000,000 against 60,000,000 gives 1 - 0.5 = 0.5, which becomes "50". An
     * annual price above twelve months of the monthly price gives a negative value, and the result
     * is clamped to the range -100 to 100.
     */
    private fun calculateSavings(annualMicros: Long?, monthlyPerYearMicros: Long?): String? {
        if (annualMicros == null || annualMicros == 0L) return null
        if (monthlyPerYearMicros == null || monthlyPerYearMicros == 0L) return null

        return try {
            val savedPercent = 1 - (annualMicros.toDouble() / monthlyPerYearMicros)
            // clamp to reasonable bounds
            (savedPercent * 100).toInt().coerceIn(-100, 100).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The listener runs right away if plans are already loaded, and otherwise on the next
     * successful load. Adding the same function instance twice has no effect, because the
     * listeners are kept in a set.
     */
    fun addListener(callback: () -> Unit) {
        callbacks.add(callback)
        if (plansState.value.isNotEmpty()) callback()
    }

    override fun onCleared() {
        super.onCleared()
        // Drops listeners so they are not held past this ViewModel. A retry already posted to a
        // Handler can still run after this point.
        callbacks.clear()
    }

    fun observeSubscription(callback: (Boolean) -> Unit) {
        revCatUtils.addCustomerInfoListener { hasActiveSub, custInfo ->
            invokeWithCustomerInfo(callback, hasActiveSub, custInfo)
        }
    }

    private fun invokeWithCustomerInfo(
        callback: (Boolean) -> Unit,
        hasActiveSub: Boolean,
        custInfo: CustomerInfo?
    ) {
        // A null CustomerInfo is reported as no active subscription, whatever the flag says.
        callback.invoke(if (custInfo == null) false else hasActiveSub)
    }

    fun getFreeTrialAvailable(): Boolean {
        return freeTrialAvailable.value
    }

    fun getPriceText(): String? {
        return priceText.value
    }

    fun getAnnualMonthlyPrice(): String? {
        return annualMonthlyPrice.value
    }

    fun getIntroPrice(): String? {
        return introPrice.value
    }

    fun setIntroPrice(value: String?) {
        introPrice.value = value
    }

    fun setAnnualPackage(pkg: Package?) {
        annualPackage.value = pkg
    }
    fun setAnnualMonthlyPrice(value: String?) {
        annualMonthlyPrice.value = value
    }
    fun setPriceText(value: String?) {
        priceText.value = value
    }

    fun getTrialDays(): Int {
        return trialDays.value
    }

    fun getDiscountOfferDuration(): Int {
        return discountOfferDuration.value
    }

    fun getYearlyPromo(): Boolean = yearlyPromo.value

    fun getPaywallVariant(): Int = paywallVariant.value
    fun setPaywallVariant(value: Int) {
        paywallVariant.value = value
    }

    fun setYearlyPromo(value: Boolean) {
        yearlyPromo.value = value
    }

    fun getPurchaseCompleted(): Boolean {
        return purchaseCompleted.value
    }

    fun getLastPurchaseResult(): BillingHelper.PurchaseResult? {
        return lastPurchaseResult
    }

    fun getDiscountCycles(): Int {
        return discountCycles.value
    }

    fun setDiscountCycles(value: Int) {
        discountCycles.value = value
    }

    fun getShowRestore(): Boolean = showRestore.value

    fun setShowRestore(value: Boolean) {
        showRestore.value = value
    }

    fun setPremium(value: Boolean) {
        premium.value = value
    }

    fun setPromoCount(value: Int) {
        promoCount.value = value
    }

    fun setTrialDays(value: Int) {
        trialDays.value = value
    }

    fun setDiscountOfferDuration(value: Int) {
        discountOfferDuration.value = value
    }

    fun setFreeTrialAvailable(value: Boolean) {
        freeTrialAvailable.value = value
    }

    fun getShowIntroOffer(): Boolean = showIntroOffer.value

    fun setShowIntroOffer(value: Boolean) {
        showIntroOffer.value = value
    }

    fun getPaywallEnabled(): Boolean {
        return paywallEnabled.value
    }

    fun setPaywallEnabled(value: Boolean) {
        paywallEnabled.value = value
    }

    fun getLoading(): Boolean {
        return loading.value
    }

    fun setLoading(value: Boolean) {
        loading.value = value
    }

    fun setPurchaseCompleted(value: Boolean) {
        purchaseCompleted.value = value
    }

    /** The source of a paywall that was asked for and not yet opened; MainActivity observes it. */
    val paywallRequest = MutableLiveData<String?>()

    /** Opens the paywall over the main screen (home's discount offer, settings). */
    fun showPaywall(source: String, fromOnboarding: Boolean) {
        paywallRequest.value = source
    }

    fun whenOffersLoaded(callback: () -> Unit) = addListener(callback)

    /** How long home's discount offer runs, in hours (the offering's discount offer duration). */
    fun getOfferDurationHours(): Int = getDiscountOfferDuration()

    /** How long after the onboarding home's discount offer starts, in minutes. */
    fun getOfferStartDelayMinutes(): Int = offerStartDelay.value

    fun isDiscountOfferEnabled(): Boolean = getShowIntroOffer()
}
