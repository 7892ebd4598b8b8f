/*
 * Round-trips a short array through DeviceVault on a test keystore. It then checks that a wrong
 * aad, a maximum that is too low, a flipped ciphertext bit and a forged length field are each
 * refused.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceVaultTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void roundTripAndRefusals() throws Exception {
        device.AndroidKeyStore.install();
        // The cards/a folders do not exist yet, so write has to create them.
        File file = new File(temp.getRoot(), "cards/a/rom.nxc");
        byte[] data = "ROM bytes kept at rest".getBytes(StandardCharsets.UTF_8);
        DeviceVault.write(file, data, "id:sha");
        assertArrayEquals(data, DeviceVault.read(file, "id:sha", data.length));
        assertThrows(IOException.class, () -> DeviceVault.read(file, "id:other", 100));
        // A maximum one below the 22 stored bytes is refused.
        assertThrows(IOException.class, () -> DeviceVault.read(file, "id:sha", data.length - 1));
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // The sealed bytes are the last 38 (22 of data plus 16 of tag), so 20 bytes from the
            // end falls inside them.
            raw.seek(raw.length() - 20);
            int value = raw.read();
            raw.seek(raw.length() - 20);
            raw.write(value ^ 1);
            assertThrows(IOException.class, () -> DeviceVault.read(file, "id:sha", 100));
            raw.seek(4);
            // Offset 4 holds the length; Integer.MAX_VALUE - 16 passes the maximum check but fails
            // the file-size check.
            raw.writeInt(Integer.MAX_VALUE - 16);
        }
        assertThrows(IOException.class, () -> DeviceVault.read(file, "id:sha", Integer.MAX_VALUE));
    }
}
