/*
 * Reads NFC tags in reader mode and reports the result to a Listener on the UI thread. The result
 * is either a cartridge URI with a null message, or a null URI with a message for the user.
 * resume() marks the reader active and enables reader mode, and pause() clears the flag and
 * disables it. A result posted before pause() but run after it is dropped by the active check.
 */
package br.com.fenrania.familyrage;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.util.Log;

final class CartridgeNfc {
    interface Listener {
        void read(String uri, String message);
    }

    private final Activity activity;
    private final NfcAdapter adapter;
    private final Listener listener;
    /**
     * Set by resume() and pause(), and checked by the runnable that the tag callback posts to the
     * UI thread.
     */
    private volatile boolean active;

    CartridgeNfc(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Picks the prompt: no NFC hardware, NFC turned off, or a request to tap the tag.
     */
    String hint() {
        return adapter == null ? "Este aparelho não tem NFC. Use um celular com NFC para jogar."
                : !adapter.isEnabled() ? "Ative o NFC nas configurações do celular."
                : "Aproxime a etiqueta NFC do jogo";
    }

    static String cartridgeUri(NdefMessage message) {
        // Only a message with exactly one record is considered. That record's URI must pass
        // GameCartridge.accepts.
        if (message == null || message.getRecords().length != 1) return null;
        Uri uri = message.getRecords()[0].toUri();
        return uri != null && GameCartridge.accepts(uri.toString()) ? uri.toString() : null;
    }

    void resume() {
        // The flag is set even when NFC is missing or off, so the adapter checks alone decide
        // whether reader mode starts.
        active = true;
        if (adapter == null || !adapter.isEnabled()) return;
        try {
            adapter.enableReaderMode(activity, tag -> {
                String uri = null;
                String message = null;
                try {
                    Ndef ndef = Ndef.get(tag);
                    if (ndef == null) {
                        message = "Etiqueta vazia ou incompatível. Grave o link do jogo em formato URL/NDEF.";
                    } else {
                        // Uses the message cached at discovery when there is one. Otherwise it
                        // connects and reads, closing the connection even if the read throws.
                        NdefMessage cached = ndef.getCachedNdefMessage();
                        if (cached == null) {
                            try {
                                ndef.connect();
                                cached = ndef.getNdefMessage();
                            } finally {
                                ndef.close();
                            }
                        }
                        uri = cartridgeUri(cached);
                        if (uri == null) {
                            message = "Esta etiqueta não identifica um jogo do NomadX. "
                                    + "Confira a gravação.";
                        }
                    }
                } catch (Exception exception) {
                    // Any error while reading reports a retry message and no URI.
                    uri = null;
                    message = "Não foi possível ler. Aproxime a etiqueta novamente.";
                }
                // Copied to effectively final locals so the UI-thread lambda can capture them.
                String readUri = uri;
                String readMessage = message;
                activity.runOnUiThread(() -> {
                    if (active) listener.read(readUri, readMessage);
                });
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V,
                    null);
        } catch (IllegalStateException | SecurityException exception) {
            // If enabling reader mode fails, the failure is only logged, and no listener call is
            // made.
            Log.w("NomadX", "NFC unavailable", exception);
        }
    }

    void pause() {
        active = false;
        if (adapter == null) return;
        // Disabling reader mode can throw IllegalStateException, which is ignored.
        try { adapter.disableReaderMode(activity); }
        catch (IllegalStateException ignored) {}
    }
}
