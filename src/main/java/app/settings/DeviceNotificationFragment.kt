package app.settings

import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.InstanceHolder

/** The notification of a new capture: on/off, and hidden on the lock screen. */
class DeviceNotificationFragment : SubScreenFragment(R.xml.config_notification_device) {
    /**
     * The screen itself is only its xml; the companion just serves a digest part.
     */
    companion object {
        /** The second part of the expected signing-certificate digest (see SignatureVerifier). */
        @JvmStatic
        fun hashPartTwo(): String = InstanceHolder.digestPart(1)
    }
}
