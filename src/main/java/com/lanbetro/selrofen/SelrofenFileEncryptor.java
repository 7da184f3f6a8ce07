/*
 * encryptFile reads one chunk ahead so that it knows whether the current chunk is the last one.
 * decryptFile reads the next length prefix ahead for the same reason. Both build each chunk's
 * associated data with chunkAad, so the index and the last flag must match on both sides. Any
 * IOException, including a chunk that will not seal or open, deletes the output file and returns
 * false.
 */
package com.lanbetro.selrofen;

import com.selrofen.crypto.Cipher;
import com.selrofen.crypto.CipherKey;
import com.selrofen.crypto.CipherResult;
import com.selrofen.crypto.CryptoEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

/**
 * File encryption with a file key (a serialised AES-256-GCM CipherKey, see generateRandomKey).
 * The file is cut into 64 KiB chunks, each sealed as its own CipherResult with the chunk number
 * and a last-chunk flag as associated data, so chunks can be neither reordered nor cut off.
 * Layout: "SFE1", then per chunk a 4-byte length and the serialised CipherResult.
 * On failure the output file is deleted and false is returned.
 */
public class SelrofenFileEncryptor {
    private static final byte[] MAGIC = {'S', 'F', 'E', '1'};
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * Upper bound on a length prefix read back from a file. It leaves 1024 bytes of room for the
     * CipherResult's overhead around a full 64 KiB chunk, and it is checked before the buffer is
     * allocated.
     */
    private static final int MAX_SEALED_CHUNK = CHUNK_SIZE + 1024;

    private SelrofenFileEncryptor() {
    }

    public static byte[] generateRandomKey() {
        // The key is returned serialised; both file methods parse it back with
        // CipherKey.fromBuffer.
        return CryptoEngine.randomKey(Cipher.aes256Gcm()).serialize();
    }

    public static boolean encryptFile(String decryptedPath, String encryptedPath, byte[] key) {
        CipherKey cipherKey = CipherKey.fromBuffer(key);
        if (cipherKey == null) {
            Timber.e("Invalid file key");
            return false;
        }
        File out = new File(encryptedPath);
        try (InputStream in = new BufferedInputStream(new FileInputStream(decryptedPath));
             DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            os.write(MAGIC);
            // An empty input gives a zero-length chunk here, which is still sealed once as chunk 0
            // with last set. A valid file therefore always holds at least one chunk.
            byte[] current = readChunk(in);
            long index = 0;
            while (true) {
                // Only a full chunk can have a successor. For a 131072-byte file, chunk 0 is full
                // and the look-ahead returns another full chunk, so last is false. Chunk 1 is also
                // full, but its look-ahead returns 0 bytes, so chunk 1 is sealed as last and no
                // trailing empty chunk is written.
                byte[] next = current.length == CHUNK_SIZE ? readChunk(in) : new byte[0];
                boolean last = next.length == 0;
                CipherResult sealed = CryptoEngine.cipher(current, chunkAad(index, last), cipherKey, null);
                if (sealed == null) {
                    throw new IOException("Unable to encrypt chunk " + index);
                }
                byte[] bytes = sealed.serialize();
                // The length prefix is what lets decryptFile split the stream back into sealed
                // chunks.
                os.writeInt(bytes.length);
                os.write(bytes);
                if (last) {
                    break;
                }
                current = next;
                index++;
            }
            return true;
        } catch (IOException e) {
            Timber.e(e, "Unable to encrypt file");
            // try-with-resources has already closed both streams by the time this runs, so the
            // partial output file is closed when it is deleted.
            out.delete();
            return false;
        }
    }

    public static boolean decryptFile(String encryptedPath, String decryptedPath, byte[] key) {
        CipherKey cipherKey = CipherKey.fromBuffer(key);
        if (cipherKey == null) {
            Timber.e("Invalid file key");
            return false;
        }
        File out = new File(decryptedPath);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(encryptedPath)));
             BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Not an encrypted file");
            }
            long index = 0;
            // A file that holds only the magic bytes throws EOFException here and fails.
            int length = in.readInt();
            while (true) {
                if (length <= 0 || length > MAX_SEALED_CHUNK) {
                    throw new IOException("Bad chunk length");
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                int nextLength;
                boolean last;
                // Reaching EOF while reading the next prefix is the only way a chunk is treated as
                // last. If a file is cut at a chunk boundary, the chunk now read as last was
                // sealed with last false, so its associated data differs and decipher fails.
                try {
                    nextLength = in.readInt();
                    last = false;
                } catch (EOFException end) {
                    nextLength = -1;
                    last = true;
                }
                byte[] plain = CryptoEngine.decipher(CipherResult.fromBuffer(bytes), chunkAad(index, last), cipherKey, true);
                if (plain == null) {
                    throw new IOException("Chunk " + index + " does not decrypt");
                }
                os.write(plain);
                if (last) {
                    break;
                }
                length = nextLength;
                index++;
            }
            return true;
        } catch (IOException e) {
            Timber.e(e, "Unable to decrypt file");
            out.delete();
            return false;
        }
    }

    /**
     * A single read may return fewer bytes than asked for, so the loop keeps reading until the
     * chunk is full. A shorter copy is returned only when the stream ends.
     */
    private static byte[] readChunk(InputStream in) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        int filled = 0;
        while (filled < CHUNK_SIZE) {
            int n = in.read(buffer, filled, CHUNK_SIZE - filled);
            if (n < 0) {
                break;
            }
            filled += n;
        }
        return filled == CHUNK_SIZE ? buffer : Arrays.copyOf(buffer, filled);
    }

    private static byte[] chunkAad(long index, boolean last) {
        // Nine bytes: the index as an 8-byte big-endian long, then 1 or 0 for last. For example,
        // index 2 marked last gives seven zero bytes, then 02, then 01.
        return ByteBuffer.allocate(9).putLong(index).put((byte) (last ? 1 : 0)).array();
    }
}
