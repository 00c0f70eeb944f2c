package app.compat

import platform.ThrowableHandler

abstract class SdkAwareThrowableHandler : ThrowableHandler() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed is available from API 19.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private fun isSdkAtLeast(version: Int): Boolean {
        // An unknown SDK level counts as new enough, so the platform method is used.
        return SdkVersion.sdkInt == null || SdkVersion.sdkInt >= version
    }

    // Android SDK level read by reflection; null when it cannot be read
    private object SdkVersion {
        val sdkInt: Int?

        init {
            val version = try {
                val buildVersionClass = Class.forName("android.os.Build\$VERSION")
                buildVersionClass.getField("SDK_INT").get(null) as? Int
            } catch (t: Throwable) {
                null
            }
            // Non-positive values are treated as unreadable, the same as a failed reflection
            // lookup.
            sdkInt = if (version != null && version > 0) version else null
        }
    }
}
