package com.melterex.crookcatcher

import androidx.preference.PreferenceManager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.BillingHelper
import com.melterex.crookcatcher.utilities.ErrorReporter
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getOfferingsWith
import checks.DeviceChecks

class WelcomeTo3Activity : AppCompatActivity() {

    private var attempts = 0

    /**
     * Runs again from a posted callback while Purchases is not configured yet. attempts is never
     * reset, so across all calls there are at most two retries, one second apart, before the
     * failure is reported.
     */
    fun loadOfferings() {
        if (Purchases.isConfigured) {
            Purchases.sharedInstance.getOfferingsWith(
                onError = { error ->
                    // An error occurred fetching offerings
                    if (error.code == PurchasesErrorCode.NetworkError) {
                        // Network errors are left unhandled here
                    } else {
                        // Network errors skip this branch, so the free-Pro notice appears only for
                        // other fetch errors on devices where billing is unsupported.
                        if (BillingHelper.isBillingUnsupported(this)) {
                            // The country code may be null. When it has no entry in the name map,
                            // the raw code is shown instead.
                            val countryCode = resources?.configuration?.locale?.country

                            val country =
                                BillingHelper.getCountryNames().get(countryCode) ?: countryCode

                            requireViewById<TextView>(R.id.pro_features_free_notice).apply {
                                text =
                                    getString(R.string.ps_pro_is_now_free_where_billing_is_unsupported, country)
                                visibility = View.VISIBLE
                            }
                        }
                    }
                },
                onSuccess = { offerings ->
                    // Offerings successfully downloaded
                    try {
                        // Any exception while reading the package or checking ownership is caught
                        // below, and the original-price notice keeps its layout visibility.
                        offerings.current?.getPackage(decodeWelcomeStrings(84, 109, 5594))
                            ?.let { premiumPackage ->
                                val previousOwner =
                                    DeviceChecks.isPreviousOwner(this).let {
                                        // A previous owner who is already Pro does not get the
                                        // original-price notice.
                                        if (it)
                                            !BillingHelper.isPro(this)
                                        else
                                            false
                                    }

                                requireViewById<TextView>(R.id.upgrade_at_original_price_notice).visibility =
                                    if (previousOwner) View.VISIBLE else View.GONE
                            }
                    } catch (e: Exception) {
                        // Failures here are ignored
                    }
                }
            )
        } else {
            // The counter is incremented before the check. The third unconfigured call reports
            // instead of retrying.
            attempts++

            if (attempts < 3)
                Handler(Looper.getMainLooper()).postDelayed({
                    loadOfferings()
                }, 1000)
            else
                ErrorReporter.logException(Exception(decodeWelcomeStrings(109, 155, 6270)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_to_3_0)

        ErrorReporter.setCurrentScreen(this, decodeWelcomeStrings(155, 174, 25184))

        requireViewById<View>(R.id.button).setOnClickListener {
            // This flag is written before leaving, so it is already stored when the next screen
            // starts.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(decodeWelcomeStrings(35, 70, 6813), true).apply()

            val intent = Intent(this, AppUtils.getMainActivityClass(this))
            // Clearing the task removes this welcome screen from the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // The notice is hidden before offerings load, so only the error path above can show it.
        requireViewById<TextView>(R.id.pro_features_free_notice).visibility = View.GONE

        loadOfferings()
    }

    companion object {
        private val encodedWelcomeStrings = shortArrayOf(2114, 2126, 2124, 2063, 2121, 2112, 2131, 2133, 2116, 2118, 2063, 2114, 2131, 2126, 2126, 2122, 2114, 2112, 2133, 2114, 2121, 2116, 2131, 2174, 2129, 2131, 2116, 2119, 2116, 2131, 2116, 2127, 2114, 2116, 2130, 6902, 6904, 6884, 6850, 6905, 6898, 6850, 6899, 6898, 6889, 6850, 6894, 6901, 6898, 6890, 6850, 6890, 6904, 6897, 6910, 6898, 6896, 6904, 6850, 6889, 6898, 6850, 6830, 6850, 6905, 6900, 6908, 6897, 6898, 6906, 3270, 3281, 3281, 3276, 3281, 8099, 8106, 8106, 8105, 8126, 8101, 8098, 8107, 8127, 5546, 5567, 5544, 5559, 5563, 5556, 5567, 5556, 5550, 5509, 5551, 5546, 5565, 5544, 5563, 5566, 5567, 5509, 5544, 5567, 5566, 5551, 5561, 5567, 5566, 6190, 6155, 6156, 6173, 6166, 6175, 6157, 6171, 6157, 6238, 6160, 6161, 6154, 6238, 6173, 6161, 6160, 6168, 6167, 6169, 6155, 6156, 6171, 6170, 6238, 6167, 6160, 6238, 6185, 6171, 6162, 6173, 6161, 6163, 6171, 6186, 6161, 6221, 6207, 6173, 6154, 6167, 6152, 6167, 6154, 6151, 25143, 25093, 25100, 25091, 25103, 25101, 25093, 25140, 25103, 25171, 25121, 25091, 25108, 25097, 25110, 25097, 25108, 25113, 25152)

        /** Whether the user has already left this screen through its button, which stores the flag. */
        @JvmStatic
        fun wasShown(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(decodeWelcomeStrings(35, 70, 6813), false)

        /**
         * Decodes the range [start, end) of the table by XOR-ing each entry with key. The range
         * must lie inside the table. If end is less than start, the negative array size throws.
         */
        private fun decodeWelcomeStrings(start: Int, end: Int, key: Int): String {
            val numChars = end - start
            val chars = CharArray(numChars)
            for (i in 0 until numChars) {
                chars[i] = (encodedWelcomeStrings[start + i].toInt() xor key).toChar()
            }
            return String(chars)
        }
    }
}
