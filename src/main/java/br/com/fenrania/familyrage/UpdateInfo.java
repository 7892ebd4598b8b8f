/*
 * Parses an update manifest JSON string and keeps its fields only if every check passes. Any
 * failure, including JSON parse errors and missing keys, is rethrown as an IOException that
 * carries the cause.
 */
package br.com.fenrania.familyrage;

import java.io.IOException;

import org.json.JSONObject;

final class UpdateInfo {
    static final String ORIGIN = "https://downloads.example";
    static final String MANIFEST = ORIGIN + "/nomadx/latest.json";

    final int version;
    final String name, sha256, url, json;
    final long bytes;

    UpdateInfo(String json) throws IOException {
        try {
            // Oversized input is rejected before any parsing is done.
            if (json.length() > 8192) throw new IllegalArgumentException();
            JSONObject j = new JSONObject(json);
            version = integer(j, "versionCode");
            bytes = integer(j, "bytes");
            // minVersionCode must equal versionCode, and the size must be between 1 KiB and 64
            // MiB.
            if (version < 1 || integer(j, "minVersionCode") != version
                    || bytes < 1024 || bytes > 64L * 1024 * 1024) {
                throw new IllegalArgumentException();
            }
            if (!"br.com.fenrania.familyrage".equals(j.getString("packageName"))) {
                throw new IllegalArgumentException();
            }
            name = j.getString("versionName");
            sha256 = j.getString("sha256");
            url = j.getString("url");
            // The download URL must be exactly the release path built from ORIGIN and this
            // version; the hash must be 64 lowercase hex characters.
            if (!name.matches("[A-Za-z0-9 ._-]{1,40}")
                    || !sha256.matches("[a-f0-9]{64}")
                    || !url.equals(ORIGIN + "/nomadx/releases/NomadX-" + version + ".apk")) {
                throw new IllegalArgumentException();
            }
            this.json = json;
        } catch (Exception e) {
            throw new IOException("Informação de atualização inválida.", e);
        }
    }

    /**
     * Accepts only non-negative values that org.json parsed as Integer. A decimal, a number too
     * large for an int, or a quoted string fails, and a missing key makes get throw.
     */
    private static int integer(JSONObject j, String field) throws Exception {
        Object value = j.get(field);
        if (!(value instanceof Integer) || ((Integer) value) < 0) throw new IllegalArgumentException();
        return (Integer) value;
    }
}
