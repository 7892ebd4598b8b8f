/*
 * Runs two OnlineSession ends through a RelayServer that is launched before each test and stopped
 * after it. The host connects on a single-thread executor while the test thread acts as guest. The
 * host's callback hands the relay's room code to the guest, which loads the host's state and
 * confirms it. Both ends then play batched rounds in lockstep, checking tick order, player order
 * and checkpoints, and also refusal of a full room, closing, and a checkpoint desync.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineSessionTest {
    /**
     * Message expected from a session whose checkpoint hash differs from its peer's.
     */
    private static final String DESYNC = "Os aparelhos perderam a sincronização. "
        + "Recrie a partida; prefira celulares de mesma arquitetura.";
    /**
     * One extra thread is enough because at most one side runs off the test thread at any time.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();
    private RelayServer relay;
    private String code;

    @Before public void start() throws Exception { relay = RelayServer.launch(); }
    @After public void stop() throws Exception { other.shutdownNow(); relay.stop(); }

    /**
     * connect blocks on both ends, so the host runs on the executor and reports its room code
     * through the callback. The guest joins with that code, passing null for the state and the
     * callback. It then checks and confirms the state before the host's task is awaited.
     */
    private OnlineSession[] pair(byte[] state) throws Exception {
        String sha = CartridgeCatalog.FAMILY.sha;
        OnlineSession host = new OnlineSession(true, "Ana", sha), guest = new OnlineSession(false, "Bruno", sha);
        CompletableFuture<String> created = new CompletableFuture<>();
        Future<?> hosting = other.submit(() -> { host.connect(null, state, created::complete); return null; });
        code = created.get(20, TimeUnit.SECONDS);
        guest.connect(code, null, null);
        assertArrayEquals(state, guest.receivedState());
        guest.confirmStateLoaded();
        hosting.get(20, TimeUnit.SECONDS);
        return new OnlineSession[]{host, guest};
    }

    private static int play(OnlineSession session) throws IOException {
        int next = 0;
        for (int round = 0; round < 80; round++) {
            // Each side sends its round number, the guest's marked with bit 0x8000; round 3 sends
            // 3 from the host and 0x8003 from the guest. exchangeBatch may return zero or several
            // inputs per call. Ticks must come out consecutively from 0, with player1 equal to the
            // tick and player2 equal to the tick plus the guest mark. Every 20th tick records a
            // checkpoint hash of tick times 31, which is identical on both ends.
            for (PlaySession.Inputs in : session.exchangeBatch(round | (session.host ? 0 : 0x8000), false, 0)) {
                assertEquals(next++, in.tick);
                assertEquals(in.tick, in.player1);
                assertEquals(in.tick | 0x8000, in.player2);
                if (in.tick % 20 == 0) session.checkpoint(in.tick, in.tick * 31);
            }
        }
        return next;
    }

    /**
     * Optionally records a checkpoint at tick 600, then exchanges until the session fails. It then
     * closes the session and returns the failure message, so it returns only through an
     * IOException.
     */
    private static String end(OnlineSession session, int hash) {
        try {
            if (hash != 0) session.checkpoint(600, hash);
            while (true) session.exchangeBatch(0, false, 0);
        } catch (IOException error) { session.close(); return error.getMessage(); }
    }

    @Test
    public void twoPhonesPairLoadTheHostStateAndPlayInPlayerOrder() throws Exception {
        // 150,000 bytes from seed 7 make the transferred state large and the same on every run.
        byte[] state = new byte[150_000];
        new Random(7).nextBytes(state);
        OnlineSession[] room = pair(state);
        assertTrue(code, OnlineSession.validCode(code));
        for (OnlineSession session : room) {
            assertEquals("Ana", session.player1Name);
            assertEquals("Bruno", session.player2Name);
        }
        OnlineSession host = room[0], guest = room[1];
        Thread.sleep(2500);
        Future<Integer> hostTicks = other.submit(() -> play(host));
        int guestTicks = play(guest);
        // Over 80 rounds both ends must release the same number of ticks, and more than 60 of
        // them.
        assertEquals(hostTicks.get(20, TimeUnit.SECONDS).intValue(), guestTicks);
        assertTrue(guestTicks > 60);

        // A third player using the code of an occupied room is refused. This constructor takes no
        // cartridge hash.
        try { new OnlineSession(false, "Caio").connect(code, null, null); fail(); }
        catch (IOException taken) { assertEquals("Sala não encontrada ou já ocupada.", taken.getMessage()); }
        // Once the host closes, the guest's exchanges end with the room-closed message.
        host.close();
        assertEquals("A sala foi encerrada ou a conexão caiu.", end(guest, 0));

        // normalizeCode turns lowercase letters with a dash and a space into a valid code.
        // "ABCDEFGHIJKL", also twelve letters, is refused, so validity depends on more than
        // length.
        assertTrue(OnlineSession.validCode(OnlineSession.normalizeCode("abcd-efgh jkmn")));
        assertFalse(OnlineSession.validCode("ABCDEFGHIJKL"));
    }

    @Test
    public void differingCheckpointsFailTheRoomWithTheDesyncMessage() throws Exception {
        OnlineSession[] room = pair(new byte[]{1, 2, 3});
        // Hashes 1 and 2 at tick 600 differ. Only one side is required to report the desync, since
        // the other may instead see the room drop when its peer closes.
        Future<String> host = other.submit(() -> end(room[0], 1));
        String guest = end(room[1], 2);
        assertTrue(host.get(20, TimeUnit.SECONDS).equals(DESYNC) || guest.equals(DESYNC));
    }
}
