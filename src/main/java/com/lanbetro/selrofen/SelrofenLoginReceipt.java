/*
 * Holds what a successful login returns, filled once by the constructor and read through getters.
 * The constructor turns the long flags needsSSOMigration and showRecoveryKey into booleans by
 * comparing each with 1, and bundles companyID, recovery key, recovery data and that show flag
 * into one SSOMigrationData. After construction only the S3 access info, through its setter, and
 * the public needsSSOMigration field can change. Arrays and objects are kept and handed out
 * without copying, so callers share them with the receipt.
 */
package com.lanbetro.selrofen;

import com.selrofen.registration.model.SSOMigrationData;

/**
 * The SelrofenLoginReceipt class is the data returned after a successful call to the Selrofen server to
 * authenticate the user. The receipt includes internal authentication artifacts, server status
 * messages to be presented to the user, and notification of the account status.
 */
public class SelrofenLoginReceipt {
  /**
   * Returns the time argument passed to the constructor, which is stored in timeSeed.
   */
  public long getServerTime() {
    return timeSeed;
  }

  /** Returns true if a recent sync log in token importation is detected. */
  public boolean accountHasNewDevice() {
    // Reflects the sync argument given to the constructor.
    return syncFlag;
  }

  /** Returns true if the account has been suspended. */
  public boolean accountHasBeenSuspended() {
    return suspendFlag;
  }

  public int getNumKeys() {
    return numKeys;
  }

  /** Returns a UNIX timestamp of when the last time the privacy agreement was updated. */
  public long lastPrivacyUpdate() {
    return privacyTimestamp;
  }

  public String getServerMessage() {
    return serverMessage;
  }

  public SelrofenAPICode getStatusCode() {
    return serverStatusCode;
  }

  public String[] getInvalidMsgID() {
    return msgIDToDelete;
  }

  public int getMaxScan() {
    return maxscan;
  }

  /**
   * Returns a byte array reference held by the receipt, not a copy.
   */
  public byte[] getUserSigningKey() {
    return userSigKeySec;
  }

  public String getUserMigrationString() {
    return migJsonSec;
  }

  public long getBackupTimestamp() {
    return backupTimestamp;
  }

  public int getUpdateAvailable() {
    return updateAvailable;
  }

  public int getUpdateRequired() {
    return updateRequired;
  }

  public int getPasswordChangeFlag() {
    return pwChangeFlag;
  }

  public int getNetworkInvitePending() {
    return netInvitePending;
  }

  public SelrofenS3AccessInfo getSelrofenS3AccessInfo() {
    return selrofenS3AccessInfo;
  }

  /**
   * Replaces the value set by the constructor for every later caller of getSelrofenS3AccessInfo.
   */
  public void setSelrofenS3AccessInfo(SelrofenS3AccessInfo selrofenS3AccessInfo) {
    this.selrofenS3AccessInfo = selrofenS3AccessInfo;
  }

  /**
   * Returns the same netInvitePending value as getNetworkInvitePending.
   */
  public int getNetInviteFlag() {
    return netInvitePending;
  }

  public SelrofenLoginEnvInfo getSelrofenLoginEnvInfo() {
    return envInfo;
  }

  public String getSwitchboardToken() {
    return switchboardToken;
  }

  public String getSwitchboardServer() {
    return switchboardServer;
  }

  /**
   * The array is returned as stored, so changes a caller makes to it are seen by every other
   * holder of this receipt.
   */
  public byte[] getVInfo() {
    return vInfo;
  }

  public String getPermissionsJson() {
    return permissionsJson;
  }

  public long getDirTimestamp() {
    return dirTimestamp;
  }

  public long getNetworkInfoTimestamp() {
    return networkInfoTimestamp;
  }

  public String getDirectoryEndpoint() {
    return directoryEndpoint;
  }

  /**
   * Public and writable by any caller; the constructor sets it to true only when its argument is
   * exactly 1L, so 0, 2 or -1 all give false.
   */
  public boolean needsSSOMigration = false;

  public SSOMigrationData getSSOMigrationData() {
    return ssoMigrationData;
  }

  public long getNetworkConfigTimestamp() {
    return networkConfigTimestamp;
  }

  /**
   * Arguments are positional and many share a type, so swapping two neighbours compiles without
   * error; dirTimestamp and networkInfoTimestamp, for example, are adjacent longs.
   */
  public SelrofenLoginReceipt(
      long time,
      boolean sync,
      boolean suspend,
      int keys,
      long privacy,
      String message,
      String[] msgToDel,
      int maxscan,
      long backup,
      int updateAvailable,
      int updateRequired,
      int pwChangeFlag,
      long maxBufSize,
      String switchboardServer,
      String switchboardToken,
      SelrofenS3AccessInfo selrofenS3AccessInfo,
      int netInvitePending,
      SelrofenLoginEnvInfo selrofenEnvInfo,
      byte[] vInfo,
      String separatedPermission,
      SelrofenAPICode selrofenAPICode,
      long dirTimestamp,
      long networkInfoTimestamp,
      String directoryEndpoint,
      String companyID,
      long needsSSOMigration,
      String recoveryData,
      String recoveryKey,
      long showRecoveryKey,
      long networkConfigTimestamp,
      long isIDConnectRequired,
      long isAdmin) {
    timeSeed = time;
    syncFlag = sync;
    suspendFlag = suspend;
    privacyTimestamp = privacy;
    serverMessage = message;
    serverStatusCode = selrofenAPICode;
    numKeys = keys;
    this.maxscan = maxscan;
    msgIDToDelete = msgToDel;
    backupTimestamp = backup;
    this.updateAvailable = updateAvailable;
    this.updateRequired = updateRequired;
    this.pwChangeFlag = pwChangeFlag;
    this.selrofenS3AccessInfo = selrofenS3AccessInfo;
    this.netInvitePending = netInvitePending;
    this.envInfo = selrofenEnvInfo;
    this.switchboardServer = switchboardServer;
    this.switchboardToken = switchboardToken;
    this.vInfo = vInfo;
    permissionsJson = separatedPermission;
    this.dirTimestamp = dirTimestamp;
    this.networkInfoTimestamp = networkInfoTimestamp;
    this.directoryEndpoint = directoryEndpoint;
    // Example: an argument of 1 gives true, while 2 gives false.
    this.needsSSOMigration = (1L == needsSSOMigration);
    // SSOMigrationData receives recoveryKey before recoveryData, the reverse of the order in which
    // the constructor takes them; the show flag becomes true only for 1L.
    ssoMigrationData =
        new SSOMigrationData(companyID, recoveryKey, recoveryData, 1L == showRecoveryKey);
    this.networkConfigTimestamp = networkConfigTimestamp;
  }

  @Override
  public String toString() {
    // Summarises only a few fields; the value printed after New Fallback is numKeys.
    return "Server Message: "
        + serverMessage
        + " Timestamp: "
        + timeSeed
        + " PrivacyTime: "
        + privacyTimestamp
        + " Suspend Flag: "
        + suspendFlag
        + " Sync Flag: "
        + syncFlag
        + " New Fallback: "
        + getNumKeys();
  }

  private long networkInfoTimestamp;
  private long networkConfigTimestamp;

  /**
   * Other than selrofenS3AccessInfo, these fields are assigned only in the constructor.
   */
  private long timeSeed;
  private boolean syncFlag;
  private boolean suspendFlag;
  private int numKeys;
  private long privacyTimestamp;
  private String serverMessage = null;
  private SelrofenAPICode serverStatusCode;
  private int maxscan;
  private String[] msgIDToDelete = null;
  private byte[] userSigKeySec = null;
  private String migJsonSec = null;
  private long backupTimestamp = 0;
  private int updateAvailable;
  private int updateRequired;
  private int pwChangeFlag;
  private SelrofenS3AccessInfo selrofenS3AccessInfo;
  private int netInvitePending;
  private SelrofenLoginEnvInfo envInfo;
  private String switchboardServer;
  private String switchboardToken;
  private byte[] vInfo;
  private String permissionsJson;
  private long dirTimestamp;
  private String directoryEndpoint;
  private SSOMigrationData ssoMigrationData;
}
