/*
 * Checks TouchLayout geometry on fixed screen sizes. hit maps a touch point to a bit mask for the
 * pad, the six buttons and start; menu detects the menu area; gameWidth picks the game view's
 * width.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchLayoutTest {
    @Test
    public void hitReadsPadButtonsAndStartOnly() {
        TouchLayout l = new TouchLayout(800, 400);
        float r = l.radius;
        // The pad has a dead zone reaching at least 0.2 radius from its centre. At 0.3 radius to
        // the right it gives 0x80, diagonals give two bits, and its reach ends between 1.1 and
        // 1.15 radii.
        assertEquals(0, l.hit(l.cx, l.cy));
        assertEquals(0, l.hit(l.cx + 0.2f * r, l.cy - 0.2f * r));
        assertEquals(0x80, l.hit(l.cx + 0.3f * r, l.cy));
        assertEquals(0x40 | 0x10, l.hit(l.cx - 0.6f * r, l.cy - 0.6f * r));
        assertEquals(0x80 | 0x20, l.hit(l.cx + 0.7f * r, l.cy + 0.7f * r));
        assertEquals(0x40, l.hit(l.cx - 1.1f * r, l.cy));
        assertEquals(0, l.hit(l.cx - 1.15f * r, l.cy));
        for (int i = 0; i < 6; i++) assertEquals(TouchLayout.BITS[i], l.hit(l.x[i], l.y[i]));
        // A point 1.1 button radii above button 3 hits nothing. Along the line between buttons 3
        // and 4 the nearer button wins, even just off the midpoint.
        assertEquals(0, l.hit(l.x[3], l.y[3] - 1.1f * l.r[3]));
        float t = 0.498f;
        assertEquals(TouchLayout.BITS[3], l.hit(l.x[3] + (l.x[4] - l.x[3]) * t, l.y[3] + (l.y[4] - l.y[3]) * t));
        t = 1 - t;
        assertEquals(TouchLayout.BITS[4], l.hit(l.x[3] + (l.x[4] - l.x[3]) * t, l.y[3] + (l.y[4] - l.y[3]) * t));
        // Start sits in the right panel near the top. The mirrored left point opens the menu and
        // reports no button bits.
        assertEquals(0x08, l.hit(l.width - l.panel / 2, l.height * 0.1f));
        assertTrue(l.menu(l.panel / 2, l.height * 0.1f));
        assertEquals(0, l.hit(l.panel / 2, l.height * 0.1f));
    }

    @Test
    public void gameWidthTakesTheTighterLimit() {
        TouchLayout wide = new TouchLayout(800, 400);
        // For 800x400 the result is 533 with true and 440 with false. A 2000x400 screen gives 491,
        // a 400x800 screen gives 400, and a zero-size screen gives the floor of 1.
        assertEquals(533, wide.gameWidth(true));
        assertEquals(440, wide.gameWidth(false));
        assertEquals(491, new TouchLayout(2000, 400).gameWidth(false));
        assertEquals(400, new TouchLayout(400, 800).gameWidth(true));
        assertEquals(1, new TouchLayout(0, 0).gameWidth(false));
    }
}
