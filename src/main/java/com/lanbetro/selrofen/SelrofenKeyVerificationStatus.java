/*
 * Maps key verification states to integer codes and back: getValue gives a constant's code, and
 * statusWithValue turns a code into its constant.
 */
package com.lanbetro.selrofen;

public enum SelrofenKeyVerificationStatus {
  KEY_VERIFICATION_NONE(0),
  KEY_VERIFICATION_VERIFIED(1),
  KEY_VERIFICATION_FAILED(2);

  private int value;

  SelrofenKeyVerificationStatus(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static SelrofenKeyVerificationStatus statusWithValue(int status) {
    switch (status) {
      case 0:
        return KEY_VERIFICATION_NONE;
      case 1:
        return KEY_VERIFICATION_VERIFIED;
      case 2:
        return KEY_VERIFICATION_FAILED;
      // Any code other than 0, 1 or 2 falls back to NONE.
      default:
        return KEY_VERIFICATION_NONE;
    }
  }
}
