package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import br.com.fenrania.familyrage.GameActivity;

/**
 * Stand-in for the phone around the app under Robolectric: NFC present and on, the
 * AndroidKeyStore stand-in installed, the activity started with window focus and its game surface
 * created as a phone would (again after the app recreates it), tags that come near, a gamepad that
 * connects on first use, and the main looper kept in step with real time. The start command and the
 * tests hold the app through it.
 */
public final class Phone {
    public final ActivityController<GameActivity> controller;
    public GameActivity activity;
    private final NfcAdapter nfc;
    private InputDevice gamepad;

    public Phone() {
        AndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        show();
    }

    /** After the app recreated its activity, gives the new one focus and its surface; false when nothing changed. */
    public boolean follow() {
        if (controller.get() == activity) return false;
        show();
        return true;
    }

    private void show() {
        activity = controller.get();
        controller.windowFocusChanged(true);
        SurfaceView screen = find(activity.getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    /** A tag whose one NDEF record is the URI comes near; null brings a tag with no NDEF. */
    public void tag(String uri) {
        Bundle extras = new Bundle();
        int[] technologies = {TagTechnology.NFC_A};
        if (uri != null) {
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createUri(uri)));
            extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 504);
            extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 2);
            extras.putInt(Ndef.EXTRA_NDEF_TYPE, 2);
            technologies = new int[] {TagTechnology.NDEF};
        }
        Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3}, technologies, new Bundle[] {uri == null ? new Bundle() : extras}, 0L);
        shadowOf(nfc).dispatchTagDiscovered(tag);
    }

    /** A gamepad, connected (and announced to input device listeners) on first use. */
    public InputDevice gamepad() {
        if (gamepad == null) {
            gamepad = new InputDevice.Builder().setId(7).setName("Gamepad").setDescriptor("stub-gamepad").setExternal(true)
                    .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD)
                    .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
            shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(gamepad);
            // 1 is the system's "device added" message to the registered listeners.
            ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                    ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(int.class, gamepad.getId()));
        }
        return gamepad;
    }

    /** Runs the main looper for the given real time, in steps of 10 ms. */
    public void run(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
        } while (System.nanoTime() < end);
    }

    /** Runs the looper until the condition holds, or fails after the given real time. */
    public void runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out at uptime " + SystemClock.uptimeMillis() + ": " + texts());
            run(10);
        }
    }

    /**
     * The top window's root view: the newest shown window that takes input (a dialog, else the
     * activity); popups that take none, such as a field's error or the text cursor's, are passed over.
     */
    public static View top() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            if (root != null && root.isShown()
                    && (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return root;
        }
        return null;
    }

    /** Every text shown in the top window, in order. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the view that shows the text in the top window, or its nearest clickable parent. */
    public static boolean click(String text) {
        View view = withText(top(), text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view != null && view.performClick();
    }

    public static View withText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
