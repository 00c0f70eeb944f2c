package com.melterex.crookcatcher.utilities

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.widget.Toast
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.receivers.AdminReceiver

abstract class DeviceAdminHelper {
    companion object {
        /**
         * Holds several encoded strings end to end; each decode call picks its own slice and key.
         */
        private val encodedStrings = shortArrayOf(
            1614, 1602, 1603, 1625, 1608, 1621, 1625, 7235, 7234, 7249, 7246, 7236, 7234, 7288,
            7255, 7240, 7243, 7246, 7236, 7262, 771, 792, 769, 769, 845, 782, 780, 771, 771, 770, 793, 845, 783,
            776, 845, 782, 780, 798, 793, 845, 793, 770, 845, 771, 770, 771, 832, 771, 792, 769, 769, 845, 793, 788,
            797, 776, 845, 780, 771, 777, 799, 770, 772, 777, 835, 780, 797, 797, 835, 780, 777, 768, 772, 771, 835,
            809, 776, 795, 772, 782, 776, 829, 770, 769, 772, 782, 788, 800, 780, 771, 780, 778, 776, 799, 6791,
            6790, 6805, 6794, 6784, 6790, 6844, 6803, 6796, 6799, 6794, 6784, 6810, 658, 649, 656, 656, 732, 671,
            669, 658, 658, 659, 648, 732, 670, 665, 732, 671, 669, 655, 648, 732, 648, 659, 732, 658, 659, 658, 721,
            658, 649, 656, 656, 732, 648, 645, 652, 665, 732, 669, 658, 664, 654, 659, 661, 664, 722, 669, 652, 652,
            722, 669, 664, 657, 661, 658, 722, 696, 665, 650, 661, 671, 665, 684, 659, 656, 661, 671, 645, 689, 669,
            658, 669, 667, 665, 654, 8388, 8395, 8385, 8407, 8394, 8396, 8385, 8331, 8388, 8405, 8405, 8331, 8388,
            8390, 8401, 8396, 8394, 8395, 8331, 8420, 8417, 8417, 8442, 8417, 8416, 8435, 8428, 8422, 8416, 8442,
            8420, 8417, 8424, 8428, 8427, 4526, 4513, 4523, 4541, 4512, 4518, 4523, 4577, 4526, 4543, 4543, 4577,
            4522, 4535, 4539, 4541, 4526, 4577, 4491, 4490, 4505, 4486, 4492, 4490, 4496, 4494, 4491, 4482, 4486,
            4481, 4099, 4108, 4102, 4112, 4109, 4107, 4102, 4172, 4099, 4114, 4114, 4172, 4103, 4122, 4118, 4112,
            4099, 4172, 4131, 4134, 4134, 4157, 4135, 4154, 4146, 4142, 4131, 4140, 4131, 4150, 4139, 4141, 4140,
            8097, 8126, 8102, 8116, 8099, 1537, 1562, 1539, 1539, 1615, 1548, 1550, 1537, 1537, 1536, 1563, 1615,
            1549, 1546, 1615, 1548, 1550, 1564, 1563, 1615, 1563, 1536, 1615, 1537, 1536, 1537, 1602, 1537, 1562,
            1539, 1539, 1615, 1563, 1558, 1567, 1546, 1615, 1550, 1537, 1547, 1565, 1536, 1542, 1547, 1601, 1536,
            1564, 1601, 1599, 1536, 1560, 1546, 1565, 1570, 1550, 1537, 1550, 1544, 1546, 1565, 9390, 9407, 9378,
            9378, 9382, 9390, 9388, 9401, 9390, 9381, 9384, 9407, 9463, 9402, 9388, 9382, 9384, 9377, 9378, 9390,
            9382, 6363, 6374, 6397, 6395, 6382, 6378, 6391, 6385, 6384, 6334, 6377, 6390, 6395, 6384, 6334, 6378,
            6379, 6380, 6384, 6391, 6384, 6393, 6334, 6385, 6384, 6334, 6381, 6397, 6380, 6395, 6395, 6384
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

        /**
         * Reports whether AdminReceiver is currently an active device admin; lockScreen needs this
         * to succeed.
         */
        fun isAdminActive(context: Context): Boolean {
            val devicePolicyManager =
                context.getSystemService(decode(7, 20, 7207)) as DevicePolicyManager
            return devicePolicyManager.isAdminActive(
                ComponentName(
                    context, AdminReceiver::class.java
                )
            )
        }

        /**
         * A null activity makes this a no-op with no feedback to the caller.
         */
        fun requestAdmin(activity: Activity?) {
            if (activity != null) {
                val componentName = ComponentName(
                    activity.baseContext, AdminReceiver::class.java
                )
                // The component extra names which admin receiver the system screen should
                // activate, and the second extra supplies the explanation text from resources.
                val intent = Intent(decode(181, 216, 8357)).apply {
                    putExtra(decode(216, 246, 4559), componentName)
                    putExtra(
                        decode(246, 279, 4194),
                        activity.getString(R.string.admin_enable_explanation)
                    )
                }
                activity.startActivity(intent)
            }
        }

        /**
         * A null activity does nothing; without active admin rights lockNow throws
         * SecurityException, which is turned into a toast instead of a crash.
         */
        fun lockScreen(activity: Activity?) {
            activity?.let {
                val devicePolicyManager =
                    it.getSystemService(decode(94, 107, 6883)) as DevicePolicyManager
                try {
                    devicePolicyManager.lockNow()
                } catch (ex: SecurityException) {
                    Toast.makeText(
                        activity,
                        R.string.admin_permission_required,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        fun wakeScreen(activity: Activity?) {
            activity?.let {
                try {
                    // Any failure here, including from acquire or release, is logged and swallowed
                    // so the caller continues.
                    val pm = it.getSystemService(decode(279, 284, 8145)) as PowerManager
                    val wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        decode(344, 365, 9421)
                    )
                    // The timeout caps the hold at one second, but the lock is released right
                    // after, so it serves only to trigger the wake.
                    wl.acquire(1000)
                    wl.release()
                } catch (ex: Exception) {
                    ErrorReporter.logException(decode(365, 397, 6302), ex)
                    ex.printStackTrace()
                }
            }
        }
    }
}
