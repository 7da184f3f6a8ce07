package com.lanbetro.selrofen;

import android.text.TextUtils;

import com.selrofen.networking.model.SelfDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps the ID connections and devices in memory as arrays. The static helpers only build request
 * JSON or parse responses through native calls and do not change either array.
 */
public class SelrofenDeviceMan implements SelrofenDeviceManager {
  // ID Connection attributes
  private SelrofenIDConnection[] connections = null;

  /**
   * Get all active ID connections
   *
   * @return ArrayList with the confirmed ID Connection values
   */
  @Override
  public ArrayList<SelrofenIDConnection> getActiveIDConnections() {
    // Always returns a new list, which is empty when no connections have been stored yet, so
    // callers can change it freely.
    ArrayList<SelrofenIDConnection> tmp = new ArrayList<SelrofenIDConnection>();
    if (connections != null) {
      for (SelrofenIDConnection c : connections) {
        // Only confirmed connections are returned. Every rebuild below starts from this list, so a
        // stored unconfirmed connection is dropped by the next add or remove.
        if (c.isConfirmed()) {
          tmp.add(c);
        }
      }
    }
    return tmp;
  }

  /**
   * Add a new ID Connection to the call queue
   *
   * @param con - a SelrofenIDConnection that needs to be added to the call queue
   */
  @Override
  public void addConnection(SelrofenIDConnection con) {
    Timber.i("Adding new IDConnection with type: %s", con.getType().name());
    Timber.d("New IDConnection address: %s", con.getValue());
    // The new connection is appended whether or not it is confirmed. Earlier entries survive only
    // if they are confirmed.
    ArrayList<SelrofenIDConnection> tmp = getActiveIDConnections();
    tmp.add(con);
    // The array is replaced rather than changed in place, so its length always equals the number
    // of kept entries.
    connections = new SelrofenIDConnection[tmp.size()];
    tmp.toArray(connections);
  }

  /**
   * Remove an ID Connection from the call queue
   *
   * @param linkID String representation of the ID to remove
   */
  @Override
  public void removeConnection(String linkID) {
    Timber.i("Removing IDConnection");
    Timber.d("Removing connection: %s", linkID);
    ArrayList<SelrofenIDConnection> tmp = getActiveIDConnections();
    Iterator<SelrofenIDConnection> it = tmp.iterator();
    while (it.hasNext()) {
      SelrofenIDConnection con = it.next();
      // Matching is an exact, case-sensitive equals on the connection value. Every match is
      // removed, not just the first one.
      if (con.getValue().equals(linkID)) {
        it.remove();
      }
    }
    connections = new SelrofenIDConnection[tmp.size()];
    tmp.toArray(connections);
  }

  /**
   * Create JSON string that represents an ID connection add request.
   *
   * @param linkID Identifier THe identification value to associate with
   * @param type Type of identifier for the link i.e email, sms, etc
   * @return String representation of the JSON add request
   */
  public static String getAddConnectionSecureJson(String linkID, SelrofenIDConnectionType type) {
    // Add and remove requests differ only in the action argument: 0 here and 1 in the remove
    // request. The status object is never read afterwards, so only the returned string reports the
    // result.
    return activeSessionIDConnectString(
        linkID, type.getValue(), 0,
        new SelrofenStatus(1));
  }

  /**
   * Create JSON string that represents an ID connection remove request.
   *
   * @param linkID Identifier THe identification value to associate with
   * @param type Type of identifier for the link i.e email, sms, etc
   * @return String representation of the JSON detatch request
   */
  public static String getRemoveConnectionSecureJson(String linkID, SelrofenIDConnectionType type) {
    return activeSessionIDConnectString(
        linkID, type.getValue(), 1,
        new SelrofenStatus(1));
  }

  /**
   * Create JSON string that represents an ID connection verification request.
   *
   * @param linkID String unique ID of the link to be verified
   * @param confirmationCode String verification code sent to the linkAddress
   * @return String representation of the JSON code verification request
   */
  public static String getConfirmConnectionSecureJson(String linkID, String confirmationCode) {
    return activeSessionIDConnectVerifyString(
        linkID, confirmationCode, new SelrofenStatus(1));
  }

  /**
   * Process the JSON string result of an ID connection add or remove request.
   *
   * @param resultJSONString unformatted, JSON Object that is passed back by the method before
   * @return SelrofenAPICode of the response
   */
  public static SelrofenAPICode processIDConnectionResponse(byte[] resultJSONString) {
    // The status passed in is discarded, so the returned code is the only outcome the caller sees.
    return selrofenIDConnectResult(resultJSONString, new SelrofenStatus(1));
  }

  // Device info
  private SelrofenDevice[] devices = null;

  /**
   * Get all active devices
   *
   * @return ArrayList with active devices
   */
  @Override
  public ArrayList<SelrofenDevice> getActiveDevices() {
    ArrayList<SelrofenDevice> tmp = new ArrayList<SelrofenDevice>();
    if (devices != null) {
      // The stored devices are copied into a new list, so changes the caller makes to the list do
      // not reach the array.
      tmp.addAll(Arrays.asList(devices));
    }
    return tmp;
  }

  @Override
  public void syncActiveDevices(List<SelfDevice> activeDevices) {

  }

  /**
   * Remove a device from the call queue
   *
   * @param device - a SelrofenDevice that needs to be removed from the call queue
   */
  @Override
  public void removeDevice(SelrofenDevice device) {
    Timber.i("Removing device %s with appID %s", device.getType(), device.getAppID());
    ArrayList<SelrofenDevice> tmp = getActiveDevices();
    Iterator<SelrofenDevice> it = tmp.iterator();
    while (it.hasNext()) {
      SelrofenDevice d = it.next();
      // Devices match on device ID only. Every device with that ID is removed, and devices are not
      // filtered by any confirmation state.
      if (d.getDevID().equals(device.getDevID())) {
        it.remove();
      }
    }
    devices = new SelrofenDevice[tmp.size()];
    tmp.toArray(devices);
  }

  /**
   * Create JSON string that represents an device suspend.
   *
   * @param device represents a Device object that needs to be suspended
   * @return String representation of the JSON t request
   */
  public static String getSuspendDeviceSecureJson(SelrofenDevice device) {
    return activeSessionSuspendDeviceString(device, new SelrofenStatus(1));
  }

  /**
   * Process the JSON string result of a device suspend request.
   *
   * @param resultJSONString unformatted, JSON Object that is passed back by the method before
   * @return SelrofenAPICode of the response
   */
  public static SelrofenAPICode processSuspendDeviceResponse(byte[] resultJSONString) {
    return selrofenSuspendDeviceResult(resultJSONString, new SelrofenStatus(1));
  }

  /**
   * Create JSON string that reflects a request for account info.
   *
   * @return String representation of the JSON string needed to request additional account into
   */
  public static String getAccountInfoSecureJson() {
    return activeSessionGetSelfQueryString(new SelrofenStatus(1));
  }

  /**
   * Process the JSON string result of an account info query request.
   *
   * @param resultJSONString unformatted, JSON Object that is passed back by the method before
   * @return SelrofenAPICode for the method call
   */
  public static SelrofenAPICode processAccountInfoResponse(byte[] resultJSONString) {
    // Requires an active session whose device manager is a SelrofenDeviceMan, otherwise the cast
    // throws. The native call is an instance method, so the parsed result goes into that session's
    // manager.
    SelrofenDeviceMan deviceMan = (SelrofenDeviceMan) SelrofenSession.getActiveSession().getDeviceManager();
    SelrofenStatus status = new SelrofenStatus(1);
    SelrofenAPICode code = deviceMan.updateDeviceManWithSelfQueryResult(resultJSONString, status);
    // An error is only logged and the code is still returned. When the status reports an error but
    // the code does not, the caller sees a non-error code.
    if (status.isError() || code.isError()) {
      Timber.e(
          "Unable to decrypt account info response. ApiCode: %d, Status: %d",
          code.getValue(),
          status.getValue());
    }
    return code;
  }

  /**
   * Create encrypted JSON string used to terminate the users account
   *
   * @param password String user password to delete the account with
   * @return String representation of the encrypted JSON object
   */
  public static String generateTerminateAccountSecureJson(String password) {
    // A null or empty password returns null before any native call is made.
    if (TextUtils.isEmpty(password)) {
      Timber.d("Entered password is empty");
      return null;
    }
    SelrofenStatus selrofenStatus = new SelrofenStatus(1);
    String json = activeSessionSuspendAccountString(password, selrofenStatus);
    // Returns null when the status reports an error, so callers must check for null as well as for
    // the empty-password case.
    if (selrofenStatus.isError()) {
      Timber.d("Error generating secure json, SelrofenStatus = %d", selrofenStatus.getValue());
      return null;
    }
    return json;
  }

  /**
   * Process the result of the terminate accounts respone.
   *
   * @param resultJSONString byte[] JSON response to process
   * @return SelrofenAPICode of the JSON response
   */
  public static SelrofenAPICode processTerminateAccountResponse(byte[] resultJSONString) {
    // The terminate-account response is parsed by the same native routine as a device suspend
    // response.
    return selrofenSuspendDeviceResult(resultJSONString, new SelrofenStatus(1));
  }

  public SelrofenDeviceMan() {
  }

  /**
   * The sync flag lives only in memory and starts as false for every new instance.
   */
  public boolean syncEnabeled() {
    return hasSyncOn;
  }

  public void setSyncEnabeled(boolean enabSync) {
    hasSyncOn = enabSync;
  }

  private boolean hasSyncOn = false;
  private boolean hasUpdatedData = false;

  /**
   * The native methods report failure through the SelrofenStatus argument, which callers check after
   * the call returns.
   */
  private static native String activeSessionIDConnectString(
      String linkId, int type, int action, SelrofenStatus selrofenStatus);

  private static native SelrofenAPICode selrofenIDConnectResult(byte[] linkValue, SelrofenStatus status);

  private static native String activeSessionIDConnectVerifyString(
      String linkId, String verificationCode, SelrofenStatus status);

  private static native String activeSessionSuspendAccountString(String password, SelrofenStatus status);

  private static native SelrofenAPICode selrofenSuspendDeviceResult(
      byte[] resultJSONString, SelrofenStatus status);

  private static native String activeSessionSuspendDeviceString(SelrofenDevice device, SelrofenStatus status);

  private static native String activeSessionGetSelfQueryString(SelrofenStatus status);

  private native SelrofenAPICode updateDeviceManWithSelfQueryResult(byte[] resultJSONString, SelrofenStatus status);
}
