/*
 * Checks SecureCartridge.prepare, which turns a built-in game link or a download link into a ready
 * ROM or disc bundle. The tests use a Robolectric key store, a temporary files folder, and a local
 * CartridgeServer serving files from a games folder. Each prepare call clears the recorded
 * progress values first, and tearDown stops the server if it is still running. The cases cover a
 * built-in game with an unverified file, plain and encrypted downloads reopened offline, altered
 * downloads and unknown tokens, and a disc read in chunks through BundleReader until damage marks
 * it bad.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.CartridgeServer;

@RunWith(RobolectricTestRunner.class)
public class SecureCartridgeTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File files, games;
    private CartridgeServer server;
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Key store setup runs before each test, ahead of any prepare call.
        device.AndroidKeyStore.install();
        files = temp.newFolder("files");
        games = temp.newFolder("games");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private SecureCartridge.Ready prepare(String link) throws IOException {
        progress.clear();
        return new SecureCartridge().prepare(files, link, progress::add);
    }

    /**
     * Only the start of the message is compared, so the message may carry further detail after it.
     */
    private void refused(String link, String message) {
        IOException error = assertThrows(IOException.class, () -> prepare(link));
        assertTrue(error.getMessage(), error.getMessage().startsWith(message));
    }

    /**
     * Writes size bytes from the given seed, creating parent folders, and returns them for
     * comparison.
     */
    private static byte[] write(File file, int size, int seed) throws IOException {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /**
     * Clearing the field keeps tearDown from stopping the server a second time.
     */
    private void stopServer() {
        server.stop();
        server = null;
    }

    @Test
    public void builtInNeedsAVerifiedLegacyFile() throws Exception {
        CartridgeCatalog.Game game = CartridgeCatalog.FAMILY;
        // With no file present, the link fails with the old-label message. A file of the right
        // size but random content fails the check, and no rom.nxc is left behind.
        refused(game.uri, "Etiqueta antiga");
        write(new File(game.directory(files), game.filename()), game.bytes, 1);
        refused(game.uri, "Cartucho não passou na conferência");
        assertFalse(new File(game.directory(files), "rom.nxc").exists());
    }

    @Test
    public void linkDownloadsThenOpensFromTheVault() throws Exception {
        byte[] rom = write(new File(games, "rage.bin"), 3000, 2);
        server = CartridgeServer.start(games);
        String[] links = {server.links().get("plain:rage.bin"), server.links().get("encrypted:rage.bin")};
        for (String link : links) {
            assertArrayEquals(rom, prepare(link).rom);
            // After each successful download, the last progress value reported is 100.
            assertEquals(100, (int) progress.get(progress.size() - 1));
        }
        stopServer();
        // With the server stopped, both links still return the same ROM, so prepare reads the copy
        // it stored.
        for (String link : links) assertArrayEquals(rom, prepare(link).rom);
    }

    @Test
    public void changedDownloadOrUnknownTokenIsRefused() throws Exception {
        write(new File(games, "rage.bin"), 3000, 3);
        server = CartridgeServer.start(games);
        // The file is rewritten with other bytes after the server started. Both plain and
        // encrypted links then fail as incomplete downloads.
        write(new File(games, "rage.bin"), 3000, 4);
        refused(server.links().get("plain:rage.bin"), "Download incompleto");
        refused(server.links().get("encrypted:rage.bin"), "Download incompleto");
        // A well-formed 48-character token the server does not know is unavailable. After all
        // three refusals, no cartridges folder exists.
        refused(SecureCartridge.PREFIX + "0".repeat(48), "Cartucho indisponível");
        assertFalse(new File(files, "cartridges").exists());
    }

    @Test
    public void discReadsThroughBundleAndDamageMarksItBad() throws Exception {
        byte[] entry = write(new File(games, "cd/game.md"), 70000, 5);
        write(new File(games, "cd/track.wav"), 1000, 6);
        server = CartridgeServer.start(games);
        String link = server.links().get("disc:cd");
        SecureCartridge.Ready ready = prepare(link);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reads the entry in CHUNK-sized pieces at growing offsets. The joined pieces must equal
        // the 70,000 written bytes, so the last read stops at the entry's end.
        for (int position = 0; position < entry.length; position += BundleReader.CHUNK)
            read.write(ready.bundle.read("/nomadx/" + ready.bundle.entry, position, BundleReader.CHUNK));
        assertArrayEquals(entry, read.toByteArray());
        ready.close();
        File directory = ready.game.directory(files);
        // The bundle is closed first, then one bit of disc.nxb is flipped at a fixed offset.
        try (RandomAccessFile disc = new RandomAccessFile(new File(directory, "disc.nxb"), "rw")) {
            disc.seek(32 + 65552 + 5);
            int value = disc.read();
            disc.seek(32 + 65552 + 5);
            disc.write(value ^ 1);
        }
        stopServer();
        BundleReader reopened = prepare(link).bundle;
        // Reopening still succeeds offline, but reading 100 bytes at position 65536 reaches the
        // damage and throws. That leaves a disc.bad marker, after which prepare itself refuses the
        // link.
        assertThrows(IOException.class, () -> reopened.read("/nomadx/game.md", 65536, 100));
        assertTrue(new File(directory, "disc.bad").exists());
        assertThrows(IOException.class, () -> prepare(link));
    }
}
