/*
 * Wraps an integer result code from the server API in a mutable holder and turns it into a
 * localized message for display. A code can start as NO_ERROR, as a given number, or as the code
 * carried by a SelrofenAPIException, and updateValue can replace it later. isError treats every
 * value other than 0 as an error, such as CACHE_VALID at 20. toString(Context) picks a string
 * resource per known code and uses a default message for the rest.
 */
package com.lanbetro.selrofen;

import android.content.Context;

import com.lanbetro.R;
import com.selrofen.networking.SelrofenAPIException;

public class SelrofenAPICode
{
    /**
     * Mutable through updateValue, so the same instance can report a different code later.
     */
    private int value;

    /**
     * Accepts any int, including values with no named constant; those count as errors unless 0 and
     * show the default message.
     */
    public SelrofenAPICode(int value)
    {
        this.value = value;
    }

    /**
     * A default instance reports success: value 0, so isError returns false.
     */
    public SelrofenAPICode()
    {
        this.value = NO_ERROR;
    }

    /**
     * Takes the code from the exception's getApiCode; a null exception throws NullPointerException
     * here.
     */
    public SelrofenAPICode(SelrofenAPIException e)
    {
        this.value = e.getApiCode();
    }

    /**
     * Constants are compile-time ints so they can serve as switch labels in toString; two names
     * must never share a value, or the switch would not compile.
     */
    public final static int NO_ERROR = 0;
    public final static int UNKNOWN_ERROR = -1;
    public final static int NETWORK_ERROR = -3;
    public final static int AUTOMATIC_VERIFICATION_FAILED = -500;
    public final static int NO_VALID_DEVICES = -34;
    public final static int SERVER_DATABASE_ERROR = 1;
    public final static int USER_NOT_FOUND = 2;
    public final static int USER_SUSPENDED = 3;
    public final static int DEVICE_SUSPENDED = 4;
    public final static int VALIDATION_ERROR = 9;
    public final static int PRIVACY_SETTING_BLOCKED = 10;
    public final static int USER_NOT_ACTIVE = 11;
    public final static int SYNC_DISABLED = 12;
    public final static int BAD_USERNAME_PASSWORD = 13;
    /**
     * A second code, 50, that toString maps to its own resource apicode_50, separate from
     * apicode_13 used for 13.
     */
    public final static int BAD_USERNAME_PASSWORD2 = 50;
    public final static int MAX_REGISTRATION_ATTEMPTS = 14;
    public final static int DUPLICATE_DEVICE_TAG = 15;
    public final static int MESSAGE_NOT_FOUND = 16;
    public final static int DECRYPTION_ERROR = 17;
    public final static int MESSAGE_RATE_LIMIT = 18;
    public final static int CACHE_VALID = 20;
    public final static int CACHE_NEEDS_UPDATE = 21;
    public final static int CANNOT_SEARCH_SELF = 22;
    public final static int TARGET_USER_SUSPENDED = 24;
    public final static int USERNAME_TAKEN = 6;
    public final static int INVALID_EMAIL_ADDRESS = 29;
    public final static int INVALID_INVITE_CODE = 31;
    public final static int INVALID_REGISTRATION_TOKEN = 33;
    public final static int PRODUCT_SCIF_REQUIRED = 34;
    public final static int PRODUCT_PRO_REQUIRED = 35;
    public final static int REGISTRATION_TIMED_OUT = 28;
    public final static int SSO_FAILED_PROVISIONING = 55;
    public final static int SSO_TOKEN_EXPIRED = 56;
    public final static int SSO_TOKENS_INVALID = 57;
    public final static int PRODUCT_SSO_REQUIRED = 58;
    public final static int SSO_DB_SHARE_ERROR = 64;
    public final static int REQUIRES_SECONDARY_ADMIN = 61;
    public final static int SERVER_UNAVAILABLE = 65;
    public final static int LEGACY_USER_NOT_MIGRATED = 51;
    public final static int REQUIRES_ATO_VERIFICATION = 1063;
    public final static int SELF_NO_OTHER_APPS = 27;
    public final static int USER_WAS_DELETED = 63;
    public final static int INVALID_ATO_CODE = 62;
    public final static int USER_REGISTERED_IN_OTHER_NETWORK = 59;
    public final static int FEDERATION_USER_TIMEOUT = 66;
    public final static int FEDERATION_USER_ACCESS_DENIED = 67;

    public boolean isError()
    {
        // Only 0 counts as success; UNKNOWN_ERROR at -1 and any unnamed value are errors.
        return this.value != NO_ERROR;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * Replaces the code in place; every holder of this instance sees the new value.
     */
    public void updateValue(int newValue)
    {
        value = newValue;
    }

    /**
     * Not an override of Object.toString, which takes no arguments; it needs a Context to resolve
     * string resources in the current locale.
     */
    public String toString(Context context)
    {
        // Starting from the default resource means any code without a case below, for example
        // NO_ERROR, UNKNOWN_ERROR, SSO_DB_SHARE_ERROR, REQUIRES_ATO_VERIFICATION or the two
        // federation codes, returns the default message.
        int resourceId = R.string.apicode_default;
        // Resource names follow the numeric code, with neg for negative values; for example -34
        // selects apicode_neg34 and 17 selects apicode_17.
        switch (this.value)
        {
            // Cases appear in no numeric order; that has no effect, since each case breaks before
            // the next.
            case NETWORK_ERROR:
                resourceId = R.string.apicode_neg3;
                break;
            case AUTOMATIC_VERIFICATION_FAILED:
                resourceId = R.string.apicode_neg500;
                break;
            case NO_VALID_DEVICES:
                resourceId = R.string.apicode_neg34;
                break;
            case SERVER_DATABASE_ERROR:
                resourceId = R.string.apicode_1;
                break;
            case USER_NOT_FOUND:
                resourceId = R.string.apicode_2;
                break;
            case USER_SUSPENDED:
                resourceId = R.string.apicode_3;
                break;
            case DEVICE_SUSPENDED:
                resourceId = R.string.apicode_4;
                break;
            case VALIDATION_ERROR:
                resourceId = R.string.apicode_9;
                break;
            case PRIVACY_SETTING_BLOCKED:
                resourceId = R.string.apicode_10;
                break;
            case USER_NOT_ACTIVE:
                resourceId = R.string.apicode_11;
                break;
            case SYNC_DISABLED:
                resourceId = R.string.apicode_12;
                break;
            case BAD_USERNAME_PASSWORD:
                resourceId = R.string.apicode_13;
                break;
            case MAX_REGISTRATION_ATTEMPTS:
                resourceId = R.string.apicode_14;
                break;
            case DUPLICATE_DEVICE_TAG:
                resourceId = R.string.apicode_15;
                break;
            case MESSAGE_NOT_FOUND:
                resourceId = R.string.apicode_16;
                break;
            case DECRYPTION_ERROR:
                resourceId = R.string.apicode_17;
                break;
            case MESSAGE_RATE_LIMIT:
                resourceId = R.string.apicode_18;
                break;
            case CACHE_VALID:
                resourceId = R.string.apicode_20;
                break;
            case CACHE_NEEDS_UPDATE:
                resourceId = R.string.apicode_21;
                break;
            case CANNOT_SEARCH_SELF:
                resourceId = R.string.apicode_22;
                break;
            case TARGET_USER_SUSPENDED:
                resourceId = R.string.apicode_24;
                break;
            case USERNAME_TAKEN:
                resourceId = R.string.apicode_6;
                break;
            case SELF_NO_OTHER_APPS:
                resourceId = R.string.apicode_27;
                break;
            case INVALID_EMAIL_ADDRESS:
                resourceId = R.string.apicode_29;
                break;
            case INVALID_INVITE_CODE:
                resourceId = R.string.apicode_31;
                break;
            case INVALID_REGISTRATION_TOKEN:
                resourceId = R.string.apicode_33;
                break;
            case PRODUCT_SCIF_REQUIRED:
                resourceId = R.string.apicode_34;
                break;
            case PRODUCT_PRO_REQUIRED:
                resourceId = R.string.apicode_35;
                break;
            case REGISTRATION_TIMED_OUT:
                resourceId = R.string.apicode_28;
                break;
            case SSO_FAILED_PROVISIONING:
                resourceId = R.string.apicode_55;
                break;
            case SSO_TOKEN_EXPIRED:
                resourceId = R.string.apicode_56;
                break;
            case SSO_TOKENS_INVALID:
                resourceId = R.string.apicode_57;
                break;
            case PRODUCT_SSO_REQUIRED:
                resourceId = R.string.apicode_58;
                break;
            case USER_REGISTERED_IN_OTHER_NETWORK:
                resourceId = R.string.apicode_59;
                break;
            case REQUIRES_SECONDARY_ADMIN:
                resourceId = R.string.apicode_61;
                break;
            case INVALID_ATO_CODE:
                resourceId = R.string.apicode_62;
                break;
            case USER_WAS_DELETED:
                resourceId = R.string.apicode_63;
                break;
            case SERVER_UNAVAILABLE:
                resourceId = R.string.apicode_65;
                break;
            case LEGACY_USER_NOT_MIGRATED:
                resourceId = R.string.apicode_51;
                break;
            case BAD_USERNAME_PASSWORD2:
                resourceId  = R.string.apicode_50;
                break;
            default:
                break;
        }

        // getString resolves the resource against the Context's current configuration, so the same
        // code can yield different text per locale.
        return context.getString(resourceId);
    }
}
