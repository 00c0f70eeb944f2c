package com.melterex.crookcatcher.utilities

import androidx.preference.PreferenceManager

import android.content.Context
import androidx.core.content.edit

/**
 * One-time migration: when a stored count is positive and [BillingHelper] reports premium,
 * an extra flag is written. A done flag keeps it from running twice.
 */
abstract class TrialPrefsMigration {
    companion object {
        /**
         * Holds the preference file name and keys end to end; each decode call picks its slice and
         * key.
         */
        private val encodedStrings = shortArrayOf(
            4725, 4729, 4728, 4706, 4723, 4718, 4706, 7910, 7914, 7912, 7851, 7917, 7908, 7927,
            7921, 7904, 7906, 7851, 7910, 7927, 7914, 7914, 7918, 7910, 7908, 7921, 7910, 7917, 7904, 7927, 7898,
            7925, 7927, 7904, 7907, 7904, 7927, 7904, 7915, 7910, 7904, 7926, 9167, 9177, 9164, 9181, 9162, 9173,
            9177, 9162, 9171, 9191, 9173, 9169, 9183, 9162, 9177, 9164, 9169, 9175, 9174, 9191, 9180, 9175, 9174,
            9181, 1872, 1886, 1858, 1892, 1885, 1874, 1879, 1886, 1877, 1870, 1878, 1881, 1886, 1865, 6135, 6137,
            6117, 6083, 6136, 6133, 6127, 6141, 6142, 6128, 6137, 6083, 6123, 6141, 6120, 6137, 6126, 6129, 6141,
            6126, 6135
        )

        // Each string is stored XOR-ed with a key; start/end index into the array.
        private fun decode(start: Int, end: Int, key: Int): String {
            // The result length is end minus start; end below start makes a negative array size
            // and throws.
            val chars = CharArray(end - start)
            for (i in 0 until end - start) {
                chars[i] = (encodedStrings[start + i].toInt() xor key).toChar()
            }
            return String(chars)
        }

        fun migrate(context: Context) {
            // Mode 0 is the private mode for this preferences file.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val doneKey = decode(42, 66, 9144)
            // Guard against running more than once on the same device.
            if (prefs.getBoolean(doneKey, false)) return
            // A missing key reads as 0, so the extra flag is never written unless a positive count
            // was stored.
            val hasCount = prefs.getInt(decode(66, 80, 1851), 0) > 0
            val premium = BillingHelper.isPro(context)
            if (hasCount && premium) {
                // Written in its own edit before the done flag, so a stop between the two edits
                // leaves the migration to run again, which rewrites the same value.
                prefs.edit { putBoolean(decode(80, 101, 6044), true) }
            }
            // Set whether or not the condition held, so a device that is not premium at this
            // moment is never re-checked.
            prefs.edit { putBoolean(doneKey, true) }
        }
    }
}
