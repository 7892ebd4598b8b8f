package servers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the online relay (wss://relay.example/family-rage/v1/ws) that OnlineSession plays
 * through: rooms by 12-character code, pairing, the host's state to the guest, inputs and
 * checkpoints between the two, and network reports from the round-trip times it measures with
 * WebSocket ping and pong.
 */
public final class RelayServer extends WebSocketServer {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Room> open = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "relay-timer"); thread.setDaemon(true); return thread;
    });
    private final CountDownLatch started = new CountDownLatch(1);

    private static final class Player {
        volatile Room room;
        volatile double rtt = -1, jitter;
        volatile long pong;
    }

    private static final class Room {
        String build, game, name1, name2;
        WebSocket host, guest;
        volatile boolean paired;
    }

    private RelayServer() throws IOException {
        super(Tls.address("relay.example"));
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Tls.context()));
        setReuseAddr(true);
    }

    public static RelayServer launch() throws IOException, InterruptedException {
        RelayServer relay = new RelayServer();
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) throw new IOException("Relay did not start");
        relay.timer.scheduleAtFixedRate(relay::tick, 1, 1, TimeUnit.SECONDS);
        return relay;
    }

    @Override public void stop() throws InterruptedException {
        timer.shutdownNow(); super.stop(1000);
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Player());
        conn.sendPing();
    }

    @Override public PingFrame onPreparePing(WebSocket conn) {
        PingFrame ping = new PingFrame();
        ping.setPayload((ByteBuffer) ByteBuffer.allocate(8).putLong(System.nanoTime()).flip());
        return ping;
    }

    @Override public void onWebsocketPong(WebSocket conn, Framedata frame) {
        ByteBuffer data = frame.getPayloadData();
        if (data.remaining() != 8) return;
        double sample = (System.nanoTime() - data.getLong(data.position())) / 1e6;
        Player player = conn.getAttachment();
        // Smoothed round trip and mean deviation, each new sample weighing 1/8.
        if (player.rtt < 0) player.rtt = sample;
        else {
            player.jitter += (Math.abs(sample - player.rtt) - player.jitter) / 8;
            player.rtt += (sample - player.rtt) / 8;
        }
        player.pong = System.nanoTime();
        if (player.room != null) pair(player.room);
    }

    @Override public void onMessage(WebSocket conn, String text) {
        Player player = conn.getAttachment();
        try {
            JSONObject request = new JSONObject(text);
            String op = request.getString("op");
            if (player.room != null) throw new JSONException("Player already in a room");
            Room room;
            if (op.equals("create")) {
                room = new Room();
                room.build = request.getString("build"); room.game = request.getString("game");
                room.name1 = request.getString("name"); room.host = conn;
                String code;
                do {
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < 12; i++) value.append(ALPHABET.charAt(random.nextInt(32)));
                    code = value.toString();
                } while (open.putIfAbsent(code, room) != null);
                player.room = room;
                conn.send(json("type", "created", "code", code));
            } else if (op.equals("join")) {
                room = open.remove(request.getString("code"));
                if (room == null) { error(conn, "Sala não encontrada ou já ocupada."); return; }
                if (!room.build.equals(request.getString("build")) || !room.game.equals(request.getString("game"))) {
                    open.put(request.getString("code"), room);
                    error(conn, "A sala usa outra versão do aplicativo ou outro jogo."); return;
                }
                synchronized (room) { room.name2 = request.getString("name"); room.guest = conn; }
                player.room = room;
                pair(room);
            } else throw new JSONException("Unknown op");
        } catch (JSONException bad) { error(conn, "Pedido inválido."); }
    }

    private void error(WebSocket conn, String message) {
        conn.send(json("type", "error", "message", message));
    }

    private static String json(Object... pairs) {
        try {
            JSONObject message = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
            return message.toString();
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    /** Pairs a joined room once both round trips are measured; the delay comes from them. */
    private void pair(Room room) {
        synchronized (room) {
            if (room.paired || room.guest == null || !room.host.isOpen() || !room.guest.isOpen()) return;
            Player host = room.host.getAttachment(), guest = room.guest.getAttachment();
            if (host.rtt < 0 || guest.rtt < 0) return;
            room.paired = true;
            for (int player = 1; player <= 2; player++) (player == 1 ? room.host : room.guest).send(json(
                "type", "paired", "player", player, "delay", frames(host, guest),
                "name1", room.name1, "name2", room.name2));
        }
    }

    /** Frames at 60 fps that cover one way between the players (half both round trips) plus jitter. */
    private static int frames(Player host, Player guest) {
        double ms = (host.rtt + guest.rtt) / 2 + host.jitter + guest.jitter;
        return Math.max(1, Math.min(10, (int) Math.ceil(ms * 60 / 1000)));
    }

    private void tick() {
        for (WebSocket conn : getConnections()) {
            try {
                conn.sendPing();
                Player player = conn.getAttachment(), other;
                Room room = player.room;
                if (room == null || !room.paired) continue;
                other = (room.host == conn ? room.guest : room.host).getAttachment();
                // Stale when either player has answered no ping for 3 s.
                long now = System.nanoTime();
                boolean stale = now - player.pong > 3_000_000_000L || now - other.pong > 3_000_000_000L;
                conn.send(json("type", "network", "frames", frames(player, other),
                    "rttMs", player.rtt + other.rtt, "jitterMs", player.jitter + other.jitter, "stale", stale));
            } catch (RuntimeException closed) { /* the connection is closing */ }
        }
    }

    @Override public void onMessage(WebSocket conn, ByteBuffer bytes) {
        Room room = ((Player) conn.getAttachment()).room;
        if (room == null || !room.paired || !bytes.hasRemaining()) return;
        boolean host = room.host == conn;
        int tag = bytes.get(bytes.position()), length = bytes.remaining();
        if (tag == 'R' && !host && length == 1) {
            String ready = json("type", "ready");
            // The guest first, so it has 'ready' before any input the host sends after it.
            room.guest.send(ready); room.host.send(ready);
        } else if (host && (tag == 'S' || tag == 'D') || tag == 65 && length == 11 || tag == 'H' && length == 9) {
            (host ? room.guest : room.host).send(bytes);
        }
    }

    @Override public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
        // Over TLS the closing handshake may never finish, so the room ends when it starts.
        onClose(conn, code, reason, remote);
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Player player = conn.getAttachment();
        Room room = player == null ? null : player.room;
        if (room == null) return;
        open.values().remove(room);
        WebSocket other = room.host == conn ? room.guest : room.host;
        if (other != null) other.close(1000, "O outro jogador saiu.");
    }

    @Override public void onError(WebSocket conn, Exception error) {
        if (conn == null) error.printStackTrace();
    }

    public static void main(String[] args) throws Exception {
        launch();
        System.out.println("Relay on wss://relay.example/family-rage/v1/ws (" + Tls.address("relay.example") + ")");
    }
}
