/*
 * End-to-end tests of GameActivity under Robolectric. boot, stored and playing bring a phone to a
 * running test cartridge. engine reads the native state under engineLock, and key, touch, pick and
 * pressMenu drive the screen. The tests cover the first-run name and tag messages, the menu rows,
 * and touch and controller movement. They also cover save, load, safety recovery and restart, a
 * disc served by a local server, and the safety save kept on leaving. ControllerInputTest reuses
 * LINK, stored and field.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class GameActivityTest {
    /**
     * A cartridge link of the prefix plus 48 hex digits; stored files its metadata under the hash
     * of this link.
     */
    static final String LINK = SecureCartridge.PREFIX + "0123456789abcdef0123456789abcdef0123456789abcdef";

    /** Boots past the opening and the first-run name dialog. */
    static Phone boot() {
        Phone phone = new Phone();
        // Eleven seconds of looper time carry the phone past the opening screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        EditText name = Phone.find(Phone.top(), EditText.class);
        // The name field appears only when no name is saved, so it is filled only when found.
        if (name != null) name.setText("Ana");
        Phone.click("Vamos jogar");
        shadowOf(Looper.getMainLooper()).idle();
        return phone;
    }

    static byte[] rom() {
        byte[] rom = new byte[4096];
        // Seed 7 makes every call return the same 4096 bytes, so other tests can recompute the
        // ROM's hash.
        new Random(7).nextBytes(rom);
        return rom;
    }

    /** A link prepared before: its ROM and record in the vault, as SecureCartridge keeps them. */
    static void stored(File root) throws Exception {
        byte[] rom = rom();
        // Parsing through the catalog gives the record the same checks as a real one and yields
        // the directory the ROM is stored under.
        CartridgeCatalog.Game game = CartridgeCatalog.parse(new JSONObject().put("schema", 1).put("id", "test-game").put("title", "Test")
                .put("sha", SecureCartridge.hash(rom)).put("bytes", rom.length));
        // The ROM is sealed with aad id:sha, so it opens only for this exact game record.
        DeviceVault.write(new File(game.directory(root), "rom.nxc"), rom, game.id + ":" + game.sha);
        // The metadata file is named by the hash of the link's UTF-8 bytes and sealed with aad
        // metadata: plus the link.
        DeviceVault.write(new File(root, "nomadx/cards/" + SecureCartridge.hash(LINK.getBytes(StandardCharsets.UTF_8)) + ".meta"),
                new JSONObject().put("schema", 1).put("id", game.id).put("title", game.title).put("sha", game.sha).put("bytes", game.bytes)
                        .toString().getBytes(StandardCharsets.UTF_8), "metadata:" + LINK);
    }

    static Phone playing() throws Exception {
        Phone phone = boot();
        stored(phone.activity.getFilesDir());
        phone.tag(LINK);
        // ready alone is not enough; gameLoading must also be false before the test goes on.
        phone.runUntil(() -> field(phone, "ready").equals(true) && field(phone, "gameLoading").equals(false), 10_000);
        return phone;
    }

    static Object field(Phone phone, String name) {
        // Reflective failures become an AssertionError, so a renamed field fails the test directly
        // and callers need no checked exceptions.
        try { Field field = GameActivity.class.getDeclaredField(name); field.setAccessible(true); return field.get(phone.activity); }
        catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    /** The engine's state: frame, presses, x1, x2, y1, y2. */
    static int[] engine(Phone phone) throws Exception {
        Method snapshot = GameActivity.class.getDeclaredMethod("nativeSnapshot");
        snapshot.setAccessible(true);
        ByteBuffer state;
        // Taken under engineLock so the snapshot does not race other users of that lock; the
        // buffer uses native byte order and skips the first 8 bytes.
        synchronized (field(phone, "engineLock")) { state = ByteBuffer.wrap((byte[]) snapshot.invoke(null)).order(ByteOrder.nativeOrder()); }
        return new int[] {state.getInt(8), state.getInt(12), state.getInt(16), state.getInt(20), state.getInt(24), state.getInt(28)};
    }

    static void key(Phone phone, int action, int code) {
        phone.activity.dispatchKeyEvent(new KeyEvent(action, code));
        // Idling the main looper lets posted handlers run before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(Phone phone, int action, float x, float y) {
        // Coordinates are in pixels, which equal dp on this mdpi 800 by 400 screen.
        phone.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Clicks a row or button, then runs the looper and the slot screen's disk work until the text shows. */
    static void pick(Phone phone, String label, String then) {
        // The failure message lists every visible text, showing what was there instead.
        assertTrue(label + " in " + Phone.texts(), Phone.click(label));
        shadowOf(Looper.getMainLooper()).idle();
        if (then != null) phone.runUntil(() -> Phone.texts().contains(then), 5000);
    }

    @Test
    public void startNameAndTags() throws Exception {
        Phone phone = new Phone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(Phone.texts().contains("Bem-vindo ao NomadX"));
        // A blank name is refused with an error on the field.
        Phone.find(Phone.top(), EditText.class).setText("  ");
        Phone.click("Vamos jogar");
        assertNotNull(Phone.find(Phone.top(), EditText.class).getError());
        // Outer spaces are trimmed and the double inner space collapsed, so " Ana  Lu " is saved
        // as "Ana Lu".
        Phone.find(Phone.top(), EditText.class).setText(" Ana  Lu ");
        Phone.click("Vamos jogar");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Lu", phone.activity.getPreferences(0).getString("playerName", null));
        assertTrue(Phone.texts().contains("Aproxime um cartucho"));
        assertTrue(Phone.texts().contains("Aproxime a etiqueta NFC do jogo"));
        // A legacy catalog URI, an empty tag and an unrelated web link each raise their own toast.
        String[][] tags = {{CartridgeCatalog.FAMILY.uri, "Etiqueta antiga."}, {null, "Etiqueta vazia"}, {"https://example.org/", "Esta etiqueta não identifica"}};
        for (String[] tag : tags) {
            phone.tag(tag[0]);
            phone.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(tag[1]), 5000);
        }
        pressMenu(phone);
        // Without a game the menu has 6 rows; while playing it has 11.
        assertEquals(6, rows());
        pick(phone, "NFC", "Cartucho NFC");
        pick(phone, "Configurar NFC", null);
        // Configurar NFC opens the system NFC settings.
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    static void pressMenu(Phone phone) {
        // A full Back press, down then up, opens the menu.
        key(phone, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(phone, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    }

    static int rows() {
        int[] count = {0};
        countRows(Phone.top(), count);
        return count[0];
    }

    private static void countRows(android.view.View view, int[] count) {
        // Counts views built like MegaMenu rows: clickable, focusable LinearLayouts.
        if (view instanceof android.widget.LinearLayout && view.isClickable() && view.isFocusable()) count[0]++;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) countRows(((android.view.ViewGroup) view).getChildAt(i), count);
    }

    @Test
    public void menusOpenWhatTheirRowsSay() throws Exception {
        Phone phone = playing();
        pressMenu(phone);
        assertEquals(11, rows());
        assertTrue(Phone.texts().contains("Ana"));
        pick(phone, "Continuar", null);
        assertEquals(false, field(phone, "menuOpen"));
        // The frame counter must rise after Continuar, showing the engine runs again.
        int frame = engine(phone)[0];
        phone.run(200);
        assertTrue(engine(phone)[0] > frame);
        pressMenu(phone);
        pick(phone, "Jogar em dupla", "Criar no Wi-Fi");
        // Voltar from the two-player screen returns to the menu, which stays open.
        pick(phone, "Voltar", "Hora de jogar");
        assertEquals(true, field(phone, "menuOpen"));
        pick(phone, "Meu nome", "Seu perfil");
        Phone.find(Phone.top(), EditText.class).setText("Bia");
        pick(phone, "Salvar nome", null);
        assertEquals("Bia", phone.activity.getPreferences(0).getString("playerName", null));
        pressMenu(phone);
        // Silenciar stores muted in the preferences and confirms with a toast.
        pick(phone, "Silenciar", null);
        assertTrue(phone.activity.getPreferences(0).getBoolean("muted", false));
        assertEquals("Som desativado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchAndControllersDriveThePlayer() throws Exception {
        Phone phone = playing();
        int x = engine(phone)[2];
        // Holding a touch at (150, 260) for 300 ms raises x1.
        touch(phone, MotionEvent.ACTION_DOWN, 150, 260);
        phone.run(300);
        touch(phone, MotionEvent.ACTION_UP, 150, 260);
        int moved = engine(phone)[2];
        assertTrue(moved > x);
        // DPAD left then brings x1 back below that value.
        key(phone, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        phone.run(300);
        key(phone, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(engine(phone)[2] < moved);
        // Once a gamepad connects the touch controls hide, and the same touch leaves x1 unchanged.
        phone.gamepad();
        phone.run(50);
        assertEquals(true, field(phone, "hideTouchControls"));
        int still = engine(phone)[2];
        touch(phone, MotionEvent.ACTION_DOWN, 150, 260);
        phone.run(300);
        assertEquals(still, engine(phone)[2]);
    }

    /**
     * Holds a key for 300 ms, lets the release settle for 50 ms and returns x1.
     */
    static int hold(Phone phone, int code) throws Exception {
        key(phone, KeyEvent.ACTION_DOWN, code);
        phone.run(300);
        key(phone, KeyEvent.ACTION_UP, code);
        phone.run(50);
        return engine(phone)[2];
    }

    @Test
    public void saveLoadSafetyAndRestart() throws Exception {
        Phone phone = playing();
        int start = engine(phone)[2];
        pressMenu(phone);
        // Slot 1 records x1 at its starting value.
        pick(phone, "Salvar partida", "SALVAR AQUI");
        pick(phone, "SALVAR AQUI", null);
        phone.runUntil(() -> "Salvo no slot 1".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(hold(phone, KeyEvent.KEYCODE_DPAD_RIGHT) > start);
        pressMenu(phone);
        pick(phone, "Carregar partida", "CARREGAR");
        pick(phone, "CARREGAR", "Carregar slot 1?");
        pick(phone, "Carregar", null);
        phone.runUntil(() -> "Carregado do slot 1".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Loading slot 1 brings x1 back to start after the move right.
        assertEquals(start, engine(phone)[2]);
        hold(phone, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN is pressed, then the activity pauses and resumes; the safety save recovered below
        // has x1 at start and y1 past 96, the state after that press.
        phone.controller.pause().resume();
        assertTrue(hold(phone, KeyEvent.KEYCODE_DPAD_RIGHT) > start);
        pressMenu(phone);
        pick(phone, "Carregar partida", "Segurança");
        pick(phone, "Segurança", "Recuperar");
        pick(phone, "Recuperar", null);
        phone.runUntil(() -> "Save de segurança recuperado".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(start, engine(phone)[2]);
        assertTrue(engine(phone)[4] > 96);
        pressMenu(phone);
        pick(phone, "Recomeçar", "Recomeçar?");
        pick(phone, "Recomeçar", null);
        // Recomeçar puts y1 back to 96.
        assertEquals(96, engine(phone)[4]);
    }

    @Test
    public void downloadedDiscStartsThroughTheEngine() throws Exception {
        // A served game folder holding a 100,000-byte .chd of zeros and a track file.
        File games = java.nio.file.Files.createTempDirectory("games").toFile(), disc = new File(games, "disc");
        disc.mkdir();
        java.nio.file.Files.write(new File(disc, "game.chd").toPath(), new byte[100_000]);
        java.nio.file.Files.write(new File(disc, "track.wav").toPath(), rom());
        servers.CartridgeServer server = servers.CartridgeServer.start(games);
        try {
            Phone phone = boot();
            // Tagging the server's disc:disc link downloads and boots the disc within 20 seconds,
            // after which the frame counter must advance.
            phone.tag(server.links().get("disc:disc"));
            phone.runUntil(() -> field(phone, "ready").equals(true) && field(phone, "gameLoading").equals(false), 20_000);
            int[] before = engine(phone);
            phone.run(200);
            assertTrue(engine(phone)[0] > before[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void exitAndBackToStartKeepASafetySave() throws Exception {
        Phone phone = playing();
        // The safety save lives under cartridges/test-game- plus the first 16 hex digits of the
        // ROM hash.
        File safety = new File(phone.activity.getFilesDir(), "cartridges/test-game-" + SecureCartridge.hash(rom()).substring(0, 16) + "/console-safety/save-slots-v1/slot-1.mps");
        pressMenu(phone);
        pick(phone, "Sair", null);
        // Sair finishes the activity and leaves a safety save, which is deleted so the second
        // session has to write a new one.
        assertTrue(phone.activity.isFinishing());
        assertTrue(safety.isFile() && safety.delete());
        Phone again = playing();
        pressMenu(again);
        // Voltar ao início writes the safety save again and returns to the tag prompt.
        pick(again, "Voltar ao início", null);
        phone.run(100);
        assertTrue(safety.isFile());
        assertTrue(Phone.texts().contains("Aproxime um cartucho"));
    }
}
