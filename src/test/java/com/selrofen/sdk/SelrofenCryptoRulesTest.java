package com.selrofen.sdk;

import android.app.Application;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.selrofen.crypto.Cipher;
import com.selrofen.crypto.ContextGenResult;
import com.selrofen.crypto.DecodeError;
import com.selrofen.crypto.EncoderResult;
import com.selrofen.crypto.EphemeralInfo;
import com.selrofen.crypto.EphemeralKeypair;
import com.selrofen.crypto.Node;
import com.selrofen.crypto.PacketDecodeResult;
import com.selrofen.crypto.PacketMeta;
import com.selrofen.crypto.PacketParseContext;
import com.selrofen.crypto.PacketSignatureStatus;
import com.selrofen.crypto.Payload;
import com.selrofen.crypto.SelrofenArray;
import com.selrofen.testing.AndroidKeyStoreStandIn;
import com.selrofen.utils.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules account, login and messaging rest on, through the app's own crypto helpers
 * (SelrofenSDKContextFactory, SelrofenSDKCipher, SelrofenSDKKeyGenerator, SelrofenCryptoExtensions):
 * a password finds its context again and another password does not; a message encoded for one
 * user's node decodes for that user only; changed cipher text does not decipher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelrofenCryptoRulesTest {

    private SelrofenCipher cipher;
    private SelrofenContextFactory factory;
    private SelrofenKeyGenerator keyGenerator;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        Application app = ApplicationProvider.getApplicationContext();
        // Every device has an Android ID; Robolectric's starts empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d0b7e865");
        cipher = new SelrofenSDKCipher();
        factory = new SelrofenSDKContextFactory(cipher, new SelrofenSDKDevice(app));
        keyGenerator = new SelrofenSDKKeyGenerator();
    }

    @Test
    public void contextFromPasswordIsFoundAgainOnlyWithThatPassword() {
        ContextGenResult registered = factory.generateNewUserContext("alice");
        assertNotNull(registered);
        // What registration keeps (SelrofenRegistrationManager.generateUserData): the recovery
        // data; the recovery key is kept sealed under the user's password.
        byte[] recoveryData = registered.makeRecovery();
        byte[] usernameHash = HexUtils.fromHex(cipher.generateUsernameHash("alice"));
        byte[] sealedRecoveryKey = ContextGenResult.protectRecoveryKey(registered.getRecoveryKey(),
                "correct horse".getBytes(StandardCharsets.UTF_8), usernameHash);

        ContextGenResult again = factory.generateContextFromPassword("alice", "correct horse", sealedRecoveryKey, recoveryData);
        assertNotNull(again);
        // The same root keys, hence the same user identity.
        assertArrayEquals(registered.getRootKeys().serialize(), again.getRootKeys().serialize());
        assertArrayEquals(registered.getCtx().getIdChain().getRoot().getSigKey().getPubData(),
                again.getCtx().getIdChain().getRoot().getSigKey().getPubData());
        // Data kept for all the user's devices opens in the new context.
        byte[] remote = registered.getCtx().cipherRemote("kept remotely".getBytes(StandardCharsets.UTF_8)).serialize();
        assertArrayEquals("kept remotely".getBytes(StandardCharsets.UTF_8),
                SelrofenCryptoExtensions.decipherRemote(again.getCtx(), remote));

        assertNull(factory.generateContextFromPassword("alice", "wrong horse", sealedRecoveryKey, recoveryData));
        // Nor does another user's name open alice's data with her password.
        assertNull(factory.generateContextFromPassword("mallory", "correct horse", sealedRecoveryKey, recoveryData));
    }

    @Test
    public void messageForSecondUserDecodesForThatUserAndNotForAThird() {
        ContextGenResult alice = factory.generateNewUserContext("alice");
        ContextGenResult bob = factory.generateNewUserContext("bob");
        ContextGenResult carol = factory.generateNewUserContext("carol");
        EphemeralKeypair bobKeys = keyGenerator.generateEphemeralKeyPair(bob.getCtx(), 11L);
        EphemeralKeypair carolKeys = keyGenerator.generateEphemeralKeyPair(carol.getCtx(), 12L);
        assertNotNull(bobKeys);
        assertNotNull(carolKeys);

        // Alice encodes for bob's node only (as SelrofenComposeCtx does).
        SelrofenArray nodes = SelrofenArray.allocateNode(1);
        nodes.setNode(0, Node.fromValues(new byte[]{1}, bob.getCtx().getIdChain(), bobKeys));
        byte[] body = "meet at noon".getBytes(StandardCharsets.UTF_8);
        Payload payload = Payload.fromValues(PacketMeta.fromValues(
                EphemeralInfo.fromValues(BigInteger.valueOf(3600), BigInteger.ZERO), "vgroup-1".getBytes(), 1), body);
        EncoderResult encoded = alice.getCtx().encodePacket(payload, nodes);
        assertNotNull(encoded);
        byte[] packet = encoded.getPacket().serialize();

        // Bob unlocks it as SelrofenMessageRepository.unlockMessage does.
        PacketParseContext atBob = bob.getCtx().parsePacket(packet, alice.getCtx().getIdChain());
        assertEquals(DecodeError.E_SUCCESS, atBob.getParseResult().getErr());
        assertEquals(PacketSignatureStatus.PACKET_SIGNATURE_VALID, atBob.getParseResult().getSignatureStatus());
        assertEquals(11L, atBob.getParseResult().getKeyExchange().getKeyId());
        PacketDecodeResult opened = bob.getCtx().decodePacket(atBob,
                SelrofenCryptoExtensions.ecKeyFromValues(bobKeys.getEcKey().getPriData(), true));
        assertNotNull(opened);
        assertEquals(DecodeError.E_SUCCESS, opened.getErr());
        assertArrayEquals(body, opened.getDecryptedPayload().getBody());
        assertEquals("vgroup-1", new String(opened.getDecryptedPayload().getMeta().getChannelTag()));

        // Carol is no recipient, and her key does not open bob's key exchange either.
        PacketParseContext atCarol = carol.getCtx().parsePacket(packet, alice.getCtx().getIdChain());
        assertEquals(DecodeError.E_NOT_A_RECIPIENT, atCarol.getParseResult().getErr());
        PacketDecodeResult withCarolsKey = bob.getCtx().decodePacket(atBob,
                SelrofenCryptoExtensions.ecKeyFromValues(carolKeys.getEcKey().getPriData(), true));
        assertTrue(withCarolsKey == null || withCarolsKey.getErr() != DecodeError.E_SUCCESS);

        // A packet that claims another sender fails its signature check.
        PacketParseContext wrongSender = bob.getCtx().parsePacket(packet, carol.getCtx().getIdChain());
        assertNotEquals(PacketSignatureStatus.PACKET_SIGNATURE_VALID, wrongSender.getParseResult().getSignatureStatus());
    }

    @Test
    public void tamperedCipherTextFails() {
        byte[] sessionKey = keyGenerator.generateRandomCipherKey(Cipher.aes256Gcm()).serialize();
        byte[] sealed = cipher.cipherSessionData("session secret", sessionKey);
        assertNotNull(sealed);
        assertEquals("session secret", cipher.decipherSessionDataString(sealed, sessionKey));

        byte[] tampered = sealed.clone();
        tampered[tampered.length - 1] ^= 0x01;
        assertNull(cipher.decipherSessionData(tampered, sessionKey));
        // Another key does not open it either.
        byte[] otherKey = keyGenerator.generateRandomCipherKey(Cipher.aes256Gcm()).serialize();
        assertNull(cipher.decipherSessionData(sealed, otherKey));

        // A changed message packet does not unlock.
        ContextGenResult alice = factory.generateNewUserContext("alice");
        ContextGenResult bob = factory.generateNewUserContext("bob");
        EphemeralKeypair bobKeys = keyGenerator.generateEphemeralKeyPair(bob.getCtx(), 5L);
        SelrofenArray nodes = SelrofenArray.allocateNode(1);
        nodes.setNode(0, Node.fromValues(new byte[]{1}, bob.getCtx().getIdChain(), bobKeys));
        Payload payload = Payload.fromValues(PacketMeta.fromValues(
                EphemeralInfo.fromValues(BigInteger.ZERO, BigInteger.ZERO), "vgroup-2".getBytes(), 1),
                "hello".getBytes(StandardCharsets.UTF_8));
        byte[] packet = alice.getCtx().encodePacket(payload, nodes).getPacket().serialize();
        packet[packet.length / 2] ^= 0x01;
        PacketParseContext parsed = bob.getCtx().parsePacket(packet, alice.getCtx().getIdChain());
        boolean unlocked = parsed.getParseResult().getErr() == DecodeError.E_SUCCESS
                && parsed.getParseResult().getSignatureStatus() == PacketSignatureStatus.PACKET_SIGNATURE_VALID;
        if (unlocked) {
            PacketDecodeResult opened = bob.getCtx().decodePacket(parsed,
                    SelrofenCryptoExtensions.ecKeyFromValues(bobKeys.getEcKey().getPriData(), true));
            unlocked = opened != null && opened.getErr() == DecodeError.E_SUCCESS;
        }
        assertFalse(unlocked);
    }
}
