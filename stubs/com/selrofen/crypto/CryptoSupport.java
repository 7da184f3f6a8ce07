/*
 * Stand-in for the internals of the maker's native crypto library "SelrofenCrypto" (reached
 * through com.selrofen.crypto.*). Not a class of that library: the shared primitives the
 * stand-in classes of this package do their work with, on the JDK's crypto (SunEC, SunJCE).
 *
 * Curve: NIST P-521 (secp521r1), the curve the code names (ECCurve.p521()).
 * Public keys travel as X.509 SubjectPublicKeyInfo DER, private keys as PKCS#8 DER.
 * Signatures: SHA512withECDSA, DER encoded. Symmetric cipher: AES-256-GCM, 12-byte IV, 128-bit tag.
 * KDFs: HKDF-SHA512 (RFC 5869, written out over HmacSHA512), PBKDF2-HMAC-SHA512 for passwords.
 */
package com.selrofen.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoSupport {
    static final String CURVE_P521 = "secp521r1";
    static final int AES_KEY_LENGTH = 32;
    static final int GCM_IV_LENGTH = 12;
    static final int GCM_TAG_BITS = 128;
    static final int PBKDF2_ITERATIONS = 100_000;

    static final SecureRandom RANDOM = new SecureRandom();

    private CryptoSupport() {
    }

    static byte[] randomBytes(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    // ---- EC ----

    static KeyPair generateEcKeyPair(String curveName) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(curveName), RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("EC key generation failed", e);
        }
    }

    static PublicKey decodePublicKey(byte[] der) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    }

    static PrivateKey decodePrivateKey(byte[] der) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static byte[] ecdh(PrivateKey own, PublicKey peer) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(peer, true);
        return agreement.generateSecret();
    }

    static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA512withECDSA");
            signature.initSign(key, RANDOM);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ECDSA signing failed", e);
        }
    }

    static boolean verify(PublicKey key, byte[] data, byte[] sig) {
        if (key == null || data == null || sig == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA512withECDSA");
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sig);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // ---- symmetric ----

    static byte[] aesGcmEncrypt(byte[] key, byte[] iv, byte[] plain, byte[] aad) throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(plain);
    }

    static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] sealed, byte[] aad) throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(sealed);
    }

    // ---- digests and KDFs ----

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // An empty HMAC key is legal but SecretKeySpec refuses it; HMAC pads the key with zeros
            // anyway, so one zero byte is the same key.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF (RFC 5869) over HmacSHA512. A null salt is a string of zeros of the hash length. */
    static byte[] hkdfSha512(byte[] ikm, byte[] salt, byte[] info, int length) {
        final String alg = "HmacSHA512";
        final int hashLen = 64;
        byte[] prk = hmac(alg, salt == null || salt.length == 0 ? new byte[hashLen] : salt, ikm);
        byte[] okm = new byte[length];
        byte[] t = new byte[0];
        int offset = 0;
        for (int i = 1; offset < length; i++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(t, 0, t.length);
            if (info != null) {
                block.write(info, 0, info.length);
            }
            block.write(i);
            t = hmac(alg, prk, block.toByteArray());
            int n = Math.min(t.length, length - offset);
            System.arraycopy(t, 0, okm, offset, n);
            offset += n;
        }
        return okm;
    }

    /** PBKDF2-HMAC-SHA512 of a UTF-8 password. */
    static byte[] pbkdf2Sha512(byte[] password, byte[] salt, int iterations, int length) {
        try {
            String text = new String(password, StandardCharsets.UTF_8);
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, iterations, length * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ---- serialisation: a tag byte per type, then length-prefixed fields ----

    static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Writer(int tag) {
            writeByte(tag);
        }

        Writer writeByte(int b) {
            try {
                out.writeByte(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer writeInt(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer writeLong(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** null and empty are written alike, as length 0 */
        Writer writeBytes(byte[] b) {
            byte[] v = b == null ? new byte[0] : b;
            writeInt(v.length);
            try {
                out.write(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    static final class Reader {
        private final DataInputStream in;
        private final int size;

        /** Throws IOException if the buffer does not start with the tag. */
        Reader(byte[] buffer, int tag) throws IOException {
            if (buffer == null || buffer.length == 0) {
                throw new IOException("empty buffer");
            }
            this.size = buffer.length;
            this.in = new DataInputStream(new ByteArrayInputStream(buffer));
            if (in.readUnsignedByte() != tag) {
                throw new IOException("wrong type tag");
            }
        }

        int readByte() throws IOException {
            return in.readUnsignedByte();
        }

        int readInt() throws IOException {
            return in.readInt();
        }

        long readLong() throws IOException {
            return in.readLong();
        }

        byte[] readBytes() throws IOException {
            int length = in.readInt();
            if (length < 0 || length > size) {
                throw new IOException("bad length");
            }
            byte[] b = new byte[length];
            in.readFully(b);
            return b;
        }

        void expectEnd() throws IOException {
            if (in.available() != 0) {
                throw new IOException("trailing bytes");
            }
        }
    }

    // ---- password sealing: tag 'W', 16-byte random salt, serialised CipherResult ----
    // The key is PBKDF2-HMAC-SHA512(password, salt || context) and the context is bound as AAD.

    static final int TAG_PASSWORD_SEALED = 0x57; // 'W'

    static byte[] passwordSeal(byte[] data, byte[] password, byte[] context) {
        byte[] salt = randomBytes(16);
        CipherKey key = passwordKey(password, salt, context);
        CipherResult sealed = CryptoEngine.cipher(data, context, key, null);
        return new Writer(TAG_PASSWORD_SEALED).writeBytes(salt).writeBytes(sealed.serialize()).toByteArray();
    }

    /** null for a wrong password, another context or changed bytes */
    static byte[] passwordOpen(byte[] blob, byte[] password, byte[] context) {
        if (password == null) {
            return null;
        }
        try {
            Reader in = new Reader(blob, TAG_PASSWORD_SEALED);
            byte[] salt = in.readBytes();
            CipherResult sealed = CipherResult.fromBuffer(in.readBytes());
            in.expectEnd();
            return CryptoEngine.decipher(sealed, context, passwordKey(password, salt, context), true);
        } catch (IOException e) {
            return null;
        }
    }

    private static CipherKey passwordKey(byte[] password, byte[] salt, byte[] context) {
        return new CipherKey(Cipher.aes256Gcm(),
                pbkdf2Sha512(password, concat(salt, context), PBKDF2_ITERATIONS, AES_KEY_LENGTH));
    }

    // type tags of the serialised forms
    static final int TAG_CIPHER_RESULT = 0x52;   // 'R'
    static final int TAG_ROOT_KEYS = 0x54;       // 'T'
    static final int TAG_STORAGE_KEYS = 0x53;    // 'S'
    static final int TAG_PACKET = 0x50;          // 'P'
    static final int TAG_PAYLOAD = 0x4C;         // 'L'
}
