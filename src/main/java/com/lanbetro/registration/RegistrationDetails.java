/*
 * Holds string credentials and identifiers, seven mode flags and a numeric app version, and moves
 * them between Android components as a Parcelable. As with ProvisionUserDetails, instances are
 * made by the nested Builder or rebuilt from a Parcel via CREATOR. The Parcel constructor reads
 * the fields in exactly the order that writeToParcel writes them. Builder(details) copies an
 * existing instance so a changed copy can be built, while the outer setters mutate in place.
 */
package com.lanbetro.registration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper for the details required by Registration
 */
public class RegistrationDetails implements Parcelable {

    /**
     * Strings default to empty, but the setters accept null and a parcelled null reads back as
     * null.
     */
    private String username = "";
    private String password = "";
    private String newPassword = "";
    private String transactionID = "";
    private String challenge = "";
    private String atoCode = "";
    /**
     * Seven independent flags. Nothing in this class checks combinations of them, so any mix can
     * be set.
     */
    private boolean isNewUser = false;
    private boolean isSync = false;
    private boolean isOnPrem = false;
    private boolean isReKey = false;
    private boolean isChangePassword = false;
    private boolean isTerminateAccount = false;
    private boolean useDebugTag = false;
    /**
     * Stored as a long and parcelled with writeLong and readLong, so the full 64-bit range
     * survives the round trip; the default is 0.
     */
    private long appVersion = 0;

    /**
     * Reads six strings, then seven ints for the flags, then one long. This must stay in step with
     * writeToParcel, or every later field is misread.
     */
    public RegistrationDetails(Parcel parcel) {
        username = parcel.readString();
        password = parcel.readString();
        newPassword = parcel.readString();
        transactionID = parcel.readString();
        challenge = parcel.readString();
        atoCode = parcel.readString();
        // Any int other than 1 reads back as false.
        isNewUser = (parcel.readInt() == 1);
        isSync = (parcel.readInt() == 1);
        isOnPrem = (parcel.readInt() == 1);
        isReKey = (parcel.readInt() == 1);
        isChangePassword = (parcel.readInt() == 1);
        isTerminateAccount = (parcel.readInt() == 1);
        useDebugTag = (parcel.readInt() == 1);
        appVersion = parcel.readLong();
    }

    /**
     * Copies all fourteen fields from the builder. Adding a field means updating this constructor,
     * the builder's fields, copy constructor and setter, and both parcel methods at the same
     * position.
     */
    public RegistrationDetails(Builder builder) {
        username = builder.username;
        password = builder.password;
        newPassword = builder.newPassword;
        transactionID = builder.transactionID;
        challenge = builder.challenge;
        atoCode = builder.atoCode;
        isNewUser = builder.isNewUser;
        isSync = builder.isSync;
        isOnPrem = builder.isOnPrem;
        isReKey = builder.isReKey;
        isChangePassword = builder.isChangePassword;
        isTerminateAccount = builder.isTerminateAccount;
        useDebugTag = builder.useDebugTag;
        appVersion = builder.appVersion;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Outer setters mutate this instance in place; use the Builder(details) constructor to derive
     * a changed copy instead.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getAtoCode() {
        return atoCode;
    }

    public void setAtoCode(String atoCode) {
        this.atoCode = atoCode;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public boolean isOnPrem() {
        return isOnPrem;
    }

    public void setOnPrem(boolean onPrem) {
        isOnPrem = onPrem;
    }

    public boolean isReKey() {
        return isReKey;
    }

    public void setReKey(boolean reKey) {
        isReKey = reKey;
    }

    public boolean isChangePassword() {
        return isChangePassword;
    }

    public void setChangePassword(boolean changePassword) {
        isChangePassword = changePassword;
    }

    public boolean isTerminateAccount() {
        return isTerminateAccount;
    }

    public void setTerminateAccount(boolean terminateAccount) {
        isTerminateAccount = terminateAccount;
    }

    public boolean useDebugTag() {
        return useDebugTag;
    }

    public void setUseDebugTag(boolean useDebugTag) {
        this.useDebugTag = useDebugTag;
    }

    public long getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Required by Android's Parcelable contract; createFromParcel delegates to the Parcel
     * constructor above.
     */
    public static final Creator<RegistrationDetails> CREATOR = new Creator<RegistrationDetails>() {
        @Override
        public RegistrationDetails createFromParcel(Parcel in) {
            return new RegistrationDetails(in);
        }

        @Override
        public RegistrationDetails[] newArray(int size) {
            return new RegistrationDetails[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here defines the parcel layout and must match the Parcel constructor.
        parcel.writeString(username);
        parcel.writeString(password);
        parcel.writeString(newPassword);
        parcel.writeString(transactionID);
        parcel.writeString(challenge);
        parcel.writeString(atoCode);
        parcel.writeInt(isNewUser ? 1 : 0);
        parcel.writeInt(isSync ? 1 : 0);
        parcel.writeInt(isOnPrem ? 1 : 0);
        parcel.writeInt(isReKey ? 1 : 0);
        parcel.writeInt(isChangePassword ? 1 : 0);
        parcel.writeInt(isTerminateAccount ? 1 : 0);
        parcel.writeInt(useDebugTag ? 1 : 0);
        // Written last, so readLong must also be the last read.
        parcel.writeLong(appVersion);
    }

    /**
     * Class to initialize instances of {@code RegistrationDetails}.
     */
    public static class Builder {
        /**
         * Same defaults as the outer fields, so an untouched builder builds an instance holding
         * the default values.
         */
        private String username = "";
        private String password = "";
        private String newPassword = "";
        private String transactionID = "";
        private String challenge = "";
        private String atoCode = "";
        private boolean isNewUser = false;
        private boolean isSync = false;
        private boolean isOnPrem = false;
        private boolean isReKey = false;
        private boolean isChangePassword = false;
        private boolean isTerminateAccount = false;
        private boolean useDebugTag = false;
        private long appVersion = 0;

        public Builder() {
            // Default constructor
        }

        /**
         * Copies through the getters, so a caller can adjust a few values and build a new instance
         * without changing details.
         */
        public Builder(RegistrationDetails details) {
            username = details.getUsername();
            password = details.getPassword();
            newPassword = details.getNewPassword();
            transactionID = details.getTransactionID();
            challenge = details.getChallenge();
            atoCode = details.getAtoCode();
            isNewUser = details.isNewUser();
            isSync = details.isSync();
            isOnPrem = details.isOnPrem();
            isReKey = details.isReKey();
            isChangePassword = details.isChangePassword();
            isTerminateAccount = details.isTerminateAccount();
            useDebugTag = details.useDebugTag();
            appVersion = details.getAppVersion();
        }

        /**
         * Every builder setter returns this for chaining, e.g. new
         * Builder().setUsername(name).setNewUser(true).build().
         */
        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setNewPassword(String password) {
            this.newPassword = password;
            return this;
        }

        public Builder setTransactionID(String transactionID) {
            this.transactionID = transactionID;
            return this;
        }

        public Builder setChallenge(String challenge) {
            this.challenge = challenge;
            return this;
        }

        public Builder setAtoCode(String atoCode) {
            this.atoCode = atoCode;
            return this;
        }

        public Builder setNewUser(boolean newUser) {
            isNewUser = newUser;
            return this;
        }

        public Builder setSync(boolean sync) {
            isSync = sync;
            return this;
        }

        public Builder setOnPrem(boolean onPrem) {
            isOnPrem = onPrem;
            return this;
        }

        public Builder setReKey(boolean reKey) {
            isReKey = reKey;
            return this;
        }

        public Builder setChangePassword(boolean changePassword) {
            isChangePassword = changePassword;
            return this;
        }

        public Builder setTerminateAccount(boolean terminateAccount) {
            isTerminateAccount = terminateAccount;
            return this;
        }

        public Builder useDebugTag(boolean useDebugTag) {
            this.useDebugTag = useDebugTag;
            return this;
        }

        /**
         * Takes a long, so an int version widens with no loss.
         */
        public Builder setAppVersion(long version) {
            this.appVersion = version;
            return this;
        }

        /**
         * Each call builds a new instance from the current values, so the builder can be reused.
         */
        public RegistrationDetails build() {
            return new RegistrationDetails(this);
        }
    }
}
