package com.lanbetro.selrofen;

import com.selrofen.util.ExtensionsKt;

import timber.log.Timber;

/**
 * Provides an indication of the type of Message. Different status codes could correlate to the same
 * message class due to the level of detail the status provides.
 */
public enum SelrofenMsgClass {
  /**
   * Indicates a message type that is not supported by the currently running version of the
   * application.
   */
  SELROFEN_MSGCLASS_UNSUPPORTED(0, 'x', 'x'),
  /**
   * Indicates a message received that could not be properly be decrypted. Typically this means a
   * failure to verify the senders identity.
   */
  SELROFEN_MSGCLASS_DECRYPTION_ERROR(-1, 'x', 'x'),
  /** Standard message containing text or media. */
  SELROFEN_MSGCLASS_TXT(1, '1', 'x'),
  /** A background keyvalidation message. */
  SELROFEN_MSGCLASS_KEYVALIDATION(2, '3', 'x'),
  /** Control flags immediately alerting the user to a change in the status of messages. */
  SELROFEN_MSGCLASS_CONTROL(3, '4', 'x'),
  /** Indicates an incoming file prior to download. */
  SELROFEN_MSGCLASS_FILE(4, '6', 'x'),
  SELROFEN_MSGCLASS_CALL(5, '7', 'x'),
  /** Represents a GPS message including Lat/Lon as well as a narrative description. */
  SELROFEN_MSGCLASS_LOCATION(6, '8', 'x'),
  /** Containing replacement text for a historical message. */
  SELROFEN_MSGCLASS_EDIT(7, '9', 'x'),
  /**
   * EDIT shares srvType '9' with this entry and is declared earlier with the wildcard subtype 'x'.
   * getMsgClass prefers a specific subtype match, so a type starting with "91" resolves to this
   * entry and other types starting with '9' resolve to EDIT.
   */
  SELROFEN_MSGCLASS_REACTION(8, '9', '1');

  private int order;
  private char srvType;
  private char subType;

  SelrofenMsgClass(int val, char type, char subType) {
    order = val;
    srvType = type;
    this.subType = subType;
  }

  /**
   * Maps a server message type string to its message class by its first character and, where
   * relevant, its second character. Falls back to UNSUPPORTED.
   */
  public static SelrofenMsgClass getMsgClass(String msgType) {
    // A null or empty type skips the search and returns UNSUPPORTED.
    if (!ExtensionsKt.isEmpty(msgType)) {
      // Constants are checked in declaration order. A specific subtype match wins; otherwise the
      // first wildcard match wins. A type starting with 'x' therefore maps to UNSUPPORTED, never
      // to DECRYPTION_ERROR.
      SelrofenMsgClass wildcard = null;
      for (SelrofenMsgClass mClass : values()) {
        if (mClass.srvType == msgType.charAt(0)) {
          // sometimes the subtype is not important
          if (mClass.subType == 'x') {
            if (wildcard == null) {
              wildcard = mClass;
            }
          } else if (msgType.length() > 1 && mClass.subType == msgType.charAt(1)) {
            return mClass;
          }
        }
      }
      if (wildcard != null) {
        return wildcard;
      }
    }
    Timber.w("Defaulting to UNSUPPORTED for msgType: %s", msgType);
    return SELROFEN_MSGCLASS_UNSUPPORTED;
  }

  /**
   * Returns the numeric order, not the server character. DECRYPTION_ERROR is the only negative
   * value (-1).
   */
  public int getValue() {
    return order;
  }
}
