/*
 * Represents a server or network error as a Code enum value plus the raw message text. An error
 * arrives either as a known string from the network layer, matched by translatePopNetError, or as
 * a number, matched by Code.searchByCode; a caller that already has a Code can pass it directly.
 * Either lookup can leave errorCode null, so readers must check it.
 */
package com.quavaria.spin.api;

public class ApiError {

  /**
   * Exact, case-sensitive strings that translatePopNetError maps onto the custom negative codes.
   */
  private static final String MAXIMUM_DEVICE_PER_USER = "maximum_device_per_user";
  private static final String DEVICE_CANNOT_BE_PAIRED = "devices_cannot_be_paired";
  private static final String MAXIMUM_USERS_IN_ROOM = "maximum_users_in_room";
  private static final String EVENTID_MISMATCH = "eventId_mismatch";
  private static final String SHUTTING_DOWN = "shutting_down";

  public enum Code {

    NOT_AN_ERROR(0),
    /**
     * Fallback returned by searchByCode for any nonzero number that matches no constant.
     */
    ERROR_UNKNOWN(Integer.MAX_VALUE),

    // Custom app errors
    MAXIMUM_USERS_IN_ROOM(-1000),
    MAXIMUM_DEVICE_PER_USER(-1001),
    DEVICE_CANNOT_BE_PAIRED(-1002),
    EVENTID_MISMATCH(-1003),
    SHUTTING_DOWN(-1004),

    UNSUPPORTED_BROWSER(1),
    FAILED_TO_CREATE_SESSION(2),
    ACCOUNT_EXPIRATION(4),

    // users

    USER_INVALID_LOGIN(1000),
    USER_INVALID_PASSWORD(1001),
    USER_INVALID_NAME(1002),
    USER_INVALID_AVATAR(1003),
    USER_INVALID_USER_ID(1004),
    USER_INVALID_FACEBOOK_ID(1005),
    USER_INVALID_APN_TOKEN(1006),
    USER_INVALID_AUTH_TOKEN(1007),
    USER_INVALID_ROLE_ID(1008),

    USER_ALREADY_REGISTERED(1200),
    USER_AUTH_FAILED(1201),
    USER_ACCOUNT_BLOCKED(1202),
    USER_ACCOUNT_NOT_VERIFIED(1203),
    USER_PASSWORD_CHANGE_FAILED(1204),
    USER_ADMIN_STATUS_FAILED(1205),
    USER_PROFILE_CHANGE_FAILED(1206),
    USER_NO_SUCH_USER(1207),
    USER_NO_SUCH_TEMPLATE(1208),
    USER_TEMPLATE_FAILURE(1209),
    USER_BLOCK_STATUS_FAILED(1210),
    USER_VERIFICATION_FAILED(1211),
    USER_NO_GUEST_ACCESS(1212),
    USER_ROLE_CHANGE_FAILED(1213),
    USER_INVALID_PROMOCODE(1214),
    USER_FAILED_TO_DELETE(1215),
    USER_AUTHENTICATION_BAD_PASSWORD(1216),

    // social auth

    SOCIALAUTH_WRONG_BACKEND(1220),
    SOCIALAUTH_MISSING_BACKEND(1221),
    SOCIALAUTH_NOT_ALLOWED_TO_DISCONNECT(1222),
    SOCIALAUTH_PROCESS_EXCEPTION(1223),
    SOCIALAUTH_FAILED(1224),
    SOCIALAUTH_CANCELED(1225),
    SOCIALAUTH_UNKNOWN_ERROR(1226),
    SOCIALAUTH_MISSING_PARAMETERS(1227),
    SOCIALAUTH_STATE_MISSING(1228),
    /**
     * Shares 1228 with SOCIALAUTH_STATE_MISSING; searchByCode walks values() in declaration order,
     * so 1228 always yields SOCIALAUTH_STATE_MISSING.
     */
    SOCIALAUTH_STATE_FORBIDDEN(1228),
    SOCIALAUTH_ALREADY_ASSOCIATED(1229),
    SOCIALAUTH_TOKEN_REVOKED(1230),
    SOCIALAUTH_FORBIDDEN(1231),
    SOCIALAUTH_INVALID_EMAIL(1232),

    SOCIALAUTH_NO_SUCH_ACCOUNT(1240),
    /**
     * 1240 is shared in the same way, so searchByCode returns SOCIALAUTH_NO_SUCH_ACCOUNT for it.
     */
    SOCIALAUTH_SHADOW_ACCOUNT(1240),
    SOCIALAUTH_SERVICE_UNAVAILABLE(1241),
    SOCIALAUTH_GENERIC_FAILURE(1242),
    SOCIALAUTH_LOGIN_REDIRECT(1245),
    SOCIALAUTH_PASSWORD_REQUIRED(1246),
    SOCIALAUTH_LOGIN_REDIRECT_2(1247),

    // Share / Links
    LINK_INCORRECT_SIGNATURE(1400),

    // Payments
    USER_CANT_CREATE_SUBSCRIPTION(1600),
    USER_UNKNOWN_CREDIT_CARD_TOKEN(1601),
    USER_FAILED_TO_CREATE_CREDIT_CARD(1602),
    USER_FAILED_TO_UPDATE_SUBSCRIPTION(1603),
    USER_CONCURRENT_SUBSCRIPTION_OPERATION(1604),
    USER_SUBSCRIPTION_ALREADY_EXISTS(1605),
    USER_CANT_UPDATE_SUBSCRIPTION(1606),

    USER_ADD_EMAIL_FAILED(1607),
    USER_REMOVE_EMAIL_FAILED(1608),
    USER_PRIMARY_LOGIN_CHANGE_FAILED(1609),

    // Meetings
    MEETING_NOT_FOUND(1700),
    MEETING_ID_ALREADY_IN_USE(1701),
    MISSING_MEETING_ID(1702),

    // Bad API config
    WRONG_APP_KEY_OR_SECRET(2000),

    ;

    private Integer code;

    Code(int code) {
      this.code = code;
    }

    public Integer getCode() {
      return this.code;
    }

    public String getName() {
      return this.name();
    }

    /**
     * Linear scan of all constants. 0 returns null rather than NOT_AN_ERROR, and an unmatched
     * value returns ERROR_UNKNOWN; for example, 1207 gives USER_NO_SUCH_USER while 5 gives
     * ERROR_UNKNOWN.
     */
    public static Code searchByCode(int code) {
      if (code == 0) {
        return null;
      } else {
        for (Code item : Code.values()) {
          // getCode() returns an Integer that is unboxed here, so the comparison is by value, not
          // by reference.
          if (code == item.getCode()) {
            return item;
          }
        }
        return ERROR_UNKNOWN;
      }
    }

  }

  public final Code errorCode;
  final public String rawErrorMessage;

  /**
   * A Java switch on a String throws NullPointerException for null, so errorFromHttp must be
   * non-null; any string other than the five known ones leaves errorCode null.
   */
  public ApiError(String errorFromHttp) {
    rawErrorMessage = errorFromHttp;
    errorCode = translatePopNetError(errorFromHttp);
  }

  /**
   * An errorCode of 0 leaves this.errorCode null.
   */
  public ApiError(int errorCode, String errorMessage) {
    rawErrorMessage = errorMessage;
    this.errorCode = Code.searchByCode(errorCode);
  }

  public ApiError(Code errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.rawErrorMessage = errorMessage;
  }

  /**
   * Returns null, not ERROR_UNKNOWN, for unrecognized text, unlike searchByCode.
   */
  public static Code translatePopNetError(String errorFromHttp) {
    switch (errorFromHttp) {
      case EVENTID_MISMATCH:
        return Code.EVENTID_MISMATCH;
      case SHUTTING_DOWN:
        return Code.SHUTTING_DOWN;
      case DEVICE_CANNOT_BE_PAIRED:
        return Code.DEVICE_CANNOT_BE_PAIRED;
      case MAXIMUM_USERS_IN_ROOM:
        return Code.MAXIMUM_USERS_IN_ROOM;
      case MAXIMUM_DEVICE_PER_USER:
        return Code.MAXIMUM_DEVICE_PER_USER;
      default:
        return null;
    }
  }

}
