/*
 * Carries SSO migration values through an Android Parcel: writeToParcel writes three strings and
 * then an int flag, and CREATOR reads them back in that same order.
 */
package com.selrofen.registration.model

import android.os.Parcel
import android.os.Parcelable

class SSOMigrationData(val companyID: String?, val keyData: String?, val recoveryData: String?, val showRecoveryKey: Boolean) : Parcelable{

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(companyID)
        parcel.writeString(keyData)
        parcel.writeString(recoveryData)
        // The boolean is stored as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if(showRecoveryKey)1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<SSOMigrationData> {
        override fun createFromParcel(source: Parcel): SSOMigrationData {
                // Kotlin evaluates arguments left to right, so the reads line up with the write
                // order.
                return SSOMigrationData(source.readString(), source.readString(), source.readString(), source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<SSOMigrationData?> {
            return arrayOfNulls(size)
        }
    }
}
