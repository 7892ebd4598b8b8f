package br.com.fenrania.familyrage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares the two players' checkpoints. Each side's hash waits until the other side's for the
 * same frame arrives; the pair is then compared and forgotten. The game thread reports local
 * checkpoints and the connection thread remote ones.
 */
final class FrameChecks {
    private final Map<Integer, Integer> local = new HashMap<>();
    private final Map<Integer, Integer> remote = new HashMap<>();

    void local(int frame, int hash) throws IOException {
        match(frame, hash, remote, local);
    }

    void remote(int frame, int hash) throws IOException {
        match(frame, hash, local, remote);
    }

    private synchronized void match(int frame, int hash, Map<Integer, Integer> other,
            Map<Integer, Integer> own) throws IOException {
        Integer waiting = other.remove(frame);
        if (waiting == null) own.put(frame, hash);
        else if (waiting != hash) throw new IOException("Os aparelhos perderam a sincronização. "
                + "Recrie a partida; prefira celulares de mesma arquitetura.");
    }
}
