/*
 * Exercises the lockstep rules without sockets. Two AdaptiveInputs instances trade packets through
 * in-memory queues, AdaptiveQuality turns observed waits into a recommended delay, and FrameChecks
 * compares checkpoint hashes. Each round calls send on both sides, then consumeCount, then receive
 * once per released packet, then finishBatch. After every round, both sides must agree on the
 * count and on the delay.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;

public class OnlineRulesTest {
    /**
     * Both sides start at delay 2. The boolean marks the host, whose value 1 comes back as player1
     * on both sides while the guest's 2 comes back as player2.
     */
    private final AdaptiveInputs host = new AdaptiveInputs(true, 2), guest = new AdaptiveInputs(false, 2);
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>(), toGuest = new ArrayDeque<>();

    private void round(int hostAdvice, int guestAdvice) throws IOException {
        // The last argument is each side's advised delay. Packets are queued rather than delivered
        // at once, so a side may receive a packet sent in an earlier round.
        toGuest.add(host.send(1, false, hostAdvice));
        toHost.add(guest.send(2, false, guestAdvice));
        // Both sides must release the same number of packets in a round, and each released packet
        // must already be waiting in its queue.
        int count = host.consumeCount();
        assertEquals(count, guest.consumeCount());
        for (int i = 0; i < count; i++) {
            AdaptiveInputs.Sample a = host.receive(toHost.poll()), b = guest.receive(toGuest.poll());
            assertEquals(1, a.player1); assertEquals(2, a.player2);
            assertEquals(1, b.player1); assertEquals(2, b.player2);
        }
        host.finishBatch(); guest.finishBatch();
        assertEquals(host.delay(), guest.delay());
    }

    /**
     * Returns how many rounds pass until the host reaches the given delay. It never returns if
     * that delay is never reached.
     */
    private int roundsUntilDelay(int delay, int hostAdvice, int guestAdvice) throws IOException {
        for (int rounds = 1; ; rounds++) {
            round(hostAdvice, guestAdvice);
            if (host.delay() == delay) return rounds;
        }
    }

    private static void refused(AdaptiveInputs inputs, byte[] packet, String message) {
        try { inputs.receive(packet); fail(); } catch (IOException error) { assertEquals(message, error.getMessage()); }
    }

    @Test
    public void packetsOutOfSequenceOrForeignAreRefused() throws IOException {
        // With delay 1 the first send releases nothing. After finishBatch, the second send
        // releases one packet, so exactly one receive is allowed.
        AdaptiveInputs inputs = new AdaptiveInputs(true, 1);
        byte[] first = inputs.send(0, false, 1);
        assertEquals(0, inputs.consumeCount());
        inputs.finishBatch();
        inputs.send(0, false, 1);
        assertEquals(1, inputs.consumeCount());
        byte[] later = first.clone();
        // Changing byte 4 or byte 5 makes a copy count as out of sequence. Changing byte 0, or
        // cutting the packet to 9 bytes, makes it invalid.
        later[4] = 1;
        refused(inputs, later, "Comandos adaptativos fora de sequência.");
        byte[] foreign = first.clone();
        foreign[0] = 'H';
        refused(inputs, foreign, "Comando adaptativo inválido.");
        refused(inputs, Arrays.copyOf(first, 9), "Comando adaptativo inválido.");
        byte[] wide = first.clone();
        wide[5] = 1;
        refused(inputs, wide, "Comandos adaptativos fora de sequência.");
        // The untouched first packet is still accepted after all the refusals and carries tick 0,
        // so refused packets do not advance the expected tick.
        assertEquals(0, inputs.receive(first).tick);
    }

    @Test
    public void delayGrowsAfterTheCooldownAndShrinksAfterAStableRun() throws IOException {
        // From delay 2, with the host advising 4 and the guest 1, delay reaches 3 after 33 rounds
        // and 4 after 31 more.
        assertEquals(33, roundsUntilDelay(3, 4, 1));
        assertEquals(31, roundsUntilDelay(4, 4, 1));
        // When both sides advise 1, dropping one step takes between 601 and 610 rounds. The 100
        // calm rounds that follow do not drop it again.
        int shrink = roundsUntilDelay(3, 1, 1);
        assertTrue(shrink > 600 && shrink <= 610);
        for (int i = 0; i < 100; i++) round(1, 1);
        assertEquals(3, host.delay());
    }

    @Test
    public void serializedJitterRaisesTheMarginThatCalmWindowsLower() {
        AdaptiveQuality quality = new AdaptiveQuality();
        // Each window holds 120 waits. The jitter window has 20 waits of 30 followed by 100 of 1;
        // the steady window is all 30.
        double[] jitter = new double[120];
        Arrays.fill(jitter, 1);
        Arrays.fill(jitter, 0, 20, 30);
        double[] steady = new double[120];
        Arrays.fill(steady, 30);
        window(quality, steady);
        // A steady window keeps the base of 3. One jittery window raises base 3 to 5 and base 9 to
        // 10. Two steady windows afterwards lower base 3 only to 4.
        assertEquals(3, quality.recommend(3));
        window(quality, jitter);
        assertEquals(5, quality.recommend(3));
        assertEquals(10, quality.recommend(9));
        window(quality, steady);
        window(quality, steady);
        assertEquals(4, quality.recommend(3));
    }

    private static void window(AdaptiveQuality quality, double[] waits) {
        for (double wait : waits) quality.observe(wait, 2);
    }

    @Test
    public void checkpointsMatchInEitherOrderAndDifferingOnesThrow() throws IOException {
        // For each tick, the local and remote hashes may arrive in either order. A matching pair
        // passes; at tick 360 the second, differing value throws the desync message.
        FrameChecks checks = new FrameChecks();
        checks.local(120, 7); checks.remote(120, 7);
        checks.remote(240, 8); checks.local(240, 8);
        checks.remote(360, 9);
        try { checks.local(360, 10); fail(); } catch (IOException error) {
            assertEquals("Os aparelhos perderam a sincronização. "
                + "Recrie a partida; prefira celulares de mesma arquitetura.", error.getMessage());
        }
    }
}
