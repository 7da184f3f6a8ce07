/*
 * Holds the outcome of a file import and implements Parcelable so it can be passed between Android
 * components.
 */
package com.selrofen.files

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class FileImportResult(
    val success:Boolean,
    val importedUri: Uri,
    val guid: String = "",
    val fileName: String = "",
    val mimeType: String? = "",
    val fileSize: Long = 0,
    val sizeTooLarge: Boolean = false
): Parcelable {
    /**
     * Reads fields in exactly the order that writeToParcel writes them, so changing either order
     * corrupts every result. A null mimeType comes back as an empty string, and a null Uri fails
     * at the !! assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are stored as a single byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeParcelable(importedUri, flags)
        parcel.writeString(guid)
        parcel.writeString(fileName)
        parcel.writeString(mimeType)
        parcel.writeLong(fileSize)
        parcel.writeByte(if (sizeTooLarge) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator through the static CREATOR field, which is why the companion
     * object carries that name.
     */
    companion object CREATOR : Parcelable.Creator<FileImportResult> {
        override fun createFromParcel(parcel: Parcel): FileImportResult {
            return FileImportResult(parcel)
        }

        override fun newArray(size: Int): Array<FileImportResult?> {
            return arrayOfNulls(size)
        }
    }
}
