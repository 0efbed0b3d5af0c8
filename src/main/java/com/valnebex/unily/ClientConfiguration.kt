/*
 * Carries a client's configuration between screens as a Parcelable. The whole object is written as
 * one JSON string and read back through the same Moshi adapter, so both sides share one format.
 */
package com.valnebex.unily

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** A client's configuration, parcelled as its JSON. */
data class ClientConfiguration(
    val url: String,
    val userAgent: String? = null,
    val statusBarSetting: Boolean? = null,
    val rotationAllowed: Boolean? = null,
    val serverMaintenanceMessage: String? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * flags are ignored, and the adapter is reached through the companion.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(json.toJson(this))

    companion object CREATOR : Parcelable.Creator<ClientConfiguration> {
        private val json = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ClientConfiguration::class.java)

        // A null string in the parcel, or JSON that decodes to null, throws here instead of giving
        // null.
        override fun createFromParcel(parcel: Parcel) = json.fromJson(parcel.readString()!!)!!

        override fun newArray(size: Int) = arrayOfNulls<ClientConfiguration>(size)
    }
}
