/*
 * Gathers what the configuration request needs. RequestHeaders turns the app id, the stored client
 * code and the device model into headers. CertificatePins reads pins from a system property.
 * ConfigDefaults fills the fields the server leaves null, SettingsStore keeps the result and other
 * settings in SharedPreferences, and ClientConfigurationApi is the Retrofit call that fetches it.
 */
package com.valnebex.unily

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.squareup.moshi.Moshi
import io.reactivex.rxjava3.core.Single
import okhttp3.CertificatePinner
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path
import java.security.Security

/** The configuration server's host[:port], the system property "unily.apiHost". */
fun apiHost(): String = System.getProperty("unily.apiHost", "localhost:8443")

interface ClientCodeStore {
    var clientCode: String
}

class AppIdentity(val clientCodeStore: ClientCodeStore, val appId: String)

class DeviceInfo(context: Context) {
    val model: String = Build.MODEL
}

class RequestHeaders(private val appIdentity: AppIdentity, private val deviceInfo: DeviceInfo) {
    /**
     * The client code is read on each call, so headers built after a new code is stored carry the
     * new code.
     */
    fun headers() = mapOf(
        "X-App-Id" to appIdentity.appId,
        "X-Client-Code" to appIdentity.clientCodeStore.clientCode,
        "X-Device-Model" to deviceInfo.model
    )
}

/** Pins from the system property "unily.pins": "host=sha256/…;…", none by default. */
class CertificatePins {
    fun create(): CertificatePinner = CertificatePinner.Builder().apply {
        // Entries without "=" are dropped, so "a.com=sha256/X;junk" gives one pin, for host a.com.
        // The default empty string splits into one empty entry that is filtered out, which leaves
        // the pinner with no pins.
        System.getProperty("unily.pins", "").split(";").filter { "=" in it }.forEach {
            add(it.substringBefore("="), it.substringAfter("="))
        }
    }.build()
}

object EncryptionSupport {
    /**
     * True when a security provider named AndroidKeyStore is registered in this process.
     */
    fun isSupported() = Security.getProvider("AndroidKeyStore") != null
}

/** Values that a configuration takes where the server's answer leaves them out. */
object ConfigDefaults {
    const val USER_AGENT = "Unily Android"

    /**
     * Only null fields are replaced: a server rotationAllowed of false stays false, and null
     * becomes true.
     */
    fun complete(configuration: ClientConfiguration) = configuration.copy(
        userAgent = configuration.userAgent ?: USER_AGENT,
        statusBarSetting = configuration.statusBarSetting ?: false,
        rotationAllowed = configuration.rotationAllowed ?: true
    )
}

class SettingsStore(private val preferences: SharedPreferences, moshi: Moshi) {
    private val adapter = moshi.adapter(ClientConfiguration::class.java)

    var clientConfiguration: ClientConfiguration?
        get() = preferences.getString("client_configuration", null)?.let(adapter::fromJson)
        set(value) = preferences.edit().putString("client_configuration", value?.let(adapter::toJson)).apply()

    var pushToken: String?
        get() = preferences.getString("push_token", null)
        set(value) = preferences.edit().putString("push_token", value).apply()

    var notificationsEnabled: Boolean
        get() = preferences.getBoolean("notifications_enabled", true)
        set(value) = preferences.edit().putBoolean("notifications_enabled", value).apply()
}

/** The configuration server's API, below "https://" + apiHost() + "/api/". */
interface ClientConfigurationApi {
    @GET("configuration/{clientCode}")
    fun configuration(
        @Path("clientCode") clientCode: String,
        @HeaderMap headers: Map<String, String>
    ): Single<ClientConfiguration>
}
