/*
 * Seals byte arrays into files and opens them again. write encrypts with AES-GCM under a keystore
 * key, authenticates an associated-data string with it, and commits a small header plus the
 * ciphertext through AtomicFile. read parses that header and rejects any length that exceeds the
 * caller's maximum or disagrees with the file's size. It then decrypts with the same
 * associated-data string. key() supplies the key to both, creating it on first use. The aad string
 * is not stored, so a file opens only when read is given the string it was written with.
 */
package br.com.fenrania.familyrage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps ROMs and cartridge metadata encrypted at rest with AES-GCM under a key that never leaves
 * the device's keystore. File layout: magic int, plaintext length int, IV length byte, IV, then
 * the ciphertext with its 16-byte tag.
 */
final class DeviceVault {
    /**
     * Names the platform keystore provider; it is used both to load the store and to generate the
     * key, so the key is created inside that keystore.
     */
    private static final String STORE = "AndroidKeyStore";
    /**
     * Alias of the one vault key: key() returns whatever secret key is stored under it and
     * generates a new one only when none is found.
     */
    private static final String ALIAS = "nomadx-vault-v1";
    private static final int MAGIC = 0x4E585631; // NXV1

    static void write(File file, byte[] data, String aad) throws IOException {
        byte[] sealed, iv;
        try {
            // The keystore makes a fresh IV for each encryption; the file keeps it.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The aad bytes are authenticated but never written, so read must pass the identical
            // string, such as an id:sha pair, or decryption fails.
            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
            // doFinal returns the ciphertext followed by the 16-byte tag, so sealed holds
            // data.length + 16 bytes, the size read expects.
            sealed = cipher.doFinal(data);
            iv = cipher.getIV();
        } catch (GeneralSecurityException error) {
            throw new IOException("Cofre do aparelho indisponível.", error);
        }
        File parent = file.getParentFile();
        // Missing folders are created before writing; a path with no parent skips this step.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Não foi possível criar o armazenamento privado.");
        // AtomicFile writes a new file and replaces the old one only at finishWrite, so a failed
        // write leaves any earlier vault file in place.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            DataOutputStream stream = new DataOutputStream(out);
            stream.writeInt(MAGIC); stream.writeInt(data.length);
            // writeByte keeps the low 8 bits of the IV length, which read takes back with
            // readUnsignedByte as 0 to 255.
            stream.writeByte(iv.length); stream.write(iv); stream.write(sealed);
            stream.flush(); atomic.finishWrite(out);
        } catch (IOException error) { if (out != null) atomic.failWrite(out); throw error; }
    }

    /**
     * The stored length is checked against maximum and the file's size before anything is
     * allocated.
     */
    static byte[] read(File file, String aad, int maximum) throws IOException {
        try (DataInputStream in = new DataInputStream(new AtomicFile(file).openRead())) {
            if (in.readInt() != MAGIC) throw new IOException("Cofre danificado.");
            int length = in.readInt(), ivLength = in.readUnsignedByte();
            // The expected size is summed as a long from 9L, the magic, length and IV-length
            // fields, so a forged length near Integer.MAX_VALUE cannot wrap; 22 bytes of data with
            // a 12-byte IV need a file of 9 + 12 + 22 + 16 = 59 bytes.
            if (length < 0 || length > maximum || ivLength < 12 || file.length() != 9L + ivLength + length + 16)
                throw new IOException("Cofre acima do limite ou danificado.");
            byte[] iv = new byte[ivLength], sealed = new byte[length + 16];
            in.readFully(iv); in.readFully(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length matches the 16 bytes that write appends.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
            // A different aad, any changed byte or another key makes doFinal throw, and the catch
            // below turns that into the damaged-or-other-device IOException.
            return cipher.doFinal(sealed);
        } catch (GeneralSecurityException error) {
            throw new IOException("Cofre danificado ou de outro aparelho.", error);
        }
    }

    /**
     * Synchronized so two threads that both find no key cannot each generate one under the alias.
     * The generated key is 256-bit AES limited to GCM with no padding, matching the transformation
     * used in write and read.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        Key key = store.getKey(ALIAS, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private DeviceVault() {}
}
