/*
 * Shows a boot screen that plays a bundled opening video over an animated starfield, with a status
 * panel along the bottom, then hands control to a completion callback. Video setup begins when the
 * TextureView's surface becomes available. Playback ends on completion, decoder error, setup
 * failure, a ten-second guard or dashboard(), and each of these goes through finishOpening, which
 * runs onComplete at most once. The shared flags closed, completed, paused and prepared gate the
 * callbacks, so player events that arrive after the video has ended do nothing. The playback
 * position is saved when the surface is destroyed, so a recreated surface resumes from that point.
 */
package br.com.fenrania.familyrage;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

final class WarpBoot extends FrameLayout implements TextureView.SurfaceTextureListener {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final StarField stars;
    private final TextureView video;
    private final TextView status;
    private final TextView detail;
    private final ProgressBar progress;
    private final Runnable onComplete;
    /**
     * Fallback that ends the opening when it has not finished within ten seconds of being armed;
     * setPaused reposts it on resume, so each resume starts a fresh ten seconds.
     */
    private final Runnable guard = () -> finishOpening("playback timeout");
    private MediaPlayer player;
    private Surface surface;
    /**
     * closed is set only by close(); completed is set once by finishOpening or gameStarted and
     * never cleared.
     */
    private boolean closed;
    private boolean completed;
    private boolean paused;
    private boolean muted;
    private boolean prepared;
    private boolean videoRendered;
    private boolean audioTrackPresent;
    /**
     * Milliseconds read from a prepared player when its surface was destroyed; the next player
     * seeks here after preparing.
     */
    private int position;

    WarpBoot(Activity activity, Runnable onComplete) {
        super(activity);
        this.onComplete = onComplete;
        setBackgroundColor(0xFF04060F);
        setClipChildren(true);
        setClipToPadding(true);

        stars = new StarField(activity);
        addView(stars, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        video = new TextureView(activity);
        video.setOpaque(true);
        video.setSurfaceTextureListener(this);
        addView(video, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(16, 4, 16, 16);
        status = MegaMenu.text(activity, "Aproxime um cartucho", 19, Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setTypeface(null, Typeface.BOLD);
        overlay.addView(status);
        detail = MegaMenu.text(activity, "", 11, 0xFFB1BDCE);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, 7, 0, 8);
        overlay.addView(detail);
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(INVISIBLE);
        overlay.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                MegaMenu.dp(activity, 3)));
        LayoutParams panel = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        panel.leftMargin = 20;
        panel.rightMargin = 20;
        addView(overlay, panel);

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Armed at construction so the opening still ends if the surface never becomes available.
        ui.postDelayed(guard, 10_000L);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture,
            int width, int height) {
        // Without this check, a surface that appears after the opening has ended would start a new
        // player.
        if (closed || completed) return;
        try {
            surface = new Surface(texture);
            player = new MediaPlayer();
            // Captures this instance so the prepared callback can tell whether the player has
            // since been released or replaced; releaseVideo sets player to null, which fails the
            // comparison.
            MediaPlayer preparing = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setSurface(surface);
            player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            // The descriptor is closed once setDataSource has read it; the offset and length
            // select the video's bytes inside the packaged asset.
            try (AssetFileDescriptor asset = getContext().getAssets()
                    .openFd("boot/opening.mp4")) {
                player.setDataSource(asset.getFileDescriptor(),
                        asset.getStartOffset(), asset.getLength());
            }
            player.setOnPreparedListener(mp -> {
                if (closed || completed || player != preparing) return;
                prepared = true;
                // Record whether the decoded media carries an audio track.
                for (MediaPlayer.TrackInfo track : mp.getTrackInfo()) {
                    if (track.getTrackType() ==
                            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        audioTrackPresent = true;
                    }
                }
                // A position of 0 means no surface was lost during playback, so the video starts
                // from the beginning.
                if (position > 0) mp.seekTo(position);
                // If paused while preparing, the player stays prepared but idle; setPaused(false)
                // later starts it because prepared is now true.
                if (!paused) mp.start();
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoRendered = true;
                }
                return false;
            });
            player.setOnCompletionListener(mp -> finishOpening("complete"));
            player.setOnErrorListener((mp, what, extra) -> {
                finishOpening("decoder error " + what + "/" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            Log.e("NomadXBoot", "Video unavailable", error);
            finishOpening("unavailable");
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the position is read
     * only while prepared, when the player can report it.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null && prepared) {
            try {
                position = player.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        releaseVideo();
        return true;
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
            int width, int height) {
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Detaches the listeners so the released player cannot call back, and clears prepared so
     * setPaused and onSurfaceTextureDestroyed stop using the player.
     */
    private void releaseVideo() {
        prepared = false;
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Later calls return early, so onComplete runs at most once. Hiding the TextureView reveals
     * the starfield beneath it, which animates unless paused.
     */
    private void finishOpening(String reason) {
        if (closed || completed) return;
        completed = true;
        ui.removeCallbacks(guard);
        releaseVideo();
        video.setVisibility(GONE);
        stars.active(!paused);
        Log.i("NomadXBoot", "Opening " + reason + "; rendered=" + videoRendered);
        onComplete.run();
    }

    /**
     * Ends the opening without running onComplete and leaves the stars still; because completed is
     * set, a later finishOpening cannot run onComplete either.
     */
    void gameStarted() {
        completed = true;
        ui.removeCallbacks(guard);
        releaseVideo();
        video.setVisibility(GONE);
        stars.active(false);
    }

    /**
     * If the opening has already ended, finishOpening does nothing; setPaused(false) then restarts
     * the starfield and does not rearm the guard, since completed is true.
     */
    void dashboard() {
        finishOpening("dashboard");
        setPaused(false);
        setVisibility(VISIBLE);
    }

    void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) player.setVolume(muted ? 0f : 1f,
                muted ? 0f : 1f);
    }

    /**
     * A negative percent hides the bar, so -1 hides it and 40 shows 40 of 100. The content
     * description joins title and text for accessibility services.
     */
    void status(String title, String text, int percent) {
        status.setText(title);
        detail.setText(text);
        progress.setVisibility(percent < 0 ? INVISIBLE : VISIBLE);
        if (percent >= 0) progress.setProgress(percent);
        setContentDescription(title + ". " + text);
    }

    /**
     * The guard is cancelled on every call and rearmed only when resuming an unfinished opening.
     * An IllegalStateException from the player ends the opening instead of propagating.
     */
    void setPaused(boolean paused) {
        if (closed) return;
        this.paused = paused;
        ui.removeCallbacks(guard);
        stars.active(completed && !paused);
        if (!completed && !paused) ui.postDelayed(guard, 10_000L);
        if (player != null && prepared) {
            try {
                if (paused) player.pause();
                else player.start();
            } catch (IllegalStateException error) {
                finishOpening("playback interrupted");
            }
        }
    }

    /**
     * Removes every pending post, including the guard. Because closed is set, surface
     * availability, setPaused and finishOpening return early from now on.
     */
    void close() {
        closed = true;
        ui.removeCallbacksAndMessages(null);
        releaseVideo();
        stars.active(false);
    }

    /**
     * Draws 180 star streaks flying out from the centre plus a two-layer logo; the fixed seed 42
     * gives the same starting layout on every launch.
     */
    private static final class StarField extends View {
        private final Random random = new Random(42);
        /**
         * sx and sy hold each star's direction from the centre in [-1, 1); sz holds its depth in
         * [0, 1), which shrinks as the star approaches.
         */
        private final float[] sx = new float[180];
        private final float[] sy = new float[180];
        private final float[] sz = new float[180];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG);
        private final RectF logo = new RectF();
        private Bitmap red;
        private Bitmap silver;
        private boolean active;
        private long last;

        StarField(Activity activity) {
            super(activity);
            for (int i = 0; i < sx.length; i++) {
                sx[i] = random.nextFloat() * 2f - 1f;
                sy[i] = random.nextFloat() * 2f - 1f;
                sz[i] = random.nextFloat();
            }
            try (InputStream silverInput = activity.getAssets()
                    .open("boot/reference-0.webp");
                 InputStream redInput = activity.getAssets()
                         .open("boot/reference-1.webp")) {
                Bitmap metal = BitmapFactory.decodeStream(silverInput);
                red = BitmapFactory.decodeStream(redInput);
                // If the silver image fails to decode, silver stays null and only the red layer is
                // drawn.
                if (metal != null) {
                    // Tint the silhouette with a vertical chrome gradient
                    // once and keep the composite for drawing.
                    silver = Bitmap.createBitmap(metal.getWidth(),
                            metal.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas baked = new Canvas(silver);
                    baked.drawBitmap(metal, 0f, 0f, paint);
                    paint.setShader(new LinearGradient(0f, 0f, 0f,
                            metal.getHeight(),
                            new int[] {0xFFFFFFFF, 0xFFDFE5F0, 0xFF8F99AE,
                                    0xFFEEF2F8, 0xFFB9C2D3},
                            new float[] {0f, 0.45f, 0.52f, 0.7f, 1f},
                            Shader.TileMode.CLAMP));
                    // SRC_IN keeps the gradient only where the silhouette already has pixels,
                    // using the silhouette's alpha.
                    paint.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.SRC_IN));
                    baked.drawRect(0f, 0f, metal.getWidth(),
                            metal.getHeight(), paint);
                    paint.setXfermode(null);
                    paint.setShader(null);
                    metal.recycle();
                }
            } catch (IOException error) {
                Log.e("NomadXBoot", "Idle logo unavailable", error);
            }
        }

        /**
         * Resetting last makes the next frame use a delta of 1, so a long idle gap does not make
         * the stars jump.
         */
        void active(boolean active) {
            this.active = active;
            last = 0;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(0xFF04060F);
            float w = getWidth();
            float h = getHeight();
            long now = SystemClock.uptimeMillis();
            // delta counts 60 fps frames: a 33 ms gap gives about 1.98, and the cap of 3 limits
            // how far the stars move after a stall.
            float delta = last == 0 ? 1f :
                    Math.min(3f, (now - last) / 16.6667f);
            last = now;
            for (int i = 0; i < sx.length; i++) {
                if (active) {
                    sz[i] -= 0.0015f * delta;
                    // A star that reaches the viewer respawns at the far depth of 1 with a new
                    // random direction.
                    if (sz[i] <= 0.02f) {
                        sz[i] = 1f;
                        sx[i] = random.nextFloat() * 2f - 1f;
                        sy[i] = random.nextFloat() * 2f - 1f;
                    }
                }
                // Clamped at 0.02 to bound the projection. For example, with a width of 1000, sx
                // 0.5 and depth 0.5, x is 500 + 0.5 × 350 / 0.5 = 850.
                float depth = Math.max(0.02f, sz[i]);
                float x = w / 2f + sx[i] * w * 0.35f / depth;
                float y = h / 2f + sy[i] * h * 0.35f / depth;
                paint.setColor(0xFFE5EFFF);
                // Alpha rises from 80 at depth 1 to about 251 at depth 0.02, so nearer stars are
                // brighter.
                paint.setAlpha((int) (80f + 175f * (1f - depth)));
                paint.setStrokeWidth(Math.max(1f, 2f * (1f - depth)));
                // The tail is projected at a slightly greater depth (+0.009), so the streak points
                // back toward the centre and lengthens as depth shrinks.
                canvas.drawLine(w / 2f + sx[i] * w * 0.35f / (depth + 0.009f),
                        h / 2f + sy[i] * h * 0.35f / (depth + 0.009f), x, y, paint);
            }
            paint.setAlpha(255);
            // The logo spans 88% of the width and keeps a 1400:469 aspect ratio, so a width of
            // 1000 gives a height of about 294.8, with its top at 22.4% of the height.
            logo.set(w * 0.06f, h * 0.22418f, w * 0.94f,
                    h * 0.22418f + w * 0.88f * 469f / 1400f);
            // Silver base first, red layer on top.
            if (silver != null) canvas.drawBitmap(silver, null, logo, paint);
            if (red != null) canvas.drawBitmap(red, null, logo, paint);
            paint.setColor(0xFFE4E8EF);
            paint.setTypeface(Typeface.create("sans-serif",
                    Typeface.BOLD));
            paint.setTextSize(w * 0.0175f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("C N X", w / 2f, h * 0.675f, paint);
            // Schedules another frame only while active; when inactive, the last frame stays
            // still.
            if (active) postInvalidateOnAnimation();
        }
    }
}
