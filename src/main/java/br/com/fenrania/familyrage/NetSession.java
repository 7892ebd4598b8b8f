/*
 * Runs a two-device session over a direct TCP connection on the local network. The nested
 * Connector either listens as host or dials an IPv4 address as guest, then runs a handshake. The
 * guest sends the magic number, build tag, room code and its name. The host checks these and
 * replies with the magic number, the build tag, its own name and the length-prefixed initial
 * state. The host then blocks until the guest, after loading that state, answers with the magic
 * number through confirmStateLoaded. After setup, both sides call exchange once per frame in
 * lockstep, and close may be called from another thread to abort a blocking read.
 */
package br.com.fenrania.familyrage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetSession extends PlaySession {
    /**
     * MAGIC opens every hello and is the guest's final confirmation; MAX_STATE caps the initial
     * state at 8 << 20 = 8,388,608 bytes on both sending and receiving.
     */
    public static final int PORT = 55435, MAGIC = 1179797298, MAX_STATE = 8 << 20;
    /**
     * Both peers must hold an identical tag, and Connector appends the cartridge hash to it, so a
     * different build or game fails the handshake.
     */
    public static final String BUILD = "wifi2:c4598212e8b711d51ed8e710824d32fac5e72ad01c0266fdf2f49d9a45f6526e:393f70cd:names";
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Set only on the joining side by join; the host's session keeps it null.
     */
    private byte[] receivedState;
    /**
     * Volatile because close may run on a different thread than exchange.
     */
    private volatile boolean closed;

    /**
     * Disabling Nagle keeps each small per-frame packet from being delayed, and the 10-second read
     * timeout turns a silent peer into an exception instead of an endless wait. Both streams are
     * buffered, so every group of writes must end with flush.
     */
    private NetSession(Socket socket, boolean host) throws IOException {
        super(host);
        this.socket = socket;
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(10_000);
        socket.setKeepAlive(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override public byte[] receivedState() { return receivedState; }
    /**
     * Called by the guest after loading the received state; the host's handshake blocks on this
     * final magic number.
     */
    @Override public void confirmStateLoaded() throws IOException { out.writeInt(MAGIC); out.flush(); }

    public static boolean validAddress(String text) {
        String[] p = text.split("\\.", -1);
        if (p.length != 4) return false;
        for (String s : p) {
            if (!s.matches("[0-9]{1,3}") || Integer.parseInt(s) > 255) return false;
        }
        return true;
    }

    /**
     * Each side writes its 13-byte packet (int sequence, int input, boolean pause, int hash)
     * before reading, so neither peer waits on the other to speak first. The result is ordered by
     * slot, with the host always player 1.
     */
    @Override public Inputs exchange(int local, boolean pause, int hash) throws IOException {
        if (closed) throw new EOFException("Conexão encerrada.");
        int number = sequence;
        // Only the low 16 bits of the local input are sent; the receiver rejects any value with
        // higher bits set.
        out.writeInt(number); out.writeInt(local & 0xffff); out.writeBoolean(pause);
        out.writeInt(hash); out.flush();
        int receivedNumber = in.readInt(), remote = in.readInt();
        boolean remotePause = in.readBoolean(), receivedHash = in.readInt() == hash;
        // A different frame number means the two streams have drifted apart, and the session is
        // abandoned.
        if (receivedNumber != number || (remote & ~0xffff) != 0) {
            throw new IOException("Pacote fora de sequência.");
        }
        // State hashes are only compared every 120 frames.
        if (number % 120 == 0 && !receivedHash) {
            throw new IOException("Os aparelhos perderam a sincronização. "
                + "Recrie a partida; prefira celulares de mesma arquitetura.");
        }
        // Incremented only after a successful exchange, so an exception leaves the counter at the
        // failed frame.
        sequence++;
        int player1 = host ? local : remote, player2 = host ? remote : local;
        // Pause is shared: if either side pauses, both sides see the game paused.
        return new Inputs(player1, player2, pause || remotePause);
    }

    /**
     * Closing the socket makes a read blocked in exchange on another thread fail; later calls fail
     * at once through the closed flag.
     */
    @Override public void close() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) {}
    }

    /**
     * Collects site-local IPv4 addresses of interfaces that are up and not loopback, one per line,
     * for the host to show the guest. If enumeration throws a SocketException, whatever was
     * collected before it is kept; with nothing collected, a help message is returned instead.
     */
    public static String localAddresses() {
        List<String> values = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                        && address.isSiteLocalAddress()) values.add(address.getHostAddress());
                }
            }
        } catch (SocketException ignored) {}
        if (values.isEmpty()) return "Nenhum IPv4 local encontrado. Conecte ao Wi-Fi ou ative o ponto de acesso.";
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (text.length() > 0) text.append('\n');
            text.append(value);
        }
        return text.toString();
    }

    /**
     * Builds one connection that can be cancelled from another thread. The listening or connecting
     * socket is published in a volatile field before each blocking call, so close can shut it. The
     * closed flag is checked again after publishing, so a cancel that arrived just before is not
     * lost.
     */
    public static final class Connector implements Closeable {
        private final String name, build;
        private volatile ServerSocket server;
        private volatile Socket socket;
        private volatile boolean closed;

        public Connector() { this("Jogador"); }
        public Connector(String playerName) { this(playerName, CartridgeCatalog.FAMILY.sha); }
        /**
         * The name must pass PlayerName.valid and the game hash must be 64 lowercase hex
         * characters; the combined build tag is what both peers compare.
         */
        public Connector(String playerName, String gameHash) {
            if (!PlayerName.valid(playerName)
                || gameHash == null || !gameHash.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid name or cartridge");
            }
            name = playerName;
            build = BUILD + ":cartridge:" + gameHash;
        }

        public NetSession host(String code, byte[] state) throws IOException {
            return host(PORT, code, state);
        }

        /**
         * Accepts exactly one guest, then closes the listener. The state is validated before any
         * socket is opened. The guest becomes player 2 with the name it sent.
         */
        public NetSession host(int port, String code, byte[] state) throws IOException {
            if (state == null || state.length == 0 || state.length > MAX_STATE) {
                throw new IOException("Estado inicial inválido.");
            }
            ServerSocket listener = new ServerSocket();
            server = listener;
            if (closed) {
                listener.close();
                throw new IOException("Cancelado.");
            }
            // Address reuse lets a new room bind the port again soon after an earlier session on
            // it closed.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(port));
            Socket accepted = listener.accept();
            socket = accepted;
            listener.close();
            server = null;
            // Catches a close that arrived while accept was blocking or right after it returned.
            if (closed) {
                accepted.close();
                throw new IOException("Cancelado.");
            }
            NetSession session = new NetSession(accepted, true);
            // Any handshake failure closes the new session, so its socket does not stay open.
            try {
                // The guest's hello is read in the order join writes it: magic, build, code, name.
                if (session.in.readInt() != MAGIC || !build.equals(session.in.readUTF())) {
                    throw new IOException("Os dois celulares precisam do mesmo jogo e versão do NomadX.");
                }
                if (!code.equals(session.in.readUTF())) {
                    throw new IOException("Código da sala incorreto. Crie outra sala e tente novamente.");
                }
                session.player1Name = name;
                session.player2Name = PlayerName.require(session.in.readUTF());
                session.out.writeInt(MAGIC); session.out.writeUTF(build);
                session.out.writeUTF(name);
                // The state goes as a 4-byte length followed by the raw bytes, matching the reads
                // in join.
                session.out.writeInt(state.length); session.out.write(state);
                session.out.flush();
                // Blocks until the guest has loaded the state and called confirmStateLoaded, so
                // both sides start play together.
                if (session.in.readInt() != MAGIC) {
                    throw new IOException("O segundo jogador não confirmou o início.");
                }
                return session;
            } catch (IOException error) { session.close(); throw error; }
        }

        public NetSession join(String address, String code) throws IOException {
            return join(address, PORT, code);
        }

        /**
         * Connects with an 8-second timeout, sends the hello, and then reads the host's reply. The
         * guest is always player 2, and the returned session holds the state for receivedState.
         */
        public NetSession join(String address, int port, String code) throws IOException {
            if (!validAddress(address)) {
                throw new IOException("Digite o IPv4 mostrado no celular que criou a partida.");
            }
            Socket opened = new Socket();
            socket = opened;
            if (closed) {
                opened.close();
                throw new IOException("Cancelado.");
            }
            opened.connect(new InetSocketAddress(address, port), 8_000);
            NetSession session = new NetSession(opened, false);
            try {
                session.out.writeInt(MAGIC); session.out.writeUTF(build);
                session.out.writeUTF(code); session.out.writeUTF(name);
                session.out.flush();
                if (session.in.readInt() != MAGIC || !build.equals(session.in.readUTF())) {
                    throw new IOException("Jogo ou versão da sala incompatível.");
                }
                session.player1Name = PlayerName.require(session.in.readUTF());
                session.player2Name = name;
                int size = session.in.readInt();
                // The size is checked before allocating, so a bad header cannot trigger a buffer
                // larger than MAX_STATE.
                if (size <= 0 || size > MAX_STATE) throw new IOException("Estado recebido é inválido.");
                byte[] state = new byte[size]; session.in.readFully(state);
                session.receivedState = state; return session;
            } catch (IOException error) { session.close(); throw error; }
        }

        /**
         * Shuts whichever socket is currently blocking in host or join, which then throws in that
         * thread.
         */
        @Override public void close() {
            closed = true;
            try { if (server != null) server.close(); } catch (IOException ignored) {}
            try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        }
    }
}
