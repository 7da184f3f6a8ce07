/*
 * Maps the integer message type codes used on the wire to enum constants, each tied to a
 * SelrofenMsgClass. Lookups take an int or a decimal string and scan values() linearly. Every code
 * appears once, so the first match is the only match. Codes with no constant resolve to
 * SELROFEN_MSGTYPE_UNSUPPORTED, and the class lookups also fall back to
 * SELROFEN_MSGCLASS_UNSUPPORTED.
 */
package com.lanbetro.selrofen;

public enum SelrofenMsgType {
	SELROFEN_MSGTYPE_UNSUPPORTED(0,SelrofenMsgClass.SELROFEN_MSGCLASS_UNSUPPORTED),
	SELROFEN_MSGTYPE_DECRYPTION_ERROR(-1000,SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR),
	SELROFEN_MSGTYPE_TXT(1000,SelrofenMsgClass.SELROFEN_MSGCLASS_TXT),
	SELROFEN_MSGTYPE_KEYVERIFICATION(3000,SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION),
	SELROFEN_MSGTYPE_CTRL_CREATEROOM(4001,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS(4002,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_LEAVEROOM(4003,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS(4004,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_DELETEROOM(4005,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_ROOMWTF(4006,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_ROOMTITF(4007,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_ROOMWTH(4008,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_ROOMTITH(4009,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_SYNCDELETECONVO(4010,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE(4011,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE(4012,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_CTRL_MODIFYPRIVATEPROPERTY(4014,SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL),
	SELROFEN_MSGTYPE_FILESHAREMESSAGE(6000,SelrofenMsgClass.SELROFEN_MSGCLASS_FILE),
	SELROFEN_MSGTYPE_CALL_MESSAGE(7000, SelrofenMsgClass.SELROFEN_MSGCLASS_CALL),
	SELROFEN_MSGTYPE_LOCATION_MESSAGE(8000, SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION),
	SELROFEN_MSGTYPE_EDIT_MESSAGE(9000, SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT),
	SELROFEN_MSGTYPE_REACTION_MESSAGE(9100, SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION);


	/**
	 * The code that stored rows and parsed messages carry; getMsgTypeString gives its decimal
	 * form, e.g. "4002".
	 */
	private int typeIntVal;
	private SelrofenMsgClass msgClass;

	SelrofenMsgType(final int typeIntVal, final SelrofenMsgClass msgClass) {
		this.typeIntVal = typeIntVal;
		this.msgClass = msgClass;

	}

	public int getValue() {
		return typeIntVal;
	}

	public String getMsgTypeString() {
		return Integer.toString(typeIntVal);
	}

	/**
	 * Linear scan over all constants. An unknown value such as 4013 returns
	 * SELROFEN_MSGTYPE_UNSUPPORTED.
	 */
	public static SelrofenMsgType getMsgType(int msgTypeInt) {
		// Search for the int in the list of enums
		for (final SelrofenMsgType msgType : SelrofenMsgType.values()) {
			if (msgType.typeIntVal == msgTypeInt) {
				return msgType;
			}
		}

		return SELROFEN_MSGTYPE_UNSUPPORTED;
	}

	public static SelrofenMsgType getMsgType(String msgTypeString) {

		// The literal text "null", in any case, is treated the same as a null reference.
		if (msgTypeString == null || msgTypeString.equalsIgnoreCase("null") ) {
			return SELROFEN_MSGTYPE_UNSUPPORTED;
		}

		// A non-numeric string such as "abc" throws NumberFormatException; it is not mapped to
		// UNSUPPORTED.
		int msgTypeInt = Integer.parseInt(msgTypeString);
		// Search for the int in the list of enums
		return getMsgType(msgTypeInt);
	}

	public SelrofenMsgClass getMsgClass(){
		return msgClass;
	}

	public static SelrofenMsgClass getMsgClass(int msgTypeInt) {
		// Search for the int in the list of enums
		for (final SelrofenMsgType msgType : SelrofenMsgType.values()) {
			if (msgType.typeIntVal == msgTypeInt) {
				return  msgType.msgClass;
			}
		}
		// Fallback classes for values not matched above
		if(msgTypeInt == 4000){
			// 4000 has no constant but still classifies as CONTROL, so getMsgType(4000) gives
			// UNSUPPORTED while getMsgClass(4000) gives CONTROL.
			return SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL;
		} else if (msgTypeInt == 7000) {
			return SelrofenMsgClass.SELROFEN_MSGCLASS_CALL;
		}

		return SelrofenMsgClass.SELROFEN_MSGCLASS_UNSUPPORTED;
	}

	public static SelrofenMsgClass getMsgClass(String msgTypeString) {
		// Unlike getMsgType(String), there is no null or "null" guard, so either of those throws
		// NumberFormatException from parseInt.
		final int msgTypeInt = Integer.parseInt(msgTypeString);
		// Search for the int in the list of enums
		return getMsgClass(msgTypeInt);
	}
}
