package preferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept under [key] in [prefs]. Reads give [default] while the key is unset; writing
 * null removes the key.
 */
class PreferenceDelegate<T>(
    private val prefs: SharedPreferences,
    private val key: String,
    private val default: T?
) : ReadWriteProperty<Any?, T?> {

    /**
     * The cast is unchecked, so a stored type unlike T fails only where the value is used. Values
     * written through toString come back as String; for example, 1.5 as a Double is read back as
     * "1.5".
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        if (prefs.contains(key)) prefs.all[key] as T? else default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // This apply is Kotlin's scope function; the trailing apply() is Editor.apply, which
        // writes in the background.
        prefs.edit().apply {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }
}
