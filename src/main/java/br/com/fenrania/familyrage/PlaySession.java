/*
 * Defines the contract shared by the direct-link and relay sessions: a host flag, player names
 * filled in during setup, a sequence counter, and input exchange. The default exchangeBatch wraps
 * exchange in a one-element array, and checkpoint does nothing, so a per-frame session needs to
 * implement only exchange.
 */
package br.com.fenrania.familyrage;

import java.io.Closeable;
import java.io.IOException;

public abstract class PlaySession implements Closeable {
    public final boolean host;
    public String player1Name = "Jogador 1";
    public String player2Name = "Jogador 2";
    public int sequence;
    /**
     * tick is -1 when built with the three-argument constructor, as the per-frame exchange does.
     */
    public static final class Inputs {
        public final int player1, player2;
        public final boolean paused;
        public final int tick;
        Inputs(int player1, int player2, boolean paused) {
            this(player1, player2, paused, -1);
        }
        Inputs(int player1, int player2, boolean paused, int tick) {
            this.player1 = player1;
            this.player2 = player2;
            this.paused = paused;
            this.tick = tick;
        }
    }
    protected PlaySession(boolean host) { this.host = host; }
    public boolean online() { return false; }

    public abstract byte[] receivedState();
    public abstract void confirmStateLoaded() throws IOException;
    public abstract Inputs exchange(int localInput, boolean localPause, int stateHash) throws IOException;

    public Inputs[] exchangeBatch(int localInput, boolean localPause, int stateHash) throws IOException {
        return new Inputs[]{exchange(localInput, localPause, stateHash)};
    }

    public void checkpoint(int frame, int hash) throws IOException {}
    @Override public abstract void close();
}
