package com.lanbetro.selrofen;

import android.content.Context;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.requests.SetContactBackupService;
import com.selrofen.proto.ContactBackupProto;
import com.selrofen.session.Session;
import com.selrofen.util.SelrofenAppClock;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

//--------------------------------------------------------------------------------------
// SelrofenContactMan
//--------------------------------------------------------------------------------------
public class SelrofenContactMan {

    /**
     * Contact backup manager. It builds and encrypts the backup protobuf, applies downloaded
     * backups to local users, and keeps storage's last-backup timestamp and pending-upload flag
     * current.
     */
    private Context context;
    public SelrofenContactBackupStorage storage;
    private SelrofenAppClock appClock;

    private SetContactBackupService setContactBackupService;
    private NetworkClient networkClient;
    private Session session;

    //--------------------------------------------------------------------------------------
    public SelrofenContactMan( final Context context,
                            final SelrofenContactBackupStorage storage,
                            final SelrofenAppClock appClock,
                            final NetworkClient networkClient,
                            final Session session )
    {
        Timber.i("Initializing SelrofenContactMan");
        this.context = context;
        this.storage = storage;
        this.appClock = appClock;
        this.networkClient = networkClient;
        this.session = session;
        // Every upload started from this class goes through this service.
        setContactBackupService = new SetContactBackupService( context, appClock, networkClient, session );
    }

    //--------------------------------------------------------------------------------------
    // postBackupIfNeeded
    //--------------------------------------------------------------------------------------
    /**
     * Uploads contact backup if needed.
     */
    public void postBackupIfNeeded(){
        // Uploads only while storage reports a pending backup. persistContactBackup and a
        // successful upload response both clear that flag.
        if( storage.needsContactBackup() ) {
            Timber.i("Starting new contact backup upload");
            setContactBackupService.uploadContactBackup();
        }
    }

    //--------------------------------------------------------------------------------------
    // needsContactBackupDownload
    //--------------------------------------------------------------------------------------
    public boolean needsContactBackupDownload( final long contactBackupTimeStamp ){
        // This is a strict comparison, so an equal timestamp does not download again. A stored -1
        // is below any non-negative timestamp.
        return storage.getLastContactBackupTimestamp() < contactBackupTimeStamp;
    }

    //--------------------------------------------------------------------------------------
    // generateContactDownloadString
    //--------------------------------------------------------------------------------------
    /**
     * Generates a download string which is required for downloading the contact backup.
     * @param status will be set to a status code. See [SelrofenStatus class] for all codes.
     * @return Generated backup string, encoded in base64.
     */
    public String generateContactDownloadString(SelrofenStatus status){
        return activeSessionGetBackupString(status);
    }

    //--------------------------------------------------------------------------------------
    // generateContactUploadString
    //--------------------------------------------------------------------------------------
    /**
     * Generates an upload string which is required for uploading the contact backup.
     * @param status will be set to a status code. See [SelrofenStatus class] for all codes.
     * @return Generated backup string, encoded in base64.
     */
    public String generateContactUploadString(SelrofenStatus status,
                                              long timestamp,
                                              int nonNetworkUsers,
                                              byte[] backup){
        // The native-style helper takes its arguments in a different order, with status last.
        return activeSessionSetBackupString(timestamp, nonNetworkUsers, backup, status);
    }

    //--------------------------------------------------------------------------------------
    // processContactBackupDownloadResponse
    //--------------------------------------------------------------------------------------
    /**
     * Process the contact backup download response. Decodes, deserializes, and persists backup.
     *
     * @param responseData the encrypted protobuf ContactBackup
     * @param errCode not used
     * @param status not used
     */
    public void processContactBackupDownloadResponse(byte[] responseData,
                                                SelrofenAPICode errCode,
                                                SelrofenStatus status){
        // errCode and status are never written here. Every failure is only logged.
        if( responseData == null ) {
            Timber.e("Unable to process contact backup download because response is null");
            return;
        }

        if( SelrofenSession.getActiveSession() == null ) {
            Timber.e("Unable to process contact backup download because session is null");
            return;
        }

        // This must be read before persisting, because persistContactBackup overwrites the
        // timestamp. Only when it was -1 are verification status and signing keys applied.
        boolean shouldPostEvent = storage.getLastContactBackupTimestamp() == -1L;

        byte[]  encryptedData = responseData;
        // If decryption with the active session fails, nothing is stored and no event is posted.
        byte[] data = SelrofenSession.activeSessionDecodeUserBackup(encryptedData);
        if( data == null ) {
            Timber.e("Decrypted backup is null");
            return;
        }

        try {
            ContactBackupProto.ContactBackup backup = ContactBackupProto.ContactBackup.parseFrom(data);
            // Protobuf parseFrom throws on bad data rather than returning null. That exception is
            // caught below.
            if (backup != null) {
                // The backup's version field is what persistContactBackup stores as the
                // last-backup timestamp.
                Timber.i("Processing contact backup from platform %s (%s) with version %d", backup.getPlatformName(), backup.getPlatformVersion(), backup.getVersion());

                // update local storage from the parsed contact backup
                persistContactBackup(backup, backup.getVersion(), shouldPostEvent);

                // push the backup again if any user data was fixed locally
                boolean shouldBackupAgain = fixUserData();

                // persistContactBackup has just cleared the pending flag, so postBackupIfNeeded
                // would not upload the fixed users. The upload is started directly instead.
                if (shouldBackupAgain) {
                    Timber.i("Uploading contacts backup since some user data has been updated");
                    setContactBackupService.uploadContactBackup();
                }

                // Posted for every parsed backup, even when persistContactBackup returned false.
                SelrofenCore.postEvent(new ContactBackupEvent());
            }
        } catch( Exception e ) {
            Timber.e(e);
        }
    }


    //--------------------------------------------------------------------------------------
    // fixUserData
    //--------------------------------------------------------------------------------------
    /* method to make sure bots are not blocked */
    public boolean fixUserData()
    {
        Boolean didFixUsers = false;

        for (SelrofenUserInterface user : SelrofenUser.getUserCacheList())
        {
            // Only blocked bots are changed and saved. The return value is true if any were.
            if (user.isBot())
            {
                if (user.isBlocked())
                {
                    user.setBlocked(false);
                    user.save();
                    didFixUsers = true;
                }
            }
        }

        return didFixUsers;
    }

    //--------------------------------------------------------------------------------------
    // persistContactBackup
    //--------------------------------------------------------------------------------------
    /**
     * Persist data from contact backup into the local users.
     *
     * @param parsedProtobuf contact backup protobuf
     * @param backupTimestamp timestamp of contact backup
     * @param includeVStatus true to also apply the verification status and signing key
     * @return true if contact backup was persisted successfully
     */
    public boolean persistContactBackup(final ContactBackupProto.ContactBackup parsedProtobuf,
                                        final long backupTimestamp,
                                        final boolean includeVStatus){
        try {
            List<ContactBackupProto.ContactBackup.Contact> contactsList = parsedProtobuf.getContactsList();
            for( ContactBackupProto.ContactBackup.Contact contact : contactsList ) {
                // Users are matched by server ID hash. An unknown hash creates a new user from the
                // backup alias.
                SelrofenUserInterface user = SelrofenUser.getUserWithServerIDHash(contact.getIdHash());

                if( user == null ) {
                    Timber.i( "Creating new user from backup" );
                    Timber.d( "New user alias: %s", contact.getId() );
                    user = SelrofenUser.createNewUserWithAlias( contact.getId() );
                }

                // copy the hidden, blocked and starred flags from the backup
                user.setIsHidden( contact.getInactive() );
                // These flags always overwrite the local values. A flag absent from the backup
                // reads as false and unsets the local one.
                user.setBlocked( contact.getBlocked() );
                user.setIsStarred( contact.getStarred() );

                //grab the contact's globalName, if set.
                if(contact.hasName() && !TextUtils.isEmpty(contact.getName())){
                    user.setUserName( contact.getName() );
                }

                //grab the contact's customName, if set.
                if(contact.hasCustomName() && !TextUtils.isEmpty(contact.getCustomName())){
                    user.setCustomName( contact.getCustomName() );
                }

                if (includeVStatus) {
                    //parse the incoming trustState
                    if (contact.hasVerificationStatus()) {
                        final SelrofenUserVerificationStatus verificationStatus =
                                SelrofenUserVerificationStatus.fromVerificationStatus(contact.getVerificationStatus());
                        user.setUserVerificationStatus(verificationStatus);
                    }

                    //store the incoming signing key if available
                    if(contact.hasSigningKey()){
                        user.setUserSigningKey(contact.getSigningKey().toByteArray());
                    }
                }

                // Each contact is saved separately. An exception partway leaves earlier contacts
                // saved while the timestamp and flag stay unchanged.
                user.save();
            }
            // update timestamp of most recent successful backup
            Timber.i("Updating last contact backup timestamp to %d", backupTimestamp);
            // Reached only after every contact was saved without an exception.
            storage.setLastContactBackupTimestamp(backupTimestamp);
            storage.setNeedsContactBackup(false);
            return true;
        } catch( Exception e ) {
            Timber.e( e );
            return false;
        }
    }

    //--------------------------------------------------------------------------------------
    // processContactBackupUploadResponse
    //--------------------------------------------------------------------------------------
    /**
     * Process the contact backup upload response. Resets local contact backup state.
     *
     * @param timestamp: timestamp of the upload
     * @param responseData the contents of the response, a 0x30 as data if the upload was successful
     * @return true if the upload was processed correctly
     */
    public boolean processContactBackupUploadResponse(long timestamp, byte[] responseData){
        if( responseData == null ) {
            Timber.e("Unable to process contact backup upload because response is null");
            return false;
        }

        if( SelrofenSession.getActiveSession() == null ) {
            Timber.e("Unable to process contact backup upload because session is null");
            return false;
        }

        // Success is exactly one byte, 0x30. Anything else, including a longer response starting
        // with 0x30, leaves storage unchanged.
        if( responseData.length == 1 && responseData[0] == 0x30 ){
            Timber.i("Updating last contact backup timestamp to %d", timestamp);
            storage.setLastContactBackupTimestamp(timestamp);
            storage.setNeedsContactBackup(false);
            return true;
        }else{
            Timber.e("Received unexpected response from contact backup upload: %s", HexUtils.toHex(responseData));
            return false;
        }
    }

    //--------------------------------------------------------------------------------------
    // getBackupUsers
    //--------------------------------------------------------------------------------------
    public ArrayList<SelrofenUserInterface> getBackupUsers(){
        ArrayList<SelrofenUserInterface> backupUsers = new ArrayList<>();
        try {
            SelrofenUser selfUser = SelrofenUser.getSelfUser();
            for( SelrofenUser user : SelrofenUser.getUserCacheList( true ) ) {
                // The self user and users without an alias are skipped. The compliance bot is also
                // skipped when it is enabled.
                if(    !user.getServerIdHash().equals( selfUser.getServerIdHash() )
                        && (user.getUserAlias() != null)
                        && !user.getUserAlias().isEmpty()
                        ) {
                    if (SelrofenCore.getDeviceConfig().exists() && SelrofenCore.getDeviceConfig().isComplianceBotEnabled() && user.getServerIdHash().equals(SelrofenCore.getDeviceConfig().getComplianceBotServerIDHash())) continue;
                    backupUsers.add(user);
                }
            }
            Timber.i("Backing up %d selrofen users", backupUsers.size());
            for(SelrofenUserInterface user : backupUsers) {
                Timber.d("Backing up %s", user.getUserAlias());
            }
        } catch( Exception e ) {
            // On an exception, the users collected so far are still returned.
            Timber.e(e);
        }
        return backupUsers;
    }

    //--------------------------------------------------------------------------------------
    // generateContactBackup
    //--------------------------------------------------------------------------------------
    public ContactBackupProto.ContactBackup generateContactBackup(Collection<SelrofenUserInterface> userCollection, long timeStamp) {
        // The backup version is the given timestamp. A downloaded backup later stores this as its
        // last-backup timestamp.
        ContactBackupProto.ContactBackup.Builder backupBuilder = ContactBackupProto.ContactBackup.newBuilder()
                .setPlatformName( "Android" )
                .setPlatformVersion( Long.toString( SelrofenCore.getApplicationVersion() ) )
                .setVersion( timeStamp );

        // A null collection yields a backup with only the platform header and version, and no
        // contacts.
        if( userCollection == null ) {
            return backupBuilder.build();
        }

        for( SelrofenUserInterface user : userCollection ) {
            ContactBackupProto.ContactBackup.Contact.Builder contactBuilder = ContactBackupProto.ContactBackup.Contact.newBuilder()
                    .setId( user.getUserAlias() )
                    .setIdHash( user.getServerIdHash() )
                    .setInactive( user.isHidden() )
                    .setBlocked( user.isBlocked() )
                    .setStarred(user.getIsStarred());

            SelrofenUserVerificationStatus verificationStatus = SelrofenUserVerificationStatus.fromValue(user.getVerificationStatus());

            // FAILED is stored as UNVERIFIED, so a failed state does not survive a backup round
            // trip. Any other status leaves the field unset.
            switch(verificationStatus){
                case UNVERIFIED:
                case FAILED:
                    contactBuilder.setVerificationStatus(ContactBackupProto.ContactBackup.Contact.VerificationStatus.UNVERIFIED);
                    break;
                case VERIFIED:
                    contactBuilder.setVerificationStatus(ContactBackupProto.ContactBackup.Contact.VerificationStatus.VERIFIED);
                    break;
            }

            if(user.getUserSigningKey() != null){
                contactBuilder.setSigningKey(ByteString.copyFrom(user.getUserSigningKey()));
            }

            if(!TextUtils.isEmpty(user.getUserName())){
                contactBuilder.setName(user.getUserName());
            }

            if(!TextUtils.isEmpty(user.getCustomName())) {
                contactBuilder.setCustomName(user.getCustomName());
            }

            backupBuilder.addContacts( contactBuilder );
        }

        return backupBuilder.build();
    }

    //--------------------------------------------------------------------------------------
    // convertUsersToBackup
    //--------------------------------------------------------------------------------------
    /**
     * Convert a set of SelrofenUsers into an encrypted contact backup
     *
     * @param selrofenUserSet Set of selrofen users
     * @param creationTime timestamp of contact backup creation
     * @param errCode not used
     * @return the encrypted backup, or null
     */
    public byte[] convertUsersToBackup(Collection<SelrofenUserInterface> selrofenUserSet, long creationTime, SelrofenStatus errCode){
        // Null when the set is null or encoding returns null. errCode is never written.
        byte[] encryptedBackup = null;
        if( selrofenUserSet != null ) {
            ContactBackupProto.ContactBackup contactBackup = generateContactBackup(selrofenUserSet, creationTime);
            // generateContactBackup always returns a built message, so this check always passes.
            if (contactBackup != null) {
                encryptedBackup = SelrofenSession.activeSessionEncodeUserBackup(contactBackup.toByteArray());
            }
        }

        return encryptedBackup;
    }

    //--------------------------------------------------------------------------------------
    // activeSessionGetBackupString
    //--------------------------------------------------------------------------------------
    /**
     * Generates a backup string which is required for downloading the contact backup.
     * @param errCode will be set to a status code. See [SelrofenStatus class] for all codes.
     * @return Generated backup string, encoded in base64.
     */
    static private String activeSessionGetBackupString(SelrofenStatus errCode ){

        // Without an active session, the status is set to -1 and null is returned.
        if( SelrofenSession.getActiveSession() == null ) {
            // set the error state and return nil
            errCode.updateValue( -1 );
            return null;
        }

        // return the fixed message data
        JSONObject jO = new JSONObject();
        try {
            // The same identity fields as the message compose JSON: username hash, app ID, device
            // ID and session counter.
            jO.put( "uname", SelrofenSession.getActiveSession().getUsernameHash() );
            jO.put( "appid", SelrofenSession.getActiveSession().getAppID() );
            jO.put( "devid", SelrofenSession.getActiveSession().getDeviceID() );
            jO.put( "ctr", SelrofenSession.getActiveSession().getSessionID() );
        } catch( JSONException e ) {
            Timber.e( e );
            return null;
        }

        byte[] sessionKey  = SelrofenSession.getActiveSession().getSessionKey();
        // If encryption returns null, null is returned with the status left unchanged.
        byte[] sessionData = SelrofenCore.coreContext.getCipher().cipherSessionData( jO.toString(), sessionKey );

        if( sessionData != null ) {
            return Base64Utils.toBase64String( sessionData );
        }

        return null;

    }

    //--------------------------------------------------------------------------------------
    // activeSessionSetBackupString
    //--------------------------------------------------------------------------------------
    /**
     * Generates a backup string which is required for uploading the contact backup.
     * @param version Version of the backup.
     * @param numUsers Number of non-network users in the backup.
     * @param contactBackupString Backup contents.
     * @param errCode will be set to a status code. See [SelrofenStatus class] for all codes.
     * @return Generated backup string, encoded in base64.
     */
    static private String activeSessionSetBackupString(long version,
                                                       int numUsers,
                                                       byte[] contactBackupString,
                                                       SelrofenStatus errCode){
        if( SelrofenSession.getActiveSession() == null ) {
            // set the error state and return nil
            errCode.updateValue( -1 );
            return null;
        }

        // return the fixed message data
        JSONObject jO = new JSONObject();
        try {
            jO.put( "uname", SelrofenSession.getActiveSession().getUsernameHash() );
            jO.put( "appid", SelrofenSession.getActiveSession().getAppID() );
            jO.put( "devid", SelrofenSession.getActiveSession().getDeviceID() );
            jO.put( "ctr", SelrofenSession.getActiveSession().getSessionID() );
            // SHA-256 hex of the backup bytes exactly as given, so they must match the bytes
            // uploaded.
            jO.put( "hash", HexUtils.toHexString(SelrofenCore.coreContext.getCipher().generateSHA256( contactBackupString )));
            jO.put( "ver", version );
            jO.put( "num", numUsers );
        } catch( JSONException e ) {
            Timber.e( e );
            return null;
        }

        byte[] sessionKey  = SelrofenSession.getActiveSession().getSessionKey();
        byte[] sessionData = SelrofenCore.coreContext.getCipher().cipherSessionData( jO.toString(), sessionKey );

        if( sessionData != null ) {
            return Base64Utils.toBase64String( sessionData );
        }

        return null;
    }

    //--------------------------------------------------------------------------------------
    // ContactBackupEvent
    //--------------------------------------------------------------------------------------
    public static final class ContactBackupEvent {}

    //--------------------------------------------------------------------------------------
    // SelrofenContactBackupStorage
    //--------------------------------------------------------------------------------------
    public interface SelrofenContactBackupStorage {
        /**
         * A stored value of -1 makes processContactBackupDownloadResponse also apply verification
         * status and signing keys.
         */
        long getLastContactBackupTimestamp();
        boolean needsContactBackup();
        void setLastContactBackupTimestamp(final long backupTimestamp);
        void setNeedsContactBackup(final boolean needsBackup);
    }
}
