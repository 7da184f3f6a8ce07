/*
 * Holds the description of a file attachment, built from protobuf file metadata and passed between
 * Android components as a Parcelable. Secondary constructors fill only the media fields their
 * proto part supplies and leave the rest at 0 or false. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them, and equals and hashCode treat the key by content so
 * copies of the same bytes match.
 */
package com.selrofen.enterprise.messages.model

import android.os.Parcel
import android.os.Parcelable
import com.selrofen.proto.MessageProto

data class AttachmentMetaData(val guid: String = "", var name: String = "", var mimeType: String = "", var fileHash: String = "", var size: Long = 0, var key: ByteArray = ByteArray(0), var width: Long = 0, var height: Long = 0, var audioDuration: Long = 0, var isScreenshot: Boolean = false, var domain: String? = null) : Parcelable {

    /**
     * Plain file metadata: width, height and audioDuration stay 0 and isScreenshot stays false.
     */
    constructor(metaData: MessageProto.MessageBody.File.Metadata) : this(metaData.guid, metaData.name, metaData.mimetype, metaData.fileHash, metaData.size, metaData.key.toByteArray(), 0,0,0,false, metaData.domain)
    /**
     * isScreenshot reflects whether the image metadata carries screenshot metadata at all, not any
     * value inside it.
     */
    constructor(metaData: MessageProto.MessageBody.File.Metadata, imageMeta: MessageProto.MessageBody.File.ImageMeta) : this(metaData.guid, metaData.name, metaData.mimetype, metaData.fileHash, metaData.size, metaData.key.toByteArray(), imageMeta.width ,imageMeta.height ,0, imageMeta.hasScreenshotMeta(), metaData.domain)
    constructor(metaData: MessageProto.MessageBody.File.Metadata, audioMeta: MessageProto.MessageBody.File.AudioMeta) : this(metaData.guid, metaData.name, metaData.mimetype, metaData.fileHash, metaData.size, metaData.key.toByteArray(), 0, 0, audioMeta.duration, false, metaData.domain)

    /**
     * Reads in the same order writeToParcel writes; the four leading strings are required and a
     * null there throws, while domain may be null. The key length is read first so the array can
     * be sized before readByteArray fills it.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            ByteArray(parcel.readInt()).apply { parcel.readByteArray(this) },
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt() == 1,
            parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(guid)
        dest.writeString(name)
        dest.writeString(mimeType)
        dest.writeString(fileHash)
        dest.writeLong(size)
        // The length goes ahead of the bytes so the parcel constructor can allocate the key array
        // before reading it.
        dest.writeInt(key.size)
        dest.writeByteArray(key)
        dest.writeLong(width)
        dest.writeLong(height)
        dest.writeLong(audioDuration)
        // Booleans travel as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(if(isScreenshot) 1 else 0)
        dest.writeString(domain)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is AttachmentMetaData) {
          return false
        }

        when {
          guid != other.guid -> return false
          name != other.name -> return false
          mimeType != other.mimeType -> return false
          fileHash != other.fileHash -> return false
          size != other.size -> return false
          // Keys are compared by content because ByteArray equality is by identity, so two
          // instances holding separate copies of the same bytes are equal.
          key.contentEquals(other.key).not() -> return false
          width != other.width -> return false
          height != other.height -> return false
          audioDuration != other.audioDuration -> return false
          isScreenshot != other.isScreenshot -> return false
          domain != other.domain -> return false
          else -> return true
        }
    }

    override fun hashCode(): Int {
        var result = guid.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + fileHash.hashCode()
        result = 31 * result + size.hashCode()
        // contentHashCode keeps the hash consistent with the content-based key check in equals.
        result = 31 * result + key.contentHashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + audioDuration.hashCode()
        result = 31 * result + isScreenshot.hashCode()
        result = 31 * result + (domain?.hashCode() ?: 0)
        return result
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object {
      /**
       * JvmField exposes CREATOR as a static field, which the Android Parcelable mechanism looks
       * up by that name.
       */
      @JvmField
      val CREATOR: Parcelable.Creator<AttachmentMetaData> = object : Parcelable.Creator<AttachmentMetaData> {
        override fun createFromParcel(source: Parcel): AttachmentMetaData {
          return AttachmentMetaData(source)
        }

        override fun newArray(size: Int): Array<AttachmentMetaData?> {
          return arrayOfNulls(size)
        }
      }
    }
}
