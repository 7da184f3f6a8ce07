/*
 * Describes password rules, defaulting to at least eight characters and no per-class counts. The
 * class is Parcelable so it can pass between Android components, and writeToParcel and Creator
 * must keep the same field order.
 */
package com.selrofen.registration.model

import android.os.Parcel
import android.os.Parcelable

data class PasswordRequirements(
    val regex: String = "^.{8,}$",
    val minLength: Int = 8,
    val uppercase: Int = 0,
    val lowercase: Int = 0,
    val numbers: Int = 0,
    val symbols: Int = 0
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(regex)
        parcel.writeInt(minLength)
        parcel.writeInt(uppercase)
        parcel.writeInt(lowercase)
        parcel.writeInt(numbers)
        parcel.writeInt(symbols)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<PasswordRequirements> {
        /**
         * Reads fields in exactly the order writeToParcel writes them; the !! throws if the regex
         * read back is null.
         */
        override fun createFromParcel(parcel: Parcel): PasswordRequirements {
            return PasswordRequirements(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<PasswordRequirements?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PasswordRequirements> = Creator()
    }
}
