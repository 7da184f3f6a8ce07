/*
 * Carries the details of one file (name, identifiers, type, hash, key bytes, audio length,
 * screenshot flag, uploader and upload time) and lets them travel inside an Android Parcel.
 * Instances are made through Builder, which supplies defaults for fields left unset, or rebuilt
 * from a Parcel by CREATOR; after that, plain setters change single fields. writeToParcel and the
 * Parcel constructor must handle the fields in the same order and with the same types, since a
 * Parcel holds no field names.
 */
package com.lanbetro.selrofen;

import android.os.Parcel;
import android.os.Parcelable;

public class FileParams implements Parcelable
{
    private String fileName;
    private String guid;
    private String domain;
    private String mimeType;
    private String encryptedFileHash;
    private byte[] decryptionKey;
    private long audioDuration;
    private boolean isScreenshot;
    private String uploadedByUser;
    private long uploadedTimestamp;

    /**
     * Copies each Builder field as is, so the key array is shared with the builder rather than
     * copied, and a domain never set on the builder stays null.
     */
    private FileParams(Builder builder)
    {
        fileName = builder.fileName;
        guid = builder.guid;
        domain = builder.domain;
        mimeType = builder.mimeType;
        encryptedFileHash = builder.encryptedFileHash;
        decryptionKey = builder.decryptionKey;
        audioDuration = builder.audioDuration;
        isScreenshot = builder.isScreenshot;
        uploadedByUser = builder.uploadedByUser;
        uploadedTimestamp = builder.uploadedTimestamp;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getEncryptedFileHash()
    {
        return encryptedFileHash;
    }

    public void setEncryptedFileHash(String encryptedFileHash)
    {
        this.encryptedFileHash = encryptedFileHash;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this object's key.
     */
    public byte[] getDecryptionKey()
    {
        return decryptionKey;
    }

    public void setDecryptionKey(byte[] decryptionKey)
    {
        this.decryptionKey = decryptionKey;
    }

    public long getAudioDuration()
    {
        return audioDuration;
    }

    public void setAudioDuration(long audioDuration)
    {
        this.audioDuration = audioDuration;
    }

    public boolean isScreenshot()
    {
        return isScreenshot;
    }

    public void setScreenshot(boolean screenshot)
    {
        isScreenshot = screenshot;
    }

    public String getUploadedByUser()
    {
        return uploadedByUser;
    }

    public void setUploadedByUser(String uploadedByUser)
    {
        this.uploadedByUser = uploadedByUser;
    }

    public long getUploadedTimestamp()
    {
        return uploadedTimestamp;
    }

    public void setUploadedTimestamp(long uploadedTimestamp)
    {
        this.uploadedTimestamp = uploadedTimestamp;
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order is the parcel layout: fileName, guid, domain, mimeType, hash, key,
        // duration, screenshot flag, uploader, timestamp; reordering or adding a field means
        // changing the Parcel constructor the same way.
        dest.writeString(fileName);
        dest.writeString(guid);
        dest.writeString(domain);
        dest.writeString(mimeType);
        dest.writeString(encryptedFileHash);
        dest.writeByteArray(decryptionKey);
        dest.writeLong(audioDuration);
        // The flag is stored as an int, 1 for true and 0 for false, and read back with any
        // non-zero value meaning true.
        dest.writeInt(isScreenshot ? 1 : 0);
        dest.writeString(uploadedByUser);
        dest.writeLong(uploadedTimestamp);
    }

    /**
     * Android rebuilds instances from a Parcel through this field, which must be public, static
     * and named CREATOR for the framework to find it.
     */
    public static final Parcelable.Creator<FileParams> CREATOR = new Parcelable.Creator<FileParams>() {
        @Override
        public FileParams createFromParcel(Parcel in)
        {
            return new FileParams(in);
        }

        @Override
        public FileParams[] newArray(int size)
        {
            // Only allocates the array; its entries start as null.
            return new FileParams[size];
        }
    };

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; a mismatch would shift
     * every later value into the wrong field.
     */
    private FileParams(Parcel in)
    {
        fileName = in.readString();
        guid = in.readString();
        domain = in.readString();
        mimeType = in.readString();
        encryptedFileHash = in.readString();
        // createByteArray is the read counterpart of writeByteArray and allocates a fresh array.
        decryptionKey = in.createByteArray();
        audioDuration = in.readLong();
        isScreenshot = in.readInt() != 0;
        uploadedByUser = in.readString();
        uploadedTimestamp = in.readLong();
    }

    /**
     * Each setter returns this so calls chain, and build can be called more than once, each time
     * making a new FileParams from the current values.
     */
    public static final class Builder
    {
        /**
         * Defaults are empty strings, an empty key array, zero and false, so fields left unset are
         * not null, apart from domain, which has no initializer and so stays null.
         */
        public String fileName = "";
        public String guid = "";
        private String domain;
        public String mimeType = "";
        public String encryptedFileHash = "";
        public byte[] decryptionKey = new byte[0];
        public long audioDuration = 0;
        public boolean isScreenshot = false;
        private String uploadedByUser = "";
        private long uploadedTimestamp = 0;

        public Builder()
        {
        }

        public Builder setFileName(String fileName)
        {
            this.fileName = fileName;
            return this;
        }

        public Builder setGuid(String guid)
        {
            this.guid = guid;
            return this;
        }

        public Builder setDomain(String domain)
        {
            this.domain = domain;
            return this;
        }

        public Builder setMimeType(String mimeType)
        {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setEncryptedFileHash(String encryptedFileHash)
        {
            this.encryptedFileHash = encryptedFileHash;
            return this;
        }

        public Builder setDecryptionKey(byte[] decryptionKey)
        {
            this.decryptionKey = decryptionKey;
            return this;
        }

        public Builder setAudioDuration(long duration)
        {
            this.audioDuration = duration;
            return this;
        }

        public Builder setIsScreenshot(boolean screenshot)
        {
            this.isScreenshot = screenshot;
            return this;
        }

        public Builder setUploadedByUser(String user)
        {
            this.uploadedByUser = user;
            return this;
        }

        public Builder setUploadedTimestamp(long timestamp)
        {
            this.uploadedTimestamp = timestamp;
            return this;
        }

        public FileParams build()
        {
            return new FileParams(this);
        }
    }
}
