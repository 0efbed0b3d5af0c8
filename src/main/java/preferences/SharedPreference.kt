/*
 * Creates a delegated String property kept under key in the default shared preferences. Reads
 * return default when the key is absent or stored as null. Writes use apply, so they reach disk
 * asynchronously.
 */
package preferences

import android.content.Context
import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun Context.sharedPreference(key: String, default: String) = object : ReadWriteProperty<Any?, String> {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(this@sharedPreference)

    override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getString(key, default) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
        preferences.edit().putString(key, value).apply()
}
