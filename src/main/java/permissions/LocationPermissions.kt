package permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Runtime-permission checks of the app: location, camera, microphone and any single permission. */
object LocationPermissions {

    /**
     * A null context gives false instead of throwing.
     */
    @JvmStatic
    fun hasPermission(context: Context?, permission: String): Boolean =
        context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Every permission must be granted; an empty array gives true.
     */
    @JvmStatic
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean =
        permissions.all { hasPermission(context, it) }

    @JvmStatic
    fun getLocationPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Either fine or coarse location is enough, so a coarse-only grant counts.
     */
    @JvmStatic
    fun hasLocationPermission(context: Context?): Boolean =
        getLocationPermissions().any { hasPermission(context, it) }

    @JvmStatic
    fun hasCameraPermission(context: Context?): Boolean = hasPermission(context, Manifest.permission.CAMERA)

    @JvmStatic
    fun hasMicPermission(context: Context?): Boolean = hasPermission(context, Manifest.permission.RECORD_AUDIO)
}
