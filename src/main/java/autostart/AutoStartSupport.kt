package autostart

import android.content.Context
import android.os.Build

/**
 * Whether the phone's maker adds an auto-start switch that stops the app from being woken in the
 * background until the user allows it (AppUtils.openManufacturerAutoStart opens that screen).
 */
object AutoStartSupport {

    private val MANUFACTURERS = setOf("xiaomi", "oppo", "vivo", "letv", "honor", "huawei", "asus", "oneplus", "realme")

    /**
     * The maker name is lowercased first, so "Xiaomi" and "XIAOMI" both match the lowercase set.
     */
    fun isSupported(context: Context): Boolean = Build.MANUFACTURER.lowercase() in MANUFACTURERS
}
