package com.melterex.crookcatcher.utilities

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Runs once per enqueued request, and only its notification and log call carry any side effect.
 */
class TrialReminderWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        NotificationHelper.notifyFreeTrialReminder(applicationContext)
        ErrorReporter.log(applicationContext, decodeWorker(19, 38, 671))
        // Returns success unconditionally, so WorkManager never retries this reminder.
        return Result.success()
    }

    companion object {
        /**
         * Holds several encoded strings end to end; each decode call picks its own slice and key,
         * and a wrong range yields garbage text rather than an error.
         */
        private val workerStrings = shortArrayOf(
            641, 653, 652, 662, 647, 666, 662, 705, 729, 708, 733, 723, 708, 742, 727, 708, 727,
            731, 709, 715, 749, 758, 766, 755, 717, 762, 754, 758, 753, 763, 762, 749, 719, 752, 748, 747, 762, 763,
            11467, 11469, 11483, 11483, 11485, 11467, 11467, 11408, 11414, 11414, 11414, 11409
        )

        private val schedulerStrings = shortArrayOf(
            396, 384, 385, 411, 394, 407, 411, 3040, 3046, 3069, 3061, 3064, 3019, 3046, 3057,
            3065, 3069, 3066, 3056, 3057, 3046, 959, 921, 898, 906, 903, 953, 910, 902, 898, 901, 911, 910, 921,
            956, 900, 921, 896, 910, 921, 3692, 3658, 3665, 3673, 3668, 3608, 3658, 3677, 3669, 3665, 3670, 3676,
            3677, 3658, 3608, 3675, 3673, 3670, 3675, 3677, 3668, 3668, 3677, 3676, 8488, 8462, 8469, 8477, 8464,
            8494, 8473, 8465, 8469, 8466, 8472, 8473, 8462, 8511, 8477, 8466, 8479, 8473, 8464, 8473, 8472, 7990,
            7994, 7995, 7969, 7984, 7981, 7969, 71, 97, 122, 114, 127, 65, 118, 126, 122, 125, 119, 118, 97, 85,
            114, 127, 127, 113, 114, 112, 120, 87, 118, 127, 114, 106, 1704, 1678, 1685, 1693, 1680, 1710, 1689,
            1681, 1685, 1682, 1688, 1689, 1678, 1707, 1683, 1678, 1687, 1689, 1678, 9580, 9546, 9553, 9561, 9556,
            9496, 9558, 9559, 9548, 9553, 9566, 9553, 9563, 9561, 9548, 9553, 9559, 9558, 9496, 9558, 9559, 9548,
            9496, 9547, 9563, 9552, 9565, 9564, 9549, 9556, 9565, 9564, 9496, 9493, 9496, 9564, 9565, 9556, 9561,
            9537, 9496, 9551, 9561, 9547, 9496, 9558, 9565, 9567, 9561, 9548, 9553, 9550, 9565, 5094, 5056, 5083,
            5075, 5086, 5088, 5079, 5087, 5083, 5084, 5078, 5079, 5056, 5107, 5072, 5085, 5056, 5062, 5079, 5078,
            5101, 5116, 5079, 5077, 5075, 5062, 5083, 5060, 5079, 5110, 5079, 5086, 5075, 5067, 2211, 2213, 2238,
            2230, 2235, 2184, 2213, 2226, 2234, 2238, 2233, 2227, 2226, 2213, 2195, 2211, 2216, 2213, 2212, 2229,
            2220, 2213, 2212, 2272, 2228, 2226, 2217, 2209, 2220, 2272, 2226, 2213, 2221, 2217, 2222, 2212, 2213,
            2226, 2272, 2222, 2223, 2228, 2217, 2214, 2217, 2211, 2209, 2228, 2217, 2223, 2222, 2272, 2217, 2222,
            2272, 2293, 2272, 2212, 2209, 2233, 2227, 3509, 3475, 3464, 3456, 3469, 3507, 3460, 3468, 3464, 3471,
            3461, 3460, 3475, 3506, 3458, 3465, 3460, 3461, 3476, 3469, 3460, 3461
        )

        // Each string is stored XOR-ed with a key; start/end index into the array.
        private fun decodeWorker(start: Int, end: Int, key: Int): String {
            // The result length is end minus start; end below start makes a negative array size
            // and throws.
            val chars = CharArray(end - start)
            for (i in 0 until end - start) {
                chars[i] = (workerStrings[start + i].toInt() xor key).toChar()
            }
            return String(chars)
        }

        /**
         * Decodes the same way as decodeWorker but reads from schedulerStrings.
         */
        private fun decodeScheduler(start: Int, end: Int, key: Int): String {
            val chars = CharArray(end - start)
            for (i in 0 until end - start) {
                chars[i] = (schedulerStrings[start + i].toInt() xor key).toChar()
            }
            return String(chars)
        }

        /**
         * Schedules the reminder worker for 2 days before the trial ends.
         * When [trialEnd] truncates to 0 as an Int, a fixed delay of 5 days is used instead.
         * If the delay is negative, nothing is scheduled.
         *
         * @param trialEnd Unix timestamp (ms) for when the trial expires.
         */
        fun scheduleReminder(context: Context, trialEnd: Long) {
            // Example: a trial ending 5 days from now gives a delay of 3 days (259,200,000 ms); a
            // trial ending within 2 days gives a negative delay.
            var reminderDelayMs = trialEnd - System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2L)
            // Compares only the low 32 bits of trialEnd, so any timestamp whose low half is zero
            // also counts, not only 0.
            val isFirstCycle = trialEnd.toInt() == 0

            if (isFirstCycle) {
                // Overrides the computed delay, so the negative-delay check below never fires on
                // this path.
                reminderDelayMs = TimeUnit.DAYS.toMillis(5L)
                ErrorReporter.log(context, decodeScheduler(92, 118, 19))
            }

            val tag = decodeScheduler(118, 137, 1788)
            // A reminder time already in the past is skipped rather than shown at once.
            if (reminderDelayMs < 0) {
                Log.w(tag, decodeScheduler(137, 190, 9528))
                ErrorReporter.log(context, decodeScheduler(190, 224, 5042))
                return
            }

            // Each call enqueues a new request without replacing earlier ones, so repeated calls
            // can stack several pending reminders under the same tag.
            val request = OneTimeWorkRequest.Builder(TrialReminderWorker::class.java)
                .setInitialDelay(reminderDelayMs, TimeUnit.MILLISECONDS)
                .addTag(decodeScheduler(224, 238, 2263))
                .build()

            WorkManager.getInstance(context).enqueue(request)
            Log.v(tag, decodeScheduler(238, 285, 2240))
            ErrorReporter.log(context, decodeScheduler(285, 307, 3553))
        }

        /**
         * Cancels any pending trial reminder work.
         */
        fun cancel(context: Context) {
            // Cancels by tag, so it removes every request that scheduleReminder added, provided
            // both decode to the same tag.
            WorkManager.getInstance(context).cancelAllWorkByTag(decodeScheduler(7, 21, 2964))
            Log.v(decodeScheduler(21, 40, 1003), decodeScheduler(40, 64, 3640))
            ErrorReporter.log(context, decodeScheduler(64, 85, 8572))
        }
    }
}
