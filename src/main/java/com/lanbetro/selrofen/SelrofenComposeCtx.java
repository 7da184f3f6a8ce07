package com.lanbetro.selrofen;

import android.util.Patterns;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.selrofen.crypto.CryptoEngine;
import com.selrofen.crypto.Digest;
import com.selrofen.crypto.EncoderResult;
import com.selrofen.crypto.EphemeralInfo;
import com.selrofen.crypto.Node;
import com.selrofen.crypto.PacketMeta;
import com.selrofen.crypto.Payload;
import com.selrofen.crypto.SelrofenArray;
import com.selrofen.messaging.SelrofenComposeReceiptNew;
import com.selrofen.proto.SwitchboardProto;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

//!  SelrofenComposeCtx Composition Context
/*!
 A compose context holds onto the state of a message as it is
 being composed.

 Attachments are referenced with ID's.
 */
@SuppressWarnings({"RedundantCast", "WeakerAccess"})
public class SelrofenComposeCtx extends SelrofenManager {
	
	// Message Members
	private ArrayList<SelrofenAttachment> attachments = null; /* an ArrayList object that contains attachments */
	private SelrofenMsgType msgType; /* the message type */
	private long ttl; /* time to live */
	private long bor; /* BOR value of the message */
	private byte[] payload; /* payload content of the message */
	
	// Message Output Members
	private SelrofenComposeReceipt outputReceipt = null; /* message receipt to return */

	private String identifierString = null;
    private SelrofenOutbox outbox = null;
	private SelrofenConvo convo = null;

	// Defaults to true. This class only stores and returns the flag and never reads it itself.
	private boolean continueOnFailure = true;

	// Compose Input Members
	private SelrofenMemberKeys[] signingKeys = new SelrofenMemberKeys[0];

    private ArrayList<SelrofenUser> recipients = new ArrayList<SelrofenUser>(); /* SelrofenUser's involved in message */
			
	// Important Methods
    /* create a context to build a message */
	public SelrofenComposeCtx(SelrofenMsgType msgType, SelrofenConvo inConvo, long defTTL)
	{
        // Delegates with useV2 false. The flag has no effect in either constructor.
        this(msgType, inConvo, defTTL, false);
	}
	 
	/* create a context to build a message; useV2 is not used */
	public SelrofenComposeCtx(SelrofenMsgType msgType, SelrofenConvo inConvo, long defTTL, boolean useV2)
	{	
		// set the message type/ctx members
		this.msgType = msgType;
		
		attachments = new ArrayList<SelrofenAttachment>();
			
		// store the string identifier
        identifierString = activeSessionBeginEncode(msgType.getMsgTypeString(), inConvo.getVGroupID(), getStatus());

		// The native encode session has already begun with inConvo's vgroup ID, so a null inConvo
		// throws before convo is stored.
		this.convo = inConvo;
		// TTL goes through the native encoder. If that fails, ttl stays 0 and the error is left in
		// the status.
		setTTL(defTTL);
	}

	public void close(){
        // Ends the native encode session begun in the constructor and replaces the status with its
        // result.
        setStatus(activeSessionEndEncode());
	}

    public SelrofenConvo getConvo() {
        return convo;
    }


	/* process the server's post message result */
    public SelrofenAPICode processPostMessageResult(byte[] result){

        // A post result can only be applied after getComposeReceipt has cached a receipt.
        // Otherwise -2 is returned and nothing is saved.
        if(outputReceipt == null) {
            return new SelrofenAPICode(-2);
        }else {
            // errCode and status are out-parameters filled by the native call. The outbox is
            // updated only if neither reports an error.
            SelrofenAPICode errCode = new SelrofenAPICode(0);
            SelrofenStatus status = new SelrofenStatus(1);
            SelrofenMessagePostResponse response = postMessageResult112(result, errCode, status);

            if (errCode.isError() == false && status.isError() == false) {
                // set message timestamp and tracking id
                SelrofenOutbox savingOutbox = getOutboxMessage();
                // getOutboxMessage creates the outbox lazily if needed. The server's message ID,
                // timestamp and msec then overwrite the local values it set.
                savingOutbox.setSrvMsgID(response.getMessageId());
                savingOutbox.setMsgTimestamp(response.getTimestamp());
                savingOutbox.setUsec(response.getMsec());

                // update the timestamp on this message and prepare to save
                savingOutbox.save();
            }

            // return the result code
            return errCode;
        }
    }

    /* search for an attachment with its ID */
	public SelrofenAttachment getAttachmentWithID(int attachmentID) {
		
		// The first attachment with a matching ID wins. Null is returned when none matches.
		SelrofenAttachment returnAttachment = null;  /* SelrofenAttachment object to return */
		
		// search through the list of attachments looking for one with a matching id
		for (SelrofenAttachment attachment : attachments)
		{
			if (attachment.getID()==attachmentID)
			{
				returnAttachment = attachment;
				break;
			}
		}
		
		return returnAttachment;
	}
	
	// Properties
	/* get the array of message recipients */
	public SelrofenUser[] getRecipients()
	{
		// Returns a new array, so changing it does not change the recipient list.
		return recipients.toArray(new SelrofenUser[recipients.size()]);
	}

	/* set the payload */
	public SelrofenStatus setPayload(byte[] payload){
		
        // The payload is cached only if the native encoder accepts it. On error the cached payload
        // is cleared to null rather than keeping the previous one.
        setStatus(activeSessionEncodeSetPayload(payload));

		// cache the payload if valid
		if (isErrorState())
			this.payload = null;
		else
			this.payload = payload;

		return getStatus();
	}
        
	/* set the time to live on this message */
	public SelrofenStatus setTTL(long ttl) {
		
		// The previous ttl is kept when the native encoder rejects the new value.
		setStatus(activeSessionEncodeSetTTL(ttl));
		
		if (isErrorState()==false)
			this.ttl = ttl;

		return getStatus();
	}
	
	/* set the BOR value on this message */
	public SelrofenStatus setBOR(long bor) {
		// The previous bor is kept when the native encoder rejects the new value.
		setStatus(activeSessionEncodeSetBOR(bor));
		if (isErrorState()==false)
			this.bor = bor;
		
		return getStatus();
	}
	
	/* set the signing keys */
	public void setSigningKeys(ArrayList<SelrofenMemberKeys> signingKeys) {
		// Copies the list into an array, so later changes to the list are not seen. A null list
		// throws.
		this.signingKeys = signingKeys.toArray(new SelrofenMemberKeys[signingKeys.size()]);
	}
	
	// Miscellaneous Functions
	/* returns the output compose receipt */
	public SelrofenComposeReceipt getComposeReceipt(long localAppTimestamp, SelrofenUserValidatorResult[] validatorResults)
	{
		// If the compose receipt has already been created, return it.
		if (outputReceipt != null)
			return outputReceipt;

        // The packet meta carries ttl, bor, the vgroup ID as bytes in the platform default
        // charset, and the type value.
        Payload payload = Payload.fromValues(
                PacketMeta.fromValues(
                        EphemeralInfo.fromValues(BigInteger.valueOf(ttl), BigInteger.valueOf(bor)), convo.getVGroupID().getBytes(), msgType.getValue()
                ),
                this.payload);

        // The first pass counts every node only to size the native array. With zero nodes, null is
        // returned and nothing is cached.
        int numRecipients = 0;
        for (SelrofenUserValidatorResult userValidatorResult : validatorResults) {
            numRecipients = numRecipients + userValidatorResult.getNodes().length;
        }
        if(numRecipients == 0){
            Timber.e("SelrofenComposeCtx Error: no nodes found");
            return null;
        }

		final SelrofenArray nodes = SelrofenArray.allocateNode(numRecipients);

        JSONArray recipientsList = new JSONArray();
        JSONArray outboxList = new JSONArray();

        {
            // The counter is reused as the next free slot in nodes.
            numRecipients = 0;
            String appId;
            for (SelrofenUserValidatorResult userValidatorResult : validatorResults) {
                for (Node node : userValidatorResult.getNodes()) {
                    SelrofenUserInterface currentUser = userValidatorResult.getUser();
                    // A null user, or a user with no apps, contributes no nodes at all.
                    if(currentUser != null && currentUser.getApps().length > 0){

                        // set the app id
                        appId = null;
                        if(node.getIdChain() != null &&
                                node.getIdChain().getNode() != null &&
                                node.getIdChain().getNode().getIdentifier() != null){
                            appId = HexUtils.toHexString(node.getIdChain().getNode().getIdentifier());
                        }

                        // only add to target data set if we have an app id
                        if(appId != null){
                            // Nodes of the self user are listed under "outbox" and all others
                            // under "recipients". Both kinds are set into the same node array.
                            if(currentUser.isSelf() == false) {
                                recipientsList.put(appId);
                            }else{
                                outboxList.put(appId);
                            }
                            nodes.setNode(numRecipients, node);
                            numRecipients++;
                        }
                    }
                }
            }
        }

        // One packet is encoded for every node set above, and its packet key is returned with it.
        EncoderResult result = SelrofenSession.getActiveSession().getCryptoContext().encodePacket(payload, nodes);
        byte[] packet = result.getPacket().serialize();
        byte[] key = result.getPacketKey().serialize();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("msgType", msgType.getMsgTypeString());
            jsonObject.put("ttl", ttl);
            jsonObject.put("bor", bor);
            jsonObject.put("uname", SelrofenSession.getActiveSession().getUsernameHash());
            jsonObject.put("appid", SelrofenSession.getActiveSession().getAppID());
            jsonObject.put("devid", SelrofenSession.getActiveSession().getDeviceID());
            jsonObject.put("ctr", SelrofenSession.getActiveSession().getSessionID());
            jsonObject.put("recipients", recipientsList);
            jsonObject.put("outbox", outboxList);
            // This is a SHA-256 hash over the exact serialized packet bytes, so the packet sent
            // must be these bytes unchanged.
            jsonObject.put("hash", HexUtils.toHexString(CryptoEngine.digest(packet, null, Digest.sha256())));
            if(convo != null && !convo.getVGroupID().isEmpty()) {
                jsonObject.put("vgroupid", convo.getVGroupID());
            }
        }
        catch(JSONException e)
        {
            Timber.e(e);
            return null;
        }


        byte[] sessionKey  = SelrofenSession.getActiveSession().getSessionKey();
        // The JSON is encrypted with the session key. If that yields null, no receipt is cached
        // and the next call encodes a new packet.
        byte[] sessionData = SelrofenCore.coreContext.getCipher().cipherSessionData(jsonObject.toString(), sessionKey);

        if(sessionData != null)
        {
            String base64String = Base64Utils.toBase64String(sessionData);

            // The packet key is cached on the outbox only if getOutboxMessage has already created
            // one.
            if(outbox != null){
                outbox.setCachedKey(key);
            }
            outputReceipt  = new SelrofenComposeReceipt(packet, base64String, key);
        }

        return outputReceipt;
	}

	// Unlike getComposeReceipt, this is never cached and includes every node. Each node must have
	// an ID chain with a node, or this throws.
	public SelrofenComposeReceiptNew getComposeReceiptNew( SelrofenUserValidatorResult[] validatorResults) {
		int numRecipients = 0;
		for (SelrofenUserValidatorResult validatorResult : validatorResults) {
			numRecipients = numRecipients + validatorResult.getNodes().length;
		}

		if (numRecipients == 0) {
			Timber.e("Error: no nodes found");
			return null;
		}

		final SelrofenArray nodes = SelrofenArray.allocateNode(numRecipients);

		ArrayList<SwitchboardProto.SwitchboardMessage.AppTarget> remoteRecipientsList = new ArrayList<>();
		ArrayList<SwitchboardProto.SwitchboardMessage.AppTarget> localRecipientsList = new ArrayList<>();

		numRecipients = 0;

		for (SelrofenUserValidatorResult userValidatorResult : validatorResults) {
			SelrofenUserInterface currentUser = userValidatorResult.getUser();
			String userAlias = currentUser.getUserAlias();
			boolean self = currentUser.isSelf();
			for (Node node : userValidatorResult.getNodes()) {

				String appId = HexUtils.toHexString(node.getIdChain().getNode().getIdentifier());

				SwitchboardProto.SwitchboardMessage.AppTarget.Builder builder = SwitchboardProto.SwitchboardMessage.AppTarget.newBuilder();

				builder.setAppId(appId);

				if (Patterns.EMAIL_ADDRESS.matcher(userAlias).matches()) {
					String domain = userAlias.split("@")[1];
					builder.setDomain(domain);
				} else {
					builder.setDomain("");
				}

				SwitchboardProto.SwitchboardMessage.AppTarget appTarget = builder.build();

				if (self) {
					localRecipientsList.add(appTarget);
				} else {
					remoteRecipientsList.add(appTarget);
				}

				nodes.setNode(numRecipients, node);
				numRecipients++;
			}
		}

		// Builds the same payload as getComposeReceipt from the current ttl, bor, vgroup ID, type
		// and payload.
		EncoderResult result = SelrofenSession.getActiveSession().getCryptoContext().encodePacket(Payload.fromValues( PacketMeta.fromValues( EphemeralInfo.fromValues( BigInteger.valueOf(ttl), BigInteger.valueOf(bor)), convo.getVGroupID().getBytes(), msgType.getValue()),payload), nodes);

		byte[] receipt = result.getPacket().serialize();
		byte[] key = result.getPacketKey().serialize();

		return new SelrofenComposeReceiptNew(receipt, key, remoteRecipientsList, localRecipientsList);
	}

	/* returns the cached output compose receipt */
	public SelrofenComposeReceipt getCachedComposeReceipt()
	{
		// If the compose receipt has already been created, return it.
		return outputReceipt;
	}
	
	/* returns true if there is a cached output compose receipt */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean hasCachedReceipt()
	{
		if (outputReceipt == null)
			return false;


		return true;
	}
	
	/* clear the cached user encryption data */
	@SuppressWarnings("UnusedDeclaration")
	private void clearCachedUserKeys()
	{
		// iterate through the list clearing each one
		for (int iIndex = 0; iIndex < recipients.size(); iIndex++) {
			// Clears cached app key info on every recipient added through addRecipient.
			recipients.get(iIndex).clearAppKeyInfo();
		}
	}
	
	/* get the total attachment size */
	public long getTotalAttachmentSize()
	{
		long totalAttachmentSize = 0;
		
		for (SelrofenAttachment attachment : attachments)
		{
			// Sums the raw data byte lengths. A long keeps the total from overflowing an int
			// across many attachments.
			totalAttachmentSize += attachment.getData().length;
		}
		
		return totalAttachmentSize;
	}
	
	// Native Functions
	native private String activeSessionBeginEncode(String msgType, String vGroupID, SelrofenStatus status);
	native private SelrofenStatus activeSessionEndEncode();
	
	native private SelrofenStatus activeSessionEncodeSetPayload(byte[] payload);
	native private SelrofenStatus activeSessionEncodeSetTTL(long ttl);
	native private SelrofenStatus activeSessionEncodeSetBOR(long bor);

    native private SelrofenOutbox activeSessionEncodeGetOutbox(SelrofenStatus status, long timeKey);
	native private SelrofenStatus activeSessionEncodeAddRecipient(SelrofenUser recipient);
						
	native static private SelrofenMessagePostResponse postMessageResult112(byte[] result, SelrofenAPICode resultCode, SelrofenStatus status);

    native private SelrofenComposeReceipt activeSessionEncodeGetReceipt(SelrofenStatus status, long localAppTimestamp, SelrofenMemberKeys[] signingKeys);

	public SelrofenStatus addRecipient(SelrofenUser selrofenUser){
		// The user is kept locally only after the native encoder accepts it.
		SelrofenStatus status = activeSessionEncodeAddRecipient(selrofenUser);

		if(status.isError() == false)
		{
			recipients.add(selrofenUser);
			selrofenUser.clearAppKeyInfo();  // drop cached key info for this recipient
		}

		return status;
	}

    /* get the a valid message outbox object for this compose */
    public SelrofenOutbox getOutboxMessage(){
        // The outbox is created once per context, and later calls return the same object.
        if(outbox == null) {
            // generate a timestamp
            long timeKey = SelrofenCore.coreContext.getAppClock().getCurrentTime();

            // Microseconds within the current wall-clock second. For example, 1700000000123 ms
            // gives 1700000000123000 µs, and % 1000000 leaves 123000. This comes from the system
            // clock, not the app clock used for timeKey.
            long usec = (TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()) % 1000000);

            // get a new outbox object for this compose op

            outbox = activeSessionEncodeGetOutbox(getStatus(), timeKey);
            // The native result is used without a null check. It receives the conversation's
            // vgroup ID and the app-clock timestamp.
            outbox.setvGroupID(convo.getVGroupID());
            outbox.setMsgTimestamp(timeKey);
            outbox.setUsec(usec);
            outbox.resetCleanupTime();
        }
        return outbox;
    }

    public void setContinueOnFailure(boolean param)
    {
        continueOnFailure = param;
    }

    public boolean getContinueOnFailure()
    {
        return continueOnFailure;
    }
}
