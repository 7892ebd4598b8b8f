/*
 * Holds the input currently pressed, per device. Each device has a map from key token to logical
 * bit, plus one mask for its axes. mask() ORs all of them, so inputs from several devices combine.
 * remove() and clear() release everything for one device or for all devices.
 */
package br.com.fenrania.familyrage;

import java.util.HashMap;
import java.util.Map;

public final class ControllerState {
    private final Map<Integer, Map<Integer, Integer>> keys = new HashMap<>();
    private final Map<Integer, Integer> axes = new HashMap<>();

    public void key(int deviceId, int keyCode, int logicalKey, boolean pressed) {
        Map<Integer, Integer> pressedKeys = keys.get(deviceId);
        if (pressedKeys == null) {
            pressedKeys = new HashMap<>();
            keys.put(deviceId, pressedKeys);
        }
        // A release removes the entry by key code whatever bit it carried.
        if (pressed) pressedKeys.put(keyCode, logicalKey);
        else pressedKeys.remove(keyCode);
    }

    public void axes(int deviceId, int mask) {
        // Replaces the device's previous axis mask rather than merging with it.
        axes.put(deviceId, mask);
    }

    public void remove(int deviceId) {
        keys.remove(deviceId);
        axes.remove(deviceId);
    }

    public void clear() {
        keys.clear();
        axes.clear();
    }

    public int mask() {
        int result = 0;
        for (Map<Integer, Integer> deviceKeys : keys.values()) {
            // Example: key bits 1 and 256 with an axis mask of 128 give 385.
            for (int key : deviceKeys.values()) result |= key;
        }
        for (int axis : axes.values()) result |= axis;
        return result;
    }

    // The hat overrides the stick on each axis; result uses the left/right/up/down bits.
    public static int directions(float x, float y, float hatX, float hatY) {
        // Example: stick (0.1, 0.9) with hat (−1, 0) yields x = −1 and y = 0.9, so 64 | 32 = 96.
        if (Math.abs(hatX) > 0.25f) x = hatX;
        if (Math.abs(hatY) > 0.25f) y = hatY;
        return (x < -0.25f ? 64 : x > 0.25f ? 128 : 0)
                | (y < -0.25f ? 16 : y > 0.25f ? 32 : 0);
    }
}
