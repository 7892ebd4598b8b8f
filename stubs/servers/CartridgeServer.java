package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cartridge server (cartridge.example) that SecureCartridge resolves links with
 * and downloads games from. It serves a folder: each regular file is a ROM with two links, plain
 * and NXG1-encrypted (schema 1); each sub-folder is a disc packed into an NXB1 bundle (schema 2).
 * A link's token comes from the file's name and kind, so links stay the same from run to run;
 * content keys are fresh at each start. Records are computed from the files at start and blobs
 * from the files at each download, so a file changed after start no longer matches its record.
 */
public final class CartridgeServer {
    private static final int CHUNK = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpsServer server;
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Map<String, String> links = new LinkedHashMap<>();

    private static final class Game {
        String kind, name, id, sha, entry;
        File file;
        List<File> parts;
        long bytes, blobBytes;
        String blobSha;
        byte[] key = new byte[32], nonce;
    }

    private CartridgeServer(File folder) throws Exception {
        File[] entries = folder.listFiles();
        if (entries == null) throw new IOException("Not a folder: " + folder);
        Arrays.sort(entries);
        for (File file : entries) {
            if (file.isFile() && file.length() >= 512 && file.length() <= 16 * 1048576) {
                add("plain", file, Collections.singletonList(file));
                add("encrypted", file, Collections.singletonList(file));
            } else if (file.isDirectory()) {
                File[] parts = file.listFiles(File::isFile);
                Arrays.sort(parts);
                long total = 0;
                for (File part : parts) total += part.length();
                List<File> list = Arrays.asList(parts);
                if (parts.length >= 2 && parts.length <= 128 && total >= 512 && total <= 1536L * 1048576
                        && (new File(file, "game.chd").isFile() || new File(file, "game.md").isFile())) add("disc", file, list);
                else System.err.println("Skipped (not a disc): " + file);
            } else System.err.println("Skipped (not a ROM of 512 B to 16 MiB): " + file);
        }
        server = HttpsServer.create(Tls.address("cartridge.example"), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    private void add(String kind, File file, List<File> parts) throws Exception {
        Game game = new Game();
        game.kind = kind;
        game.file = file;
        game.name = file.getName();
        game.parts = parts;
        String token = hex(digest((kind + ":" + game.name).getBytes(StandardCharsets.UTF_8))).substring(0, 48);
        String slug = game.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        game.id = slug.substring(0, Math.min(31, slug.length())) + "-"
                + hex(digest(game.name.getBytes(StandardCharsets.UTF_8))).substring(0, 8);
        RANDOM.nextBytes(game.key);
        game.nonce = new byte[kind.equals("disc") ? 8 : 12];
        RANDOM.nextBytes(game.nonce);
        if (kind.equals("disc")) game.entry = new File(file, "game.chd").isFile() ? "game.chd" : "game.md";
        MessageDigest plain = MessageDigest.getInstance("SHA-256");
        try (InputStream in = open(game)) {
            byte[] buffer = new byte[CHUNK];
            for (int count; (count = in.read(buffer)) != -1; game.bytes += count) plain.update(buffer, 0, count);
        }
        game.sha = hex(plain.digest());
        MessageDigest blob = MessageDigest.getInstance("SHA-256");
        blob(game, new OutputStream() {
            @Override public void write(int value) { write(new byte[]{(byte) value}, 0, 1); }
            @Override public void write(byte[] bytes, int offset, int length) { blob.update(bytes, offset, length); game.blobBytes += length; }
        });
        game.blobSha = hex(blob.digest());
        games.put(token, game);
        links.put(kind + ":" + game.name, "https://cartridge.example/c/" + token);
    }

    /** The game's plain bytes: the ROM, or a disc's files one after another in name order. */
    private static InputStream open(Game game) throws IOException {
        List<InputStream> streams = new ArrayList<>();
        for (File part : game.parts) streams.add(new FileInputStream(part));
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    /** Writes the download: the ROM itself, NXG1 (magic, nonce, GCM), or an NXB1 bundle. */
    private static void blob(Game game, OutputStream out) throws Exception {
        SecretKeySpec key = new SecretKeySpec(game.key, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (!game.kind.equals("disc")) {
            byte[] rom = Files.readAllBytes(game.file.toPath());
            if (game.kind.equals("plain")) { out.write(rom); return; }
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, game.nonce));
            cipher.updateAAD((game.id + ":" + game.sha).getBytes(StandardCharsets.UTF_8));
            out.write("NXG1".getBytes(StandardCharsets.US_ASCII));
            out.write(game.nonce);
            out.write(cipher.doFinal(rom));
            return;
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(0x4e584231);
        data.writeInt(CHUNK);
        data.writeLong(game.bytes);
        data.write(game.nonce);
        data.writeLong(0);
        try (InputStream in = open(game)) {
            byte[] block;
            for (int index = 0; (block = in.readNBytes(CHUNK)).length > 0; index++) {
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).put(game.nonce).putInt(index).array()));
                cipher.updateAAD((game.id + ":" + game.sha + ":" + index).getBytes(StandardCharsets.UTF_8));
                data.write(cipher.doFinal(block));
            }
        }
        data.flush();
    }

    private JSONObject record(Game game, String token) throws Exception {
        JSONObject record = new JSONObject().put("schema", game.kind.equals("disc") ? 2 : 1).put("id", game.id)
                .put("title", game.name.replaceAll("[\\x00-\\x1f]", " ").substring(0, Math.min(80, game.name.length())))
                .put("sha", game.sha).put("bytes", (int) game.bytes).put("blob_bytes", game.blobBytes).put("blob_sha", game.blobSha)
                .put("download", "https://cartridge.example/api/v1/download/" + token);
        if (!game.kind.equals("plain")) record.put("contentKey", Base64.getEncoder().encodeToString(game.key));
        if (!game.kind.equals("disc")) return record.put("encrypted", game.kind.equals("encrypted"));
        JSONArray files = new JSONArray();
        long offset = 0;
        for (File part : game.parts) {
            files.put(new JSONObject().put("name", part.getName()).put("offset", offset).put("bytes", part.length()));
            offset += part.length();
        }
        return record.put("bundle", new JSONObject().put("format", "NXB1").put("entry", game.entry)
                .put("system", game.entry.equals("game.chd") ? "segacd" : "mdplus").put("files", files))
                .put("expires", Instant.now().plusSeconds(3600).toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/v1/resolve") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readNBytes(65536), StandardCharsets.UTF_8);
                Matcher token = Pattern.compile("\"token\"\\s*:\\s*\"([a-f0-9]{48})\"").matcher(body);
                Game game = token.find() ? games.get(token.group(1)) : null;
                if (game == null) { exchange.sendResponseHeaders(404, -1); return; }
                byte[] answer = record(game, token.group(1)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else if (path.startsWith("/api/v1/download/") && exchange.getRequestMethod().equals("GET")
                    && games.containsKey(path.substring(17))) {
                Game game = games.get(path.substring(17));
                exchange.sendResponseHeaders(200, game.blobBytes);
                blob(game, exchange.getResponseBody());
            } else exchange.sendResponseHeaders(404, -1);
        } catch (Exception error) {
            System.err.println("Cartridge server: " + error);
            if (exchange.getResponseCode() == -1) exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] digest(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /** Scans the folder and listens on cartridge.example:443. */
    public static CartridgeServer start(File folder) throws Exception {
        return new CartridgeServer(folder);
    }

    /** Each link by "kind:name", kind being plain, encrypted or disc. */
    public Map<String, String> links() {
        return links;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("Usage: servers.CartridgeServer FOLDER"); System.exit(2); }
        CartridgeServer server = start(new File(args[0]));
        for (Game game : server.games.values())
            System.out.println(server.links.get(game.kind + ":" + game.name) + "  " + game.kind + "  " + game.file + "  " + game.id);
        System.out.println("Cartridge server on https://cartridge.example (" + Tls.address("cartridge.example") + ")");
    }
}
