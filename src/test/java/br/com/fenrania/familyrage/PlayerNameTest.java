/*
 * Checks that PlayerName.clean trims and collapses spaces and turns null into an empty string. It
 * also checks that valid accepts up to 20 characters of letters, digits, single inner spaces and
 * the marks .-_', and refuses doubled or edge spaces, other symbols, and names made only of marks.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerNameTest {
    @Test
    public void cleansThenRefusesMalformedNames() {
        assertEquals("Ana Maria", PlayerName.clean("  Ana   Maria "));
        assertEquals("", PlayerName.clean(null));
        assertTrue(PlayerName.valid("Zé d'Ávila-2_o.k"));
        assertTrue(PlayerName.valid("abcdefghijklmnopqrst"));
        for (String name : new String[] {null, "", "abcdefghijklmnopqrstu", "Ana  Maria", " Ana", "Ana ",
                "Ana@", "Ana#1", "-._'", "' . '"})
            assertFalse(name, PlayerName.valid(name));
    }
}
