package com.selrofen.sdk;

import android.app.Application;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.selrofen.crypto.Cipher;
import com.selrofen.crypto.ContextGenResult;
import com.selrofen.testing.AndroidKeyStoreStandIn;
import com.selrofen.utils.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The rules account, login and messaging rest on, through the app's own crypto helpers
 * (SelrofenSDKContextFactory, SelrofenSDKCipher, SelrofenSDKKeyGenerator, SelrofenCryptoExtensions):
 * a password finds its context again and another password does not; changed cipher text does not
 * decipher.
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
    }
}
