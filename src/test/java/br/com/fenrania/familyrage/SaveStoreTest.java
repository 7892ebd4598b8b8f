/*
 * Uses a Robolectric activity's files directory as the root for a SaveStore. The tests write and
 * read numbered slots, then damage the slot file on disk to check that reads are refused. A
 * hand-built header checks size limits before allocation. Showing the SaveSlots screen checks how
 * a legacy single save is listed until a write to slot 0 replaces it. As the paths here show, slot
 * n is stored as slot-(n+1).mps under save-slots-v1.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File root = activity.getFilesDir();
    private final SaveStore store = new SaveStore(root);

    @Test
    public void slotRoundTripsAndDamagedSlotsAreRefused() throws Exception {
        // The arguments are slot, state, PNG bytes and time. A slot written this way reads back
        // with old set to false.
        store.write(3, new byte[] {1, 2, 3}, new byte[] {4, 5}, 1234L);
        SaveStore.Entry entry = store.read(3);
        assertArrayEquals(new byte[] {1, 2, 3}, entry.state);
        assertArrayEquals(new byte[] {4, 5}, entry.png);
        assertEquals(1234L, entry.time);
        assertFalse(entry.old);
        assertTrue(store.exists(3));
        assertFalse(store.exists(4));
        // An empty slot reads as null, while slot COUNT, one past the last, throws.
        assertNull(store.read(4));
        assertThrows(java.io.IOException.class, () -> store.read(SaveStore.COUNT));
        Path file = new File(root, "save-slots-v1/slot-4.mps").toPath();
        byte[] good = Files.readAllBytes(file);
        // Flipping one bit in the first byte, at offset 52, or in the last byte makes the read
        // fail. Each pass damages a fresh copy of the good bytes.
        for (int at : new int[] {0, 52, good.length - 1}) {
            byte[] bad = good.clone();
            bad[at] ^= 1;
            Files.write(file, bad);
            assertThrows(java.io.IOException.class, () -> store.read(3));
        }
        // A file one byte short or one byte long is refused too.
        for (int length : new int[] {good.length - 1, good.length + 1}) {
            Files.write(file, Arrays.copyOf(good, length));
            assertThrows(java.io.IOException.class, () -> store.read(3));
        }
    }

    @Test
    public void oversizeHeaderIsRefusedBeforeAllocating() throws Exception {
        Path file = new File(root, "save-slots-v1/slot-1.mps").toPath();
        Files.createDirectories(file.getParent());
        // Each header pairs a huge or negative size with 1. read must throw rather than allocate
        // that many bytes.
        for (int[] sizes : new int[][] {{Integer.MAX_VALUE, 1}, {1, Integer.MAX_VALUE}, {-1, 1}}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Header as written here: the magic int, a zero long, the two size ints, then 40
            // bytes, all big-endian as DataOutputStream writes them.
            out.writeInt(0x4D505331);
            out.writeLong(0);
            out.writeInt(sizes[0]);
            out.writeInt(sizes[1]);
            out.write(new byte[40]);
            Files.write(file, bytes.toByteArray());
            assertThrows(java.io.IOException.class, () -> store.read(0));
        }
    }

    @Test
    public void legacySaveShowsAsSlotOneUntilANewSaveReplacesIt() throws Exception {
        // A lone legacy file makes slot 0's row show the old-save label with no capture. Slot 0
        // returns its bytes, while slot 1 stays empty.
        Files.write(new File(root, "manual-v1.state").toPath(), new byte[] {9, 9});
        List<String> shown = shownSlots();
        assertEquals("SAVE ANTIGO\nSem captura", shown.get(shown.indexOf("SLOT 01") + 1));
        assertArrayEquals(new byte[] {9, 9}, store.read(0).state);
        assertNull(store.read(1));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x3 PNG is encoded as the capture. After slot 0 is written, its row shows time 5
        // ms in the short date-time format, and slot 0 returns the new state instead of the legacy
        // bytes.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        store.write(0, new byte[] {7}, png.toByteArray(), 5L);
        shown = shownSlots();
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new java.util.Date(5)),
                shown.get(shown.indexOf("SLOT 01") + 1));
        assertArrayEquals(new byte[] {7}, store.read(0).state);
    }

    /**
     * The slot list appears asynchronously, so this polls up to 500 times, 10 ms apart. Each poll
     * idles the main looper, stopping once the CARREGAR label is among the shown texts.
     */
    private List<String> shownSlots() throws InterruptedException {
        new SaveSlots(activity, root, false, null).show(() -> {});
        for (int i = 0; i < 500 && !Phone.texts().contains("CARREGAR"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Phone.texts().contains("CARREGAR"));
        return Phone.texts();
    }
}
