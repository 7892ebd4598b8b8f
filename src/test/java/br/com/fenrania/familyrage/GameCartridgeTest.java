/*
 * Checks that GameCartridge.accepts admits only the two built-in play links and a cartridge link
 * whose token is exactly 48 lowercase characters, and refuses every other input listed.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCartridgeTest {
    @Test
    public void acceptsBuiltInsAndLinksOnly() {
        // Repeating the 16-character string three times gives a 48-character token.
        String token = "0123456789abcdef".repeat(3);
        assertTrue(GameCartridge.accepts("https://arcade.example/play/family-rage"));
        assertTrue(GameCartridge.accepts("https://arcade.example/play/shinobi-iii"));
        assertTrue(GameCartridge.accepts("https://cartridge.example/c/" + token));
        // Each refused input differs from an accepted one in a single way: null, empty, an unknown
        // game, an uppercase token, a 49-character token, plain http, or another host. The input
        // is passed as the assertion message, so a failure names it.
        for (String other : new String[]{null, "", "https://arcade.example/play/sonic",
                "https://cartridge.example/c/" + token.toUpperCase(), "https://cartridge.example/c/" + token + "0",
                "http://cartridge.example/c/" + token, "https://other.example/c/" + token})
            assertFalse(other, GameCartridge.accepts(other));
    }
}
