/*
 * Describes the playable games. Two built-in Game constants are matched by URI in find(), and
 * parse() builds Game objects from JSON records after validating the schema, id, hash, size and
 * title. Each Game derives its play URI and download URL from its id and hash. Its legacy flag
 * chooses where it is stored: legacy games use the root and a fixed file name, and all others get
 * a per-game subdirectory holding game.bin.
 */
package br.com.fenrania.familyrage;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class CartridgeCatalog {
    static final Game FAMILY = new Game("family-rage",
            "Family Rage",
            "c4598212e8b711d51ed8e710824d32fac5e72ad01c0266fdf2f49d9a45f6526e", 4 * 1048576,
            true, true);
    static final Game SHINOBI = new Game("shinobi-iii",
            "Shinobi III",
            "9ed442be14f23a093a7da34a456a10cd0b2f4c4090266319186d8fba783019e7",
            1048576, false, false);

    /**
     * Matches only the two built-in games, by exact URI.
     */
    static Game find(String uri) {
        if (FAMILY.uri.equals(uri)) return FAMILY;
        if (SHINOBI.uri.equals(uri)) return SHINOBI;
        return null;
    }

    static Game parse(JSONObject value) throws IOException {
        try {
            int schema = value.getInt("schema");
            // Only schemas 1 and 2 are accepted.
            if (schema != 1 && schema != 2) throw new IllegalArgumentException();
            String id = value.getString("id");
            String title = value.getString("title");
            String sha = value.getString("sha");
            Object lengthValue = value.get("bytes");
            // The size must be a JSON Integer, so a Long or Double value is rejected.
            if (!(lengthValue instanceof Integer)) throw new IllegalArgumentException();
            int length = (Integer) lengthValue;
            // Schema 2 allows sizes up to BundleReader.MAX, while schema 1 stops at 16 MiB.
            int maximum = schema == 2 ? BundleReader.MAX : 16 * 1048576;
            // The id must be 8 to 40 characters from lowercase letters, digits and "-". The hash
            // must be 64 lowercase hex digits, the size at least 512 bytes, and the title 1 to 80
            // characters with no control characters.
            if (!id.matches("[a-z0-9-]{8,40}") || !sha.matches("[a-f0-9]{64}")
                    || length < 512 || length > maximum || title.length() < 1 || title.length() > 80
                    || title.matches("(?s).*[\\x00-\\x1f].*")) {
                throw new IllegalArgumentException();
            }
            // Only a schema 1 record matching FAMILY's id and hash is legacy. Parsed games are
            // always multiplayer.
            boolean legacy = schema == 1 && id.equals(FAMILY.id) && sha.equals(FAMILY.sha);
            return new Game(id, title, sha, length, legacy, true);
        } catch (Exception exception) {
            // JSON errors and rule failures alike surface as one IOException.
            throw new IOException("Cadastro do cartucho inválido.", exception);
        }
    }

    private CartridgeCatalog() {}

    static final class Game {
        final String id;
        final String title;
        final String sha;
        final int bytes;
        final boolean legacy;
        final boolean multiplayer;
        final String uri;
        final String url;

        Game(String id, String title, String sha, int bytes, boolean legacy, boolean multiplayer) {
            this.id = id;
            this.title = title;
            this.sha = sha;
            this.bytes = bytes;
            this.legacy = legacy;
            this.multiplayer = multiplayer;
            this.uri = "https://arcade.example/play/" + id;
            this.url = "https://arcade.example/games/"
                    + id + "-" + sha + ".bin";
        }

        /**
         * Non-legacy games use cartridges/<id>-<first 16 hash characters> under the root. The hash
         * must therefore have at least 16 characters, which parse() guarantees.
         */
        File directory(File root) {
            return legacy ? root
                    : new File(root, "cartridges/" + id + "-" + sha.substring(0, 16));
        }

        String filename() {
            return legacy ? "family-rage-v1.bin" : "game.bin";
        }
    }
}
