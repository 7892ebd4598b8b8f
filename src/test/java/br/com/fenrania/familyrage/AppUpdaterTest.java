/*
 * Drives the in-app updater against a local update server under Robolectric. It covers the
 * mandatory-update dialog, which downloads an APK, verifies it and hands it to the installer
 * through UpdateProvider. It also covers a refused download whose bytes change while its length
 * stays the same, and the menu's update check with and without a server. The individual checks of
 * AppUpdater.verify are tested, as is the provider's refusal of any other URI or access. Each test
 * starts the server it needs, and stopServer shuts it down after every test.
 */
package br.com.fenrania.familyrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.PackageSigners;
import device.Phone;
import servers.UpdateServer;

/**
 * Runs on a landscape 800 by 400 dp mdpi screen with the PackageSigners shadow active; its install
 * calls below choose which signer verify compares against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi", shadows = PackageSigners.class)
public class AppUpdaterTest {
    /**
     * The update build served to the phone, and the reference for the provider's size and content
     * checks.
     */
    private static final File APK = new File("target/update/NomadX-2.apk");

    /**
     * Stopping the server after each test means the update-check test begins with no server
     * answering.
     */
    @After
    public void stopServer() {
        UpdateServer.stop();
    }

    /**
     * Polls the phone for up to 10 seconds until the latest dialog carries the mandatory-update
     * title, then returns that dialog.
     */
    private static AlertDialog updateDialog(Phone phone) {
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Atualização obrigatória"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * peekNextStartedActivity only looks, while getNextStartedActivity removes the intent, so two
     * calls in a row wait for two separate launches.
     */
    private static Intent started(Phone phone) {
        ShadowActivity activity = shadowOf(phone.activity);
        phone.runUntil(() -> activity.peekNextStartedActivity() != null, 10_000);
        return activity.getNextStartedActivity();
    }

    @Test
    public void mandatoryUpdateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        UpdateServer.start(APK);
        PackageSigners.install();
        Phone phone = new Phone();
        Button button = updateDialog(phone).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Baixar e instalar", button.getText().toString());
        // Installs from unknown sources are not yet allowed, so this first click sends the user to
        // that permission screen.
        button.performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(phone).getAction());
        shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Clicked again once installs are allowed, the same button now launches the installer.
        button.performClick();
        Intent install = started(phone);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer receives the provider's content URI with a read grant rather than a file
        // path.
        assertEquals(UpdateProvider.URI, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = phone.activity.getContentResolver();
        // Column 0 is the display name and column 1 the size, which must equal the served APK's
        // length.
        try (Cursor row = resolver.query(UpdateProvider.URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("NomadX.apk", row.getString(0));
            assertEquals(APK.length(), row.getLong(1));
        }
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(UpdateProvider.URI, "r")) {
            assertArrayEquals(Files.readAllBytes(APK.toPath()), new FileInputStream(file.getFileDescriptor()).readAllBytes());
            // The descriptor was opened with mode r, so writing through it must fail.
            assertThrows(IOException.class, () -> new FileOutputStream(file.getFileDescriptor()).write(1));
        }
    }

    @Test
    public void apkWithOtherBytesOfTheSameSizeIsRefused() throws Exception {
        // A temporary copy is served so that the shared APK is untouched when its bytes are
        // altered.
        File apk = Files.createTempFile("NomadX", ".apk").toFile();
        apk.deleteOnExit();
        Files.copy(APK.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        UpdateServer.start(apk);
        PackageSigners.install();
        Phone phone = new Phone();
        AlertDialog dialog = updateDialog(phone);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Flipping the low bit of the middle byte after the dialog has appeared keeps the length
        // unchanged, so only a content check can refuse the download.
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk.toPath(), bytes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.runUntil(() -> shadowOf(dialog).getMessage().toString().startsWith("Não foi possível preparar uma atualização válida."), 10_000);
        // A refused download leaves neither the partial file in the cache nor a file behind the
        // provider, and no activity is launched.
        assertFalse(new File(phone.activity.getCacheDir(), "update-download.part").exists());
        assertFalse(UpdateProvider.file(phone.activity).exists());
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }

    @Test
    public void updatesSaysItCouldNotCheckThenThatNothingIsNewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A saved player name skips the first-run name dialog, and versionCode 2 sets the
        // installed version.
        app.getSharedPreferences("GameActivity", 0).edit().putString("playerName", "Ana").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Phone phone = new Phone();
        // Eleven seconds of main-looper time carry the phone past the opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        for (String answer : new String[] {"Não foi possível verificar agora. Confira sua internet.", "NomadX está atualizado."}) {
            // Back opens the menu that holds the Atualizações row.
            phone.activity.onBackPressed();
            assertTrue(Phone.click("Atualizações"));
            phone.runUntil(() -> answer.equals(ShadowToast.getTextOfLatestToast()), 10_000);
            // The first check has no server and reports that it could not check; starting the
            // server makes the second check answer that nothing newer exists.
            if (answer.startsWith("Não")) UpdateServer.start(APK);
        }
    }

    @Test
    public void verifyRefusesOtherVersionOrNameOrSigner() throws Exception {
        UpdateServer.start(APK);
        String json;
        // The manifest JSON is read from the running server and parsed into UpdateInfo.
        try (InputStream in = new URL("https://updates.example/app/latest.json").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Application app = RuntimeEnvironment.getApplication();
        UpdateInfo info = new UpdateInfo(json);
        PackageSigners.install();
        // verify accepts the served APK with a last argument of 1 and refuses it with 2 as an
        // invalid version or size.
        AppUpdater.verify(app, APK, info, 1);
        assertEquals("Versão ou tamanho inválido.", assertThrows(IOException.class, () -> AppUpdater.verify(app, APK, info, 2)).getMessage());
        // Replacing every run of 64 lowercase hex digits in the manifest with zeros makes verify
        // report the APK as corrupted.
        UpdateInfo otherHash = new UpdateInfo(json.replaceAll("[0-9a-f]{64}", "0".repeat(64)));
        assertEquals("APK corrompido.", assertThrows(IOException.class, () -> AppUpdater.verify(app, APK, otherHash, 1)).getMessage());
        // Changing the quoted 2.0 in the manifest to 2.1 makes it describe another version, which
        // verify refuses.
        UpdateInfo renamed = new UpdateInfo(json.replace("\"2.0\"", "\"2.1\""));
        assertEquals("APK de outro aplicativo ou versão.", assertThrows(IOException.class, () -> AppUpdater.verify(app, APK, renamed, 1)).getMessage());
        // Reinstalling the shadow with a different certificate makes the installed signer differ
        // from the APK's.
        PackageSigners.install(new File("target/tls/stub.cer"));
        assertEquals("Assinatura diferente do NomadX instalado.", assertThrows(IOException.class, () -> AppUpdater.verify(app, APK, info, 1)).getMessage());
    }

    @Test
    public void providerRefusesOtherUrisWriteModesAndWrites() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri other = Uri.parse("content://br.com.fenrania.familyrage.updates/other.apk");
        assertThrows(SecurityException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(other, "r"));
        assertThrows(SecurityException.class, () -> resolver.getType(other));
        for (String mode : new String[] {"w", "rw", "wt"})
            assertThrows(mode, SecurityException.class, () -> resolver.openFileDescriptor(UpdateProvider.URI, mode));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(UpdateProvider.URI, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(UpdateProvider.URI, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(UpdateProvider.URI, null, null));
    }
}
