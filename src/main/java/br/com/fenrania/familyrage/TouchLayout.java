/*
 * Computes the controller geometry from the screen size in pixels and turns a touch point into a
 * key bitmask. The constructor sizes both side panels, centres the pad in the left panel, and
 * places six buttons in two slanted rows of three in the right panel. TouchArtwork draws from
 * these same fields, so the drawn shapes and the hit areas stay in step. gameWidth gives the width
 * left for a 4:3 game image.
 */
package br.com.fenrania.familyrage;

/** Pure mobile geometry. */
final class TouchLayout {
    final float width, height, panel, cx, cy, radius;
    final float[] x = new float[6], y = new float[6], r = new float[6];
    static final String[] LABELS = { "X", "Y", "Z", "A", "B", "C" };
    static final int[] BITS = { 0x0400, 0x0200, 0x0800, 0x0002, 0x0001, 0x0100 };

    TouchLayout(int width, int height) {
        this.width = width; this.height = height;
        // The panel is 22.5% of the width, capped at 51% of the height. On a 2400x1080 screen that
        // is min(540, 550.8) = 540.
        panel = Math.min(width * 0.225f, height * 0.51f);
        cx = panel * 0.50f; cy = height * 0.65f; radius = panel * 0.445f;
        for (int i = 0; i < 6; i++) {
            int column = i % 3; boolean upper = i < 3;
            x[i] = width - panel + panel * (0.17f + column * 0.325f);
            // The rows sit 0.20 panel above and below the pad centre. The (1 - column) term moves
            // the left column down and the right column up by 0.085 panel, which slants the rows.
            y[i] = cy + panel * ((upper ? -0.20f : 0.20f) + (1 - column) * 0.085f);
            r[i] = panel * (upper ? 0.133f : 0.157f);
        }
    }

    boolean menu(float tx, float ty) {
        float left = panel * 0.08f, top = height * 0.055f, right = panel * 0.92f, bottom = height * 0.16f;
        return tx >= left && tx <= right && ty >= top && ty <= bottom;
    }

    /**
     * Mirroring x makes the START area the MENU rectangle reflected onto the right edge.
     */
    boolean start(float tx, float ty) { return menu(width - tx, ty); }

    int hit(float tx, float ty) {
        int result = 0;
        int button = 0;
        float dx = (tx - cx) / radius, dy = (ty - cy) / radius;
        float nearest = Float.MAX_VALUE;
        // The pad accepts touches up to 12% beyond its radius. Within 0.23 radius of the centre on
        // an axis, no direction is set for that axis, and diagonals set two bits; for example, dx
        // = 0.5 and dy = -0.4 gives 0x80 | 0x10.
        if (dx * dx + dy * dy <= 1.12f * 1.12f) {
            if (dx < -0.23f) result |= 0x40;
            if (dx > 0.23f) result |= 0x80;
            if (dy < -0.23f) result |= 0x10;
            if (dy > 0.23f) result |= 0x20;
        }
        // Only the nearest button within reach counts.
        for (int i = 0; i < 6; i++) {
            dx = tx - x[i]; dy = ty - y[i];
            float distance = (dx * dx + dy * dy) / (r[i] * r[i]);
            // Distance is measured in squared button radii, with reach up to 8% past the edge.
            // Because the comparison is strict, a tie keeps the lower index.
            if (distance <= 1.08f * 1.08f && distance < nearest) {
                nearest = distance;
                button = BITS[i];
            }
        }
        // Only START is reported here; MENU is tested on its own through menu.
        if (start(tx, ty)) result |= 0x08;
        return result | button;
    }

    /**
     * With full set, the game uses the whole height at 4:3, limited by the full width; otherwise
     * it uses 92% of the height, limited by the width left between the two panels. The result is
     * never below 1.
     */
    int gameWidth(boolean full) {
        float scale = full ? 1f : 0.92f;
        int fourThree = Math.round(height * scale * 4f / 3f);
        int byWidth = Math.round(width - (full ? 0 : panel * 2f));
        return Math.max(1, Math.min(fourThree, byWidth));
    }
}
