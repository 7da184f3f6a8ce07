package com.lanbetro.selrofen;

import android.content.Context;

import com.lanbetro.SelrofenCore;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import timber.log.Timber;

/**
 * This class is responsible for caching passwords and keys local to the device. It writes cache
 * artifacts to the application's internal storage in order to restore them on the next start.
 */

public class SelrofenFileCache {
  /*
     This **NON**-Secure class will save passwords, encryption keys,
     and manage cached content.

     The files are kept in the application's internal files directory:
       kck.wic kcd.wic <--- cached keys
       pcc.wic pcd.wic <--- password keys
       sk.wic          <--- storage keys
  */

  private static final String PASSWORD_CACHE_KEY_FILE = "pcc.wic";
  private static final String PASSWORD_CACHE_DATA_FILE = "pcd.wic";
  private static final String KEY_CACHE_KEY_FILE = "kck.wic";
  private static final String KEY_CACHE_DATA_FILE = "kcd.wic";

  /**
   * A cached password needs both files. If only one of them exists, this reports that nothing is
   * cached.
   */
  public static boolean isPasswordCached(Context context) {
    File pcc = new File(context.getFilesDir(), PASSWORD_CACHE_KEY_FILE);
    File pcd = new File(context.getFilesDir(), PASSWORD_CACHE_DATA_FILE);
    return pcc.exists() && pcd.exists();
  }

  public static String retrieveCachedPassword(Context context) {
    try (FileInputStream pckFile = context.openFileInput(PASSWORD_CACHE_KEY_FILE);
        FileInputStream pcdFile = context.openFileInput(PASSWORD_CACHE_DATA_FILE)) {
      // 1024 is only the chunk size. Each file is read to the end whatever its length.
      byte[] buffer = new byte[1024]; // read in
      int len;
      ByteArrayOutputStream pckOut = new ByteArrayOutputStream();
      while ((len = pckFile.read(buffer)) != -1) pckOut.write(buffer, 0, len);
      byte[] pckBA = pckOut.toByteArray();
      pckOut.close();
      pckFile.close();
      ByteArrayOutputStream pcdOut = new ByteArrayOutputStream();
      while ((len = pcdFile.read(buffer)) != -1) pcdOut.write(buffer, 0, len);
      byte[] pcdBA = pcdOut.toByteArray();
      pcdOut.close();
      pcdFile.close();

      SelrofenStatus status = new SelrofenStatus(1);
      // The contents of both files are passed together with the device UUID. A status error falls
      // through to the cleanup below.
      String returnPass =
          SelrofenSession.recoverCachedPassword(
              SelrofenCore.coreContext.getDevice().getUuid(), pckBA, pcdBA, status);
      if (!status.isError()) {
        return returnPass;
      } else {
        Timber.e("Cached password retrieval threw an error: %d", status.getValue());
      }
    } catch (Exception e) {
      Timber.e("Cached password does not exist");
    }
    // Any failure deletes both files: a missing file, a read error or a recovery error. The next
    // isPasswordCached call then returns false.
    clearCachedPassword(context);
    return null;
  }

  public static boolean clearCachedPassword(Context context) {
    boolean pcc = context.deleteFile(PASSWORD_CACHE_KEY_FILE);
    boolean pcd = context.deleteFile(PASSWORD_CACHE_DATA_FILE);
    // Returns true only if both files were deleted. A file that was already missing makes the
    // result false.
    return pcc && pcd;
  }

  /**
   * Determines if we have a local cache file representing the keys of the supplied password already
   * stored. This should return true on logins after the first typically on the device.
   *
   * @param context The caller's Context, usually the applications Activity or Service
   * @return True if the cache contains key data, otherwise returns false.
   */
  @Deprecated
  public static boolean areKeysCached(Context context) {
    File kck = new File(context.getFilesDir(), KEY_CACHE_KEY_FILE);
    File kcd = new File(context.getFilesDir(), KEY_CACHE_DATA_FILE);
    return kck.exists() && kcd.exists();
  }

  @Deprecated
  public static boolean saveCachedKeys(Context context) {

    SelrofenStatus status = new SelrofenStatus(1);
    // The key files are written only when the session returns the cache without an error.
    SelrofenPasswordCache cache = SelrofenSession.activeSessionCacheKeys(status);
    if (!status.isError()) {
      try {

        // The key file is written before the data file. If the second write fails, the first file
        // has already been replaced.
        FileOutputStream kck = context.openFileOutput(KEY_CACHE_KEY_FILE, Context.MODE_PRIVATE);
        kck.write(cache.getKeyToCacheData());
        kck.close();

        FileOutputStream kcd = context.openFileOutput(KEY_CACHE_DATA_FILE, Context.MODE_PRIVATE);
        kcd.write(cache.getEncLocalData());
        kcd.close();

        return true;
      } catch (Exception e) {
        Timber.e(e);
        SelrofenBugReporter.report(new Exception("Unable to cache keys", e), Severity.ERROR);
        return false;
      }
    } else {
      Timber.e("Save cached keys threw an error: %d", status.getValue());
      return false;
    }
  }

  @Deprecated
  public static byte[] retrieveCachedKeys(Context context) {
    try (FileInputStream kck = context.openFileInput(KEY_CACHE_KEY_FILE);
        FileInputStream kcd = context.openFileInput(KEY_CACHE_DATA_FILE)) {
      byte[] buffer = new byte[1024]; // read in
      int len;
      ByteArrayOutputStream kckOut = new ByteArrayOutputStream();
      while ((len = kck.read(buffer)) != -1) kckOut.write(buffer, 0, len);
      byte[] kckBA = kckOut.toByteArray();
      kckOut.close();
      kck.close();
      ByteArrayOutputStream kcdOut = new ByteArrayOutputStream();
      while ((len = kcd.read(buffer)) != -1) kcdOut.write(buffer, 0, len);
      byte[] kcdBA = kcdOut.toByteArray();
      kcdOut.close();
      kcd.close();

      SelrofenStatus status = new SelrofenStatus(1);
      byte[] returnKeyBA =
          SelrofenSession.recoverCachedKeys(
              SelrofenCore.coreContext.getDevice().getUuid(), kckBA, kcdBA, status);
      // Unlike the password cache, a recovery error is only logged here. The files are kept and
      // the result is still returned.
      if (status.isError()) {
        Timber.w("Retrieve cached keys threw an error: %d", status.getValue());
      }
      return returnKeyBA;
    } catch (Exception e) {
      Timber.e("Cached keys do not exist");
    }
    return null;
  }

  public static void clearCachedKeys(Context context) {
    // Deletion results are ignored, so calling this with no files present has no effect.
    context.deleteFile(KEY_CACHE_KEY_FILE);
    context.deleteFile(KEY_CACHE_DATA_FILE);
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // BEGIN STORAGE KEY CACHE
  ////////////////////////////////////////////////////////////////////////////////////

  private static final String STORAGE_KEYS_DATA_FILE = "sk.wic";

  /**
   * Determines if we have a local cache file holding the account storage keys.
   *
   * @param context The caller's Context, usually the applications Activity or Service
   * @return True if the cache contains storage key data, otherwise returns false.
   */
  public static boolean areStorageKeysCached(Context context) {
    File sk = new File(context.getFilesDir(), STORAGE_KEYS_DATA_FILE);
    return sk.exists();
  }

  public static byte[] exportAccountStorageKeys(String password) {
    return SelrofenSession.exportStorageKeys(password);
  }

  public static boolean saveStorageKeys(Context context, byte[] keys) {
    try {
      // Null or empty keys are refused before the file is opened, so an existing key file stays
      // untouched.
      if (keys == null || keys.length == 0) {
        Timber.e("Unable to save storage keys because they're null or missing");
        return false;
      }

      // MODE_PRIVATE replaces any existing content of the file instead of appending to it.
      FileOutputStream sk = context.openFileOutput(STORAGE_KEYS_DATA_FILE, Context.MODE_PRIVATE);
      sk.write(keys);
      sk.close();

      return true;
    } catch (Exception e) {
      Timber.e(e);
    }

    return false;
  }

  public static byte[] retrieveStorageKeys(Context context) {
    try (FileInputStream sif = context.openFileInput(STORAGE_KEYS_DATA_FILE)) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      byte[] b = new byte[1024];
      int bytesRead;
      // The loop stops when read returns -1 at end of file. An empty file gives a zero-length
      // array, not null.
      while ((bytesRead = sif.read(b)) > 0) {
        bos.write(b, 0, bytesRead);
      }

      byte[] keys = bos.toByteArray();
      sif.close();

      return keys;
    } catch (Exception e) {
      // A missing file or a read error returns null, and unlike the password cache the file is not
      // deleted.
      Timber.e("Cached storage keys do not exist");
    }
    return null;
  }

  public static boolean clearStorageKeys(Context context) {
    // Returns false if the file was already absent.
    return context.deleteFile(STORAGE_KEYS_DATA_FILE);
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // END STORAGE KEYS CACHE
  //////////////////////////////////////////////////////////////////////////////////////////////////

}
