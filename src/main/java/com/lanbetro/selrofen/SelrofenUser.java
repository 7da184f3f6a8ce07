/*
 * Keeps one user record per contact in an encrypted SQLite table and in a static map keyed by
 * server ID hash. Sensitive fields (ID, alias, name, signing key, image, usp) are held as
 * serialized CipherResult bytes, and plain copies are deciphered lazily through the active
 * session's crypto context and kept in fields. The map is filled on first access by loading every
 * row, and most lookups scan its values. changeMade puts the user back into that map and saves it
 * whenever its server ID hash resolves, so a setter that calls changeMade writes straight to the
 * database. Native methods supply the self user, alias and ID hashes, and the plain signing key,
 * while apps are loaded per user and saved together with it.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.util.CoreUtils;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.crypto.CipherResult;
import com.selrofen.crypto.Context;
import com.selrofen.repository.SelrofenUserStub;
import com.selrofen.session.Session;
import com.selrofen.status.UserPresence;
import com.selrofen.util.ExcludeFromJacocoGeneratedReport;
import com.selrofen.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

@SuppressWarnings("ALL")
public class SelrofenUser extends SelrofenDBObject implements SelrofenUserInterface
{
  /**
   * Seven days in seconds (604800); isRecent counts a user as recent while lastMessaged is less
   * than this far behind the current time.
   */
  private static final long TIMEFRAME_RECENT = TimeUnit.DAYS.toSeconds( 7 );
  /**
   * One day in seconds (86400); isNew clears the new flag once this much time has passed since
   * timeSeen.
   */
  private static final long TIMEFRAME_NEW = TimeUnit.DAYS.toSeconds( 1 );

  /**
   * Plain signing key: getUserSigningKey fills it from native code when null, setUserSigningKey
   * sets it directly, and updateUserLevelInfo nulls it to force a fresh fetch.
   */
  private byte[] userSigningKey;
  /**
   * Filled once by getUserSigningKeyHash and not reset by any method in this class.
   */
  private byte[] userSigningKeyHash;
  /**
   * Key of the static user map; getServerIdHash deciphers it natively from userIDSecure whenever
   * it is empty.
   */
  private String serverIDHash = null;
  /**
   * Plain name deciphered from userNameSecure; setting it to null makes the next getUserName
   * decode again.
   */
  private String userName = null;
  private String userIDHash = null;
  /**
   * Starts empty so the first getUserAlias call runs a decode from userAliasSecure.
   */
  private String userAlias = "";
  private String userAliasHash = null;
  private Bitmap userImage = null;
  private boolean isHidden = false;
  private boolean isStarred = false;
  private boolean isBlocked = false;
  private boolean isBotUser = false;
  private boolean isNew = false;
  /**
   * Defaults to true, matching the column's DEFAULT 1; it is read back with == 1, while the other
   * flags use != 0.
   */
  private boolean needsProfileUpdate = true;
  /**
   * App-clock time of the first markAsSeen; it is read back from the cursor with getInt, so it is
   * stored as an int.
   */
  private long timeSeen = 0;
  private long lastMessaged = 0;
  private long lastRefreshTime = 0;
  private long lastActivityTime = 0;
  /**
   * Starts as 1 (in network) in messenger builds and 0 otherwise, until a database row or
   * setNetworkID replaces it.
   */
  private int networkFlag = SelrofenCore.isMessenger() ? 1 : 0;
  private String networkID = null;
  private String customName = null;
  private String source = null;
  private int securityLevel = 0;
  private boolean isActive = true;
  private boolean hasDevices = true;
  private boolean isSuspended = false;
  private boolean isNonFederated = false;
  /**
   * Stored as the enum's int value; getUserVerificationStatus maps it back with fromValue.
   */
  private int verifyStatus = SelrofenUserVerificationStatus.UNVERIFIED.getValue();
  /**
   * Null until getAppsInternal or loadApps fills it from SelrofenApp.loadAppsForUser; save writes
   * every app in it.
   */
  private ArrayList<SelrofenApp> apps = null;
  /**
   * Separate from apps and never written by save; each accessor creates an empty list when it is
   * null.
   */
  private List<SelrofenApp> validatorApps = null;
  private boolean isDecoded = false;
  /**
   * Serialized ciphertexts exactly as stored in the BLOB columns; getters return these arrays
   * themselves, not copies.
   */
  private byte[] userIDSecure = null;
  private byte[] userAliasSecure = null;
  private byte[] userNameSecure = null;
  private byte[] userSKeySecure = null;
  private byte[] uspSecure = null;
  private byte[] userImageSecure = null;

  /**
   * Maps server ID hash to user; null until getUserCache builds it and again after clearUserCache.
   */
  private static ConcurrentHashMap<String, SelrofenUser> userCacheList = null;
  /**
   * Guards creation and clearing of userCacheList; getUserCache also holds the class monitor,
   * while clearUserCache holds only this lock.
   */
  private static final Object userCacheLock = new Object();


  /**
   * Only null or zero length counts as empty; a whitespace-only string is not empty here, unlike
   * the StringsKt.isBlank checks used by the name methods.
   */
  protected static boolean isEmpty( final String string )
  {
    return ( string == null || string.length() == 0 );
  }

  /**
   * Finds the user whose alias equals the active session's username, first in the map and then in
   * the table by native alias hash. A cached hit is re-read from its row; a row hit is loaded by
   * ID and cached. Throws IllegalStateException when neither source has the user.
   */
  @ExcludeFromJacocoGeneratedReport //Don't call from test code
  public static SelrofenUser getSelfUser()
  {
    final String userAlias = SelrofenSession.getActiveSession().getUsername();
    SelrofenUser user = getUserWithAlias( userAlias );
    if ( user == null )
    {
      Timber.i( "User not found in cache, checking database" );
      // The query matches on the alias hash that native code computes from the username, not on
      // the plain userAlias column.
      final String userAliasHash = activeSessionGetSecureAlias( userAlias, new SelrofenStatus( 1 ) );
      Timber.d( "Searching using alias %s and aliasHash %s", userAlias, userAliasHash );

      final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
      final Cursor metaCursor = db.query( SelrofenUser.Schema.TABLE, new String[]{ SelrofenUser.Schema._ID }, String.format( "%s = ?", SelrofenUser.Schema.KEY_userAliasHash ),
          new String[]{ userAliasHash }, null, null, null );

      if ( metaCursor.moveToFirst() )
      {
        final int selfID = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema._ID ) );
        Timber.i( "Found self user in database with ID: %d", selfID );
        // The int constructor loads the row through refreshFromDB, which already puts the user in
        // the map; the add below repeats the put and the save.
        user = new SelrofenUser( selfID );
        addUserToCache( user );
      }
      metaCursor.close();
    }
    else
    {
      // Re-reading the row makes the cached object match the stored column values before it is
      // returned.
      user.refreshFromDB();
    }

    // Reached only when the map had no user with that alias and no row had the matching alias
    // hash.
    if ( user == null )
    {
      throw new IllegalStateException( "Unable to find the app user!" );
    }

    return( user );
  }

  /**
   * Checks the table only, never the in-memory map; the username comes from the session manager's
   * active session instead of SelrofenSession.getActiveSession.
   */
  @ExcludeFromJacocoGeneratedReport //Don't call from test code
  public static boolean doesSelfUserExist()
  {
    final String userAliasHash = activeSessionGetSecureAlias( SelrofenCore.coreContext
                                                                       .getSessionManager()
                                                                       .getActiveSession()
                                                                       .getUsername(), new SelrofenStatus( 1 ) );

    final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
    final Cursor metaCursor = db.query( SelrofenUser.Schema.TABLE, new String[]{ SelrofenUser.Schema._ID }, String.format( "%s = ?", SelrofenUser.Schema.KEY_userAliasHash ),
        new String[]{ userAliasHash }, null, null, null );

    boolean doesExist = metaCursor.moveToFirst();
    metaCursor.close();
    return( doesExist );
  }

  /**
   * Takes a user object from native code and forces row ID 1, hidden, in network (flag 1) and
   * VERIFIED. The fields are assigned directly, so no changeMade, cache entry, save or
   * contact-backup flag results here; the caller must persist the user. With id 1 a later save
   * takes the update path, not the insert path.
   */
  @ExcludeFromJacocoGeneratedReport //Don't call from test code
  public static SelrofenUser generateSelfUser()
  {
    Timber.i( "Creating new self user" );
    final SelrofenUser selfUser = activeSessionGetSelfUser();

    // Override any important values
    selfUser.id = 1;
    selfUser.isHidden = true;
    selfUser.networkFlag = 1;
    selfUser.verifyStatus = SelrofenUserVerificationStatus.VERIFIED.getValue();

    Timber.i( "Created new self user with id: %s", selfUser.getServerIdHash() );
    return( selfUser );
  }

  /**
   * An ID below 0 leaves id untouched and skips the database read, which lets cacheAllUsers fill
   * the fields from its own cursor.
   */
  protected SelrofenUser( final int ID )
  {
    if ( ID > -1 )
    {
      id = ID;
      refreshFromDB();
    }
  }

  /**
   * Loads every row into the map, reading all columns into each user and decoding its alias and
   * name. It runs inside getUserCache while the lock is held and after userCacheList is assigned,
   * so the nested getUserCache call inside addUserToCache re-enters the lock and returns the map
   * being filled instead of starting another load.
   */
  private static void cacheAllUsers()
  {
    Timber.i( "Caching all database users" );
    final long cacheStartTime = System.currentTimeMillis();
    final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
    // An empty column array selects every column, the same as passing null.
    final Cursor metaCursor = db.query( SelrofenUser.Schema.TABLE, new String[0], null, null, null, null, null );

    if ( metaCursor.moveToFirst() )
    {
      do
      {
        final long userLoadTime = System.currentTimeMillis();
        // Passing -1 builds an empty user without a database read; the fields come from this
        // cursor row.
        final SelrofenUser entry = new SelrofenUser( -1 );

        entry.id = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema._ID ) );
        entry.serverIDHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_serverIDHash ) );
        entry.userIDHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userIDHash ) );
        // The plain userAlias column is not read here; the alias comes only from deciphering
        // userAliasSecure.
        entry.userIDSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userIDSecure ) );
        entry.userAliasHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAliasHash ) );
        entry.userAliasSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAliasSecure ) );
        entry.userNameSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userNameSecure ) );
        entry.uspSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_uspsSecure ) );
        entry.userImageSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userImageSecure ) );
        entry.userSKeySecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userSigningKey ) );

        entry.isHidden = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isHidden ) ) != 0 );
        entry.isStarred = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isStarred ) ) != 0 );
        entry.isBlocked = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isBlocked ) ) != 0 );
        entry.isBotUser = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isBot ) ) != 0 );
        entry.isNew = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isNew ) ) != 0 );
        // Read with getInt, unlike the long time columns below.
        entry.timeSeen = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_timeSeen ) );
        entry.verifyStatus = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_verificationStatus ) );
        entry.lastMessaged = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastMessaged ) );
        entry.lastRefreshTime = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastRefreshTime ) );
        entry.lastActivityTime = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastActivityTime ) );
        entry.networkFlag = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_networkFlag ) );
        entry.networkID = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_networkID ) );
        entry.customName = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_customName ) );
        // Only exactly 1 counts as true for this column; the other flags treat any non-zero value
        // as true.
        entry.needsProfileUpdate = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_needsProfileRefresh ) ) == 1;
        entry.source = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_source ) );
        entry.securityLevel = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_securityLevel ) );
        entry.isActive = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isActive ) ) != 0;
        entry.hasDevices = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_hasDevices ) ) != 0;
        entry.isSuspended = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isSuspended ) ) != 0;
        entry.isNonFederated = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isNonFederated ) ) != 0;

        // userAlias is still empty on this fresh object, so this decodes name and alias from their
        // ciphertexts.
        entry.decodeUserProperties();
        // Besides the put, addUserToCache calls save on each loaded user; a user whose server hash
        // does not resolve is left out of the map.
        addUserToCache( entry );

        Timber.d( "Cached user %d with alias %s in %dms", entry.getID(), entry.getUserAlias(),
            ( System.currentTimeMillis() - userLoadTime ) );
      }
      while ( metaCursor.moveToNext() );
    }
    metaCursor.close();

    // The count is the map size after the load, so users dropped for a null server hash are not
    // included.
    Timber.d( "Found %d users in %dms", userCacheList.size(), ( System.currentTimeMillis() - cacheStartTime ) );
  }

  /**
   * Builds the map on first use and returns the same instance until clearUserCache nulls it. The
   * inner synchronized block takes a lock this thread already holds, so it adds no further
   * exclusion.
   */
  private static synchronized ConcurrentHashMap<String, SelrofenUser> getUserCache()
  {
    synchronized( userCacheLock )
    {
      if ( userCacheList == null )
      {
        synchronized( userCacheLock )
        {
          Timber.i( "Creating new user cache list" );
          // Assigned before cacheAllUsers runs so that nested calls made during the load see this
          // map rather than null.
          userCacheList = new ConcurrentHashMap<String, SelrofenUser>();
          cacheAllUsers();
        }
      }
      return( userCacheList );
    }
  }

  /**
   * Same as passing false, so hidden users and the other excluded cases are left out.
   */
  public static ArrayList<SelrofenUser> getUserCacheList()
  {
    return getUserCacheList( false );
  }

  /**
   * Returns a new sorted list each call; adding to or removing from it does not change the map,
   * but the user objects in it are the cached instances.
   */
  public static ArrayList<SelrofenUser> getUserCacheList( boolean withHiddenUsers )
  {
    final ArrayList<SelrofenUser> userList = new ArrayList<SelrofenUser>();

    //noinspection MismatchedQueryAndUpdateOfCollection
    final ConcurrentHashMap<String, SelrofenUser> userCache = getUserCache();
    for ( final SelrofenUser user : userCache.values() )
    {
      // Without hidden users the list also drops users whose networkID is "0" and users with no
      // alias text; the result is always sorted with selrofenUserInterfaceComparator.
      if ( withHiddenUsers || ( !user.isHidden() && !user.getNetworkID().equals( "0" ) && user.getUserAlias() != null && !user.getUserAlias().isEmpty() ) )
      {
        userList.add( user );
      }
    }

    // Sorting uses the same order as selrofenUserInterfaceComparator, so the list follows
    // getPrimaryName order with empty names last.
    Collections.sort(userList, SelrofenUser.selrofenUserInterfaceComparator);

    return( userList );
  }

  /**
   * Orders stubs by primary name: empty names last, names starting with a letter before other
   * names, and among the others those starting with a digit first. Letter names starting with an
   * ASCII character (per CoreUtils.isAscii) come first, then a case-insensitive compare, then a
   * case-sensitive one, then the alias. Example: "anna", "Bob", "1st", "#x", "" sort in exactly
   * that order.
   */
  public static Comparator<SelrofenUserStub> selrofenUserStubComparator = new Comparator<SelrofenUserStub>()
  {
    @Override
    public int compare( final SelrofenUserStub user1, final SelrofenUserStub user2 )
    {
      final String user1Name = user1.getPrimaryName();
      final String user2Name = user2.getPrimaryName();

      // TextUtils.isEmpty treats null and "" the same, so a missing name always sorts after any
      // present name.
      if ( TextUtils.isEmpty( user1Name ) && !TextUtils.isEmpty( user2Name ) )
      {
        return( 1 );
      }
      if ( !TextUtils.isEmpty( user1Name ) && TextUtils.isEmpty( user2Name ) )
      {
        return( -1 );
      }
      // Both names are empty, so they compare equal without the alias tie-break.
      if ( TextUtils.isEmpty( user1Name ) && TextUtils.isEmpty( user2Name ) )
      {
        return( 0 );
      }

      // After the empty checks both names have at least one char, so charAt(0) cannot go out of
      // range.
      if ( Character.isLetter( user1Name.charAt( 0 ) ) && !Character.isLetter( user2Name.charAt( 0 ) ) )
      {
        return( -1 );
      }
      else if ( !Character.isLetter( user1Name.charAt( 0 ) ) && Character.isLetter( user2Name.charAt( 0 ) ) )
      {
        return( 1 );
      }
      else if ( !Character.isLetter( user1Name.charAt( 0 ) ) && !Character.isLetter( user2Name.charAt( 0 ) ) )
      {
        // Example: "7up" versus "#tag" both fail isLetter, and the digit start puts "7up" first.
        if ( Character.isDigit( user1Name.charAt( 0 ) ) && !Character.isDigit( user2Name.charAt( 0 ) ) )
        {
          return( -1 );
        }
        else if ( !Character.isDigit( user1Name.charAt( 0 ) ) && Character.isDigit( user2Name.charAt( 0 ) ) )
        {
          return( 1 );
        }
        else
        {
          // Two digit-led or two symbol-led names fall straight to a case-insensitive compare with
          // no alias tie-break, so equal names return 0.
          return( user1Name.compareToIgnoreCase( user2Name ) );
        }
      }
      else
      {
        if ( CoreUtils.isAscii( user1Name.charAt( 0 ) ) && !CoreUtils.isAscii( user2Name.charAt( 0 ) ) )
        {
          return( -1 );
        }
        else if ( !CoreUtils.isAscii( user1Name.charAt( 0 ) ) && CoreUtils.isAscii( user2Name.charAt( 0 ) ) )
        {
          return( 1 );
        }
        else
        {
          final int nameCompare = user1Name.compareToIgnoreCase( user2Name );
          if ( nameCompare != 0 ) return nameCompare;

          // Breaks ties between names that differ only in case: "Anna" and "anna" are equal
          // ignoring case, but compareTo puts "Anna" first because 'A' is 65 and 'a' is 97.
          final int pureNameCompare = user1Name.compareTo( user2Name );
          if ( pureNameCompare != 0 ) return pureNameCompare;

          //if user names match, fallback to alias
          return user1.getAlias().compareToIgnoreCase( user2.getAlias() );
        }
      }
    }
  };

  /**
   * Same ordering as selrofenUserStubComparator except that the last tie-break reads getUserAlias;
   * change both together.
   */
  public static Comparator<SelrofenUserInterface> selrofenUserInterfaceComparator = new Comparator<SelrofenUserInterface>()
  {
    @Override
    public int compare( final SelrofenUserInterface user1, final SelrofenUserInterface user2 )
    {
      final String user1Name = user1.getPrimaryName();
      final String user2Name = user2.getPrimaryName();

      // SelrofenUser.isEmpty treats null and "" as empty; unlike getUserName, a whitespace-only
      // name counts as present here.
      if ( SelrofenUser.isEmpty(user1Name) && !SelrofenUser.isEmpty(user2Name) )
      {
        return( 1 );
      }
      if ( !SelrofenUser.isEmpty(user1Name) && SelrofenUser.isEmpty(user2Name) )
      {
        return( -1 );
      }
      if ( SelrofenUser.isEmpty(user1Name) && SelrofenUser.isEmpty(user2Name) )
      {
        return( 0 );
      }

      if ( Character.isLetter( user1Name.charAt( 0 ) ) && !Character.isLetter( user2Name.charAt( 0 ) ) )
      {
        return( -1 );
      }
      else if ( !Character.isLetter( user1Name.charAt( 0 ) ) && Character.isLetter( user2Name.charAt( 0 ) ) )
      {
        return( 1 );
      }
      else if ( !Character.isLetter( user1Name.charAt( 0 ) ) && !Character.isLetter( user2Name.charAt( 0 ) ) )
      {
        if ( Character.isDigit( user1Name.charAt( 0 ) ) && !Character.isDigit( user2Name.charAt( 0 ) ) )
        {
          return( -1 );
        }
        else if ( !Character.isDigit( user1Name.charAt( 0 ) ) && Character.isDigit( user2Name.charAt( 0 ) ) )
        {
          return( 1 );
        }
        else
        {
          return( user1Name.compareToIgnoreCase( user2Name ) );
        }
      }
      else
      {
        if ( CoreUtils.isAscii( user1Name.charAt( 0 ) ) && !CoreUtils.isAscii( user2Name.charAt( 0 ) ) )
        {
          return( -1 );
        }
        else if ( !CoreUtils.isAscii( user1Name.charAt( 0 ) ) && CoreUtils.isAscii( user2Name.charAt( 0 ) ) )
        {
          return( 1 );
        }
        else
        {
          // For SelrofenUser objects getUserAlias substitutes the unknown-user string for an empty
          // alias, so the last tie-break does not see null from this class.
          final int nameCompare = user1Name.compareToIgnoreCase( user2Name );
          if ( nameCompare != 0 ) return nameCompare;

          final int pureNameCompare = user1Name.compareTo( user2Name );
          if ( pureNameCompare != 0 ) return pureNameCompare;

          //if user names match, fallback to alias
          return user1.getUserAlias().compareToIgnoreCase( user2.getUserAlias() );
        }
      }
    }
  };

  /**
   * Users whose server ID hash stays null after the decode attempt are neither cached nor saved.
   * Because changeMade calls this method, each change is written to the database as soon as the
   * hash is known.
   */
  private static void addUserToCache( final SelrofenUser user )
  {
    if ( user.getServerIdHash() != null )
    {
      getUserCache().put( user.getServerIdHash(), user );
      user.save();
    }
  }

  /**
   * After this the next map access reloads every row from the table; System.gc only requests a
   * collection.
   */
  public static void clearUserCache()
  {
    Timber.i( "Clearing user cache" );
    synchronized( userCacheLock )
    {
      if ( userCacheList != null )
      {
        // Clearing before dropping the reference empties the map for any caller still holding it
        // from getUserCache.
        userCacheList.clear();
      }
      userCacheList = null;
    }
    System.gc();
  }

  /**
   * A direct map lookup; a null or empty argument returns null before the map is built or loaded.
   */
  public static SelrofenUser getUserWithServerIDHash( final String serverIDHash )
  {
    if ( !isEmpty( serverIDHash ) )
    {
      final SelrofenUser user = getUserCache().get( serverIDHash );
      if ( user != null )
      {
        return ( user );
      }
    }

    Timber.d( "getUserWithServerIDHash: returning null user for serverIDHash: " + serverIDHash );
    return ( null );
  }

  /**
   * The map is keyed by server hash, so this scans every value and returns the first match, in
   * ConcurrentHashMap's unspecified order.
   */
  public static SelrofenUser getUserWithUserIDHash( final String userIDHash )
  {
    if ( !isEmpty( userIDHash ) )
    {
      //noinspection MismatchedQueryAndUpdateOfCollection
      final ConcurrentHashMap<String, SelrofenUser> userCache = getUserCache();
      for ( final SelrofenUser user : userCache.values() )
      {
        if ( userIDHash.equals( user.getUserIDHash() ) )
        {
          return ( user );
        }
      }
    }

    Timber.d( "getUserWithUserIDHash: returning null user for userIDHash: " + userIDHash );
    return ( null );
  }

  /**
   * Compares each user's getUserAlias, which may decode the alias first and returns the
   * unknown-user string when the alias is empty; the match is exact and case-sensitive.
   */
  public static SelrofenUser getUserWithAlias( final String userAlias )
  {
    if ( !isEmpty( userAlias ) )
    {
      //noinspection MismatchedQueryAndUpdateOfCollection
      final ConcurrentHashMap<String, SelrofenUser> userCache = getUserCache();
      for ( final SelrofenUser user : userCache.values() )
      {
        if ( user.getUserAlias() != null )
        {
          if ( user.getUserAlias().equals( userAlias ) )
          {
            return ( user );
          }
        }
      }
    }

    Timber.w( "Unable to find user with alias" );
    Timber.d( "Unable to find user with alias: %s", userAlias );
    return ( null );
  }

  /**
   * Returns the cached user's row ID, or -1 when the argument is empty or the map holds nothing
   * under that key.
   */
  private static int getIDForExistingUserIDHash( final String userIDHash )
  {
    if ( !isEmpty( userIDHash ) )
    {
      final SelrofenUser user = getUserCache().get( userIDHash );
      if ( user != null )
      {
        return ( user.getID() );
      }
    }

    Timber.w( "Unable to find id for userIDHash: %s", userIDHash );
    return ( -1 );
  }

  /**
   * Scans the cached values for a matching row ID; returns null after logging when none matches.
   */
  public static SelrofenUser getUserWithID( final int id )
  {
    //noinspection MismatchedQueryAndUpdateOfCollection
    final ConcurrentHashMap<String, SelrofenUser> userCache = getUserCache();
    for ( final SelrofenUser user : userCache.values() )
    {
      if ( user.getID() == id )
      {
        return( user );
      }
    }

    Timber.w( "Unable to find user with id: %d", id );
    return( null );
  }

  /**
   * Merges library-supplied user data into an existing user found by userIDHash, or builds a new
   * one from the ciphertexts. Backup flags and custom name are copied only when fromBackup is set,
   * a network ID only when it is non-empty, and the bot flag only when the user is not already a
   * bot.
   */
  public static SelrofenUser getUserWithID( final String uIDSH,
                                         final String uAliasSH,
                                         final byte[] uIDS,
                                         final byte[] uAliasS,
                                         final byte[] uNameS,
                                         final byte[] userSKeyS,
                                         final byte[] uspS,
                                         final byte[] avatar,
                                         final boolean isUserStarred,
                                         final boolean isUserHidden,
                                         final boolean isUserBlocked,
                                         final int networkFlag,
                                         final String uCustomName,
                                         final boolean fromBackup,
                                         final int uid,
                                         final String networkID,
                                         final boolean isBot )
  {
    SelrofenUser user = SelrofenUser.getUserWithUserIDHash( uIDSH );

    if ( user != null )
    {
      // Re-reading the row first makes the merge in updateUserLevelInfo compare against stored
      // values rather than in-memory ones.
      user.refreshFromDB();
      Timber.i( "Updating user with new info from library" );
      user.updateUserLevelInfo( uAliasSH, uAliasS, uNameS, userSKeyS );
    }
    else
    {
      Timber.i( "Creating new user from library" );
      user = new SelrofenUser( uIDSH, uAliasSH, uIDS, uAliasS, uNameS, userSKeyS, uspS, uid );
    }

    // Backup values replace the local flags outright, including a null custom name; these direct
    // assignments do not call changeMade, so they are written by the next save.
    if ( fromBackup )
    {
      Timber.i( "Updating user with backup data" );
      user.isStarred = isUserStarred;
      user.isHidden = isUserHidden;
      user.isBlocked = isUserBlocked;
      user.customName = uCustomName;
    }

    if ( !isEmpty( networkID ) )
    {
      user.setNetworkID( networkID );
    }

    // setIsBot already ignores calls once the flag is set, so a user never goes from bot back to
    // non-bot.
    if ( !user.isBot() )
    {
      user.setIsBot( isBot );
    }

    return ( user );
  }

  /**
   * Skips the update when the alias already matches; for a user with no alias the comparison is
   * against the unknown-user string. setUserAlias can throw InvalidParameterException when
   * encryption fails.
   */
  public static void updateUserAlias( final SelrofenUser user, final String newAlias )
  {
    if ( user.getUserAlias().equals( newAlias ) ) return;

    user.setUserAlias( newAlias );
  }

  /**
   * Reuses a cached user with this alias or asks native code to create one; on a native error it
   * reports the status and returns null. The alias is then written when the user has none or still
   * shows the unknown-user placeholder.
   */
  @ExcludeFromJacocoGeneratedReport //Don't call from test code
  public static SelrofenUser createNewUserWithAlias( final String alias )
  {
    SelrofenUser user = SelrofenUser.getUserWithAlias( alias );

    if ( user == null )
    {
      final SelrofenStatus status = new SelrofenStatus( 1 );
      user = activeSessionCreateUserWithUsername( alias, status );

      if ( status.isError() )
      {
        SelrofenBugReporter.report( new Exception( "Error creating new user from alias. SelrofenStatus: " + status.getValue() ), Severity.ERROR );
        return ( null );
      }
    }

    String unknownUserString = SelrofenCore.coreContext.getContext().getString( R.string.unknown_user );
    // A user found by alias already matches, so this mainly fills in the alias of a freshly
    // created user that came back without one.
    if ( isEmpty( user.getUserAlias() ) || user.getUserAlias().equals( unknownUserString ) )
    {
      user.setUserAlias( alias );
    }

    return ( user );
  }

  /**
   * Creates or reuses a hidden, VERIFIED bot user, only when the device config exists, the
   * compliance bot is enabled, and alias and key are non-empty. An existing user found by serverID
   * keeps its signing key and alias. A native creation error returns null.
   */
  @ExcludeFromJacocoGeneratedReport //Don't call from test code
  public static SelrofenUser createNewBotUser( final String serverID, final String alias, final String publicKey )
  {
    if ( !SelrofenCore.getDeviceConfig().exists() || !SelrofenCore.getDeviceConfig().isComplianceBotEnabled() )
    {
      Timber.e( "Unable to create bot on non-compliance app" );
      return null;
    }
    else if ( isEmpty(alias) || isEmpty(publicKey) )
    {
      Timber.e( "Unable to create bot with missing alias or publickey" );
      return null;
    }

    SelrofenUser botUser = SelrofenUser.getUserWithServerIDHash(serverID);

    if ( botUser == null )
    {
      final SelrofenStatus status = new SelrofenStatus( 1 );
      botUser = activeSessionCreateUserWithUsername( alias, status );

      if ( status.isError() )
      {
        Timber.e( "Error generating bot user: %d", status.getValue() );
        return null;
      }

      // publicKey is hex text; setUserSigningKey keeps the raw bytes and stores a locally ciphered
      // copy.
      botUser.setUserSigningKey( HexUtils.fromHex(publicKey) );
      botUser.setUserAlias( alias );
    }
    else
    {
      Timber.d( "Bot user already exists" );
    }

    // The hidden and verified state is applied on both paths, so an existing user with this server
    // ID is turned into a hidden, verified user as well.
    botUser.setIsHidden( true );
    botUser.setUserVerificationStatus( SelrofenUserVerificationStatus.VERIFIED );
    botUser.save();
    return botUser;
  }

  /**
   * Stores the ciphertexts that are never re-encoded, then merges alias, name and signing key
   * through updateUserLevelInfo. The uid argument is not read in this body.
   */
  private SelrofenUser( String uIDSH, String uAliasSH, byte[] uIDS, byte[] uAliasS, byte[] uNameS, byte[] uSKeyS, byte[] uspS, int uid )
  {
    // getIDForExistingUserIDHash returns -1 when no cached user is found, which skips the database
    // load in SelrofenUser(int).
    this( SelrofenUser.getIDForExistingUserIDHash( uIDSH ) );

    //set the immutable (cannot unencode) values
    userIDHash = uIDSH;
    userIDSecure = uIDS;
    userNameSecure = uNameS;
    userSKeySecure = uSKeyS;
    uspSecure = uspS;

    // On a user not loaded from the database the alias hash is still null, so the merge takes the
    // branch that copies incoming alias and name as given.
    updateUserLevelInfo( uAliasSH, uAliasS, uNameS, uSKeyS );
  }

  /**
   * Merges native-supplied alias hash, alias ciphertext, name ciphertext and signing-key
   * ciphertext into this user, then decodes, marks a change and flags a contact backup if alias,
   * name or key changed.
   */
  public void updateUserLevelInfo( final String uAliasSH, final byte[] uAliasS, final byte[] uNameS, final byte[] uSKeyS )
  {
    boolean reloadNeeded = false;

    // With alias hash and secure alias both held, incoming alias data is taken only if the local
    // alias is not a SELROFEN_USERNAME_ALIAS and both incoming values are non-null, and the name is
    // filled only when none is held. Otherwise the incoming alias and name overwrite the local
    // ones, nulls included.
    if ( userAliasHash != null && userAliasSecure != null )
    {
      //make sure the local alias is correct -- becareful if you have a Selrofen name
      if ( CoreUtils.aliasTypeFromString( getUserAlias() ) != SelrofenAliasType.SELROFEN_USERNAME_ALIAS )
      {
        if ( uAliasSH != null && uAliasS != null )
        {
          userAliasHash = uAliasSH;
          userAliasSecure = uAliasS;
          userName = null; //force a refresh on read
          reloadNeeded = true;
        }
      }
      if ( userNameSecure == null )
      {
        userNameSecure = uNameS;
        userName = null; //force a refresh on read
        reloadNeeded = true;
      }
    }
    else
    {
      userAliasHash = uAliasSH;
      userAliasSecure = uAliasS;
      userAlias = "";
      userNameSecure = uNameS;
      userName = null; //force a refresh on read
      reloadNeeded = true;
    }

    // The key ciphertext is replaced when none is held or an incoming one differs; with nothing
    // held a null incoming value is stored as null.
    if ( userSKeySecure == null || userSKeySecure.length == 0 || ( uSKeyS != null && !Arrays.equals( userSKeySecure, uSKeyS ) ) )
    {
      Timber.i( "Updating user signing key with new jni provided one" );
      // The old plain key must be read before the ciphertext is replaced; nulling userSigningKey
      // then makes getUserSigningKey fetch the new one from native code.
      final byte[] oldSigningKey = this.getUserSigningKey();
      this.userSKeySecure = uSKeyS;
      this.userSigningKey = null;
      final byte[] newSigningKey = this.getUserSigningKey();

      // A key seen for the first time (old null) is not a change. Example: old key 01 02 and new
      // key 01 03 give true, which marks the user FAILED.
      boolean userSigningKeyChanged = oldSigningKey != null && !Arrays.equals( oldSigningKey, newSigningKey );
      Timber.i( "User decrypted signing key was changed: " + userSigningKeyChanged );

      if ( userSigningKeyChanged )
      {
        Timber.w( "User signing key has changed, marking as failed and removing transitive keys" );
        setUserVerificationStatus( SelrofenUserVerificationStatus.FAILED );
        // Uses serverIDHash as currently held in the field, without the lazy decode done by
        // getServerIdHash.
        SelrofenCore.coreContext.getSecureRoomManager().removeTransitiveKeys( serverIDHash, newSigningKey );
        reloadNeeded = true;
      }
    }

    // Refills plain alias and name that the branches above cleared, before changeMade caches and
    // saves the user.
    decodeUserProperties();
    changeMade();

    if ( reloadNeeded )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  /**
   * Decodes only when the plain alias is empty with a ciphertext present, or the plain name is
   * empty with a ciphertext present. The status is discarded, so a failed decipher shows only as
   * fields left empty, and later reads retry.
   */
  private void decodeUserProperties()
  {
    SelrofenStatus status = new SelrofenStatus( 1 );
    if ( isEmpty( userAlias ) && userAliasSecure != null )
    {
      // Both branches call the same full decode, which deciphers name and alias together.
      decodeUserProperties( status );
    }
    else if( isEmpty(userName) && userNameSecure != null )
    {
      decodeUserProperties( status );
    }
  }

  //########################################################################
  // SelrofenUserInterface
  //########################################################################
  @Override
  public boolean isSelf()
  {
    // Compares the displayed alias with the session username exactly, case included.
    return !isEmpty( getUserAlias() ) && getUserAlias().equals( SelrofenSession.getActiveSession().getUsername() );
  }

  @Override
  public String getServerIdHash()
  {
    //serverIDHash comes from jni with decoded usersecure
    if ( isEmpty( serverIDHash ) )
    {
      // The result is kept in the field; a null or empty result makes every later call decode
      // again.
      serverIDHash = SelrofenSession.activeSessionDecodeUserString( userIDSecure, new SelrofenStatus( 1 ) );
    }

    return ( serverIDHash );
  }

  @Override
  public String getUserIDHash()
  {
    return ( userIDHash );
  }

  @Override
  public String getUserAliasHash()
  {
    return ( userAliasHash );
  }

  @Override
  public String getUserAlias()
  {
    //userAlias comes from jni with decoded userAliasSecure or
    //populated from an addressbook entry at that location
    if ( isEmpty( userAlias ) )
    {
      // Decoding runs only while the plain alias is empty, so an alias set through a setter is
      // returned without touching the ciphertext.
      decodeUserProperties();
    }

    if ( isEmpty( userAlias ) )
    {
      // The breadcrumb calls getServerIdHash, which may itself run a native decode.
      SelrofenBugReporter.addBreadcrumb( "Alias is missing for user: " + getServerIdHash() );
      return ( SelrofenCore.coreContext.getContext().getString( R.string.unknown_user ) );
    }
    else
    {
      return ( userAlias );
    }
  }

  /**
   * Sets a new alias through the native alias hash and a fresh ciphertext, then saves explicitly.
   * It does nothing for an empty or unchanged alias, an empty hash, or a failed encryption, and
   * unlike setUserAlias it does not flag a contact backup.
   */
  @ExcludeFromJacocoGeneratedReport //Don't call from test code
  public void updateUserAlias( final String alias )
  {
    if ( isEmpty( alias ) )
    {
      return;
    }

    if ( alias.equals( userAlias ) )
    {
      return;
    }

    // Passes the serverIDHash field as currently held, not the lazily decoded value.
    final String newHash = activeSessionGetUpdatedSecureAlias( alias, serverIDHash );
    if ( isEmpty( newHash ) )
    {
      return;
    }

    final SelrofenStatus status = new SelrofenStatus( 1 );
    final byte[] newAliasSecure = encodeUserName( alias, status );
    if ( status.isError() || newAliasSecure == null ) return;

    //if the userName is nil or matches the old alias - its safe to update
    if ( userName == null || userName.equals( userAlias ) )
    {
      // Example: name "alice" with alias "alice" renamed to "al" makes the name "al" too, while a
      // name "Alice Smith" stays; a moved name shares the alias ciphertext.
      userName = alias;
      userNameSecure = newAliasSecure;
    }

    //set the new alias info
    userAlias = alias;
    userAliasHash = newHash;
    userAliasSecure = newAliasSecure;

    //save our changed user properties
    changeMade();
    // changeMade already saves when the server hash resolves; this call writes the row again
    // directly.
    save();
  }

  /**
   * A null alias clears the plain and ciphered alias but keeps the alias hash and flags no backup.
   * A non-null alias is encrypted first, so a failure throws before any field changes; a backup is
   * flagged only when the text differs.
   */
  private void setUserAlias( final String alias ) throws InvalidParameterException
  {
    boolean needsContactBackup = false;
    if ( alias == null )
    {
      userAlias = "";
      userAliasSecure = null;
    }
    else
    {
      final SelrofenStatus status = new SelrofenStatus( 1 );
      final byte[] cipheredAlias = encodeUserName( alias, status );
      if ( status.isError() )
      {
        throw new InvalidParameterException( "The alias you entered is not valid" );
      }

      if ( !alias.equals( userAlias ) )
      {
        needsContactBackup = true;
      }

      userAliasSecure = cipheredAlias;
      userAlias = alias;
    }

    changeMade();

    if ( needsContactBackup )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  /**
   * Null, empty and whitespace-only names all read as null, so callers see one missing value.
   */
  @Override
  public String getCustomName()
  {
    if ( isEmpty( customName ) || StringsKt.isBlank( customName ) )
    {
      return ( null );
    }
    else
    {
      return ( customName );
    }
  }

  /**
   * Blank input is stored as null, and the change test runs after that normalization.
   */
  @Override
  public void setCustomName( String name )
  {
    if ( isEmpty( name ) || StringsKt.isBlank( name ) )
    {
      name = null;
    }
    // Examples: old null and new "  " give null versus null, so no change; old "Bo" and new null
    // give a change; old "Bo" and new "Bo" give none.
    boolean userNameChanged = name != null ? !name.equals( customName ) : customName != null ? !customName.equals( name ) : false;
    customName = name;
    changeMade();
    if ( userNameChanged )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  /**
   * getPrimaryName is the key both comparators sort by; for this class it ends at getUserAlias,
   * which falls back to the unknown-user string, so it does not return an empty alias.
   */
  @Override
  public String getPrimaryName()
  {
    String tempPrimaryName = null;

    //try and get the custom name first -- fall back to user name and then just user alias
    tempPrimaryName = getCustomName();
    if ( !isEmpty( tempPrimaryName ) && !StringsKt.isBlank( tempPrimaryName ) )
    {
      return ( tempPrimaryName );
    }

    tempPrimaryName = getUserName();
    if ( !isEmpty( tempPrimaryName ) && !StringsKt.isBlank( tempPrimaryName ) )
    {
      return ( tempPrimaryName );
    }

    return ( getUserAlias() );
  }

  @Override
  public String getUserName()
  {
    //userName comes from jni with decoded userNameSecure or
    //populated from an addressbook entry at that location
    if ( isEmpty( userName ) || StringsKt.isBlank( userName ) )
    {
      // This decodes only when a name ciphertext exists or the alias is also empty; otherwise the
      // name stays null.
      decodeUserProperties();
    }

    if ( !isEmpty( userName ) && !StringsKt.isBlank( userName ) )
    {
      return ( userName );
    }
    else
    {
      return ( null );
    }
  }

  /**
   * A blank name clears plain and ciphered name without flagging a backup. Encryption runs before
   * any field changes, so a failure throws and leaves the old name; the same text is re-encrypted
   * but flags no backup.
   */
  @Override
  public void setUserName( final String name ) throws InvalidParameterException
  {
    boolean userNameChanged = true;
    if ( isEmpty( name ) || StringsKt.isBlank( name ) )
    {
      userNameSecure = null;
      userName = null;
      userNameChanged = false;
    }
    else
    {
      final SelrofenStatus status = new SelrofenStatus( 1 );
      final byte[] cipheredUserName = encodeUserName( name, status );
      if ( status.isError() )
      {
        throw new InvalidParameterException( "The name you entered is not valid" );
      }

      if ( name.equals( userName ) )
      {
        userNameChanged = false;
      }

      userNameSecure = cipheredUserName;
      userName = name;
    }

    changeMade();

    if ( userNameChanged )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  @Override
  public Bitmap getUserImage()
  {
    //userImage comes from jni with decoded userImageSecure or
    //populated from an addressbook entry at that location
    if ( userImage == null && userImageSecure != null )
    {
      // Deciphering runs only while no bitmap is held; a failure leaves userImage null, so later
      // calls try again.
      final SelrofenStatus status = new SelrofenStatus( 1 );
      final byte[] newBuffer = decodeUserImage( userImageSecure, status );
      if ( !status.isError() && newBuffer != null )
      {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        // decodeByteArray returns null for bytes it cannot decode, and changeMade still runs, so
        // reading the image caches and saves the user.
        userImage = BitmapFactory.decodeByteArray( newBuffer, 0, newBuffer.length, opts );

        changeMade();
      }
    }

    return ( userImage );
  }

  /**
   * Deciphers on every call and keeps nothing, unlike getUserImage; returns null on a missing
   * image or failed decipher.
   */
  @Override
  public byte[] getUserImageRaw()
  {
    if( userImageSecure != null )
    {
      final SelrofenStatus status = new SelrofenStatus( 1 );
      final byte[] newBuffer = decodeUserImage( userImageSecure, status );
      if( !status.isError() && newBuffer != null )
      {
        return newBuffer;
      }
    }
    return null;
  }

  /**
   * Null clears both bitmap and ciphertext. Otherwise the bitmap is compressed to JPEG at quality
   * 100; if either side exceeds 500 pixels it is decoded smaller and passed back in, and if not
   * the JPEG bytes are encrypted. Example: 2000x1500 gives ratios round(15.0)=15 and
   * round(20.0)=20, so inSampleSize 15, which the decoder rounds down to 8, about 250x187, and
   * that passes the 500 check.
   */
  @Override
  public synchronized void setUserImage( final Bitmap newImage ) throws InvalidParameterException
  {
    //not like the others we are going to encrypt the image here and then user it as the default
    if ( newImage == null )
    {
      if ( userImage != null )
      {
        // recycle frees the old bitmap's pixels, so a bitmap obtained earlier from getUserImage
        // can no longer be drawn.
        userImage.recycle();
        userImage = null;
      }

      userImageSecure = null;
      changeMade();
    }
    else
    {
      final ByteArrayOutputStream binaryImage = new ByteArrayOutputStream();
      // Failing compression throws before any field changes.
      if ( !newImage.compress( Bitmap.CompressFormat.JPEG, 100, binaryImage ) )
      {
        throw new InvalidParameterException( "The image selected is not in a valid format" );
      }

      final BitmapFactory.Options opts = new BitmapFactory.Options();
      final byte[] newImageData = binaryImage.toByteArray();
      opts.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
      // outHeight.
      BitmapFactory.decodeByteArray( newImageData, 0, newImageData.length, opts );

      if ( opts.outWidth > 500 || opts.outHeight > 500 )
      {
        opts.inSampleSize = calculateInSampleSize( opts, 100, 100 );
        opts.inJustDecodeBounds = false;
        // The recursive call re-enters this synchronized method on the same thread, and its result
        // decides what is stored.
        setUserImage( BitmapFactory.decodeByteArray( newImageData, 0, newImageData.length, opts ) );
      }
      else
      {
        final SelrofenStatus status = new SelrofenStatus( 1 );
        // These bytes equal newImageData, so the stored image is the quality-100 JPEG, not the
        // caller's original encoding.
        final byte[] newImageSecure = encodeUserImage( binaryImage.toByteArray(), status );
        if ( status.isError() )
        {
          throw new InvalidParameterException( "The image selected is not in a valid format" );
        }

        // The caller's bitmap object itself is kept, not a copy.
        userImage = newImage;
        userImageSecure = newImageSecure;
        changeMade();
      }
    }
  }

  /**
   * Example: 600x400 against 100x100 gives heightRatio round(4.0)=4 and widthRatio round(6.0)=6,
   * so 4 is returned; an image within 100x100 returns 1.
   */
  private int calculateInSampleSize( final BitmapFactory.Options options, final int reqWidth, final int reqHeight )
  {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if ( height > reqHeight || width > reqWidth )
    {
      // Calculate ratios of height and width to requested height and width
      final int heightRatio = Math.round( (float) height / (float) reqHeight );
      final int widthRatio = Math.round( (float) width / (float) reqWidth );

      // Choose the smallest ratio as inSampleSize value, this will guarantee
      // a final image with both dimensions larger than or equal to the
      // requested height and width.
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }

    return inSampleSize;
  }

  @Override
  public byte[] getUserIDSecure()
  {
    // Returns the stored array itself, so changes made by a caller alter this user's data.
    return ( userIDSecure );
  }

  @Override
  public byte[] getUserAliasSecure()
  {
    return ( userAliasSecure );
  }

  @Override
  public byte[] getUserNameSecure()
  {
    return ( userNameSecure );
  }

  @Override
  public byte[] getUSPSecure()
  {
    return ( uspSecure );
  }

  @Override
  public synchronized byte[] getUserImageSec()
  {
    // Builds the ciphertext lazily from a held, not yet recycled bitmap, compressed at JPEG
    // quality 50, lower than the 100 used by setUserImage.
    if ( userImageSecure == null && userImage != null && !userImage.isRecycled() )
    {
      final SelrofenStatus status = new SelrofenStatus( 1 );
      final ByteArrayOutputStream binaryImage = new ByteArrayOutputStream();
      if ( !userImage.compress( Bitmap.CompressFormat.JPEG, 50, binaryImage ) )
      {
        throw new InvalidParameterException( "The image selected is not in a valid format" );
      }

      // The status is not checked, so a failed encryption leaves userImageSecure null and the next
      // call tries again.
      userImageSecure = encodeUserImage( binaryImage.toByteArray(), status );
      changeMade();
    }

    return ( userImageSecure );
  }

  @Override
  public byte[] getUserSKeySecure()
  {
    return ( userSKeySecure );
  }

  /**
   * Keeps the plain key and stores a locally ciphered copy; a null key clears both. When ciphering
   * yields null or an invalid result only an error is logged and userSKeySecure keeps what it
   * held, and changeMade runs in every case.
   */
  @Override
  public void setUserSigningKey( final byte[] key )
  {
    String keyString = key != null ? HexUtils.toHexString( key ) : "null";
    Timber.d( "Updating user signing key to: %s", keyString );
    userSigningKey = key;

    if ( key != null )
    {
      final CipherResult cipherKey = SelrofenSession.getActiveSession().getCryptoContext().cipherLocal( key );
      if ( cipherKey == null || !cipherKey.isValid() )
      {
        Timber.e( "Unable to encrypt user signing key" );
      }
      else
      {
        userSKeySecure = cipherKey.serialize();
      }
    }
    else
    {
      userSKeySecure = null;
    }
    changeMade();
  }

  @Override
  public int getVerificationStatus()
  {
    return ( verifyStatus );
  }

  @Override
  public SelrofenUserVerificationStatus getUserVerificationStatus()
  {
    return ( SelrofenUserVerificationStatus.fromValue( verifyStatus ) );
  }

  /**
   * Records the new status, and for UNVERIFIED or FAILED marks every app of this user unverified,
   * loading the apps if needed. A contact backup is flagged only when the stored value actually
   * changed.
   */
  @Override
  public void setUserVerificationStatus( final SelrofenUserVerificationStatus value )
  {
    Timber.w( "Marking %s as %s", serverIDHash, value.name() );

    final boolean userTrustChanged = verifyStatus != value.getValue();
    verifyStatus = value.getValue();

    if ( value == SelrofenUserVerificationStatus.UNVERIFIED || value == SelrofenUserVerificationStatus.FAILED )
    {
      Timber.w( "Marking %s apps as unverified", serverIDHash );

      // getApps loads the app list first when it has not been loaded, so this covers stored apps
      // as well as in-memory ones.
      SelrofenApp[] apps = getApps();
      for ( SelrofenApp aApp : apps )
      {
        aApp.setToUnverified();
      }
    }

    changeMade();

    if ( userTrustChanged )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  @Override
  public boolean isVerified()
  {
    return ( getUserVerificationStatus() == SelrofenUserVerificationStatus.VERIFIED );
  }

  @Override
  public boolean isFailed()
  {
    return ( getUserVerificationStatus() == SelrofenUserVerificationStatus.FAILED );
  }

  @Override
  public boolean isUnverified()
  {
    return ( getUserVerificationStatus() == SelrofenUserVerificationStatus.UNVERIFIED );
  }

  @Override
  public boolean isHidden()
  {
    return ( isHidden );
  }

  @Override
  public void setIsHidden( final boolean make )
  {
    // The backup flag is set only when the value changes, while changeMade runs on every call,
    // including a repeat of the same value.
    boolean contactHiddenChanged = isHidden != make;
    isHidden = make;
    changeMade();
    if ( contactHiddenChanged )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  @Override
  public boolean getIsStarred()
  {
    return ( isStarred );
  }

  @Override
  public void setIsStarred( boolean isStarred )
  {
    // Same rule as setIsHidden: changeMade always runs, the backup flag only on a real change.
    boolean contactStarredChanged = this.isStarred != isStarred;
    this.isStarred = isStarred;
    changeMade();
    if ( contactStarredChanged )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  @Override
  public boolean isBlocked()
  {
    return ( isBlocked );
  }

  @Override
  public void setBlocked( boolean isBlocked )
  {
    // Same rule as setIsHidden: changeMade always runs, the backup flag only on a real change.
    boolean contactBlockedChanged = this.isBlocked() != isBlocked;
    this.isBlocked = isBlocked;
    changeMade();
    if ( contactBlockedChanged )
    {
      SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup( true );
    }
  }

  @Override
  public boolean isInNetwork()
  {
    // With a network ID the stored flag is ignored. Example: user "n1" and session "n1" give true,
    // and user "n2" gives false; with no ID the flag decides, so flag 1 gives true.
    final String selfNetworkID = getNetworkID();
    if ( !selfNetworkID.isEmpty() )
    {
      final String currentNetworkID = SelrofenSession.getActiveSession().getSettings().getNetworkID();
      return selfNetworkID.equals( currentNetworkID );
    }
    else
    {
      return ( networkFlag == 1 );
    }
  }

  @Override
  public int getNetworkFlag()
  {
    //if this user is us -- we are always in our network
    if ( isSelf() )
    {
      // Self is reported in network regardless of IDs; other users get a value derived from
      // isInNetwork, not the raw field.
      return ( 1 );
    }

    return isInNetwork() ? 1 : 0;
  }

  @Override
  public void setNetworkID( String networkID )
  {
    // The flag is recomputed against the session's network ID: an equal ID gives 1, anything else
    // including null gives 0.
    final String currentNetworkID = SelrofenSession.getActiveSession().getSettings().getNetworkID();
    final String lastUserNetworkID = this.networkID;
    final int lastNetworkFlag = networkFlag;

    this.networkID = networkID;
    networkFlag = currentNetworkID.equals( networkID ) ? 1 : 0;

    // Example: null to "" with an unchanged flag is not a change, while "a" to null is one,
    // through the last clause.
    boolean networkFlagChanged = lastNetworkFlag != this.networkFlag
        || isEmpty( lastUserNetworkID ) && !isEmpty( networkID )
        || !isEmpty( lastUserNetworkID ) && !lastUserNetworkID.equals( networkID );
    if ( networkFlagChanged )
    {
      changeMade();
    }
  }

  @Override
  public String getNetworkID()
  {
    if ( networkID == null )
    {
      return "";
    }
    else
    {
      return networkID;
    }
  }

  @Override
  public long getLastMessaged()
  {
    return ( lastMessaged );
  }

  @Override
  public void setLastMessaged()
  {
    // Uses the app clock, while isRecent reads the system clock.
    lastMessaged = SelrofenCore.coreContext.getAppClock().getCurrentTime();
    changeMade();
  }

  @Override
  public void markAsSeen()
  {
    // Only a user still new gets a timestamp, and isNew may clear the flag during this check; each
    // call while new moves the one-day window's start to now.
    if ( !isNew() )
    {
      return;
    }
    timeSeen = SelrofenCore.coreContext.getAppClock().getCurrentTime();
    changeMade();
  }

  @Override
  public long getTimeSeen()
  {
    return timeSeen;
  }

  @Override
  public void setIsNew( boolean isNew )
  {
    // timeSeen is left as it is, so if it is already a day old the next isNew call clears the flag
    // again.
    this.isNew = isNew;
    changeMade();
  }

  @Override
  public boolean isNew()
  {
    // Example: timeSeen 1000 and app time 87400 give 86400, which reaches TIMEFRAME_NEW and clears
    // the flag. changeMade then runs on every such call, even when the flag is already false.
    if ( timeSeen > 0 && ( SelrofenCore.coreContext.getAppClock().getCurrentTime() - timeSeen >= TIMEFRAME_NEW ) )
    {
      isNew = false;
      changeMade();
    }
    return ( isNew );
  }

  @Override
  public boolean isRecent()
  {
    // Example: now 1,000,000 and lastMessaged 500,000 give 1,000,000 - 500,000 - 604,800 =
    // -104,800, so the user is recent; with lastMessaged 0 it is not once now reaches 604,800.
    long unixTime = TimeUnit.MILLISECONDS.toSeconds( System.currentTimeMillis() );
    return unixTime - getLastMessaged() - TIMEFRAME_RECENT < 0;
  }

  @Override
  public boolean isBot()
  {
    return ( isBotUser );
  }

  @Override
  public void setIsBot( boolean isBot )
  {
    // The flag only moves from false to true, and setting it does not call changeMade, so it is
    // written by the next save.
    if ( isBotUser )
    {
      return;
    }
    isBotUser = isBot;
  }

  @Override
  public long getLastRefreshTime()
  {
    return ( lastRefreshTime );
  }

  @Override
  public void setLastRefreshTime( final long timestamp )
  {
    // Only a later timestamp is accepted, so an equal or older one neither changes the field nor
    // saves.
    if ( timestamp > lastRefreshTime )
    {
      lastRefreshTime = timestamp;
      changeMade();
    }
  }

  @Override
  public long getLastActivityTime()
  {
    return ( lastActivityTime );
  }

  @Override
  public void setLastActivityTime( final long timestamp )
  {
    // Unlike setLastRefreshTime, any value is accepted, including an older one.
    lastActivityTime = timestamp;
    changeMade();
  }

  @Override
  public UserPresence getPresenceStatus( long currentAppClockTime )
  {
    // Zero or negative means no activity was recorded.
    if ( lastActivityTime <= 0 )
    {
      return UserPresence.OFFLINE;
    }

    // thresholds in seconds: 15, 30, 45 and 60 minutes
    long timeSinceLastActivity = currentAppClockTime - lastActivityTime;
    // Example: lastActivityTime 10,000 and current time 11,000 give 1000, which is at least 900
    // and under 1800, so IDLE_15; a last activity later than the current time gives a negative gap
    // and ONLINE.
    if ( timeSinceLastActivity < 900 )
    {
      return UserPresence.ONLINE;
    }
    else if ( timeSinceLastActivity < 1800 )
    {
      return UserPresence.IDLE_15;
    }
    else if ( timeSinceLastActivity < 2700 )
    {
      return UserPresence.IDLE_30;
    }
    else if ( timeSinceLastActivity < 3600 )
    {
      return UserPresence.IDLE_45;
    }
    return UserPresence.OFFLINE;
  }

  @Override
  public boolean getNeedsProfileUpdate()
  {
    return needsProfileUpdate;
  }

  @Override
  public void setNeedsProfileUpdate( boolean needsUpdate )
  {
    // changeMade runs only on an actual change, so repeating the current value writes nothing.
    if ( needsUpdate != this.needsProfileUpdate )
    {
      this.needsProfileUpdate = needsUpdate;
      changeMade();
    }
  }

  /**
   * Computed once by native code; a null result is not stored as a value, so the next call asks
   * again, and the status is not read.
   */
  @Override
  @SuppressWarnings("DoubleCheckedLocking")
  @ExcludeFromJacocoGeneratedReport //Can't be used in units tests
  public byte[] getUserSigningKeyHash()
  {
    if ( userSigningKeyHash == null )
    {
      userSigningKeyHash = activeSessionGetUserSigningKeyHash( new SelrofenStatus(1) );
    }

    return ( userSigningKeyHash );
  }

  /**
   * Fetched from native code while the field is null; updateUserLevelInfo nulls the field so the
   * next call fetches the replaced key.
   */
  @Override
  @SuppressWarnings("DoubleCheckedLocking")
  @ExcludeFromJacocoGeneratedReport //Can't be used in units tests
  public byte[] getUserSigningKey()
  {
    if ( userSigningKey == null )
    {
      userSigningKey = activeSessionGetUserSigningKey( new SelrofenStatus(1) );
    }

    return ( userSigningKey );
  }


  //########################################################################
  // App Support
  //########################################################################
  @Override
  public SelrofenApp addApp( final SelrofenApp theApp )
  {
    // Apps are matched by exact appIDHash. A new app is flagged for the current validation round,
    // appended and saved through changeMade; a known app is flagged and updated from theApp, and
    // the stored instance is returned without changeMade.
    final SelrofenApp app = getAppWithID( theApp.getAppIDHash() );

    if ( app == null )
    {
      theApp.setOnCurrentUserValReq( true );
      getAppsInternal().add( theApp );
      changeMade();
      return ( theApp );
    }
    else
    {
      app.setOnCurrentUserValReq( true );
      app.updateInfo( theApp );
      return ( app );
    }
  }

  @Override
  public SelrofenApp[] getApps()
  {
    // Returns an array copy, so callers can iterate it while the list itself changes.
    final ArrayList<SelrofenApp> localApps = getAppsInternal();
    return ( localApps.toArray( new SelrofenApp[localApps.size()] ) );
  }

  private ArrayList<SelrofenApp> getAppsInternal()
  {
    // The first access loads apps from the database, so later changes to the list stay in memory
    // until save.
    if ( apps == null )
    {
      loadApps();
    }

    return apps;
  }

  @Override
  public void loadApps()
  {
    // Replaces the list wholesale, dropping any in-memory apps not yet saved.
    apps = SelrofenApp.loadAppsForUser( this );
  }

  @Override
  public SelrofenApp getAppWithID( String appIDHash )
  {
    final ArrayList<SelrofenApp> localApps = getAppsInternal();
    for ( final SelrofenApp app : localApps )
    {
      // Case-sensitive match, unlike findValidatorApp and refreshUserWithQueryResult, which ignore
      // case.
      if ( app.getAppIDHash().equals( appIDHash ) )
      {
        return ( app );
      }
    }

    return ( null );
  }

  public SelrofenApp getAppWithServerIDHash( String serverIDHash )
  {
    // Matches on getServerAppID, which is a different value from the app ID hash used by
    // getAppWithID.
    for ( SelrofenApp app : getAppsInternal() )
    {
      if ( app.getServerAppID().equals( serverIDHash ) )
      {
        return ( app );
      }
    }

    return ( null );
  }

  @Override
  public synchronized void clearAppKeyInfo()
  {
    // Each app's key info is cleared on a copy of the list; the copy holds the same app objects
    // and replaces the list before changeMade saves them.
    final ArrayList<SelrofenApp> localApps = new ArrayList<>( getAppsInternal() );
    for ( final SelrofenApp app : localApps )
    {
      app.clearKeyInfo();
    }

    apps = localApps;
    changeMade();
  }

  @Override
  public void clearSuspendedApps()
  {
    // Iterating the array copy lets apps be removed from the list inside the loop; getApps has
    // loaded the list, so apps is not null here.
    SelrofenApp[] tempCurrentApps = getApps();

    for ( SelrofenApp aApp : tempCurrentApps )
    {
      // Apps without a device ID ciphertext have their row deleted and leave the list.
      if ( aApp.getDevIDSecure() == null )
      {
        aApp.delete();
        apps.remove( aApp );
      }
    }
  }

  @Override
  public void addValidatorApp( final SelrofenApp theApp )
  {
    // findValidatorApp creates the list when it is null, so the add below always has a list.
    final SelrofenApp appsApp = findValidatorApp( theApp.getAppIDHash() );
    if ( appsApp == null )
    {
      validatorApps.add( theApp );
    }
    else
    {
      appsApp.updateInfo( theApp );
    }
  }

  @Override
  public SelrofenApp findValidatorApp( final String appIDHash )
  {
    // Validator apps are matched ignoring case and kept only in memory.
    if ( validatorApps == null )
    {
      validatorApps = new ArrayList<SelrofenApp>();
    }

    for ( final SelrofenApp app : validatorApps )
    {
      if ( app.getAppIDHash().equalsIgnoreCase( appIDHash ) )
      {
        return ( app );
      }
    }

    return ( null );
  }

  @Override
  public SelrofenApp[] getValidatorApps()
  {
    if ( validatorApps == null )
    {
      validatorApps = new ArrayList<SelrofenApp>();
    }

    return ( validatorApps.toArray( new SelrofenApp[validatorApps.size()] ) );
  }

  @Override
  public void removeValidatorApp( SelrofenApp judgeApp )
  {
    // The array copy allows removal during the loop; every entry with the same server app ID is
    // removed.
    SelrofenApp[] tempApps = getValidatorApps();
    for ( SelrofenApp aApp : tempApps )
    {
      if ( aApp.getServerAppID().equals( judgeApp.getServerAppID() ) )
      {
        validatorApps.remove( aApp );
      }
    }
  }

  /**
   * Empties the validator list and sets every app's validation flag to false. Apps not passed
   * through addApp after this keep false and are deleted by removeUnverifiedApps.
   */
  public void clearAppValReqFlags()
  {
    if ( validatorApps == null )
    {
      validatorApps = new ArrayList<SelrofenApp>();
    }
    else
    {
      validatorApps.clear();
    }

    if ( apps == null )
    {
      loadApps();
    }
    for ( SelrofenApp aApp : apps )
    {
      aApp.setOnCurrentUserValReq( false );
    }
  }

  public void clearValidatorApps()
  {
    if ( validatorApps == null )
    {
      validatorApps = new ArrayList<SelrofenApp>();
    }
    else
    {
      validatorApps.clear();
    }
  }

  public void setValidatorApps( ArrayList<SelrofenApp> newApps )
  {
    // The list given is kept as is, not copied; null is allowed and replaced by an empty list on
    // the next access.
    validatorApps = newApps;
  }

  public void removeUnverifiedApps()
  {
    if ( apps == null )
    {
      loadApps();
    }

    // Iterates a copy so apps can be removed from the list; each removed app's row is deleted as
    // well.
    ArrayList<SelrofenApp> tempApps = new ArrayList<SelrofenApp>( apps );
    for ( SelrofenApp aApp : tempApps )
    {
      if ( !aApp.getOnCurrentUserValReq() )
      {
        apps.remove( aApp );
        aApp.delete();
      }
    }
  }

  @Override
  public boolean refreshUserWithQueryResult( final SelrofenUserValidatorResult result )
  {
    //add all of the new apps to our record
    SelrofenApp[] appArray = result.getUser().getApps();
    // Adds apps from the result whose IDs, compared ignoring case, are missing here; apps already
    // present are not updated from the result, and the method returns true in every case.
    SelrofenApp[] currentAppArray = getApps();
    for ( int i = 0; i < appArray.length; ++i )
    {
      SelrofenApp testedApp = appArray[i];
      boolean needsAddedToList = true;
      for ( int j = 0; j < currentAppArray.length; ++j )
      {
        if ( currentAppArray[j].getAppIDHash().equalsIgnoreCase( testedApp.getAppIDHash() ) )
        {
          needsAddedToList = false;
        }
      }
      if ( needsAddedToList )
      {
        // addApp sets the validation flag on each added app, so removeUnverifiedApps keeps it.
        addApp( testedApp );
      }
    }

    //set our info back as up to date with this query result
    changeMade();

    return ( true );
  }

  @Override
  public void setSource( String source )
  {
    // A null source is ignored, and changeMade runs only when the text actually changes.
    if( source != null && !TextUtils.equals( this.source, source ) )
    {
      this.source = source;
      changeMade();
    }
  }

  @Override
  public UserSource getUserSource()
  {
    // Returns the first constant whose key equals the stored source; with none matching, UNKNOWN
    // is returned.
    for( UserSource us : UserSource.values() )
    {
      if( TextUtils.equals( us.getKey(), this.source ) )
      {
        return us;
      }
    }

    return UserSource.UNKNOWN;
  }

  @Override
  public void setSecurityLevel( int securityLevel )
  {
    // These plain setters call changeMade on every call, changed value or not.
    this.securityLevel = securityLevel;
    changeMade();
  }

  @Override
  public int getSecurityLevel()
  {
    return securityLevel;
  }

  @Override
  public void setIsActive( boolean isActive )
  {
    this.isActive = isActive;
    changeMade();
  }

  @Override
  public boolean isActive()
  {
    return isActive;
  }

  @Override
  public void setHasDevices( boolean hasDevices )
  {
    this.hasDevices = hasDevices;
    changeMade();
  }

  @Override
  public boolean hasDevices()
  {
    return hasDevices;
  }

  @Override
  public void setIsSuspended( boolean isSuspended )
  {
    this.isSuspended = isSuspended;
    changeMade();
  }

  @Override
  public boolean isSuspended()
  {
    return isSuspended;
  }

  @Override
  public void setIsNonFederated( boolean isNonFederated )
  {
    this.isNonFederated = isNonFederated;
    changeMade();
  }

  @Override
  public boolean isNonFederated()
  {
    return isNonFederated;
  }


  //########################################################################
  // DBObject
  //########################################################################
  public static final class Schema implements BaseColumns
  {
    /**
     * Secure columns hold serialized CipherResult bytes and hash columns hold text; column names
     * must match the keys that cacheAllUsers, the cursor constructor, refreshFromDB and save use.
     */
    public static final String TABLE = "Selrofen_User";

    public static final String KEY_source = "source";
    public static final String KEY_securityLevel = "securityLevel";

    public static final String KEY_serverIDHash = "serverIDHash";
    public static final String KEY_userIDHash = "userIDHash";
    public static final String KEY_userIDSecure = "UserIDSecure";
    public static final String KEY_userAliasHash = "userAliasHash";
    public static final String KEY_userAliasSecure = "userAliasSecure";
    public static final String KEY_userNameSecure = "userNameSecure";
    public static final String KEY_uspsSecure = "uspsSecure";
    public static final String KEY_userImageSecure = "userImageSecure";
    public static final String KEY_userSigningKey = "userSigningKey";

    //unencrypted
    public static final String KEY_verificationStatus = "verificationStatus";
    public static final String KEY_isHidden = "isHidden";
    public static final String KEY_isStarred = "isStarred";
    public static final String KEY_isBlocked = "isBlocked";
    public static final String KEY_isBot = "isBot";
    public static final String KEY_isNew = "isNew";
    public static final String KEY_timeSeen = "timeSeen";
    public static final String KEY_lastMessaged = "lastMessaged";
    public static final String KEY_networkFlag = "networkFlag";
    public static final String KEY_networkID = "networkID";
    public static final String KEY_lastRefreshTime = "lastRefreshTime";
    public static final String KEY_lastActivityTime = "lastActivityTime";
    public static final String KEY_customName = "customName";
    public static final String KEY_needsProfileRefresh = "needsProfileRefresh";
    /**
     * Plain copy of the alias written by save; only the cursor constructor reads it back.
     */
    public static final String KEY_userAlias = "userAlias";
    /**
     * The primaryName column holds getUserName, not getPrimaryName.
     */
    public static final String KEY_fullName = "primaryName";
    public static final String KEY_isActive = "isActive";
    public static final String KEY_hasDevices = "hasDevices";
    public static final String KEY_isSuspended = "isSuspended";
    public static final String KEY_isNonFederated = "isNonFederated";

    /**
     * The 33 placeholders line up with the 33 arguments in order, so any new column needs both
     * edited together. serverIDHash and userIDHash are UNIQUE, which the replace in save can
     * trigger; booleans are INTEGER, and the defaults match the field initializers.
     */
    public static final String CREATE_TABLE = String.format
                                                  (
                                                      "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, " +
                                                          "%s TEXT UNIQUE, %s BLOB, %s TEXT, %s BLOB, %s BLOB, %s BLOB, %s BLOB, %s BLOB, %s INTEGER, " +
                                                          "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, " +
                                                          "%s TEXT, %s INTEGER,%s INTEGER,%s TEXT, %s INTEGER DEFAULT 1, %s TEXT, " +
                                                          "%s INTEGER DEFAULT 0, %s TEXT, %s TEXT, %s INTEGER DEFAULT 1, %s INTEGER DEFAULT 1, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0);",
                                                      TABLE, _ID, KEY_serverIDHash, KEY_userIDHash, KEY_userIDSecure, KEY_userAliasHash, KEY_userAliasSecure,
                                                      KEY_userNameSecure, KEY_uspsSecure, KEY_userImageSecure, KEY_userSigningKey, KEY_verificationStatus,
                                                      KEY_isHidden, KEY_isStarred, KEY_isBlocked, KEY_isBot, KEY_isNew, KEY_timeSeen, KEY_lastMessaged,
                                                      KEY_networkFlag, KEY_networkID, KEY_lastRefreshTime, KEY_lastActivityTime, KEY_customName, KEY_needsProfileRefresh, KEY_source,
                                                      KEY_securityLevel, KEY_userAlias, KEY_fullName, KEY_isActive, KEY_hasDevices, KEY_isSuspended, KEY_isNonFederated
                                                  );

    /**
     * Name built as index_<table>_<column>.
     */
    public static final String INDEX_serverIDHash = String.format( "index_%s_%s",
        TABLE, KEY_serverIDHash );

    public static final String CREATE_INDEX_SERVERIDHASH = String.format(
        "CREATE INDEX %s ON %s (%s);", INDEX_serverIDHash, TABLE, KEY_userIDHash );

    //MIGRATION FUNCTIONS
    public static final String ADD_SOURCE_FIELD = String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
        TABLE, KEY_source );

    /**
     * These defaults match the ones in CREATE_TABLE, so migrated and newly created tables fill
     * existing rows the same way.
     */
    public static final String ADD_SECURITY_LEVEL_FIELD = String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE, KEY_securityLevel );
    public static final String ADD_IS_ACTIVE_FIELD = String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1", TABLE, KEY_isActive );
    public static final String ADD_HAS_DEVICES_FIELD = String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1", TABLE, KEY_hasDevices );
    public static final String ADD_IS_SUSPENDED_FIELD = String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE, KEY_isSuspended );
    public static final String ADD_IS_NON_FEDERATED_FIELD = String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE, KEY_isNonFederated );
  }

  /**
   * Leaves every field at its initializer; createUserFromServerIDHash fills in the hashes after
   * this.
   */
  private SelrofenUser()
  {
    //no info given create a blank user version
  }

  /**
   * Reads the cursor's current row without moving it or closing it. It also reads the plain alias
   * column, so decodeUserProperties decodes only if that column is empty or a name ciphertext
   * needs deciphering. The user is neither cached nor given its apps here.
   */
  public SelrofenUser( final Cursor metaCursor )
  {
    id = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema._ID ) );
    serverIDHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_serverIDHash ) );
    userIDHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userIDHash ) );
    userIDSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userIDSecure ) );
    userAlias = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAlias ) );
    userAliasHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAliasHash ) );
    userAliasSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAliasSecure ) );
    userNameSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userNameSecure ) );
    uspSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_uspsSecure ) );
    userImageSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userImageSecure ) );
    userSKeySecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userSigningKey ) );

    isHidden = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isHidden ) ) != 0;
    isStarred = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isStarred ) ) != 0 );
    isBlocked = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isBlocked ) ) != 0 );
    isBotUser = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isBot ) ) != 0 );
    isNew = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isNew ) ) != 0 );
    timeSeen = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_timeSeen ) );
    verifyStatus = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_verificationStatus ) );
    lastMessaged = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastMessaged ) );
    lastRefreshTime = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastRefreshTime ) );
    lastActivityTime = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastActivityTime ) );
    networkFlag = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_networkFlag ) );
    networkID = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_networkID ) );
    customName = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_customName ) );
    needsProfileUpdate = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_needsProfileRefresh ) ) == 1;
    source = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_source ) );
    securityLevel = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_securityLevel ) );
    isActive = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isActive ) ) != 0;
    hasDevices = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_hasDevices ) ) != 0;
    isSuspended = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isSuspended ) ) != 0;
    isNonFederated = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isNonFederated ) ) != 0;
    decodeUserProperties();
  }

  /**
   * Reloads every column for this row ID; when no row matches, the fields keep their values and
   * only the cursor is closed. userAlias and userName are not cleared here, so
   * decodeUserProperties leaves non-empty ones as they were.
   */
  @Override
  public synchronized void refreshFromDB()
  {
    final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();

    final Cursor metaCursor = db.query( SelrofenUser.Schema.TABLE, null, String.format( "%1$s = ?", SelrofenUser.Schema._ID ), new String[]{ Integer.toString( id ) }, null, null, null );

    if ( metaCursor.moveToFirst() )
    {
      serverIDHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_serverIDHash ) );
      userIDHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userIDHash ) );
      userIDSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userIDSecure ) );
      userAliasHash = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAliasHash ) );
      userAliasSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userAliasSecure ) );
      userNameSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userNameSecure ) );
      uspSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_uspsSecure ) );
      userImageSecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userImageSecure ) );
      userSKeySecure = metaCursor.getBlob( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_userSigningKey ) );

      isHidden = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isHidden ) ) != 0 );
      isStarred = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isStarred ) ) != 0 );
      isBlocked = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isBlocked ) ) != 0 );
      isBotUser = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isBot ) ) != 0 );
      isNew = ( metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isNew ) ) != 0 );
      timeSeen = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_timeSeen ) );
      verifyStatus = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_verificationStatus ) );
      lastMessaged = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastMessaged ) );
      lastRefreshTime = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastRefreshTime ) );
      lastActivityTime = metaCursor.getLong( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_lastActivityTime ) );
      networkFlag = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_networkFlag ) );
      networkID = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_networkID ) );
      customName = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_customName ) );
      needsProfileUpdate = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_needsProfileRefresh ) ) == 1;
      source = metaCursor.getString( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_source ) );
      securityLevel = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_securityLevel ) );
      isActive = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isActive ) ) != 0;
      hasDevices = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_hasDevices ) ) != 0;
      isSuspended = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isSuspended ) ) != 0;
      isNonFederated = metaCursor.getInt( metaCursor.getColumnIndex( SelrofenUser.Schema.KEY_isNonFederated ) ) != 0;

      // Refresh user's apps cache.
      apps = SelrofenApp.loadAppsForUser( this );

      // Decodes the image only when no bitmap is held, so an existing bitmap survives the reload.
      getUserImage();
      decodeUserProperties();
      // Ends by putting the user in the map, which also saves it when the server hash resolves.
      addUserToCache( this );
    }
    metaCursor.close();
  }

  @Override
  public boolean delete()
  {
    // The map entry is removed before the row is deleted, and apps are deleted only when a row was
    // actually removed.
    super.delete();
    // Remove from userCache, which is keyed by server id hash
    final String cacheKey = getServerIdHash();
    if ( cacheKey != null )
    {
      getUserCache().remove( cacheKey );
    }
    final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
    boolean didDelete = ( db.delete( SelrofenUser.Schema.TABLE, String.format( "%s = ?", SelrofenUser.Schema._ID ), new String[]{ String.valueOf( id ) } ) > 0 );

    // delete user's apps.
    if ( didDelete )
    {
      // getAppsInternal loads the apps from the database if they were never loaded, so stored apps
      // are deleted as well.
      ArrayList<SelrofenApp> userApps = getAppsInternal();
      for ( SelrofenApp selrofenApp : userApps )
      {
        selrofenApp.delete();
      }
    }

    return( didDelete );
  }

  @Override
  public synchronized boolean save()
  {
    // Returns true without writing when needsSave reports nothing pending, and false for a deleted
    // user.
    if ( !needsSave() )
    {
      return true;
    }

    if ( isDeleted() )
    {
      return false;
    }

    final ContentValues metaEntry = new ContentValues();

    // getServerIdHash may decode natively, and getUserAlias writes the unknown-user string when
    // the alias is empty.
    metaEntry.put( SelrofenUser.Schema.KEY_serverIDHash, getServerIdHash() );
    metaEntry.put( SelrofenUser.Schema.KEY_userIDHash, userIDHash );
    metaEntry.put( SelrofenUser.Schema.KEY_userIDSecure, userIDSecure );
    metaEntry.put( SelrofenUser.Schema.KEY_userAliasHash, userAliasHash );
    metaEntry.put( SelrofenUser.Schema.KEY_userAliasSecure, userAliasSecure );
    metaEntry.put( SelrofenUser.Schema.KEY_userNameSecure, userNameSecure );
    metaEntry.put( SelrofenUser.Schema.KEY_uspsSecure, uspSecure );
    metaEntry.put( SelrofenUser.Schema.KEY_userImageSecure, userImageSecure );
    metaEntry.put( SelrofenUser.Schema.KEY_isHidden, isHidden );
    metaEntry.put( SelrofenUser.Schema.KEY_isStarred, isStarred );
    metaEntry.put( SelrofenUser.Schema.KEY_isBlocked, isBlocked );
    metaEntry.put( SelrofenUser.Schema.KEY_isBot, isBotUser );
    metaEntry.put( SelrofenUser.Schema.KEY_isNew, isNew );
    metaEntry.put( SelrofenUser.Schema.KEY_verificationStatus, verifyStatus );
    metaEntry.put( SelrofenUser.Schema.KEY_userSigningKey, userSKeySecure );
    metaEntry.put( SelrofenUser.Schema.KEY_timeSeen, timeSeen );
    metaEntry.put( SelrofenUser.Schema.KEY_lastMessaged, lastMessaged );
    metaEntry.put( SelrofenUser.Schema.KEY_lastRefreshTime, lastRefreshTime );
    metaEntry.put( SelrofenUser.Schema.KEY_lastActivityTime, lastActivityTime );
    metaEntry.put( SelrofenUser.Schema.KEY_networkFlag, networkFlag );
    metaEntry.put( SelrofenUser.Schema.KEY_networkID, networkID );
    metaEntry.put( SelrofenUser.Schema.KEY_customName, customName );
    metaEntry.put( SelrofenUser.Schema.KEY_needsProfileRefresh, needsProfileUpdate );
    metaEntry.put( SelrofenUser.Schema.KEY_source, source );
    metaEntry.put( SelrofenUser.Schema.KEY_securityLevel, securityLevel );
    metaEntry.put( SelrofenUser.Schema.KEY_userAlias, getUserAlias() );
    metaEntry.put( SelrofenUser.Schema.KEY_fullName, getUserName() );
    metaEntry.put( SelrofenUser.Schema.KEY_isActive, isActive );
    metaEntry.put( SelrofenUser.Schema.KEY_hasDevices, hasDevices );
    metaEntry.put( SelrofenUser.Schema.KEY_isSuspended, isSuspended );
    metaEntry.put( SelrofenUser.Schema.KEY_isNonFederated, isNonFederated );

    boolean didSave;
    if ( id != -1 )
    {
      final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
      // update returns the number of affected rows, so with no row for this ID it returns false
      // and inserts nothing.
      didSave = db.update( SelrofenUser.Schema.TABLE, metaEntry, String.format( "%1$s = ?", Schema._ID ), new String[]{ Integer.toString( id ) } ) > 0;
    }
    else
    {
      final SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
      // replace inserts, or deletes and reinserts a row that conflicts on a UNIQUE hash column,
      // and returns the new row ID or -1 on error; -1 leaves id at -1, so a later save inserts
      // again.
      id = (int) db.replace( SelrofenUser.Schema.TABLE, null, metaEntry );
      //There is a possibility somehow the row id could be (0), which we would treat as error
      //since it so happens this would be equal to the "self member" don't allow it
      didSave = ( id > 1 );
    }

    // user apps.
    if ( apps != null )
    {
      // Apps are saved whether or not the user row was written, iterating a copy of the list.
      final ArrayList<SelrofenApp> cachedApps = new ArrayList<SelrofenApp>( apps );
      for ( final SelrofenApp anApp : cachedApps )
      {
        anApp.save();
      }
    }

    return ( didSave );
  }

  @Override
  public void changeMade()
  {
    // Along with the base change marking, the user is put in the map and saved, so every setter
    // that calls this persists immediately when the server hash resolves.
    super.changeMade();
    addUserToCache( this );
  }

  @Override
  public boolean equals( final Object compare )
  {
    if ( !( compare instanceof SelrofenUser ) )
    {
      return ( false );
    }

    final SelrofenUser user = (SelrofenUser) compare;
    // Two users are equal when their userIDHash strings match, whatever their other fields hold.
    return ( getUserIDHash().equals( user.getUserIDHash() ) );
  }

  @Override
  public String toString()
  {
    // Reads the fields directly, so nothing is decoded and an alias not yet decoded shows as
    // empty.
    return "SelrofenUser{serverIDHash='" + serverIDHash + "', userIDHash='" + userIDHash + "', userAlias='" + userAlias + "'}";
  }

  //########################################################################
  // JNI
  //########################################################################
  @ExcludeFromJacocoGeneratedReport
  public static SelrofenUser createUserFromServerIDHash( String serverIDHash )
  {
    // Builds a detached user that is neither cached nor saved: the ID hash comes from the native
    // alias-hash function applied to the server hash, and the ID ciphertext comes from the server
    // hash bytes. Null or empty input returns null.
    if ( !isEmpty( serverIDHash ) )
    {
      final SelrofenUser newUser = new SelrofenUser();
      newUser.serverIDHash = serverIDHash;
      newUser.userIDHash = activeSessionGetSecureAlias( serverIDHash, new SelrofenStatus( 1 ) );
      // getBytes without a charset uses the platform default, while encodeUserName encodes UTF-8.
      newUser.userIDSecure = SelrofenSession.activeSessionEncodeUserData( serverIDHash.getBytes(), new SelrofenStatus( 1 ) );
      return ( newUser );
    }

    return ( null );
  }

  public static SelrofenUser createUserFromInfo( final String serverIDHash, String alias )
  {
    final SelrofenUser newUser = SelrofenUser.createUserFromServerIDHash( serverIDHash );
    if ( newUser != null )
    {
      // setUserAlias calls changeMade, so this user is cached and saved here; an encryption
      // failure throws InvalidParameterException.
      newUser.setUserAlias( alias );
    }
    return ( newUser );
  }

  /**
   * Deciphers name, then alias, through the session's crypto context, setting status to -1 when
   * there is no session or a decipher returns null. A failed name decode returns before the alias
   * is tried, and the text is built with the default charset, which is UTF-8 on Android.
   */
  private void decodeUserProperties( final SelrofenStatus status )
  {
    final Session mySession = SelrofenSession.getActiveSession();
    if ( mySession == null )
    {
      status.updateValue( -1 );
      return;
    }

    byte[] cleartext;
    CipherResult cipher;
    final Context context = mySession.getCryptoContext();

    if ( userNameSecure != null )
    {
      cipher = CipherResult.fromBuffer( userNameSecure );
      //noinspection ConstantConditions
      cleartext = context.decipherLocal( cipher );
      if ( cleartext == null )
      {
        status.updateValue( -1 );
        return;
      }

      userName = new String( cleartext );
    }

    if ( userAliasSecure != null )
    {
      cipher = CipherResult.fromBuffer( userAliasSecure );
      //noinspection ConstantConditions
      cleartext = context.decipherLocal( cipher );
      if ( cleartext == null )
      {
        status.updateValue( -1 );
        return;
      }

      userAlias = new String( cleartext );
    }

    //just in case Jni breaks
    if ( userAlias == null )
    {
      // This literal placeholder differs from the unknown_user string resource that getUserAlias
      // returns.
      userAlias = "Unknown";
    }

    //set this flag so we don't keep trying
    isDecoded = true;
  }

  /**
   * Encodes text as UTF-8, ciphers it locally and returns the serialized bytes; a missing session,
   * null text or null cipher sets status to -1 and returns null.
   */
  private byte[] encodeUserName( String userName, final SelrofenStatus status )
  {
    final Session mySession = SelrofenSession.getActiveSession();
    if ( mySession == null || userName == null )
    {
      status.updateValue( -1 );
      return ( null );
    }

    //noinspection ConstantConditions
    final byte[] userNameData = userName.getBytes( Charsets.UTF_8 );
    final CipherResult cipher = SelrofenSession.getActiveSession().getCryptoContext().cipherLocal( userNameData );
    if ( cipher == null )
    {
      status.updateValue( -1 );
      return ( null );
    }
    return cipher.serialize();
  }

  private byte[] decodeUserImage( final byte[] userImage, final SelrofenStatus status )
  {
    final Session mySession = SelrofenSession.getActiveSession();
    if ( mySession == null )
    {
      status.updateValue( -1 );
      return ( null );
    }

    // A null image returns null without touching status; a null decipher result is also returned
    // as is, and callers check for it.
    if ( userImage == null )
    {
      return ( null );
    }

    final CipherResult cipher = CipherResult.fromBuffer( userImage );
    return mySession.getCryptoContext().decipherLocal( cipher );
  }

  private byte[] encodeUserImage( final byte[] userImage, final SelrofenStatus status )
  {
    final Session mySession = SelrofenSession.getActiveSession();
    if ( mySession == null )
    {
      status.updateValue( -1 );
      return ( null );
    }

    // An empty or null image returns null with status left untouched, so callers cannot tell it
    // from success by status alone.
    if ( userImage == null || userImage.length == 0 )
    {
      return ( null );
    }

    final CipherResult cipher = mySession.getCryptoContext().cipherLocal( userImage );
    if ( cipher == null )
    {
      status.updateValue( -1 );
      return ( null );
    }
    return cipher.serialize();
  }

  /**
   * Returns a hash string for the given text; this class uses it for alias hashes and for the user
   * ID hash made from a server hash.
   */
  protected native static String activeSessionGetSecureAlias( final String username, final SelrofenStatus status );

  /**
   * updateUserAlias treats an empty result as failure and keeps the old alias.
   */
  protected native static String activeSessionGetUpdatedSecureAlias( final String username, final String serverIDHash );

  /**
   * Source of the user object that generateSelfUser then overrides.
   */
  private native static SelrofenUser activeSessionGetSelfUser();

  /**
   * Callers check status.isError before using the returned user.
   */
  private native static SelrofenUser activeSessionCreateUserWithUsername( final String username, final SelrofenStatus status );

  private native void activeSessionDecodeUserProperties( final SelrofenStatus status );

  /**
   * getUserSigningKey calls this while its field is null and does not read the status.
   */
  private native byte[] activeSessionGetUserSigningKey( final SelrofenStatus status );

  /**
   * getUserSigningKeyHash calls this once per object and does not read the status.
   */
  private native byte[] activeSessionGetUserSigningKeyHash( final SelrofenStatus status );
}
