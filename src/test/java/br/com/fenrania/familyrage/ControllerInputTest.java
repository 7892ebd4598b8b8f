/*
 * Checks that GameActivity routes key events by the input device that sends them. Before a
 * cartridge loads, buttons drive the menu and set no held bits. A key bound in Controles then
 * works only on the device it was bound from. Keys that share a bit hold it until both are
 * released, and Padrão removes the binding.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ControllerInputTest {
    private Phone phone;

    @Test
    public void activityRoutesKeysByDeviceMapping() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GameActivity", 0).edit().putString("playerName", "Ana").commit();
        phone = new Phone();
        // Before a game is ready the press is consumed but sets no held bit.
        assertTrue(key(5, KeyEvent.KEYCODE_BUTTON_A, true));
        assertEquals(0, held());
        assertTrue(key(5, KeyEvent.KEYCODE_BUTTON_SELECT, true));
        // Select still held does not bring up the menu text; only after release and a further 100
        // ms does it appear.
        phone.run(50);
        assertFalse(Phone.texts().contains("Seu próximo salto"));
        key(5, KeyEvent.KEYCODE_BUTTON_SELECT, false);
        phone.run(100);
        assertTrue(Phone.texts().contains("Seu próximo salto"));
        Phone.click("Controles");
        phone.run(50);
        Phone.click("Configurar: Soco");
        // Q pressed on device 5 while configuring binds it to Soco for that device only.
        Phone.top().dispatchKeyEvent(event(5, KeyEvent.KEYCODE_Q, true));
        Phone.top().dispatchKeyEvent(event(5, KeyEvent.KEYCODE_Q, false));
        Phone.click("Fechar");
        phone.run(100);
        key(6, KeyEvent.KEYCODE_BACK, true);
        key(6, KeyEvent.KEYCODE_BACK, false);
        phone.run(100);
        assertTrue(Phone.texts().toString(), Phone.texts().contains("Seu próximo salto"));
        Phone.click("Voltar à abertura");
        phone.run(50);

        GameActivityTest.stored(app.getFilesDir());
        phone.tag(GameActivityTest.LINK);
        // Waits until the stored cartridge's game reports ready.
        phone.runUntil(() -> field("ready").equals(true), 10000);

        assertTrue(key(5, KeyEvent.KEYCODE_BUTTON_A, true));
        assertTrue(key(6, KeyEvent.KEYCODE_DPAD_LEFT, true));
        assertTrue(key(6, KeyEvent.KEYCODE_BUTTON_START, true));
        // A (1), left (64) and start (8) from two devices combine into one mask.
        assertEquals(1 | 64 | 8, held());
        assertTrue(key(5, KeyEvent.KEYCODE_Q, true));
        // Q is bound only for device 5, so the same key from device 6 goes unhandled.
        assertFalse(key(6, KeyEvent.KEYCODE_Q, true));
        key(5, KeyEvent.KEYCODE_BUTTON_A, false);
        // Bit 1 stays set after A is released because Q, bound to the same bit, is still down.
        assertEquals(1 | 64 | 8, held());
        key(5, KeyEvent.KEYCODE_Q, false);
        key(6, KeyEvent.KEYCODE_BUTTON_START, false);
        assertEquals(64, held());
        key(6, KeyEvent.KEYCODE_BACK, true);
        key(6, KeyEvent.KEYCODE_BACK, false);
        phone.run(50);
        Phone.click("Controles");
        phone.run(50);
        // Padrão restores the default mapping, after which Q is no longer handled.
        assertTrue(Phone.click("Padrão"));
        Phone.click("Fechar");
        phone.run(50);
        assertFalse(key(5, KeyEvent.KEYCODE_Q, true));
    }

    /**
     * The descriptor, pad5 or pad6, gives each device its own identity for per-device mappings.
     */
    private static KeyEvent event(int device, int code, boolean down) {
        KeyEvent event = new KeyEvent(0, 0, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0, 0, device, 0);
        shadowOf(event).setDevice(new InputDevice.Builder().setId(device).setDescriptor("pad" + device).build());
        return event;
    }

    private boolean key(int device, int code, boolean down) {
        return phone.activity.dispatchKeyEvent(event(device, code, down));
    }

    /**
     * Reads GameActivity's physicalKeys bit mask by reflection.
     */
    private int held() {
        return (Integer) field("physicalKeys");
    }

    private Object field(String name) {
        return GameActivityTest.field(phone, name);
    }
}
