/*
 * An immutable value holder for one device record. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them: appID, deviceID, platform, description, the
 * suspended flag and lastLoginTime. Android rebuilds instances on the receiving side through
 * CREATOR, which calls that constructor.
 */
package com.lanbetro.selrofen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the account's devices as the server lists it (see SelfDevice). Parcelable so it can travel
 * in an intent to the suspend service.
 */
public class SelrofenDevice implements Parcelable
{
    private final String appID;
    private final String deviceID;
    private final String platform;
    private final String description;
    private final boolean suspended;
    private final long lastLoginTime;

    public SelrofenDevice(String appID, String deviceID, String platform, String description,
                          boolean isSuspended, long lastLoginTime)
    {
        this.appID = appID;
        this.deviceID = deviceID;
        this.platform = platform;
        this.description = description;
        this.suspended = isSuspended;
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * Parcel has no field names, so changing the read order, or adding a field on one side only,
     * shifts every later value.
     */
    protected SelrofenDevice(Parcel in)
    {
        appID = in.readString();
        deviceID = in.readString();
        platform = in.readString();
        description = in.readString();
        // The flag travels as one byte; writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        suspended = in.readByte() != 0;
        lastLoginTime = in.readLong();
    }

    public String getAppID()
    {
        return appID;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    /**
     * Same value as getDeviceID(); both return deviceID.
     */
    public String getDevID()
    {
        return deviceID;
    }

    public String getPlatform()
    {
        return platform;
    }

    /** The device type shown to the user: its platform. */
    public String getType()
    {
        return platform;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    public long getLastLoginTime()
    {
        return lastLoginTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(appID);
        dest.writeString(deviceID);
        dest.writeString(platform);
        dest.writeString(description);
        dest.writeByte((byte) (suspended ? 1 : 0));
        dest.writeLong(lastLoginTime);
    }

    @Override
    public int describeContents()
    {
        // 0 because the parcel carries only strings and numbers, with no file descriptors.
        return 0;
    }

    /**
     * Android's Parcelable contract requires a static CREATOR field; newArray lets the platform
     * build typed arrays of devices.
     */
    public static final Creator<SelrofenDevice> CREATOR = new Creator<SelrofenDevice>()
    {
        @Override
        public SelrofenDevice createFromParcel(Parcel in)
        {
            return new SelrofenDevice(in);
        }

        @Override
        public SelrofenDevice[] newArray(int size)
        {
            return new SelrofenDevice[size];
        }
    };
}
