/*
 * Runs GameActivity in a Robolectric sandbox as a console session: a daemon thread queues lines
 * from standard input, and the test loop turns each line into an action on Phone while the main
 * looper is idled by the real time that passed. step() advances clock by that wall time and calls
 * Phone.follow(), so a recreated activity gets focus and its surface. The session ends on quit, at
 * end of input, or when the activity finishes, and then the activity is paused, stopped and
 * destroyed.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: GameActivity on the stand-in phone (Phone) in a Robolectric sandbox, landscape
 * 800x400 px, driven by a person's actions read one a line from standard input while the main
 * looper keeps in step with real time. Run: bash stubs/run device.Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi", shadows = PackageSigners.class)
public class Start {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Phone phone;
    private long clock;

    public static void main(String[] args) {
        // Pictures for `shot` need the native graphics, whose libraries exist for x86_64 only.
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {}
            lines.add("quit");
        }, "Start-Input");
        reader.setDaemon(true);
        reader.start();
        phone = new Phone();
        PackageSigners.install();
        clock = real();
        System.out.println("ready");
        for (String line; !(line = next()).equals("quit"); ) {
            int space = line.indexOf(' ');
            try {
                act(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim());
            } catch (Exception error) {
                System.out.println("? " + line + ": " + error);
            }
            if (phone.activity.isFinishing()) {
                System.out.println("the app closed itself");
                break;
            }
        }
        phone.controller.pause().stop().destroy();
        System.out.flush();
    }

    /** The next action line, running the looper while none is there. */
    private String next() throws InterruptedException {
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            step();
            if (line != null && !line.isEmpty() && !line.startsWith("#")) return line;
        }
    }

    /** Real time in ms: in the sandbox System.nanoTime and currentTimeMillis read the looper's clock. */
    private static long real() {
        return Instant.now().toEpochMilli();
    }

    /** Runs the main looper for the real time passed since the last step. */
    private void step() {
        long millis = real() - clock;
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            clock += millis;
        }
        phone.follow();
    }

    private void run(long millis) throws InterruptedException {
        long end = real() + millis;
        do {
            Thread.sleep(Math.max(0, Math.min(10, end - real())));
            step();
        } while (real() < end);
    }

    private void act(String action, String rest) throws Exception {
        String[] words = rest.split(" +");
        switch (action) {
            case "wait": run(Long.parseLong(rest)); break;
            case "tap": touch(Float.parseFloat(words[0]), Float.parseFloat(words[1]), 100); break;
            case "hold": touch(Float.parseFloat(words[0]), Float.parseFloat(words[1]), Long.parseLong(words[2])); break;
            case "key": key(rest, KeyEvent.ACTION_DOWN); run(100); key(rest, KeyEvent.ACTION_UP); break;
            case "keydown": key(rest, KeyEvent.ACTION_DOWN); break;
            case "keyup": key(rest, KeyEvent.ACTION_UP); break;
            case "stick": stick(Float.parseFloat(words[0]), Float.parseFloat(words[1])); break;
            case "nfc": phone.tag(rest); break;
            case "nfc-blank": phone.tag(null); break;
            case "click": if (!Phone.click(rest)) System.out.println("? nothing shows \"" + rest + "\""); break;
            case "type": type(rest); break;
            case "screen": screen(); break;
            case "shot": shot(rest); break;
            case "intents": intents(); break;
            case "allow-installs": shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true); break;
            default: System.out.println("? unknown action: " + action);
        }
    }

    /** A finger down at X Y of the top window, held for the given time, then lifted. */
    private void touch(float x, float y, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        View top = Phone.top();
        finger(top, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(millis);
        finger(top, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void finger(View top, MotionEvent event) {
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        top.dispatchTouchEvent(event);
        event.recycle();
    }

    /** BACK is the phone's own key; every other key comes from the gamepad. */
    private void key(String name, int action) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key KEYCODE_" + name);
        boolean back = code == KeyEvent.KEYCODE_BACK;
        long now = SystemClock.uptimeMillis();
        InputDevice device = back ? null : phone.gamepad();
        fromDevice(new KeyEvent(now, now, action, code, 0, 0, back ? KeyCharacterMap.VIRTUAL_KEYBOARD : device.getId(), 0,
                back ? KeyEvent.FLAG_FROM_SYSTEM : 0, back ? InputDevice.SOURCE_KEYBOARD : InputDevice.SOURCE_GAMEPAD), device);
    }

    /** Sends a key or motion event of the device to the top window, as the system would. */
    private static void fromDevice(InputEvent event, InputDevice device) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        // The event goes straight to the root view of the top window, not through a system input
        // queue, so it is handled before this method returns.
        if (event instanceof KeyEvent) Phone.top().dispatchKeyEvent((KeyEvent) event);
        else Phone.top().dispatchGenericMotionEvent((MotionEvent) event);
    }

    private void stick(float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        InputDevice device = phone.gamepad();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        fromDevice(event, device);
        event.recycle();
    }

    private static void type(String text) {
        View top = Phone.top(), focused = top.findFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : Phone.find(top, EditText.class);
        if (field == null) System.out.println("? no text field");
        else {
            // As a keyboard types: it replaces the text, and the field drops an error it showed.
            InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
            keyboard.setSelection(0, field.length());
            keyboard.commitText(text, 1);
        }
    }

    /** The top window's texts, then its text fields with the point to tap to focus them and any error they show. */
    private void screen() {
        for (String text : Phone.texts()) System.out.println("  " + text.replace("\n", "\n    "));
        fields(Phone.top());
        View boot = bootScreen(phone.activity.getWindow().getDecorView());
        if (boot != null && boot.isShown()) System.out.println("boot: " + boot.getContentDescription());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void fields(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            EditText field = (EditText) view;
            System.out.println("  field at " + (at[0] + view.getWidth() / 2) + " " + (at[1] + view.getHeight() / 2) + (field.isFocused() ? " (focused)" : "")
                    + ": " + (field.length() > 0 ? field.getText() : "hint " + field.getHint()) + (field.getError() != null ? " (error: " + field.getError() + ")" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i));
    }

    private static View bootScreen(View view) {
        if (view.getClass().getSimpleName().equals("WarpBoot")) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = bootScreen(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** A PNG of the activity with each open window drawn centred over it, dimmed as its window asks. */
    private void shot(String file) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("? shot is unavailable here: Robolectric draws pictures on x86_64 only");
            return;
        }
        View main = phone.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        main.draw(canvas);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root == null || root == main || !root.isShown()) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            canvas.save();
            // Each window is drawn centred on the activity, whatever position its layout
            // parameters give it.
            canvas.translate((main.getWidth() - root.getWidth()) / 2f, (main.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file);
    }

    private static void intents() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(intent);
        if (started.isEmpty()) System.out.println("intents: none");
        for (Intent intent : started) {
            System.out.println("intent: " + intent);
            if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) install(intent.getData());
        }
    }

    /** The system installer's part: reads the package through the intent's content URI. */
    private static void install(Uri uri) {
        // Unlike the system installer, this step installs nothing: it only prints the display
        // name, the size and the SHA-256 of the content behind the URI.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null); InputStream in = resolver.openInputStream(uri)) {
            cursor.moveToFirst();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) sha.update(buffer, 0, n);
            System.out.println("installer: " + cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) + ", "
                    + cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)) + " bytes, sha256 " + HexFormat.of().formatHex(sha.digest()));
        } catch (Exception error) {
            System.out.println("installer: " + error);
        }
    }
}
