/*
 * Checks CartridgeCatalog.parse on a valid record and on single-field changes to it, and checks
 * which NFC messages CartridgeNfc.cartridgeUri turns into a cartridge link.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartridgeRecordsTest {
    /**
     * 64 lowercase hex characters, the form the sha field takes in a valid record.
     */
    private static final String SHA = "0123456789abcdef".repeat(4);
    /**
     * The cartridge prefix followed by 48 hex characters.
     */
    private static final String LINK = SecureCartridge.PREFIX + "0a".repeat(24);

    @Test
    public void parseRefusesMalformedRecords() throws Exception {
        CartridgeCatalog.Game game = CartridgeCatalog.parse(record(null, null));
        assertEquals("game-one", game.id);
        assertEquals(512, game.bytes);
        assertFalse(game.legacy);
        assertTrue(game.multiplayer);
        assertFalse(CartridgeCatalog.SHINOBI.multiplayer);
        // Schema 2 accepts 20 MiB, while under schema 1 one byte over 16 MiB is refused below.
        CartridgeCatalog.parse(record("schema", 2).put("bytes", 20 * 1048576));
        // Each pair replaces one field of the valid record: 511 bytes fails where 512 passed, the
        // string "512" fails on type, and a null value removes the sha key through JSONObject.put.
        Object[][] refused = {{"schema", 3}, {"id", "game-on"}, {"id", "Game-one"}, {"sha", SHA.substring(1)},
                {"sha", SHA.toUpperCase()}, {"bytes", 511}, {"bytes", 16 * 1048576 + 1}, {"bytes", "512"},
                {"bytes", 3_000_000_000L}, {"title", ""}, {"title", "t".repeat(81)}, {"title", "a\nb"},
                {"sha", null}};
        for (Object[] change : refused)
            assertThrows(change[0] + "=" + change[1], IOException.class, () -> CartridgeCatalog.parse(record((String) change[0], change[1])));
        // Even schema 2 is capped at BundleReader.MAX.
        assertThrows(IOException.class, () -> CartridgeCatalog.parse(record("schema", 2).put("bytes", BundleReader.MAX + 1)));
    }

    @Test
    public void cartridgeUriRefusesTagsThatNameNoGame() {
        assertEquals(LINK, CartridgeNfc.cartridgeUri(new NdefMessage(NdefRecord.createUri(LINK))));
        NdefRecord text = NdefRecord.createTextRecord("en", LINK);
        // A null message, a text record, two records, a link one digit longer and an unknown web
        // link all yield null.
        for (NdefMessage message : new NdefMessage[] {null, new NdefMessage(text),
                new NdefMessage(NdefRecord.createUri(LINK), NdefRecord.createUri(LINK)),
                new NdefMessage(NdefRecord.createUri(LINK + "0")),
                new NdefMessage(NdefRecord.createUri("https://arcade.example/play/unknown"))})
            assertNull(CartridgeNfc.cartridgeUri(message));
    }

    private static JSONObject record(String key, Object value) throws Exception {
        JSONObject record = new JSONObject().put("schema", 1).put("id", "game-one").put("title", "Jogo")
                .put("sha", SHA).put("bytes", 512);
        return key == null ? record : record.put(key, value);
    }
}
