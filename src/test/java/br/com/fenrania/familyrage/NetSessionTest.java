/*
 * Drives two NetSession ends over loopback TCP, one hosting and one joining, with one side on a
 * background thread because handshake and exchange calls block until the peer answers. The host
 * sends its state, the guest confirms it loaded, and only then is the host's result awaited. After
 * that, exchange merges both sides' inputs into player order on each end. The tests also check
 * that differing checkpoint hashes and a wrong room code fail both ends.
 */
package br.com.fenrania.familyrage;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class NetSessionTest {
    /**
     * Both connectors use the same catalog hash, so the tests vary only the room code and the
     * names.
     */
    private static final String SHA = CartridgeCatalog.FAMILY.sha;
    private static final byte[] STATE = {1, 2, 3, 4};

    @Test
    public void hostAndJoinShareNamesStateAndInputsInPlayerOrder() throws Exception {
        int port = freePort();
        // host() is started on a background thread because the guest must join from this thread
        // before it can finish.
        FutureTask<NetSession> hosting = background(() -> new NetSession.Connector("Ana", SHA).host(port, "042817", STATE));
        NetSession guest = join(port, "042817");
        assertArrayEquals(STATE, guest.receivedState());
        guest.confirmStateLoaded();
        NetSession host = hosting.get(5, SECONDS);
        for (PlaySession session : new PlaySession[] {host, guest})
            assertEquals("Ana + Bia", session.player1Name + " + " + session.player2Name);

        // The arguments are buttons, pause and hash. On both ends the host's 0x10 lands in player1
        // and the guest's 0x80 in player2. The guest's pause alone sets paused for both ends.
        FutureTask<PlaySession.Inputs> hostTick = background(() -> host.exchange(0x10, false, 7));
        PlaySession.Inputs guestInputs = guest.exchange(0x80, true, 7);
        for (PlaySession.Inputs inputs : new PlaySession.Inputs[] {hostTick.get(5, SECONDS), guestInputs}) {
            assertEquals(0x10, inputs.player1);
            assertEquals(0x80, inputs.player2);
            assertTrue(inputs.paused);
        }
        // Hashes count only at checkpoints: tick 1 passes with different ones, tick 120 does not.
        hostTick = background(() -> host.exchange(0, false, 1));
        guest.exchange(0, false, 2);
        hostTick.get(5, SECONDS);
        // Both counters are set to the same value, so the two ends stay on the same tick while
        // jumping straight to a checkpoint.
        host.sequence = guest.sequence = 120;
        FutureTask<PlaySession.Inputs> checkpoint = background(() -> host.exchange(0, false, 1));
        IOException lost = assertThrows(IOException.class, () -> guest.exchange(0, false, 2));
        assertTrue(lost.getMessage().startsWith("Os aparelhos perderam a sincronização."));
        // The host's failure comes wrapped by the FutureTask. Its cause carries the same desync
        // message the guest received directly.
        ExecutionException hostLost = assertThrows(ExecutionException.class, () -> checkpoint.get(5, SECONDS));
        assertEquals(lost.getMessage(), hostLost.getCause().getMessage());
        host.close();
        guest.close();
    }

    @Test
    public void wrongCodeFailsBothSides() throws Exception {
        int port = freePort();
        FutureTask<NetSession> hosting = background(() -> new NetSession.Connector("Ana", SHA).host(port, "042817", STATE));
        // Joining with a code off by one digit throws on the guest. The pending host() fails with
        // its own message, which asks the player to create another room.
        assertThrows(IOException.class, () -> join(port, "042818"));
        ExecutionException refused = assertThrows(ExecutionException.class, () -> hosting.get(5, SECONDS));
        assertEquals("Código da sala incorreto. Crie outra sala e tente novamente.", refused.getCause().getMessage());
    }

    /**
     * Binding port 0 lets the system choose a free port. The port is released on close so the host
     * can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    /**
     * Runs the callable on a new plain thread. get() on the returned task rethrows a failure
     * wrapped in ExecutionException.
     */
    private static <T> FutureTask<T> background(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        return task;
    }

    /**
     * The host thread may not be listening yet. A ConnectException is retried every 20 ms, up to
     * 101 attempts (about two seconds), before it is rethrown; any other failure propagates at
     * once.
     */
    private static NetSession join(int port, String code) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try { return new NetSession.Connector("Bia", SHA).join("127.0.0.1", port, code); }
            catch (ConnectException notListening) { if (attempt == 100) throw notListening; Thread.sleep(20); }
        }
    }
}
