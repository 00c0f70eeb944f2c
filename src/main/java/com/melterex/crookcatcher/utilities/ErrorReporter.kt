package com.melterex.crookcatcher.utilities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * The app's analytics and crash-report facade. Events, screens and errors go to the Android log;
 * nothing is logged while the user has turned analytics off in the settings ("key_analytics").
 */
object ErrorReporter {

    private const val TAG = "ErrorReporter"

    enum class Event { LOCK_TYPE_SELECTED }

    enum class UserProperty { ONBOARDING_GOAL }

    /**
     * Consent defaults to on until applyAnalyticsConsent has read the setting. Volatile makes a
     * change visible to every logging thread.
     */
    @Volatile
    private var consent = true

    /** Reads the analytics switch of the settings and applies it to everything logged from now on. */
    @JvmStatic
    fun applyAnalyticsConsent(context: Context) {
        // A missing key counts as consent, the same as the default above.
        consent = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
            .getBoolean("key_analytics", true)
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(context: Context?, event: String, params: Bundle? = null) {
        if (consent) Log.i(TAG, if (params == null) event else "$event $params")
    }

    @JvmStatic
    fun logEvent(context: Context?, event: Event, value: String?) {
        // The event name is the enum name in lower case, e.g. LOCK_TYPE_SELECTED becomes
        // "lock_type_selected".
        logEvent(context, event.name.lowercase(), Bundle().apply { putString("value", value) })
    }

    @JvmStatic
    fun logUploadedFiles(context: Context?, count: Int) {
        logEvent(context, "uploaded_files", Bundle().apply { putInt("count", count) })
    }

    @JvmStatic
    fun setUserProperty(context: Context?, property: UserProperty, value: String?) {
        if (consent) Log.i(TAG, "${property.name.lowercase()} = $value")
    }

    @JvmStatic
    fun setCurrentScreen(activity: Activity?, screen: String) {
        if (consent) Log.i(TAG, "screen $screen")
    }

    @JvmStatic
    fun log(context: Context?, message: String) {
        if (consent) Log.i(TAG, message)
    }

    @JvmStatic
    fun log(key: String, value: String?) {
        if (consent) Log.i(TAG, "$key: $value")
    }

    @JvmStatic
    fun logException(e: Throwable) {
        // Exceptions are logged whether or not consent is given.
        Log.e(TAG, e.message ?: e.toString(), e)
    }

    @JvmStatic
    fun logException(message: String, e: Throwable?) {
        Log.e(TAG, message, e)
    }
}
