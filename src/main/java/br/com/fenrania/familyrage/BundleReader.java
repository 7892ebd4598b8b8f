/*
 * Reads named files out of one encrypted bundle file. The constructor checks the JSON pointer's
 * file table against the game's byte count, checks the on-disk header and the exact file length,
 * then decrypts block 0 so that a wrong key fails at open time. read() maps a file offset into the
 * single plaintext space and decrypts AES-GCM blocks on demand, keeping up to 64 of them in an
 * access-ordered cache. Any failure while reading creates a marker file next to the bundle, and
 * the constructor refuses to open while that marker exists. close() zeroes the key and every
 * cached plaintext block.
 */
package br.com.fenrania.familyrage;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class BundleReader implements AutoCloseable {
    /**
     * Upper size limit that CartridgeCatalog.parse allows for schema 2 games: 1536 × 1048576 =
     * 1,610,612,736, which still fits in an int.
     */
    static final int MAX = 1536 * 1048576;
    /**
     * Plaintext block size of 65536 bytes. It is also the largest request read() accepts, so a
     * single read touches at most two blocks.
     */
    static final int CHUNK = 64 * 1024;

    final String entry;
    private final String identity;
    /**
     * Plaintext length of all files laid end to end, taken from the game record rather than from
     * the bundle.
     */
    private final long total;
    /**
     * Marker file. While it exists, every constructor call fails until the bundle is fetched
     * again.
     */
    private final File damaged;
    /**
     * Maps each file name to {offset, length} in plaintext space.
     */
    private final Map<String, long[]> files = new HashMap<>();
    private final RandomAccessFile raf;
    private final byte[] key;
    /**
     * Header nonce. Its 8 bytes plus the 4-byte block index form the 12-byte GCM IV.
     */
    private final byte[] nonce = new byte[8];
    /**
     * Access order is true, so iteration starts at the least recently used block, which is the one
     * block() evicts.
     */
    private final LinkedHashMap<Integer, byte[]> cache = new LinkedHashMap<>(64, 0.75f, true);
    private boolean closed;
    /**
     * Counts bytes that read() returned for .chd, .wav and .ogg paths.
     */
    private long mediaBytesRead;

    BundleReader(File file, CartridgeCatalog.Game game, JSONObject pointer) throws IOException {
        damaged = new File(file.getParentFile(), "disc.bad");
        RandomAccessFile opened = null;
        byte[] contentKey = null;
        try {
            // A previous read failure left the marker, so the bundle is rejected before any
            // parsing.
            if (damaged.exists()) throw new IOException("O disco precisa ser baixado novamente.");
            JSONObject bundle = pointer.getJSONObject("bundle");
            if (!"NXB1".equals(bundle.getString("format"))) throw new IOException("Pacote de disco inválido.");
            entry = bundle.getString("entry");
            String system = bundle.getString("system");
            // Only two pairs pass: system segacd with game.chd, or system mdplus with game.md.
            if (!system.equals("segacd") || !entry.equals("game.chd")) {
                if (!system.equals("mdplus") || !entry.equals("game.md")) {
                    throw new IOException("Formato de disco não suportado.");
                }
            }
            identity = game.id + ":" + game.sha;
            total = game.bytes;
            JSONArray list = bundle.getJSONArray("files");
            // The file table must have 2 to 128 entries.
            if (list.length() < 2 || list.length() > 128) throw new IOException("Lista de arquivos inválida.");
            long offset = 0;
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.getJSONObject(index);
                String name = item.getString("name");
                long length = item.getLong("bytes");
                // Each entry must start exactly where the previous one ended, so the files tile
                // the plaintext with no gaps or overlaps. Example with total 1000: {0,600} then
                // {600,400} passes. {600,500} fails because 500 > 1000 − 600.
                if (!safe(name) || files.containsKey(name) || item.getLong("offset") != offset
                        || length < 1 || length > total - offset) {
                    throw new IOException("Arquivo do cartucho inválido.");
                }
                files.put(name, new long[]{offset, length});
                offset += length;
            }
            // The entries must cover all total bytes, and the entry file must be one of them.
            if (offset != total || !files.containsKey(entry)) {
                throw new IOException("Disco incompleto.");
            }
            contentKey = Base64.decode(pointer.getString("contentKey"), Base64.NO_WRAP);
            // Only a 32-byte key is accepted, which selects AES-256.
            if (contentKey.length != 32) throw new IOException("Chave do disco inválida.");
            opened = new RandomAccessFile(file, "r");
            // Header: "NXB1" magic, chunk size, plain length, 8-byte nonce, reserved zero.
            if (opened.readInt() != 0x4e584231 || opened.readInt() != CHUNK
                    || opened.readLong() != total) {
                throw new IOException("Disco inválido.");
            }
            opened.readFully(nonce);
            // The expected length is the 32-byte header, plus the plaintext, plus one 16-byte tag
            // per block. For total 4194304, that is 64 blocks, so 32 + 4194304 + 1024 = 4195360.
            if (opened.readLong() != 0 || opened.length() != 32 + total
                    + (total + CHUNK - 1) / CHUNK * 16L) {
                throw new IOException("Download incompleto.");
            }
            raf = opened;
            key = contentKey;
            // Decrypting block 0 here makes a wrong key or tampered data fail in the constructor
            // instead of on the first read.
            block(0);
        } catch (Exception exception) {
            // On any failure the file is closed and the decoded key is zeroed before the error is
            // wrapped.
            if (opened != null) { try { opened.close(); } catch (IOException ignored) {} }
            if (contentKey != null) Arrays.fill(contentKey, (byte) 0);
            throw new IOException("Não foi possível ler o disco protegido.", exception);
        }
    }

    /**
     * Accepts only names of 1 to 180 characters. It rejects "." and "..", control characters,
     * slash, backslash and colon, so a name cannot form a path.
     */
    static boolean safe(String name) {
        return name != null && name.length() > 0 && name.length() <= 180
                && !name.equals(".") && !name.equals("..") && !name.matches("(?s).*[\\x00-\\x1f/\\\\:].*");
    }

    /**
     * Returns the decrypted block from the cache. Otherwise it reads the block at its fixed
     * stride, decrypts it and verifies its tag, then caches it.
     */
    private byte[] block(int index) throws Exception {
        byte[] cached = cache.get(index);
        if (cached != null) return cached;
        // Only the last block can be short. For total 100000, block 1 is min(65536, 100000 −
        // 65536) = 34464 bytes, and block 2 gives size ≤ 0 and is rejected.
        int size = (int) Math.min(CHUNK, total - (long) index * CHUNK);
        if (size <= 0) throw new IOException("Bloco fora do disco.");
        // Each stored block is the ciphertext followed by its 16-byte GCM tag.
        byte[] encrypted = new byte[size + 16];
        // Every block before the last is full, so the stride CHUNK + 16 locates any block.
        raf.seek(32 + (long) index * (CHUNK + 16));
        raf.readFully(encrypted);
        // The IV is the 8-byte nonce followed by the big-endian block index, so each block gets a
        // distinct IV.
        byte[] iv = ByteBuffer.allocate(12).put(nonce).putInt(index).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        // The AAD binds each block to this game's id, hash and index. A block moved to another
        // position or taken from another bundle fails the tag check in doFinal.
        cipher.updateAAD((identity + ":" + index).getBytes("UTF-8"));
        byte[] plain = cipher.doFinal(encrypted);
        // When 64 blocks are held, the least recently used one is zeroed before it is removed.
        if (cache.size() >= 64) {
            Iterator<byte[]> oldest = cache.values().iterator();
            Arrays.fill(oldest.next(), (byte) 0);
            oldest.remove();
        }
        cache.put(index, plain);
        return plain;
    }

    private long[] lookup(String path) {
        // Strips the 8-character prefix. Any path without that prefix resolves to null.
        return path != null && path.startsWith("/nomadx/") ? files.get(path.substring(8)) : null;
    }

    public synchronized long size(String path) {
        long[] value = lookup(path);
        // Returns −1 for an unknown path or after close().
        return closed || value == null ? -1 : value[1];
    }

    public synchronized byte[] read(String path, long position, int requested) throws IOException {
        long[] value = lookup(path);
        if (closed || value == null || position < 0 || requested < 0 || requested > CHUNK) {
            throw new IOException("Leitura inválida.");
        }
        // Clamps the request to what remains in the file, so reading at or past the end returns an
        // empty array. Example: length 1000, position 990, request 64 gives 10 bytes.
        int wanted = (int) Math.min(requested, Math.max(0, value[1] - position));
        byte[] out = new byte[wanted];
        try {
            for (int copied = 0; copied < wanted;) {
                // A request can span two blocks. Example: at absolute 65530 with 20 bytes wanted,
                // 6 bytes come from block 0 and 14 from block 1.
                long absolute = value[0] + position + copied;
                byte[] plain = block((int) (absolute / CHUNK));
                int blockOffset = (int) (absolute % CHUNK);
                int count = Math.min(wanted - copied, plain.length - blockOffset);
                System.arraycopy(plain, blockOffset, out, copied, count);
                copied += count;
            }
            // ".chd" is matched as written, while ".wav" and ".ogg" are matched
            // case-insensitively.
            if (path.endsWith(".chd")
                    || path.toLowerCase(Locale.ROOT).endsWith(".wav")
                    || path.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
                mediaBytesRead += wanted;
            }
            return out;
        } catch (Exception exception) {
            // On failure the partial output is zeroed and the marker is created and synced. Every
            // later constructor call then refuses this bundle.
            Arrays.fill(out, (byte) 0);
            try (FileOutputStream stream = new FileOutputStream(damaged)) { stream.getFD().sync(); }
            catch (IOException ignored) {}
            throw new IOException("Disco danificado. Aproxime o cartucho novamente com internet.",
                    exception);
        }
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing, and after close, size() and read() reject every path.
        if (closed) return;
        closed = true;
        for (byte[] block : cache.values()) Arrays.fill(block, (byte) 0);
        cache.clear();
        Arrays.fill(key, (byte) 0);
        try { raf.close(); } catch (IOException ignored) {}
    }
}
