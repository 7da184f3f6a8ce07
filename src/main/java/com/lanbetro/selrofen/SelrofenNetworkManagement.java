package com.lanbetro.selrofen;

/**
 * Requests come in pairs. A String method builds the request, and the matching Result method
 * parses the response bytes. Failures come back through the SelrofenStatus argument or the returned
 * SelrofenAPICode.
 */
public class SelrofenNetworkManagement {

	public SelrofenNetworkManagement() {
	}

	public static native String activeSessionGetNetworkInvitesString(
			SelrofenStatus status);

	public static native SelrofenNetworkInvite[] activeSessionGetNetworkInvitesResult(
			byte[] invitesResponse, SelrofenStatus status);

	public static native String activeSessionGetNetworkInfoString(
			SelrofenStatus status);

	public static native SelrofenNetworkInvite activeSessionGetNetworkInfoResult(
			byte[] networkResponse, SelrofenStatus status);

	public static native String activeSessionJoinNetworkString(
			String networkInviteID, String[] tokens, SelrofenStatus status);

	public static native SelrofenAPICode activeSessionJoinNetworkResult(
			byte[] networkResponse);

	public static native String activeSessionRefuseNetworkString(
			String[] tokens, SelrofenStatus status);

	public static native SelrofenAPICode activeSessionRefuseNetworkResult(
			byte[] networkResponse);

}
