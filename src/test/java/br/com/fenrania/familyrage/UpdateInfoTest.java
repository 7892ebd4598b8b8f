/*
 * Checks that UpdateInfo parses a manifest JSON into its fields, and that changing any single
 * field of a valid baseline gets it rejected with one fixed IOException message.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateInfoTest {
    private static final String SHA = "0123456789abcdef".repeat(4);
    private static final String URL = "https://downloads.example/nomadx/releases/NomadX-7.apk";

    /**
     * Builds the valid baseline manifest, then puts key with value last, so it overrides a
     * baseline field or adds a new one; a null value removes the key, as JSONObject.put does with
     * null.
     */
    private static String with(String key, Object value) throws Exception {
        return new JSONObject().put("packageName", "br.com.fenrania.familyrage").put("versionCode", 7).put("minVersionCode", 7)
                .put("versionName", "7.1 beta_2").put("bytes", 1024).put("sha256", SHA).put("url", URL).put(key, value).toString();
    }

    @Test
    public void acceptsOnlyAManifestThatKeepsEveryRule() throws Exception {
        // 64 * 1024 * 1024 = 67,108,864 is accepted, while the cases below show that 1023 below
        // the baseline 1024 and one past this value are both rejected.
        UpdateInfo info = new UpdateInfo(with("bytes", 64 * 1024 * 1024));
        assertEquals(7, info.version);
        assertEquals(64 * 1024 * 1024, info.bytes);
        assertEquals("7.1 beta_2", info.name);
        assertEquals(SHA, info.sha256);
        assertEquals(URL, info.url);
        Object[][] broken = {{"versionCode", 0}, {"versionCode", "7"}, {"versionCode", 7.5}, {"minVersionCode", 6},
                {"bytes", 1023}, {"bytes", 64 * 1024 * 1024 + 1}, {"bytes", 5_000_000_000L}, {"packageName", "br.com.fenrania"},
                {"versionName", ""}, {"versionName", "7.1/x"}, {"versionName", "7".repeat(41)}, {"sha256", SHA.toUpperCase()},
                {"sha256", SHA.substring(1)}, {"url", URL.replace("https:", "http:")}, {"url", URL.replace("-7", "-8")},
                {"url", URL.replace("downloads", "updates")}, {"sha256", null}, {"padding", " ".repeat(8192)}};
        for (Object[] field : broken) {
            // The assertion message is key=value, so a case that is wrongly accepted is named in
            // the failure.
            IOException error = assertThrows(field[0] + "=" + field[1], IOException.class, () -> new UpdateInfo(with((String) field[0], field[1])));
            assertEquals("Informação de atualização inválida.", error.getMessage());
        }
    }
}
