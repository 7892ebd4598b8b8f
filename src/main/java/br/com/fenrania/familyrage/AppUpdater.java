/*
 * Drives a mandatory in-app update for the running package. A self-rescheduling main-thread poll
 * runs every 2 seconds while the activity reports idle: it re-shows any known update and fetches a
 * small JSON manifest at most every 300,000 ms. A version newer than the installed one is saved to
 * shared preferences and shown in a non-cancelable dialog that blocks the activity. Its button
 * downloads the APK on a worker thread, verifies it and hands it to the system installer through
 * UpdateProvider's URI. Workers report back through ui.post, so the flags and the dialog change
 * only on the main thread. start() begins polling; close() stops it.
 */
package br.com.fenrania.familyrage;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Closing stops polling, aborts the active connection and dismisses the dialog; after that, posted
 * callbacks return early.
 */
final class AppUpdater implements AutoCloseable {
    /**
     * open() refuses redirects and any status other than 200, so the manifest must be served at
     * exactly this address.
     */
    private static final String MANIFEST_URL =
            "https://updates.example/app/latest.json";

    private final GameActivity activity;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * versionCode of the running package; every accepted update and every verified APK must exceed
     * it.
     */
    private final int installed;
    /**
     * Volatile because worker threads read closed while close() sets it on the main thread.
     */
    private volatile boolean closed;
    /**
     * Holds the most recently opened connection so close() can disconnect it and unblock a
     * worker's read; users clear it only if it is still the same object, so a newer connection is
     * never forgotten.
     */
    private volatile HttpsURLConnection connection;
    /**
     * checking and downloading stop a second worker from starting; only the callbacks posted by
     * that worker reset them.
     */
    private boolean checking;
    private boolean downloading;
    /**
     * elapsedRealtime in milliseconds when the last check began; 0 means no check yet.
     */
    private long lastCheck;
    /**
     * Newest known update above installed; its raw JSON is persisted under "required" so the block
     * survives restarts.
     */
    private UpdateInfo pending;
    /**
     * Non-null while the update dialog exists, which keeps showPending from stacking dialogs.
     */
    private AlertDialog dialog;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (activity.updateIdle()) {
                showPending();
                // Example: a check at 1,000,000 ms allows the next automatic one once
                // elapsedRealtime passes 1,300,000. The zero test covers a device booted less than
                // five minutes ago, where the difference alone would stay under the threshold.
                if (SystemClock.elapsedRealtime() - lastCheck > 300_000
                        || lastCheck == 0) {
                    check(false);
                }
            }
            // Reschedules even when the activity is busy; only close() removes this callback.
            ui.postDelayed(this, 2_000);
        }
    };

    /**
     * A missing own package is treated as fatal. A stored update that the installed version has
     * reached is discarded: stored 42 with installed 42 clears "required".
     */
    AppUpdater(GameActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("updates",
                Context.MODE_PRIVATE);
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            installed = info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        try {
            // If parsing throws IOException, pending keeps its default null.
            pending = new UpdateInfo(prefs.getString("required", ""));
        } catch (IOException ignored) {}
        if (pending != null && pending.version <= installed) {
            pending = null;
            prefs.edit().remove("required").apply();
        }
    }

    void start() {
        ui.post(poll);
    }

    /**
     * userInitiated only decides whether progress and results are toasted.
     */
    void check(boolean userInitiated) {
        if (closed || checking || downloading) return;
        if (!activity.updateIdle()) {
            if (userInitiated) {
                toast("Volte ao jogo solo para verificar atualizações.");
            }
            return;
        }
        // Runs before the network call so a persisted update blocks the game even when offline.
        showPending();
        checking = true;
        // Set when the check starts, so a failed check also waits five minutes before the next
        // automatic attempt.
        lastCheck = SystemClock.elapsedRealtime();
        if (userInitiated) toast("Procurando atualização…");
        new Thread(() -> {
            try {
                HttpsURLConnection connection = open(MANIFEST_URL);
                String body;
                // Manifest is read with a size and time limit.
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    // A 20-second overall deadline on top of the 10-second per-read timeout set in
                    // open().
                    long deadline = System.nanoTime() + 20_000_000_000L;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the body at 8,192 bytes: after 7,000 bytes, a 2,048-byte read would
                        // make 9,048 and aborts. Setting closed also aborts here.
                        if (closed || out.size() + read > 8_192
                                || System.nanoTime() > deadline) {
                            throw new IOException("Resposta acima do limite.");
                        }
                        out.write(buffer, 0, read);
                    }
                    body = new String(out.toByteArray(), "UTF-8");
                } finally {
                    connection.disconnect();
                    if (this.connection == connection) this.connection = null;
                }
                // Parsing happens on the worker, so a malformed manifest ends in the catch block
                // below.
                UpdateInfo info = new UpdateInfo(body);
                ui.post(() -> {
                    if (closed) return;
                    checking = false;
                    // Accepts only versions above installed and not below pending; an equal
                    // version replaces pending with the fresh manifest. With installed 10 and
                    // pending 12, a manifest of 11 is ignored and a user check reports the pending
                    // update.
                    if (info.version > installed && (pending == null
                            || info.version >= pending.version)) {
                        pending = info;
                        prefs.edit().putString("required", info.json).apply();
                        showPending();
                    } else if (userInitiated) {
                        toast(pending == null
                                ? "NomadX está atualizado."
                                : "Há uma atualização obrigatória pendente.");
                    }
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (closed) return;
                    checking = false;
                    if (userInitiated) {
                        toast("Não foi possível verificar agora. "
                                + "Confira sua internet.");
                    }
                    // Re-offers any stored update even though the check failed.
                    showPending();
                });
            }
        }, "NomadX-UpdateCheck").start();
    }

    /**
     * The connection is published before getResponseCode so close() can abort the handshake. On a
     * non-200 status, which includes any redirect since following is off, it is disconnected and
     * the error rethrown.
     */
    private HttpsURLConnection open(String location) throws IOException {
        HttpsURLConnection opened =
                (HttpsURLConnection) new URL(location).openConnection();
        connection = opened;
        opened.setConnectTimeout(10_000);
        opened.setReadTimeout(10_000);
        opened.setInstanceFollowRedirects(false);
        opened.setUseCaches(false);
        // Identity encoding keeps the body uncompressed, so Content-Length counts the same bytes
        // as the APK size.
        opened.setRequestProperty("Accept-Encoding", "identity");
        opened.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (opened.getResponseCode() != 200) {
                throw new IOException("Servidor de atualização indisponível.");
            }
        } catch (IOException error) {
            opened.disconnect();
            if (connection == opened) connection = null;
            throw error;
        }
        return opened;
    }

    /**
     * Does nothing unless an update above installed is known, no dialog exists and the activity is
     * idle.
     */
    private void showPending() {
        if (closed || pending == null || pending.version <= installed
                || dialog != null || !activity.updateIdle()) return;
        activity.blockForUpdate();
        // The positive button gets a null listener here and a real one in the show listener,
        // because a builder-set listener would dismiss the dialog on click.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Atualização obrigatória")
                .setMessage(pending.name + " está disponível. Atualize "
                        + "para continuar. Seus saves e controles serão "
                        + "mantidos.\n\nO Android pedirá sua confirmação "
                        + "para instalar.")
                .setPositiveButton("Baixar e instalar", null)
                .setNegativeButton("Sair", (unused1, unused2) ->
                        activity.finish())
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(unused -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> download()));
        dialog.show();
    }

    /**
     * pending is copied into target so a manifest arriving mid-download cannot change what gets
     * verified.
     */
    private void download() {
        if (downloading || closed || pending == null) return;
        downloading = true;
        final UpdateInfo target = pending;
        // Disabled until the worker finishes, which blocks repeat taps.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.setMessage("Conferindo e baixando atualização…");
        new Thread(() -> {
            File file = UpdateProvider.file(activity);
            File part = new File(activity.getCacheDir(),
                    "update-download.part");
            try {
                // A previously stored file is reused if it still verifies; any verification
                // failure falls through to a fresh download.
                boolean ready = file.exists();
                if (ready) {
                    try {
                        verify(activity, file, target, installed);
                    } catch (IOException ignored) {
                        ready = false;
                    }
                }
                if (!ready) {
                    HttpsURLConnection connection = open(target.url);
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream out =
                                 new FileOutputStream(part)) {
                        // -1 means the length is unknown and is allowed; any other value must
                        // equal the manifest size.
                        long total = connection.getContentLength();
                        if (total != -1 && total != target.bytes) {
                            throw new IOException(
                                    "Tamanho do APK incorreto.");
                        }
                        byte[] buffer = new byte[65_536];
                        long copied = 0;
                        int read;
                        int percent = -1;
                        long deadline = System.nanoTime()
                                + 180_000_000_000L;
                        while ((read = input.read(buffer)) != -1) {
                            // copied includes the new read before the comparison: with 1,000
                            // expected bytes, 900 plus a 200-byte read gives 1,100 and aborts. The
                            // whole download has 180 seconds.
                            if (closed || (copied += read) > target.bytes
                                    || System.nanoTime() > deadline) {
                                throw new IOException(
                                        "Download interrompido ou acima "
                                                + "do limite.");
                            }
                            out.write(buffer, 0, read);
                            // Posts only when the percentage changes: 65,536 of 2,000,000 bytes
                            // gives 3. current is a fresh local each pass, so the lambda captures
                            // that value.
                            int current =
                                    (int) (copied * 100 / target.bytes);
                            if (current != percent) {
                                percent = current;
                                ui.post(() -> {
                                    if (!closed && dialog != null) {
                                        dialog.setMessage(
                                                "Baixando NomadX: "
                                                        + current + "%\n"
                                                        + "Seus dados serão "
                                                        + "preservados.");
                                    }
                                });
                            }
                        }
                        // Flushes to storage before the size check, verification and rename.
                        out.getFD().sync();
                        if (copied != target.bytes) {
                            throw new IOException(
                                    "Download incompleto. Tente novamente.");
                        }
                    } finally {
                        connection.disconnect();
                        if (this.connection == connection) this.connection = null;
                    }
                    // The part file is verified before the rename, so the file served by
                    // UpdateProvider is replaced only by a verified download.
                    verify(activity, part, target, installed);
                    if (!part.renameTo(file)) {
                        throw new IOException(
                                "Não foi possível guardar a atualização.");
                    }
                }
                // On success the button is relabeled and the installer opened at once; a later tap
                // calls download() again, which re-verifies the stored file and reopens the
                // installer.
                ui.post(() -> {
                    if (closed) return;
                    downloading = false;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setText("Instalar atualização");
                    install();
                });
            } catch (Exception error) {
                // Any failure removes the partial file; the stored file is left as it was.
                part.delete();
                ui.post(() -> {
                    if (closed) return;
                    downloading = false;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(true);
                    dialog.setMessage("Não foi possível preparar uma "
                            + "atualização válida. Confira sua internet e "
                            + "tente novamente.\n\nA versão atual e seus "
                            + "saves não foram alterados.");
                });
            }
        }, "NomadX-UpdateDownload").start();
    }

    /**
     * Cheap length and version tests run first, then a full SHA-256 pass, then package metadata
     * and signer comparison; failures other than IOException are wrapped, so callers see only
     * IOException.
     */
    static void verify(Context context, File file, UpdateInfo expected,
                       int installedVersion)
            throws IOException {
        try {
            if (file.length() != expected.bytes
                    || expected.version <= installedVersion) {
                throw new IOException("Versão ou tamanho inválido.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hash = new StringBuilder();
            for (byte value : digest.digest()) {
                // Lowercase two-digit hex per byte, e.g. byte -1 becomes "ff"; the manifest hash
                // must match this form exactly.
                hash.append(String.format(Locale.ROOT, "%02x",
                        value & 0xff));
            }
            if (!expected.sha256.equals(hash.toString())) {
                throw new IOException("APK corrompido.");
            }
            PackageManager manager = context.getPackageManager();
            // From Android P the signer comes from signingInfo; older releases use the signatures
            // array.
            int signatureFlags =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES;
            PackageInfo candidate = manager.getPackageArchiveInfo(
                    file.getPath(), signatureFlags);
            PackageInfo current = manager.getPackageInfo(
                    context.getPackageName(), signatureFlags);
            // candidate is null when the file cannot be parsed as a package archive; otherwise
            // package name, versionCode and versionName must all match the manifest.
            if (candidate == null
                    || !context.getPackageName().equals(
                    candidate.packageName)
                    || candidate.versionCode != expected.version
                    || !expected.name.equals(candidate.versionName)) {
                throw new IOException(
                        "APK de outro aplicativo ou versão.");
            }
            // The downloaded APK must carry the same single signer as the installed app.
            android.content.pm.Signature[] nextSignatures =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? candidate.signingInfo
                            .getApkContentsSigners()
                            : candidate.signatures;
            android.content.pm.Signature[] activeSignatures =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? current.signingInfo
                            .getApkContentsSigners()
                            : current.signatures;
            // Exactly one signer is required on each side, so multi-signer packages are rejected
            // even if one signer matches.
            if (nextSignatures == null || activeSignatures == null
                    || nextSignatures.length != 1
                    || activeSignatures.length != 1
                    || !Arrays.equals(nextSignatures[0].toByteArray(),
                    activeSignatures[0].toByteArray())) {
                throw new IOException(
                        "Assinatura diferente do NomadX instalado.");
            }
        } catch (IOException error) {
            // Rethrown unchanged so its specific message survives instead of being wrapped.
            throw error;
        } catch (Exception error) {
            throw new IOException("APK inválido.", error);
        }
    }

    /**
     * From Android O the app needs the install-unknown-apps permission; without it, the settings
     * screen opens and the user returns to tap the button, which repeats the verify-and-install
     * path.
     */
    private void install() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager()
                    .canRequestPackageInstalls()) {
                dialog.setMessage("APK conferido. Autorize o NomadX a "
                        + "instalar atualizações na próxima tela. Depois "
                        + "volte e toque em Instalar atualização. Não é "
                        + "necessário desativar o Play Protect.");
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(UpdateProvider.URI,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData so the read grant covers it there as well.
            intent.setClipData(ClipData.newRawUri("NomadX",
                    UpdateProvider.URI));
            activity.startActivity(intent);
            dialog.setMessage("Confirme a instalação na tela do Android. "
                    + "Se cancelar, toque novamente em Instalar "
                    + "atualização para continuar.");
        } catch (RuntimeException error) {
            dialog.setMessage("Não foi possível abrir o instalador. "
                    + "Verifique a permissão de instalar apps para o "
                    + "NomadX e tente novamente.");
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void close() {
        // Set first so workers stop at their next check and callbacks they post afterwards return
        // early; removeCallbacksAndMessages drops the poll and any callbacks already queued.
        closed = true;
        ui.removeCallbacksAndMessages(null);
        HttpsURLConnection currentConnection = connection;
        if (currentConnection != null) currentConnection.disconnect();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
