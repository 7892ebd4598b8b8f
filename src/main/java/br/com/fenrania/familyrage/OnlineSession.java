/*
 * Runs a session through a WebSocket relay instead of a direct link. The library's callback thread
 * handles error messages, network reports and 'H' checkpoint packets at once. All other text and
 * binary payloads go into a bounded queue, which the game thread drains through next, expect and
 * binary. connect must run first: it opens the socket, creates or joins a room, reads the pairing
 * with the starting delay and both names, and streams the initial state from host to guest. Play
 * then uses exchangeBatch and checkpoint, and any failure is stored once and pushed into the queue
 * so a waiting thread sees it.
 */
package br.com.fenrania.familyrage;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineSession extends PlaySession {
    public static final String ENDPOINT = "wss://relay.example/family-rage/v1/ws";
    public static final String BUILD = "online1:c4598212e8b711d51ed8e710824d32fac5e72ad01c0266fdf2f49d9a45f6526e:393f70cd:auto-v5";
    public interface RoomListener { void created(String code); }
    private final WebSocketClient client;
    /**
     * Holds at most 160 items: text as String, binary payloads as byte[], and failures as
     * IOException. When the queue is full, offer fails the whole session rather than dropping
     * data.
     */
    private final ArrayBlockingQueue<Object> incoming = new ArrayBlockingQueue<>(160);
    private final String name;
    private final String gameHash;
    private final AdaptiveQuality quality = new AdaptiveQuality();
    private final FrameChecks checks = new FrameChecks();
    /**
     * Set by the first call to fail and never cleared; next and send rethrow it.
     */
    private volatile IOException failure;
    private volatile boolean closed;
    private byte[] state;
    private AdaptiveInputs inputs;
    /**
     * effectiveDelay is the delay AdaptiveInputs is using, and networkFrames is the latest
     * suggestion from network reports. Both start at 2 and are reset from the pairing message in
     * connect.
     */
    private volatile int effectiveDelay = 2, networkFrames = 2;
    private volatile double rttMs, jitterMs;
    private volatile boolean networkStale;
    /**
     * lastNetworkReport holds the System.nanoTime of the last accepted report, and exchangeBatch
     * uses it to detect staleness; the other three accumulate timing from exchangeBatch.
     */
    private volatile long lastNetworkReport, stalls, waitNanos, waitSamples;
    /**
     * Touched only on the callback thread, where it counts reports so that only every tenth one is
     * logged.
     */
    private int networkReports;

    public OnlineSession(boolean host) { this(host, "Jogador"); }
    public OnlineSession(boolean host, String name) {
        this(host, name, CartridgeCatalog.FAMILY.sha);
    }
    /**
     * The client uses no extensions, a 65537-byte input limit that matches the binary size check,
     * and a 10-second connect timeout.
     */
    public OnlineSession(boolean host, String name, String gameHash) {
        super(host);
        if (gameHash == null || !gameHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid cartridge fingerprint");
        }
        this.gameHash = gameHash;
        if (!PlayerName.valid(name)) throw new IllegalArgumentException("Invalid name");
        this.name = name;
        client = new WebSocketClient(URI.create(ENDPOINT), new Draft_6455(
            Collections.emptyList(), 65537), null, 10_000) {
            @Override public void onOpen(ServerHandshake ignored) {}
            @Override public void onMessage(String text) {
                // Replies over 2048 characters are refused before any parsing.
                if (text.length() > 2048) { fail("Resposta online inválida."); return; }
                try {
                    JSONObject message = new JSONObject(text);
                    if ("error".equals(message.optString("type"))) {
                        fail(message.optString("message", "A sala foi encerrada.")); return;
                    }
                    // Network reports are consumed here and never queued.
                    if ("network".equals(message.optString("type"))) {
                        // getInt, getDouble and getBoolean throw on a missing field, which lands
                        // in the catch below and fails the session like a range error.
                        int frames = message.getInt("frames");
                        double rtt = message.getDouble("rttMs"), jitter = message.getDouble("jitterMs");
                        // The frame count must lie within AdaptiveInputs' delay range, and RTT and
                        // jitter must be finite values between 0 and 20,000 ms.
                        if (frames < AdaptiveInputs.MIN_DELAY || frames > AdaptiveInputs.MAX_DELAY
                            || Double.isNaN(rtt) || Double.isInfinite(rtt) || rtt < 0 || rtt > 20_000
                            || Double.isNaN(jitter) || Double.isInfinite(jitter)
                            || jitter < 0 || jitter > 20_000) throw new JSONException("Bad network report");
                        boolean stale = message.getBoolean("stale");
                        // A log line is written on every tenth report, or whenever the frame count
                        // or staleness changes.
                        boolean changed = frames != networkFrames || stale != networkStale;
                        networkFrames = frames; rttMs = rtt; jitterMs = jitter;
                        networkStale = stale; lastNetworkReport = System.nanoTime();
                        if (++networkReports % 10 == 0 || changed) Log.i(
                            "NomadXAuto", "network frames=" + frames + " rtt=" + Math.round(rtt)
                                + " jitter=" + Math.round(jitter) + " stale=" + stale);
                        return;
                    }
                } catch (JSONException ignored) { fail("Resposta online inválida."); return; }
                offer(text);
            }
            @Override public void onMessage(ByteBuffer bytes) {
                // 65537 bytes is the largest expected packet: 64 KiB of state plus its one-byte
                // 'D' tag.
                if (bytes.remaining() > 65537) { fail("Pacote online acima do limite."); return; }
                byte[] copy = new byte[bytes.remaining()];
                bytes.get(copy);
                // 'H' packets carry the remote checkpoint: frame and hash.
                if (copy.length > 0 && copy[0] == 'H') {
                    // The layout is a tag byte, then a frame int, then a hash int: 1 + 4 + 4 = 9
                    // bytes.
                    if (copy.length != 9) { fail("Checkpoint online inválido."); return; }
                    ByteBuffer check = ByteBuffer.wrap(copy); check.get();
                    // FrameChecks.remote throws on a mismatch, and its message becomes the session
                    // failure.
                    try { checks.remote(check.getInt(), check.getInt()); }
                    catch (IOException mismatch) { fail(mismatch.getMessage()); }
                    return;
                }
                offer(copy);
            }
            // Every close, including one started by fail or close, ends up in fail; because
            // failure is stored only once, the first message wins.
            @Override public void onClose(int ignored, String ignored2, boolean ignored3) {
                fail("A sala foi encerrada ou a conexão caiu.");
            }
            @Override public void onError(Exception ignored) {
                fail("Não foi possível conectar com segurança. "
                    + "Confira sua internet e a data/hora do aparelho.");
            }
        };
        client.setConnectionLostTimeout(20);
        client.setTcpNoDelay(true);
    }

    /**
     * The margin converts the delay in frames to milliseconds at 60 frames per second, so 3 frames
     * shows as 50 ms. The status reads as waiting for measurement when reports are stale, and as
     * reinforcing stability when the network suggests more frames than are in use.
     */
    public String latencyStatus() {
        String status = networkStale ? "aguardando medição"
            : networkFrames > effectiveDelay ? "reforçando estabilidade" : "monitorando a conexão";
        return "AUTOMÁTICO · " + status + "\nMargem: "
            + Math.round(effectiveDelay * 1000f / 60f)
            + " ms · RTT estimado: " + Math.round(rttMs)
            + " ms\nVariação: " + Math.round(jitterMs) + " ms · ajuste contínuo";
    }

    public int inputDelay() { return effectiveDelay; }

    /**
     * Strips whitespace and hyphens and uppercases the rest, so "abcd-efgh jkmn" becomes
     * "ABCDEFGHJKMN".
     */
    public static String normalizeCode(String value) {
        return value.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    public static boolean validCode(String value) {
        return value.matches("[A-HJ-NP-Z2-9]{12}");
    }

    private void offer(Object value) {
        // Data arriving after close is dropped silently; a full queue fails the session.
        if (!closed && !incoming.offer(value)) fail("A conexão acumulou dados demais. Recrie a sala.");
    }

    /**
     * Clearing the queue first guarantees room for the failure, so a thread blocked in next wakes
     * with it. The stored first failure is offered, not necessarily this message.
     */
    private void fail(String message) {
        if (failure == null) failure = new IOException(message);
        incoming.clear();
        incoming.offer(failure);
        client.close();
    }

    /**
     * Checks the stored failure and the closed flag before waiting. A poll that times out becomes
     * a SocketTimeoutException, a queued IOException is rethrown, and text is parsed into a
     * JSONObject, with relayed error messages raised as IOException.
     */
    private Object next(long timeout) throws IOException {
        if (failure != null) throw failure;
        if (closed) throw new EOFException("Sala cancelada.");
        try {
            Object value = incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (value == null) throw new SocketTimeoutException("O outro jogador não respondeu.");
            if (value instanceof IOException) throw (IOException) value;
            if (value instanceof String) {
                JSONObject message = new JSONObject((String) value);
                if ("error".equals(message.optString("type"))) {
                    throw new IOException(message.optString("message", "A sala foi encerrada."));
                }
                return message;
            }
            return value;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Conexão cancelada.", error);
        } catch (JSONException error) {
            throw new IOException("Resposta online inválida.", error);
        }
    }

    /**
     * Fails unless the next item is a JSON message whose type matches, so an unexpected binary
     * packet or message type aborts setup.
     */
    private JSONObject expect(String type, long timeout) throws IOException {
        Object value = next(timeout);
        if (!(value instanceof JSONObject) || !type.equals(((JSONObject) value).optString("type"))) {
            throw new IOException("Resposta inesperada do servidor.");
        }
        return (JSONObject) value;
    }

    /**
     * Fails unless the next item is a binary payload.
     */
    private byte[] binary(long timeout) throws IOException {
        Object value = next(timeout);
        if (!(value instanceof byte[])) throw new IOException("Dados inesperados da sala.");
        return (byte[]) value;
    }

    /**
     * Refuses to send after close, after any failure, or while the socket is not open, and
     * rethrows the stored failure when there is one. Runtime errors from the library are wrapped
     * as IOException.
     */
    private void send(byte[] data) throws IOException {
        if (closed || failure != null || !client.isOpen()) {
            throw failure != null ? failure : new EOFException("Sala desconectada.");
        }
        try { client.send(data); } catch (RuntimeException error) {
            throw new IOException("Falha ao enviar dados da partida.", error);
        }
    }

    /**
     * Blocks for a long time, up to about five minutes on the host while it waits for a guest. The
     * host gets its room code through listener.created before that wait, and the guest's code is
     * sent only when joining. Every error path closes the session before rethrowing.
     */
    public void connect(String code, byte[] initialState, RoomListener listener) throws IOException {
        try {
            if (closed) throw new IOException("Sala cancelada.");
            if (!client.connectBlocking(15, TimeUnit.SECONDS)) {
                throw new IOException("Servidor indisponível. Tente novamente em alguns instantes.");
            }
            if (closed) throw new IOException("Sala cancelada.");
            JSONObject request = new JSONObject()
                .put("op", host ? "create" : "join").put("build", BUILD).put("name", name)
                .put("game", gameHash);
            if (!host) request.put("code", code);
            client.send(request.toString());
            if (host) {
                String value = expect("created", 15_000).optString("code");
                if (!validCode(value)) throw new IOException("Código inválido recebido do servidor.");
                listener.created(value);
            }
            // The host waits up to 305 s for a guest to pair, while the guest waits 15 s.
            JSONObject paired = expect("paired", host ? 305_000 : 15_000);
            // The host must be player 1 and the guest player 2.
            if (paired.optInt("player") != (host ? 1 : 2)) {
                throw new IOException("Player incorreto na sala.");
            }
            // A missing delay yields -1 and is rejected like an out-of-range one.
            int delay = paired.optInt("delay", -1);
            if (delay < AdaptiveInputs.MIN_DELAY || delay > AdaptiveInputs.MAX_DELAY) {
                throw new IOException("Servidor sem suporte ao ajuste automático. "
                    + "Atualize os dois APKs.");
            }
            // The adaptive engine and the displayed values both start from the paired delay, and
            // the report clock is reset so staleness is measured from pairing.
            inputs = new AdaptiveInputs(host, delay);
            networkFrames = delay; effectiveDelay = delay;
            lastNetworkReport = System.nanoTime();
            player1Name = PlayerName.require(paired.optString("name1"));
            player2Name = PlayerName.require(paired.optString("name2"));
            // The initial state goes as an 'S' size header followed by 'D' blocks.
            if (host) {
                if (initialState == null || initialState.length == 0
                    || initialState.length > NetSession.MAX_STATE) {
                    throw new IOException("Estado inicial inválido.");
                }
                // The header is 'S' plus a 4-byte length, 5 bytes in total.
                send(ByteBuffer.allocate(5).put((byte) 'S').putInt(initialState.length).array());
                // Each block carries up to 64 KiB. A 200,000-byte state goes out as 65,536 +
                // 65,536 + 65,536 + 3,392 bytes in four 'D' packets.
                for (int offset = 0; offset < initialState.length; offset += 64 * 1024) {
                    int length = Math.min(64 * 1024, initialState.length - offset);
                    byte[] block = new byte[length + 1]; block[0] = 'D';
                    System.arraycopy(initialState, offset, block, 1, length);
                    send(block);
                }
                // After sending, the host waits up to 60 s for a ready message.
                expect("ready", 60_000);
            } else {
                byte[] header = binary(15_000);
                if (header.length != 5 || header[0] != 'S') {
                    throw new IOException("Estado online inválido.");
                }
                int size = ByteBuffer.wrap(header, 1, 4).getInt();
                if (size <= 0 || size > NetSession.MAX_STATE) {
                    throw new IOException("Estado online acima do limite.");
                }
                state = new byte[size];
                // One 60-second deadline covers the whole transfer, and each block wait is capped
                // at the smaller of 15 s and the time left.
                long limit = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
                for (int offset = 0; offset < size;) {
                    long time = TimeUnit.NANOSECONDS.toMillis(limit - System.nanoTime());
                    if (time <= 0) throw new SocketTimeoutException();
                    byte[] block = binary(Math.min(time, 15_000));
                    // Each block needs its tag and at least one byte, and must not overflow the
                    // announced size.
                    if (block.length < 2 || block[0] != 'D' || block.length - 1 > size - offset) {
                        throw new IOException("Bloco do estado inválido.");
                    }
                    System.arraycopy(block, 1, state, offset, block.length - 1);
                    offset += block.length - 1;
                }
            }
        } catch (InterruptedException error) {
            // InterruptedException can only come from connectBlocking here; the interrupt flag is
            // restored before failing.
            Thread.currentThread().interrupt(); close(); throw new IOException("Conexão cancelada.", error);
        } catch (JSONException | RuntimeException error) {
            close(); throw new IOException("Não foi possível abrir a sala online.", error);
        } catch (IOException error) { close(); throw error; }
    }

    @Override public boolean online() { return true; }
    @Override public byte[] receivedState() { return state; }

    /**
     * Sends a one-byte 'R', waits for the ready message, then drops the state reference.
     */
    @Override public void confirmStateLoaded() throws IOException {
        send(new byte[]{'R'}); expect("ready", 15_000); state = null;
    }

    @Override public Inputs exchange(int local, boolean pause, int hash) throws IOException {
        // Per-frame exchange is refused in this mode, so callers must use exchangeBatch.
        throw new IOException("O modo automático requer processamento em lotes de comandos.");
    }

    /**
     * Sends one local packet, then reads as many remote samples as AdaptiveInputs.consumeCount
     * asks for, returning one Inputs per sample in arrival order.
     */
    @Override public Inputs[] exchangeBatch(int local, boolean pause, int hash) throws IOException {
        // With no report for 6 s, the measurement is marked stale and the suggested delay rises to
        // at least 6 frames.
        if (System.nanoTime() - lastNetworkReport > 6_000_000_000L) {
            networkStale = true; networkFrames = Math.max(6, networkFrames);
        }
        // quality.recommend turns the network's frame suggestion into the delay requested in this
        // packet.
        byte[] packet = inputs.send(local, pause, quality.recommend(networkFrames));
        send(packet);
        int consumed = inputs.consumeCount();
        Inputs[] output = new Inputs[consumed];
        long waited = 0;
        for (int i = 0; i < consumed; i++) {
            long started = System.nanoTime();
            byte[] received = binary(12_000);
            waited += System.nanoTime() - started;
            AdaptiveInputs.Sample sample = inputs.receive(received);
            output[i] = new Inputs(sample.player1, sample.player2, sample.paused, sample.tick);
            // Folding remote pauses into pause keeps any batch with a paused sample out of the
            // timing statistics below.
            pause |= sample.paused;
        }
        inputs.finishBatch();
        // In this mode, sequence counts batches rather than frames.
        int old = effectiveDelay; effectiveDelay = inputs.delay(); sequence++;
        if (old != effectiveDelay) Log.i("NomadXAuto",
            "delay " + old + "->" + effectiveDelay + " capture=" + sequence);
        // Only single-sample, unpaused batches feed timing. A wait over 4,000,000 ns (4 ms) counts
        // as a stall, and the wait in milliseconds goes to AdaptiveQuality along with the current
        // delay.
        if (consumed == 1 && !pause) {
            waitNanos += waited; waitSamples++;
            if (waited > 4_000_000) stalls++;
            quality.observe(waited / 1_000_000.0, effectiveDelay);
        }
        return output;
    }

    /**
     * Records the local hash with FrameChecks, then sends it as a 9-byte 'H' packet, the layout
     * the binary handler parses.
     */
    @Override public void checkpoint(int frame, int hash) throws IOException {
        checks.local(frame, hash);
        send(ByteBuffer.allocate(9).put((byte) 'H').putInt(frame).putInt(hash).array());
    }

    @Override public void close() {
        // The queued EOFException wakes a thread blocked in next; closing the client then triggers
        // onClose.
        closed = true; state = null; incoming.clear();
        incoming.offer(new EOFException("Sala encerrada.")); client.close();
    }
}
