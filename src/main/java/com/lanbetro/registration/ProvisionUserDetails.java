/*
 * Carries the state of a multi-step account provisioning flow, a current step plus string and flag
 * fields, between Android components by implementing Parcelable. Instances come either from the
 * nested Builder, whose fields mirror the outer class one for one, or from a Parcel through
 * CREATOR. CREATOR reads the fields back in the same order that writeToParcel writes them. The
 * Builder(details) constructor copies an existing instance so a caller can change a few fields and
 * build a new one, while the plain setters change an instance in place.
 */
package com.lanbetro.registration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper of user data required for provisioning
 */
public class ProvisionUserDetails implements Parcelable {

    /**
     * Step codes for currentStep. The flow steps run from 0 to 7, and FINISHED is -1, which is
     * also the default value of currentStep, so a freshly built instance reads as finished unless
     * a step is set.
     */
    public static final int PROVISION_STEP_ON_PREM = 0;
    public static final int PROVISION_STEP_INVITE = 1;
    public static final int PROVISION_STEP_EMAIL_CONFIRM = 2;
    public static final int PROVISION_STEP_PHONE = 3;
    public static final int PROVISION_STEP_PHONE_CONFIRM = 4;
    public static final int PROVISION_STEP_PHONE_VALIDATE = 5;
    public static final int PROVISION_STEP_FORGOT_PASSWORD_EMAIL = 6;
    public static final int PROVISION_STEP_FORGOT_PASSWORD_EMAIL_CONFIRM = 7;
    public static final int PROVISION_STEP_FINISHED = -1;

    /**
     * Strings default to empty rather than null. However, the setters and builder setters accept
     * null, and a null written to a Parcel reads back as null, so callers cannot assume these
     * fields are non-null.
     */
    private int currentStep = -1;
    private String inviteCode = "";
    private String transactionId = "";
    private String challenge = "";
    private String registrationToken = "";
    private String salt = "";
    private String username = "";
    private String email = "";
    private String phoneNumber = "";
    private String phoneConfirmation = "";
    private String initialPassword = "";
    private String accountRecoveryData = "";
    private boolean isForgotPassword = false;
    private boolean needsUpdatedPassword = false;
    private boolean isSSO = false;

    /**
     * Reads must follow writeToParcel exactly: one int for the step, eleven strings, then three
     * ints for the flags. Reordering a field, or adding one on only one side, shifts every later
     * value.
     */
    public ProvisionUserDetails(Parcel parcel) {
        currentStep = parcel.readInt();
        inviteCode = parcel.readString();
        transactionId = parcel.readString();
        challenge = parcel.readString();
        registrationToken = parcel.readString();
        salt = parcel.readString();
        username = parcel.readString();
        email = parcel.readString();
        phoneNumber = parcel.readString();
        phoneConfirmation = parcel.readString();
        initialPassword = parcel.readString();
        accountRecoveryData = parcel.readString();
        // Flags travel as ints, and any value other than 1 reads back as false.
        isForgotPassword = (parcel.readInt() == 1);
        needsUpdatedPassword = (parcel.readInt() == 1);
        isSSO = (parcel.readInt() == 1);
    }

    /**
     * Copies every field from the builder. A new field must be added here, in the builder's
     * fields, setter and copy constructor, and at the same position in both parcel methods.
     */
    public ProvisionUserDetails(Builder builder) {
        currentStep = builder.currentStep;
        inviteCode = builder.inviteCode;
        transactionId = builder.transactionId;
        challenge = builder.challenge;
        registrationToken = builder.registrationToken;
        salt = builder.salt;
        username = builder.username;
        email = builder.email;
        phoneNumber = builder.phoneNumber;
        phoneConfirmation = builder.phoneConfirmation;
        initialPassword = builder.initialPassword;
        accountRecoveryData = builder.accountRecoveryData;
        isForgotPassword = builder.isForgotPassword;
        needsUpdatedPassword = builder.needsUpdatedPassword;
        isSSO = builder.isSSO;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Takes any int; nothing here checks it against the step constants above.
     */
    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneConfirmation() {
        return phoneConfirmation;
    }

    public void setPhoneConfirmation(String phoneConfirmation) {
        this.phoneConfirmation = phoneConfirmation;
    }

    public String getInitialPassword() {
        return initialPassword;
    }

    public void setInitialPassword(String initialPassword) {
        this.initialPassword = initialPassword;
    }

    public String getAccountRecoveryData() {
        return accountRecoveryData;
    }

    public void setAccountRecoveryData(String accountRecoveryData) {
        this.accountRecoveryData = accountRecoveryData;
    }

    public boolean isForgotPassword() {
        return isForgotPassword;
    }

    public void setIsForgotPassword(boolean isForgotPassword) {
        this.isForgotPassword = isForgotPassword;
    }

    public boolean needsUpdatedPassword() {
        return needsUpdatedPassword;
    }

    public void setNeedsUpdatedPassword(boolean needsUpdatedPassword) {
        this.needsUpdatedPassword = needsUpdatedPassword;
    }

    public boolean isSSO() {
        return isSSO;
    }

    public void setSSO(boolean SSO) {
        isSSO = SSO;
    }

    /**
     * Android's Parcelable contract requires this public static final field. It rebuilds an
     * instance through the Parcel constructor and sizes arrays when typed arrays are unparcelled.
     */
    public static final Creator<ProvisionUserDetails> CREATOR = new Creator<ProvisionUserDetails>() {
        @Override
        public ProvisionUserDetails createFromParcel(Parcel in) {
            return new ProvisionUserDetails(in);
        }

        @Override
        public ProvisionUserDetails[] newArray(int size) {
            return new ProvisionUserDetails[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the parcelled fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order defines the parcel layout and must match the Parcel constructor field
        // for field.
        parcel.writeInt(currentStep);
        parcel.writeString(inviteCode);
        parcel.writeString(transactionId);
        parcel.writeString(challenge);
        parcel.writeString(registrationToken);
        parcel.writeString(salt);
        parcel.writeString(username);
        parcel.writeString(email);
        parcel.writeString(phoneNumber);
        parcel.writeString(phoneConfirmation);
        parcel.writeString(initialPassword);
        parcel.writeString(accountRecoveryData);
        // Booleans are written as 1 or 0 because the reading side compares against 1.
        parcel.writeInt(isForgotPassword ? 1 : 0);
        parcel.writeInt(needsUpdatedPassword ? 1 : 0);
        parcel.writeInt(isSSO ? 1 : 0);
    }

    /**
     * Class for creating instances of {@code ProvisionUserDetails}.
     */
    public static class Builder {
        /**
         * Defaults match the outer class's field defaults, so build() on an untouched builder
         * gives the same values as a default instance, with currentStep at -1.
         */
        private int currentStep = -1;
        private String inviteCode = "";
        private String transactionId = "";
        private String challenge = "";
        private String registrationToken = "";
        private String salt = "";
        private String username = "";
        private String email = "";
        private String phoneNumber = "";
        private String phoneConfirmation = "";
        private String initialPassword = "";
        private String accountRecoveryData = "";
        private boolean isForgotPassword = false;
        private boolean needsUpdatedPassword = false;

        private boolean isSSO = false;

        /**
         * Starts from the defaults declared on the fields above.
         */
        public Builder() {
            // Default constructor
        }

        /**
         * Sets the builder to have the same values as the supplied {@code ProvisionUserDetails}.
         *
         * @param details An existing set of provisioning details.
         */
        public Builder(ProvisionUserDetails details) {
            // Reads through the public getters, so the copy reflects any changes made with the
            // outer setters before this call. After that, the builder's fields change
            // independently of details.
            currentStep = details.getCurrentStep();
            inviteCode = details.getInviteCode();
            transactionId = details.getTransactionId();
            challenge = details.getChallenge();
            registrationToken = details.getRegistrationToken();
            salt = details.getSalt();
            username = details.getUsername();
            email = details.getEmail();
            phoneNumber = details.getPhoneNumber();
            phoneConfirmation = details.getPhoneConfirmation();
            initialPassword = details.getInitialPassword();
            accountRecoveryData = details.getAccountRecoveryData();
            isForgotPassword = details.isForgotPassword();
            needsUpdatedPassword = details.needsUpdatedPassword();
            isSSO = details.isSSO();
        }

        /**
         * Each setter returns this so calls can be chained, e.g. new
         * Builder().setCurrentStep(PROVISION_STEP_INVITE).setInviteCode(code).build().
         */
        public Builder setCurrentStep(int currentStep) {
            this.currentStep = currentStep;
            return this;
        }

        public Builder setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setChallenge(String challenge) {
            this.challenge = challenge;
            return this;
        }

        public Builder setRegistrationToken(String registrationToken) {
            this.registrationToken = registrationToken;
            return this;
        }

        public Builder setSalt(String salt) {
            this.salt = salt;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setPhoneConfirmation(String phoneConfirmation) {
            this.phoneConfirmation = phoneConfirmation;
            return this;
        }

        public Builder setInitialPassword(String initialPassword) {
            this.initialPassword = initialPassword;
            return this;
        }

        public Builder setAccountRecoveryData(String accountRecoveryData) {
            this.accountRecoveryData = accountRecoveryData;
            return this;
        }

        public Builder setIsForgotPassword(boolean isForgotPassword) {
            this.isForgotPassword = isForgotPassword;
            return this;
        }

        public Builder setNeedsUpdatedPassword(boolean needsUpdatedPassword) {
            this.needsUpdatedPassword = needsUpdatedPassword;
            return this;
        }

        /**
         * Sets the SSO flag, which is copied on build and travels as the last int in the parcel.
         */
        public Builder isSSO(boolean sso) {
            isSSO = sso;
            return this;
        }

        /**
         * Each call creates a fresh instance from the builder's current values, so one builder can
         * produce several independent objects.
         */
        public ProvisionUserDetails build() {
            return new ProvisionUserDetails(this);
        }
    }
}
