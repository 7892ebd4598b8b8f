/*
 * Draws the on-screen controller overlay with Android's Canvas: two textured side panels, a
 * circular directional pad whose arrows turn red when their key bits are set, six round face
 * buttons, MENU and START pills, and a logo centred in the band above the game area. It keeps no
 * sizes of its own, so every position and radius comes from the TouchLayout passed into each call.
 * One Paint is shared by all helpers, so its shader, style and colour carry over from one call to
 * the next. draw takes the pressed-key bitmask. badge lays a titled caption box over one panel.
 */
package br.com.fenrania.familyrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Desenha os painéis laterais, o direcional, os botões e os botões MENU/START.
 */
final class TouchArtwork {

    private static final int RED = 0xffef263b;
    private static final int SILVER = 0xffc7cbd0;
    /**
     * Shared by every helper; after a stroke the style is put back to FILL and after a gradient
     * the shader is cleared, or the next shape would inherit them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both paths are reset and rebuilt on each draw instead of being allocated per frame.
     */
    private final Path cross = new Path();
    private final Path arrow = new Path();

    /**
     * Decoded once here; logoBounds depends on its width and height to keep the aspect ratio.
     */
    private final Bitmap logo;
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    TouchArtwork(Context context) {
        int id = context.getResources().getIdentifier("nomadx_logo", "drawable",
                context.getPackageName());
        logo = BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Fits the logo in the empty band above the 4:3 game image. For example, on a 2400x1080 screen
     * the panel is 540, gameWidth(false) gives 1320, and the game height is 990, which leaves
     * topBand = 45. The height h is then min(70.2, 45 - 17.28) = 27.72, and top is 8.64.
     */
    RectF logoBounds(TouchLayout layout) {
        float topBand = (layout.height - layout.gameWidth(false) * 0.75f) / 2f;
        // The height is capped at 6.5% of the screen and at the band minus a 1.6% margin, and it
        // never goes negative when the band is thin.
        float h = Math.min(layout.height * 0.065f, Math.max(0f, topBand - layout.height * 0.016f));
        float w = logo.getWidth() * h / logo.getHeight();
        float left = (layout.width - w) / 2f;
        float top = (topBand - h) / 2f;
        // The right and bottom edges equal left + w and top + h, written so the box stays centred
        // both across the screen and within the band.
        return new RectF(left, top, (layout.width + w) / 2f, (topBand + h) / 2f);
    }

    /**
     * The CENTER alignment centres on x, and moving the baseline by minus half of (ascent +
     * descent) centres the glyphs on y, because ascent is negative.
     */
    void text(Canvas c, String s, float x, float y, float size, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(size);
        c.drawText(s, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    /**
     * Fills with a vertical gradient from the top colour to the bottom colour; passing the same
     * colour twice gives a flat fill, which is how the drop shadows are drawn.
     */
    void circle(Canvas c, float cx, float cy, float r, int top, int bottom) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx, cy - r, cx, cy + r, top, bottom, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
    }

    /**
     * Draws only an outline, then restores FILL so later circle and rect calls are not drawn as
     * outlines.
     */
    void ring(Canvas c, float cx, float cy, float r, int color, float width) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws MENU on the left panel, or START mirrored to the right edge. The pill spans the middle
     * 84% of the panel and 6.5% to 15.5% of the height, slightly inside the area that
     * TouchLayout.menu accepts.
     */
    void pill(Canvas c, TouchLayout layout, boolean start) {
        float x = layout.panel * 0.08f;
        float y = layout.height * 0.065f;
        float w = layout.panel * 0.84f;
        float h = layout.height * 0.09f;
        if (start) {
            x = layout.width - x - w;
        }
        paint.setShader(new LinearGradient(0, y, 0, y + h, 0xff30343a, 0xff0b0d10, Shader.TileMode.CLAMP));
        // A corner radius of h/2 makes both ends full semicircles.
        c.drawRoundRect(x, y, x + w, y + h, h / 2f, h / 2f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xff72767d);
        c.drawRoundRect(x, y, x + w, y + h, h / 2f, h / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED);
        // This is a thin red bar near the left end, covering the middle half of the pill's height.
        c.drawRoundRect(x + h * 0.2f, y + h * 0.25f, x + h * 0.25f,
                y + h * 0.75f, 2f, 2f, paint);
        text(c, start ? "START" : "MENU", x + w * 0.52f, y + h / 2f, h * 0.35f, 0xffeef0f4);
    }

    /**
     * When menuOnly is set, only the MENU pill is drawn. Otherwise the parts are painted back to
     * front: panels, logo, pad, buttons, START, then MENU, since each fill covers what came
     * before.
     */
    void draw(Canvas c, TouchLayout layout, int keys, boolean menuOnly) {
        if (!menuOnly) {
            for (int panelIndex = 0; panelIndex < 2; panelIndex++) {
                float px = panelIndex == 0 ? 0 : layout.width - layout.panel;
                paint.setShader(new LinearGradient(px, 0, px + layout.panel, layout.height,
                        0xff191c21, 0xff080a0c, Shader.TileMode.CLAMP));
                c.drawRect(px, 0, px + layout.panel, layout.height, paint);
                paint.setShader(null);
                paint.setColor(0xff24282e);
                paint.setStrokeWidth(1f);
                // This is a one-pixel divider on the inner edge of each panel, next to the game
                // area.
                c.drawLine(panelIndex == 0 ? layout.panel : layout.width - layout.panel, 0,
                        panelIndex == 0 ? layout.panel : layout.width - layout.panel, layout.height, paint);
                paint.setColor(0xff171a1e);
                // A dot grid on a 12-pixel pitch covers 38% to 93% of the height, inset 12 pixels
                // on the left and stopping 8 pixels short of the right edge.
                for (float y = layout.height * 0.38f; y < layout.height * 0.93f; y += 12) {
                    for (float x = px + 12; x < px + layout.panel - 8; x += 12) {
                        c.drawCircle(x, y, 1f, paint);
                    }
                }
            }

            // A null source rect scales the whole bitmap into the computed box.
            c.drawBitmap(logo, null, logoBounds(layout), logoPaint);

            float x = layout.cx, y = layout.cy, r = layout.radius;
            // The pad is built from stacked discs: a shadow 3 pixels lower, a bevelled rim, a dark
            // face, a red ring, and an inner well. Each smaller disc is painted over the last.
            circle(c, x, y + 3, r, 0xff030405, 0xff030405);
            circle(c, x, y, r, 0xffe4e6e8, 0xff42464c);
            circle(c, x, y, r * 0.96f, 0xff20242b, 0xff060709);
            ring(c, x, y, r * 0.92f, RED, Math.max(2f, r * 0.018f));
            circle(c, x, y, r * 0.88f, 0xff282c32, 0xff101216);

            // arm is the half-length of each bar and w is its half-thickness; the path traces the
            // 12 outer corners of the plus shape.
            float arm = r * 0.72f, w = r * 0.25f;
            cross.reset();
            cross.moveTo(x - w, y - arm); cross.lineTo(x + w, y - arm);
            cross.lineTo(x + w, y - w);   cross.lineTo(x + arm, y - w);
            cross.lineTo(x + arm, y + w); cross.lineTo(x + w, y + w);
            cross.lineTo(x + w, y + arm); cross.lineTo(x - w, y + arm);
            cross.lineTo(x - w, y + w);   cross.lineTo(x - arm, y + w);
            cross.lineTo(x - arm, y - w); cross.lineTo(x - w, y - w);
            cross.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(x, y - arm, x, y + arm, 0xff343941, 0xff090c10, Shader.TileMode.CLAMP));
            c.drawPath(cross, paint);
            paint.setShader(null);
            // The cross is stroked twice, first thick and dark and then thin and silver, which
            // gives a dark border with a silver highlight. The ROUND join stays set on the shared
            // paint afterwards.
            paint.setColor(0xff030507);
            paint.setStrokeWidth(r * 0.05f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            c.drawPath(cross, paint);
            paint.setColor(SILVER);
            paint.setStrokeWidth(r * 0.014f);
            c.drawPath(cross, paint);
            paint.setStyle(Paint.Style.FILL);

            // Up, right, down, left: each arrow is the top one rotated by 90 degrees.
            int[] arrows = { 16, 128, 32, 64 };
            // These bit values are the same ones TouchLayout.hit sets: 0x10 above the centre, 0x80
            // right, 0x20 below, and 0x40 left.
            for (int i = 0; i < 4; i++) {
                // save and restore keep each rotation separate; without them the rotations would
                // add up and i * 90 would be wrong.
                c.save();
                c.rotate(i * 90, x, y);
                paint.setColor((keys & arrows[i]) != 0 ? RED : SILVER);
                arrow.reset();
                // The arrow is a triangle with its tip at 0.60r and its base at 0.48r from the
                // centre, 0.14r wide.
                arrow.moveTo(x, y - r * 0.60f);
                arrow.lineTo(x - r * 0.07f, y - r * 0.48f);
                arrow.lineTo(x + r * 0.07f, y - r * 0.48f);
                arrow.close();
                c.drawPath(arrow, paint);
                c.restore();
            }

            circle(c, x, y, r * 0.14f, 0xff737982, 0xff090b0d);
            circle(c, x, y, r * 0.115f, 0xff181c22, 0xff080a0d);

            // A button's inner face turns red while its BITS entry is set in keys.
            for (int i = 0; i < 6; i++) {
                boolean down = (keys & TouchLayout.BITS[i]) != 0;
                float bx = layout.x[i], by = layout.y[i], br = layout.r[i];
                // The shadow is 2 pixels wider and 3 pixels lower, so it shows below the rim.
                circle(c, bx, by + 3, br + 2, 0xff020304, 0xff020304);
                circle(c, bx, by, br, 0xffeceef0, 0xff515761);
                circle(c, bx, by, br * 0.94f, 0xff07090c, 0xff07090c);
                ring(c, bx, by, br * 0.86f, RED, Math.max(2f, br * 0.025f));
                circle(c, bx, by, br * 0.80f, down ? 0xffc32639 : 0xff30353d, down ? 0xff771425 : 0xff0c0e12);
                text(c, TouchLayout.LABELS[i], bx, by, br * 0.83f, 0xfff6f1f2);
            }

            pill(c, layout, true);
        }
        pill(c, layout, false);
    }

    /**
     * The box sits at 20% of the height, with the same horizontal placement as the pill on that
     * side, because width - 0.92 panel equals width - 0.08 panel - 0.84 panel.
     */
    void badge(Canvas c, TouchLayout layout, boolean start, String body, String title) {
        float x = start ? layout.width - layout.panel * 0.92f : layout.panel * 0.08f;
        float y = layout.height * 0.20f;
        float w = layout.panel * 0.84f;
        float h = layout.height * 0.105f;
        // The 0xec alpha makes the background slightly see-through.
        paint.setColor(0xec0d1014);
        c.drawRoundRect(x, y, x + w, y + h, 9, 9, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xff444850);
        c.drawRoundRect(x, y, x + w, y + h, 9, 9, paint);
        paint.setStyle(Paint.Style.FILL);
        float size = h * 0.35f;
        // The text size is set before measuring so that measureText matches the size used to draw
        // the body.
        paint.setTextSize(size);
        String shown = body;
        // Characters are dropped from the end until the text fits in 85% of the box, keeping at
        // least one. An empty body skips the loop.
        while (shown.length() > 1 && paint.measureText(shown) > w * 0.85f) {
            shown = shown.substring(0, shown.length() - 1);
        }
        // When the body was cut, one more character is dropped to make room for the ellipsis, so a
        // one-character result shows only "…".
        if (!shown.equals(body)) shown = shown.substring(0, Math.max(0, shown.length() - 1)) + "…";
        float cx = x + w / 2f;
        text(c, title, cx, y + h * 0.25f, h * 0.23f, RED);
        text(c, shown, cx, y + h * 0.65f, size, 0xffffffff);
    }
}
