package com.valnebex.unily

import android.os.Parcel
import android.os.Parcelable

/** A client's configuration: its site and how the web screen shows it. */
data class ClientConfiguration(
    val url: String,
    val userAgent: String? = null,
    val statusBarSetting: Boolean? = null,
    val rotationAllowed: Boolean? = null,
    val serverMaintenanceMessage: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(userAgent)
        parcel.writeValue(statusBarSetting)
        parcel.writeValue(rotationAllowed)
        parcel.writeString(serverMaintenanceMessage)
    }

    companion object CREATOR : Parcelable.Creator<ClientConfiguration> {
        override fun createFromParcel(parcel: Parcel) = ClientConfiguration(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readValue(null) as Boolean?,
            parcel.readValue(null) as Boolean?,
            parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<ClientConfiguration>(size)
    }
}
