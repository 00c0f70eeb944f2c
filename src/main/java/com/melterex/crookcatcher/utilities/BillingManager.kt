package com.melterex.crookcatcher.utilities

import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Manages billing operations including purchase verification.
 */
class BillingManager {

    /**
     * True from the moment checkPurchases starts a billing run until that run reaches a branch
     * that clears it. While it is true, further checkPurchases calls return without connecting.
     */
    private var checking = false

    /**
     * Also called from the coroutine running on Dispatchers.Default, not only from the main
     * thread.
     */
    fun setChecking(checking: Boolean) {
        this.checking = checking
    }

    /**
     * Checks the user's purchases if premium is enabled and no check is already running,
     * and updates the app state accordingly.
     */
    fun checkPurchases(activity: MainActivity) {
        // Unless this stored flag is set, no billing connection is ever opened.
        val active = activity.getSharedPrefs().getBoolean(decode(MANAGER_STRINGS, 73, 95, 8935), false)

        if (!active) return // User doesn't even have premium in theory

        if (checking) {
            Log.v(decode(MANAGER_STRINGS, 95, 107, 5602), decode(MANAGER_STRINGS, 107, 142, 6361))
            return // Don't restart a new billing check
        }

        // Set checking to true
        checking = true

        // The flag is set before connecting, so a second call made while setup is still pending is
        // already rejected.
        connectBilling(activity)
    }

    /**
     * Each call builds a fresh BillingClient and coroutine scope. The recheck loop calls this
     * again rather than reusing the earlier client, which each run closes with endConnection.
     */
    private fun connectBilling(activity: MainActivity) {
        // SupervisorJob keeps a failed child from cancelling the scope. Work launched here runs on
        // Dispatchers.Default, not the main thread.
        val scope = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.Dispatchers.Default
                    + kotlinx.coroutines.SupervisorJob()
        )

        // Set up the billing client
        val billingClient = BillingClient.newBuilder(activity)
            .setListener { billingResult, _ ->
                Log.i(
                    decode(MANAGER_STRINGS, 49, 61, 308),
                    decode(MANAGER_STRINGS, 23, 49, 7234) + billingResult.responseCode
                )
            }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

        // Connect to the billing service
        billingClient.startConnection(object : BillingClientStateListener {
            // Clears the flag so that a later checkPurchases can open a new connection after the
            // service drops.
            override fun onBillingServiceDisconnected() {
                setChecking(false)
            }

            override fun onBillingSetupFinished(
                billingResult: BillingResult
            ) {
                // 0 is BillingResponseCode.OK. Any other code ends the run after it is shown,
                // logged and reported.
                if (billingResult.responseCode != 0) {
                    Log.e(decode(SETUP_STRINGS, 13, 25, 18749), decode(SETUP_STRINGS, 25, 81, 19056))

                    // Goes through runOnUiThread so the toast is shown from the main thread.
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            R.string.failed_to_connect_to_google_play,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    ErrorReporter.log(
                        decode(SETUP_STRINGS, 81, 93, 23925),
                        billingResult.responseCode.toString()
                    )
                    ErrorReporter.log(
                        decode(SETUP_STRINGS, 113, 125, 20188),
                        billingResult.debugMessage
                    )
                    ErrorReporter.logException(
                        decode(SETUP_STRINGS, 145, 203, 20997),
                        Exception(decode(SETUP_STRINGS, 125, 145, 22248))
                    )

                    // Set checking to false
                    setChecking(false)
                    // Returning here skips the purchase query entirely.
                    return
                }

                // Handling runs in the background scope, so the main thread is not blocked while
                // both queries complete.
                scope.launch {
                    // Query all purchases
                    val purchases = fetchAllPurchases(billingClient)
                    val purchasesList = purchases.filter { purchase -> purchase.purchaseState == 2 }

                    // Handle the result
                    val orderPref = decode(CHECK_STRINGS, 47, 77, 27404)
                    val tag = decode(CHECK_STRINGS, 77, 89, 26687)

                    // This branch leaves checking true when it schedules a recheck; every other
                    // branch clears it.
                    if (purchasesList.isNotEmpty()) {
                        Log.v(tag, purchasesList.size.toString() + decode(CHECK_STRINGS, 89, 115, 25636))

                        // Takes the first product id of the first kept purchase. Any further
                        // purchases only show up in the logged count.
                        val orderId = purchasesList.first().products[0]
                        Log.v(tag, decode(CHECK_STRINGS, 115, 152, 31048) + orderId)

                        if (orderId != decode(CHECK_STRINGS, 152, 156, 28537)) {
                            // Write the premium order ID to SharedPrefs
                            activity.getSharedPrefs().edit()
                                .putString(orderPref, orderId)
                                .apply()

                            // Call the upgraded function
                            val helper = activity.getBillingHelper()
                            // With a null helper the flags are not updated, but the id is still
                            // stored and the recheck is still scheduled.
                            helper?.setUpgraded(true)
                            helper?.setDowngraded(false)

                            // Negative if the device clock is behind the purchase time, which
                            // falls into the shortest interval.
                            val timeSince = System.currentTimeMillis() - purchasesList
                                .first().purchaseTime
                            Log.v(tag, decode(CHECK_STRINGS, 156, 176, 25084) + timeSince)

                            // Recheck sooner while the purchase is recent
                            val interval = when {
                                // For example, a purchase 2 minutes old (120000 ms) is rechecked
                                // after 30000 ms. Once it is 30 minutes old the interval settles
                                // at 300000 ms.
                                timeSince < 60000L -> 10000L
                                timeSince < 300000L -> 30000L
                                timeSince < 1800000L -> 60000L
                                else -> 300000L
                            }
                            // Posted to the main looper, so the next connectBilling starts on the
                            // main thread while checking is still true. Polling repeats until a
                            // run takes a branch that clears it.
                            Handler(activity.mainLooper).postDelayed({
                                // A finishing or destroyed activity stops the loop here.
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    connectBilling(activity)
                                }
                            }, interval)
                        } else {
                            // Set checking to false
                            setChecking(false)
                        }
                    } else {
                        // No matching purchases found
                        Log.v(tag, decode(CHECK_STRINGS, 176, 202, 26276))

                        // A null id means no earlier run stored one in these preferences.
                        val orderId = activity.getSharedPrefs().getString(orderPref, null)

                        // The stored id and the boolean are cleared before the comparison below,
                        // on both the restore and the downgrade path.
                        if (orderId != null) {
                            Log.v(tag, decode(CHECK_STRINGS, 202, 230, 27085) + orderId)

                            // Remove the order id
                            activity.getSharedPrefs().edit()
                                .putString(orderPref, null)
                                .putBoolean(decode(CHECK_STRINGS, 230, 252, 31930), false)
                                .apply()

                            // Previous order ID found
                            Log.v(tag, decode(CHECK_STRINGS, 252, 267, 27577) + purchases)

                            // Matches against all returned purchases, not the filtered list, so a
                            // purchase in any state counts.
                            if (purchases.any { it.products[0] == orderId }) {
                                Log.v(
                                    tag,
                                    orderId + decode(CHECK_STRINGS, 267, 301, 24227)
                                )
                                // If getBillingHelper returns null, nothing is restored but the
                                // run still ends normally.
                                val paymentAccount =
                                    activity.getBillingHelper()
                                paymentAccount?.restoreOrder(activity)

                                // Set checking to false
                                setChecking(false)

                                // End the connection
                                billingClient.endConnection()

                                // Returning here skips the endConnection at the end of the block,
                                // which this path has already called.
                                return@launch
                            }

                            Log.v(
                                tag,
                                orderId + decode(CHECK_STRINGS, 301, 331, 29624)
                            )

                            // Order no longer present: downgrade
                            val helper = activity.getBillingHelper()
                            // Reached only when an id had been stored but no returned purchase
                            // carries it as its first product.
                            helper?.setDowngraded(true)
                            helper?.setUpgraded(false)

                            // Set checking to false
                            setChecking(false)
                        } else {
                            // No stored id and no kept purchase, so both flags are reset to false.
                            Log.v(tag, decode(CHECK_STRINGS, 331, 357, 24523))
                            val helper = activity.getBillingHelper()
                            helper?.setDowngraded(false)
                            helper?.setUpgraded(false)

                            // Set checking to false
                            setChecking(false)
                        }
                    }

                    // End the connection
                    billingClient.endConnection()
                }
            }
        })
    }

    companion object {
        private val MANAGER_STRINGS = shortArrayOf(
            1186, 1205, 1193, 1196, 1188, 1256, 1262, 1262, 1262, 1257, 9086, 9077, 9072, 9072,
            9077, 9074, 9083, 9038, 9081, 9071, 9065, 9072, 9064, 7186, 7223, 7216, 7201, 7210, 7203, 7217, 7207, 7217,
            7191, 7218, 7206, 7203, 7222, 7207, 7206, 7182, 7211, 7217, 7222, 7207, 7212, 7207, 7216, 7288, 7266, 374,
            349, 344, 344, 349, 346, 339, 353, 320, 349, 344, 327, 504, 500, 508, 507, 468, 502, 481, 508, 483, 508,
            481, 492, 8844, 8834, 8862, 8888, 8846, 8852, 8888, 8855, 8838, 8862, 8842, 8834, 8841, 8851, 8888, 8855,
            8834, 8841, 8835, 8846, 8841, 8832, 5536, 5515, 5518, 5518, 5515, 5516, 5509, 5559, 5526, 5515, 5518, 5521,
            6296, 6325, 6315, 6332, 6328, 6333, 6304, 6393, 6324, 6326, 6327, 6320, 6317, 6326, 6315, 6320, 6327, 6334,
            6393, 6313, 6332, 6327, 6333, 6320, 6327, 6334, 6393, 6313, 6316, 6315, 6330, 6321, 6328, 6314, 6332
        )

        private val SETUP_STRINGS = shortArrayOf(
            30823, 30828, 30825, 30825, 30828, 30827, 30818, 30807, 30816, 30838, 30832,
            30825, 30833, 18815, 18772, 18769, 18769, 18772, 18771, 18778, 18792, 18761, 18772, 18769, 18766,
            18975, 18974, 18994, 18969, 18972, 18972, 18969, 18974, 18967, 18979, 18965, 18948, 18949, 18944,
            18998, 18969, 18974, 18969, 18947, 18968, 18965, 18964, 19018, 19024, 18966, 18961, 18969, 18972,
            18965, 18964, 19024, 18948, 18975, 19024, 18963, 18975, 18974, 18974, 18965, 18963, 18948, 19024,
            18948, 18975, 19024, 18999, 18975, 18975, 18967, 18972, 18965, 19024, 18976, 18972, 18961, 18953,
            23815, 23824, 23814, 23813, 23834, 23835, 23814, 23824, 23862, 23834, 23825, 23824, 22488, 22490,
            22475, 22523, 22490, 22493, 22474, 22488, 22514, 22490, 22476, 22476, 22494, 22488, 22490, 22423,
            22417, 22417, 22417, 22422, 20152, 20153, 20158, 20137, 20155, 20113, 20153, 20143, 20143, 20157,
            20155, 20153, 22186, 22145, 22148, 22148, 22145, 22150, 22159, 22216, 22171, 22157, 22172, 22173,
            22168, 22216, 22158, 22153, 22145, 22148, 22157, 22156, 21059, 21092, 21100, 21097, 21088, 21089,
            21029, 21105, 21098, 21029, 21094, 21098, 21099, 21099, 21088, 21094, 21105, 21029, 21105, 21098,
            21029, 21090, 21098, 21098, 21090, 21097, 21088, 21029, 21091, 21098, 21111, 21029, 21094, 21101,
            21088, 21094, 21102, 21100, 21099, 21090, 21029, 21109, 21088, 21099, 21089, 21100, 21099, 21090,
            21029, 21109, 21104, 21111, 21094, 21101, 21092, 21110, 21088, 21110
        )

        private val QUERY_STRINGS = shortArrayOf(
            758, 756, 761, 761, 693, 737, 762, 693, 690, 743, 752, 742, 736, 760, 752, 690, 693,
            759, 752, 755, 762, 743, 752, 693, 690, 764, 763, 739, 762, 766, 752, 690, 693, 738, 764, 737, 765, 693,
            758, 762, 743, 762, 736, 737, 764, 763, 752, 4118, 4113, 4126, 4111, 4111, 3323, 3308, 3312, 3317, 3325,
            3249, 3255, 3255, 3255, 3248, 6985, 6991, 7000, 6985
        )

        private val CHECK_STRINGS = shortArrayOf(
            30545, 30547, 30558, 30558, 30482, 30534, 30557, 30482, 30485, 30528, 30551, 30529,
            30535, 30559, 30551, 30485, 30482, 30544, 30551, 30548, 30557, 30528, 30551, 30482, 30485, 30555, 30556,
            30532, 30557, 30553, 30551, 30485, 30482, 30533, 30555, 30534, 30554, 30482, 30545, 30557, 30528, 30557,
            30535, 30534, 30555, 30556, 30551, 27495, 27497, 27509, 27475, 27516, 27497, 27490, 27496, 27493, 27490,
            27499, 27475, 27516, 27501, 27509, 27489, 27497, 27490, 27512, 27475, 27516, 27518, 27491, 27496, 27513,
            27503, 27512, 27475, 27493, 27496, 26749, 26710, 26707, 26707, 26710, 26705, 26712, 26730, 26699, 26710,
            26707, 26700, 25604, 25684, 25665, 25674, 25664, 25677, 25674, 25667, 25604, 25684, 25681, 25686, 25671,
            25676, 25669, 25687, 25665, 25612, 25687, 25613, 25604, 25666, 25675, 25681, 25674, 25664, 31000, 31021,
            31014, 31020, 31009, 31014, 31023, 31080, 31032, 31037, 31034, 31019, 31008, 31017, 31035, 31021, 31080,
            31022, 31015, 31037, 31014, 31020, 31090, 31080, 31032, 31034, 31015, 31020, 31037, 31019, 31036, 31080,
            31009, 31020, 31080, 31093, 31080, 28439, 28428, 28437, 28437, 24968, 24981, 24977, 24985, 25007, 24981,
            24978, 24991, 24985, 25004, 24969, 24974, 24991, 24980, 24989, 24975, 24985, 25052, 25025, 25052, 26346,
            26315, 26244, 26324, 26305, 26314, 26304, 26317, 26314, 26307, 26244, 26324, 26321, 26326, 26311, 26316,
            26309, 26327, 26305, 26327, 26244, 26306, 26315, 26321, 26314, 26304, 27037, 27071, 27048, 27067, 27044,
            27042, 27064, 27070, 27041, 27060, 27117, 27069, 27048, 27043, 27049, 27044, 27043, 27050, 27117, 27044,
            27065, 27048, 27040, 27117, 27066, 27052, 27070, 27117, 31953, 31967, 31939, 31973, 31955, 31945, 31973,
            31946, 31963, 31939, 31959, 31967, 31956, 31950, 31973, 31946, 31967, 31956, 31966, 31955, 31956, 31965,
            27640, 27605, 27605, 27545, 27593, 27596, 27595, 27610, 27601, 27608, 27594, 27612, 27594, 27523, 27545,
            24195, 24266, 24272, 24195, 24269, 24268, 24276, 24195, 24268, 24276, 24269, 24262, 24263, 24195, 24206,
            24195, 24275, 24258, 24282, 24270, 24262, 24269, 24279, 24195, 24272, 24278, 24256, 24256, 24262, 24272,
            24272, 24261, 24278, 24271, 29592, 29649, 29643, 29592, 29654, 29655, 29644, 29592, 29655, 29647, 29654,
            29661, 29660, 29592, 29589, 29592, 29640, 29657, 29633, 29653, 29661, 29654, 29644, 29592, 29662, 29657,
            29649, 29652, 29661, 29660, 24453, 24484, 24555, 24507, 24505, 24494, 24509, 24482, 24484, 24510, 24504,
            24487, 24498, 24555, 24507, 24494, 24485, 24495, 24482, 24485, 24492, 24555, 24482, 24511, 24494, 24486
        )

        // Each character is stored XOR-ed with the given key
        private fun decode(data: ShortArray, start: Int, end: Int, key: Int): String {
            // end is exclusive, so decode(data, 13, 25, key) yields 12 characters. toChar keeps
            // the low 16 bits of each XOR result.
            val chars = CharArray(end - start)
            for (index in 0 until end - start) {
                chars[index] = (data[start + index].toInt() xor key).toChar()
            }
            return String(chars)
        }

        /**
         * The two product types are queried one after the other and the results concatenated,
         * first type first.
         */
        private suspend fun fetchAllPurchases(
            billingClient: BillingClient
        ): List<Purchase> {
            val firstParams = QueryPurchasesParams.newBuilder()
                .setProductType(decode(QUERY_STRINGS, 47, 52, 4223))
                .build()
            val secondParams = QueryPurchasesParams.newBuilder()
                .setProductType(decode(QUERY_STRINGS, 62, 66, 6970))
                .build()

            // A failed query resumes with an empty list, so a failure here looks the same as
            // having no purchases of that type.
            val firstPurchases = queryPurchasesAsync(billingClient, firstParams)
            val secondPurchases = queryPurchasesAsync(billingClient, secondParams)

            return firstPurchases + secondPurchases
        }

        private suspend fun queryPurchasesAsync(
            billingClient: BillingClient,
            params: QueryPurchasesParams
        ): List<Purchase> = suspendCancellableCoroutine { cont ->
            val listener = PurchaseHistoryListener(cont)
            // Suspends until the listener resumes it. Cancelling the coroutine does not stop the
            // query itself.
            billingClient.queryPurchasesAsync(params, listener)
        }
    }
}
