/*
 * Turns controller key and motion events into the button bitmask held in ControllerState. Remaps
 * are stored per device descriptor and key token in SharedPreferences, and defaults apply for keys
 * with no saved entry. The constructor registers for input-device changes, and close()
 * unregisters. Device events update the connected flag and the text in last. key(), motion(),
 * clear() and refreshConnection() all notify the Listener, so status() can be redrawn.
 */
package br.com.fenrania.familyrage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Locale;

final class ControllerInput implements InputManager.InputDeviceListener {
    interface Listener {
        void changed();
    }

    /**
     * Mapping value for menu keys. key() reports such events as handled but never puts them into
     * the state.
     */
    static final int MENU = -1;
    // Button bits, in the same order as LABELS.
    static final int[] ACTIONS = {16, 32, 64, 128, 1, 256, 2, 8};
    static final String[] LABELS = {"Cima", "Baixo", "Esquerda", "Direita", "Soco", "Pulo",
            "Especial", "Start"};

    final ControllerState state = new ControllerState();
    boolean connected;
    String last = "Nenhum comando recebido ainda.";

    private final SharedPreferences prefs;
    private final InputManager manager;
    private final Listener listener;

    ControllerInput(Context context, Listener listener) {
        this.listener = listener;
        prefs = context.getSharedPreferences("controllers-v1", Context.MODE_PRIVATE);
        manager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // new Handler() binds to the constructing thread's Looper, so this must be built on a
        // looper thread.
        manager.registerInputDeviceListener(this, new Handler());
        refreshConnection(Integer.MIN_VALUE);
    }

    static boolean isGameController(int sources, int keyboardType, boolean isVirtual) {
        // Virtual devices never count. A D-pad source only counts when the keyboard is not
        // alphabetic, so a full keyboard with arrow keys does not qualify.
        if (isVirtual) return false;
        boolean dedicatedGamepad = (sources & InputDevice.SOURCE_GAMEPAD)
                == InputDevice.SOURCE_GAMEPAD;
        boolean fightStick = (sources & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK;
        boolean nonAlphabetic = (sources & InputDevice.SOURCE_DPAD)
                == InputDevice.SOURCE_DPAD && keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC;
        return dedicatedGamepad || fightStick || nonAlphabetic;
    }

    /**
     * The result is true if any listed device other than excludedId is a game controller.
     */
    void refreshConnection(int excludedId) {
        boolean found = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (id != excludedId && device != null
                    && isGameController(device.getSources(), device.getKeyboardType(),
                    device.isVirtual())) {
                found = true;
                break;
            }
        }
        connected = found;
        listener.changed();
    }

    void close() {
        manager.unregisterInputDeviceListener(this);
        clear();
    }

    void clear() {
        state.clear();
        listener.changed();
    }

    static int token(KeyEvent event) {
        // A key with no known key code but with a scan code becomes the negated scan code, so it
        // can still be mapped. Example: scan 304 gives −304.
        return event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() > 0
                ? -event.getScanCode() : event.getKeyCode();
    }

    private String prefix(InputDevice device) {
        // Mappings are keyed by device descriptor, and events with no device share the "virtual"
        // prefix.
        return "map:" + (device == null ? "virtual" : device.getDescriptor()) + ":";
    }

    int mapping(KeyEvent event) {
        // The saved value for this device and key wins over defaultMapping.
        return prefs.getInt(prefix(event.getDevice()) + token(event),
                defaultMapping(event.getKeyCode()));
    }

    void assign(KeyEvent event, int button) {
        prefs.edit().putInt(prefix(event.getDevice()) + token(event), button).apply();
        // State is cleared so a bit held under the old mapping cannot stay pressed.
        clear();
    }

    void reset() {
        // Removes every saved mapping for all devices.
        prefs.edit().clear().apply();
        clear();
        last = "Configuração padrão restaurada.";
    }

    static boolean reserved(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    /**
     * Returns an ACTIONS bit, MENU, or 0 for unmapped. Example: BUTTON_A gives 1, which is Soco.
     * SPACE gives 256, which is Pulo.
     */
    static int defaultMapping(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_W: return 16;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 32;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 64;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 128;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_1: return 1;
            case KeyEvent.KEYCODE_A: case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y: case KeyEvent.KEYCODE_BUTTON_Z:
            case KeyEvent.KEYCODE_BUTTON_L1: case KeyEvent.KEYCODE_BUTTON_3:
            case KeyEvent.KEYCODE_BUTTON_4: return 2;
            case KeyEvent.KEYCODE_D: case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_2: return 256;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_10: return 8;
            case KeyEvent.KEYCODE_BUTTON_SELECT: case KeyEvent.KEYCODE_BUTTON_MODE:
            case KeyEvent.KEYCODE_ESCAPE: case KeyEvent.KEYCODE_BUTTON_9:
                return MENU;
            default: return 0;
        }
    }

    boolean key(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        int mapped = mapping(event);
        // A canceled key-down is treated as a release.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled();
        // Auto-repeat events do not overwrite the last-input text.
        if (event.getRepeatCount() == 0) {
            last = deviceName(event.getDevice()) + "\n" + KeyEvent.keyCodeToString(event.getKeyCode())
                    + " (scan " + event.getScanCode() + ") — "
                    + (down ? "pressionado" : "solto");
        }
        // The state is keyed by token, so the release clears exactly what the press set. MENU and
        // 0 never enter the state.
        if (mapped > 0) state.key(event.getDeviceId(), token(event), mapped, down);
        listener.changed();
        // Any nonzero mapping, MENU included, counts as handled.
        return mapped != 0;
    }

    static boolean controllerMotion(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_DPAD);
    }

    private float axis(MotionEvent event, int axis) {
        float value = event.getAxisValue(axis);
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device == null ? null
                : device.getMotionRange(axis, event.getSource());
        float deadZone = range == null ? 0.0f : range.getFlat();
        // Values inside the larger of 0.25 and the device's flat range read as 0.
        return Math.abs(value) <= Math.max(0.25f, deadZone) ? 0.0f : value;
    }

    boolean motion(MotionEvent event) {
        if (!controllerMotion(event)) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Cancel drops all of the device's held input, keys included.
            state.remove(event.getDeviceId());
            listener.changed();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        float leftX = axis(event, MotionEvent.AXIS_X);
        float leftY = axis(event, MotionEvent.AXIS_Y);
        float hatX = axis(event, MotionEvent.AXIS_HAT_X);
        float hatY = axis(event, MotionEvent.AXIS_HAT_Y);
        // Each move event replaces the device's whole axis mask, so returning to center releases
        // the directions.
        state.axes(event.getDeviceId(), ControllerState.directions(leftX, leftY, hatX, hatY));
        last = deviceName(event.getDevice()) + String.format(Locale.ROOT,
                "\nAnalógico %.2f / %.2f · Direcional %.2f / %.2f", leftX, leftY, hatX, hatY);
        listener.changed();
        return true;
    }

    static String deviceName(InputDevice device) {
        return device == null ? "Entrada virtual" : device.getName();
    }

    String devices() {
        StringBuilder value = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            boolean controller = device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || device.supportsSource(InputDevice.SOURCE_JOYSTICK)
                    || device.supportsSource(InputDevice.SOURCE_DPAD);
            // Lists non-virtual controllers, plus alphabetic keyboards, one per line, with a help
            // message when there are none.
            if (controller || device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                if (value.length() > 0) value.append('\n');
                value.append(device.getName())
                        .append(controller ? " — controle" : " — teclado");
            }
        }
        return value.length() == 0
                ? "Nenhum controle reconhecido pelo Android. Pareie nas configurações de Bluetooth ou conecte por USB/OTG em modo Android/HID."
                : value.toString();
    }

    String status() {
        int mask = state.mask();
        StringBuilder pressed = new StringBuilder();
        for (int i = 0; i < ACTIONS.length; i++) {
            // Example: mask 17 (16 | 1) gives "Cima Soco ".
            if ((mask & ACTIONS[i]) != 0) pressed.append(LABELS[i]).append(' ');
        }
        return devices() + "\n\n" + last + "\nNo jogo: "
                + (pressed.length() == 0 ? "neutro" : pressed.toString());
    }

    @Override public void onInputDeviceAdded(int id) {
        last = "Conectado: " + deviceName(InputDevice.getDevice(id));
        refreshConnection(Integer.MIN_VALUE);
    }

    @Override public void onInputDeviceChanged(int id) {
        // A changed device may report different keys, so its held input is dropped first.
        state.remove(id);
        last = "Controle atualizado: " + deviceName(InputDevice.getDevice(id));
        refreshConnection(Integer.MIN_VALUE);
    }

    @Override public void onInputDeviceRemoved(int id) {
        state.remove(id);
        last = "Controle desconectado; comandos liberados.";
        // The removed id is excluded so that it cannot count as connected.
        refreshConnection(id);
    }
}
