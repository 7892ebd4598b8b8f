/*
 * Unit checks on ControllerState: two keys sharing a bit, directions from stick and hat values,
 * and releasing one removed device's input alone.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControllerStateTest {
    @Test
    public void twoKeysOnOneBitHoldItUntilBothRelease() {
        ControllerState s = new ControllerState();
        // Keys 96 and 99 both map to bit 1, which clears only when both are up.
        s.key(1, 96, 1, true);
        s.key(1, 99, 1, true);
        s.key(1, 96, 1, false);
        assertEquals(1, s.mask());
        s.key(1, 99, 1, false);
        assertEquals(0, s.mask());
    }

    @Test
    public void hatOverridesStickPerAxis() {
        assertEquals(64, ControllerState.directions(0.9f, 0, -1, 0));
        assertEquals(128 | 32, ControllerState.directions(0.9f, -0.9f, 0.2f, 1));
        // Values of 0.25 give no direction at all.
        assertEquals(0, ControllerState.directions(0.25f, -0.25f, 0.25f, 0));
    }

    @Test
    public void removingADeviceReleasesOnlyItsInput() {
        ControllerState s = new ControllerState();
        s.key(2, 96, 1, true);
        s.axes(2, 64);
        s.key(3, 96, 256, true);
        s.axes(3, 16);
        assertEquals(1 | 64 | 256 | 16, s.mask());
        // Removing device 2 clears its 1 and 64, leaving device 3's 256 and 16.
        s.remove(2);
        assertEquals(256 | 16, s.mask());
    }
}
