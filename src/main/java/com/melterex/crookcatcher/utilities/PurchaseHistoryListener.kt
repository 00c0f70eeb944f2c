package com.melterex.crookcatcher.utilities

import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the coroutine with the queried purchases, or with an empty list on failure.
 *
 * @param cont The coroutine continuation to resume with the list of purchases.
 */
class PurchaseHistoryListener(
    private val cont: CancellableContinuation<List<Purchase>>
) : PurchasesResponseListener {

    /**
     * Use one instance per query: resuming the same continuation a second time throws
     * IllegalStateException.
     */
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        // 0 is BillingResponseCode.OK, and only then is the returned list passed on.
        if (billingResult.responseCode == 0) {
            cont.resume(purchases)
        } else {
            // The caller gets an empty list rather than an exception, so failure is visible only
            // in this log.
            Log.e(
                decode(53, 65, 6302),
                decode(26, 53, 4321) + billingResult.debugMessage
            )
            // Resume with empty list on error
            cont.resume(emptyList())
        }
    }

    private companion object {
        private val STRINGS = shortArrayOf(
            9614, 9605, 9600, 9600, 9605, 9602, 9611, 9662, 9609, 9631, 9625, 9600, 9624, 4575,
            4570, 4573, 4556, 4551, 4558, 4572, 4554, 4572, 4579, 4550, 4572, 4571, 4263, 4224, 4232, 4237, 4228, 4229,
            4289, 4245, 4238, 4289, 4240, 4244, 4228, 4243, 4248, 4289, 4241, 4244, 4243, 4226, 4233, 4224, 4242, 4228,
            4242, 4315, 4289, 6364, 6391, 6386, 6386, 6391, 6384, 6393, 6347, 6378, 6391, 6386, 6381
        )

        // Each character is stored XOR-ed with the given key
        private fun decode(start: Int, end: Int, key: Int): String {
            // end is exclusive; each stored short is XOR-ed with key and narrowed to a Char.
            val chars = CharArray(end - start)
            for (index in 0 until end - start) {
                chars[index] = (STRINGS[start + index].toInt() xor key).toChar()
            }
            return String(chars)
        }
    }
}
