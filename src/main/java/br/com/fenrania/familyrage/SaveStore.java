/*
 * Keeps up to COUNT save slots as files in a save-slots-v1 directory. Each file holds a header, a
 * SHA-256 over state then PNG, and both byte arrays. Files are written through AtomicFile, and an
 * I/O failure mid-write calls failWrite. Slot 0 falls back to a legacy raw-state file when no slot
 * file exists, giving an entry with an empty PNG and old set.
 */
package br.com.fenrania.familyrage;

final class SaveStore {
    /**
     * The size limits apply on both write and read. COUNT also sizes the card arrays in SaveSlots.
     */
    static final int COUNT = 12, MAX_STATE = 8 * 1024 * 1024, MAX_PNG = 4 * 1024 * 1024;
    private static final int MAGIC = 0x4D505331; // MPS1
    private final java.io.File dir, legacy;

    static final class Entry {
        final byte[] state, png;
        final long time;
        final boolean old;
        Entry(byte[] state, byte[] png, long time, boolean old) {
            this.state = state; this.png = png; this.time = time; this.old = old;
        }
    }

    SaveStore(java.io.File root) {
        dir = new java.io.File(root, "save-slots-v1"); legacy = new java.io.File(root, "manual-v1.state");
    }

    private android.util.AtomicFile file(int slot) throws java.io.IOException {
        // Valid slots are 0 to COUNT-1. Slot 0 maps to slot-1.mps, and the directory is created on
        // first use.
        if (slot < 0 || slot >= COUNT) throw new java.io.IOException("Slot inválido");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("Não foi possível abrir a pasta de saves");
        return new android.util.AtomicFile(new java.io.File(dir, "slot-" + (slot + 1) + ".mps"));
    }

    boolean exists(int slot) throws java.io.IOException {
        android.util.AtomicFile file = file(slot);
        // A .bak sibling also counts as present. This matches read, which falls back to the legacy
        // file only when neither file exists.
        return file.getBaseFile().exists() || new java.io.File(file.getBaseFile() + ".bak").exists()
                || (slot == 0 && legacy.isFile());
    }

    private static byte[] hash(byte[] state, byte[] png) throws java.io.IOException {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(state);
            return digest.digest(png);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    Entry read(int slot) throws java.io.IOException {
        android.util.AtomicFile atomic = file(slot);
        if (!atomic.getBaseFile().exists()
                && !new java.io.File(atomic.getBaseFile() + ".bak").exists()) {
            if (slot == 0 && legacy.isFile()) {
                // The legacy file is raw state with no header, so its length is the state size and
                // its modification time stands in for the save time.
                long n = legacy.length(); if (n <= 0 || n > MAX_STATE) throw new java.io.IOException("Save antigo inválido");
                byte[] state = new byte[(int) n];
                try (java.io.DataInputStream in = new java.io.DataInputStream(
                        new java.io.FileInputStream(legacy))) { in.readFully(state); }
                return new Entry(state, new byte[0], legacy.lastModified(), true);
            }
            return null;
        }
        try (java.io.DataInputStream in = new java.io.DataInputStream(
                atomic.openRead())) {
            if (in.readInt() != MAGIC) throw new java.io.IOException("Formato de save inválido");
            // Layout is: int magic, long time, int state size, int PNG size, 32-byte hash, state,
            // PNG. A 1000-byte state with a 500-byte PNG makes a 1552-byte file.
            long time = in.readLong(); int size = in.readInt(), pngSize = in.readInt();
            if (size <= 0 || size > MAX_STATE || pngSize <= 0 || pngSize > MAX_PNG)
                throw new java.io.IOException("Tamanho de save inválido");
            byte[] sum = new byte[32], state = new byte[size], png = new byte[pngSize];
            in.readFully(sum); in.readFully(state); in.readFully(png);
            // Any byte past the PNG, or a hash mismatch, rejects the file.
            if (in.read() != -1 || !java.security.MessageDigest.isEqual(sum, hash(state, png)))
                throw new java.io.IOException("Save danificado");
            return new Entry(state, png, time, false);
        }
    }

    void write(int slot, byte[] state, byte[] png, long time) throws java.io.IOException {
        // An empty PNG is refused, so every slot written here carries a screenshot.
        if (state == null || state.length == 0 || state.length > MAX_STATE || png == null
                || png.length == 0 || png.length > MAX_PNG) throw new java.io.IOException("Captura de save inválida");
        android.util.AtomicFile atomic = file(slot); byte[] sum = hash(state, png);
        java.io.FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            java.io.DataOutputStream data = new java.io.DataOutputStream(out);
            data.writeInt(MAGIC); data.writeLong(time); data.writeInt(state.length);
            data.writeInt(png.length); data.write(sum); data.write(state); data.write(png);
            data.flush(); atomic.finishWrite(out);
        } catch (java.io.IOException e) { if (out != null) atomic.failWrite(out); throw e; }
    }
}
