/*
 * Shows a dialog of twelve horizontally scrolling slot cards, either to save the running game or
 * to load it back, using a SaveStore in the given root. A second store under console-safety is
 * read only by the recovery button in load mode. Each card starts as a placeholder and is filled
 * by a read on a single background thread, whose result is posted back through the Handler.
 * Picking a card may ask for confirmation. perform then runs capture and write, or read and
 * restore, on that same thread. While busy is set, the dialog can't be cancelled and further picks
 * are ignored. After dismissal, closed turns late results into no-ops.
 */
package br.com.fenrania.familyrage;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class SaveSlots {
    /**
     * Hooks into the running game. capture supplies the state bytes, PNG and time that perform
     * writes. restore returns false when it cannot apply the loaded state, and perform and
     * recoverSafety turn that into an error message.
     */
    interface Game {
        SaveStore.Entry capture() throws java.io.IOException;
        boolean restore(byte[] state);
    }

    private final Activity activity;
    private final SaveStore store;
    private final SaveStore safety;
    private final boolean saving;
    private final Game game;
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the constructing thread, so SaveSlots must be created on the UI
     * thread for posted results to run where views may be touched.
     */
    private final Handler ui = new Handler();
    /**
     * Indexed by slot 0 to COUNT-1. occupied records whether the file exists, not whether it
     * reads, so a damaged slot still asks for confirmation before being overwritten.
     */
    private final LinearLayout[] cards = new LinearLayout[SaveStore.COUNT];
    private final boolean[] occupied = new boolean[SaveStore.COUNT];
    private AlertDialog dialog, confirmation;
    private TextView status;
    /**
     * busy is set while a save, load or recovery task is in flight. closed is set once the dialog
     * goes away or close runs, and every posted callback checks it first.
     */
    private boolean busy, closed;

    SaveSlots(Activity activity, boolean saving, Game game) {
        this(activity, activity.getFilesDir(), saving, game);
    }

    SaveSlots(Activity activity, java.io.File root, boolean saving, Game game) {
        this.activity = activity; this.saving = saving; this.game = game;
        store = new SaveStore(root);
        // The safety store uses the same SaveStore layout in its own subdirectory, so recovery
        // reads that store's slot 0 file.
        safety = new SaveStore(new java.io.File(root, "console-safety"));
    }

    int dp(int value) { return MegaMenu.dp(activity, value); }
    TextView text(String value, int size, int color) { return MegaMenu.text(activity, value, size, color); }

    void show(Runnable onDismiss) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        root.setBackground(MegaMenu.box(0xFF101114, 0xFF55565D, dp(18)));
        // Display height minus dp(24) sets both the root's minimum height and the window height
        // below.
        int height = activity.getResources().getDisplayMetrics().heightPixels - dp(24);
        root.setMinimumHeight(height);
        TextView title = text(saving ? "Salvar partida" : "Carregar partida", 23, 0xFFF4F4F6);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title);
        TextView subtitle = text(saving ? "Escolha um slot vazio ou substitua um save existente."
                : "Escolha pela imagem o momento que você quer retomar.", 13, 0xFFB0B1BA);
        subtitle.setPadding(0, dp(3), 0, dp(10)); root.addView(subtitle);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(true);
        scroller.setScrollbarFadingEnabled(false);
        scroller.setFillViewport(false);
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 0, dp(2), dp(10));
        scroller.addView(row);
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Width is 48% of screen height, clamped between dp(170) and dp(236). For a 400-pixel-high
        // screen where those bounds come to 170 and 236 pixels, 192 lies inside and is used.
        int cardWidth = Math.min(dp(236), Math.max(dp(170), Math.round(screenHeight * 0.48f)));
        for (int i = 0; i < cards.length; i++) {
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(10), dp(8), dp(10), dp(8)); card.setBackground(MegaMenu.box(0xFF202126, 0xFF46474F, dp(12)));
            // Cards start disabled, so nothing can be picked until that slot's read has been
            // posted back.
            card.setFocusable(true); card.setClickable(true); card.setEnabled(false);
            card.setOnFocusChangeListener((v, focused) -> card.setBackground(MegaMenu.box(0xFF202126, focused ? 0xFFFF666D : 0xFF46474F, dp(12))));
            final int slot = i; card.setOnClickListener(v -> pick(slot)); cards[i] = card;
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, -1);
            cardParams.rightMargin = dp(12);
            row.addView(card, cardParams); fill(i, null, null, null);
            // Reads queue on the single-thread executor in slot order, so a save or load started
            // later runs only after all of them.
            io.execute(() -> {
                SaveStore.Entry entry = null; boolean exists = false; Bitmap image = null; String error = null;
                try { exists = store.exists(slot); entry = store.read(slot);
                    // A legacy entry has an empty PNG, so no decode is tried and the card shows
                    // the old-save text. A PNG the decoder rejects also leaves image null.
                    if (entry != null && entry.png.length > 0)
                        image = BitmapFactory.decodeByteArray(entry.png, 0, entry.png.length);
                } catch (java.io.IOException e) { error = "Save indisponível"; }
                Bitmap finalImage = image; SaveStore.Entry finalEntry = entry; String finalError = error; boolean finalExists = exists;
                ui.post(() -> {
                    if (closed) return;
                    occupied[slot] = finalExists;
                    fill(slot, finalEntry, finalImage, finalError);
                    // Save mode lets any slot be overwritten, including unreadable ones. Load mode
                    // enables only slots that produced an entry.
                    cards[slot].setEnabled(saving || finalEntry != null);
                });
            });
        }
        LinearLayout navigation = new LinearLayout(activity);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(activity);
        previous.setText("‹");
        previous.setContentDescription("Slots anteriores");
        navigation.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Scrolling by card width plus the 12 dp right margin moves exactly one card per tap.
        previous.setOnClickListener(v -> scroller.smoothScrollBy(-cardWidth - dp(12), 0));
        Button next = new Button(activity);
        next.setText("›");
        next.setContentDescription("Próximos slots");
        navigation.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        next.setOnClickListener(v -> scroller.smoothScrollBy(cardWidth + dp(12), 0));
        status = text("Deslize para os lados · 12 slots", 12, 0xFFB0B1BA);
        status.setPadding(dp(8), 0, dp(8), 0);
        navigation.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
        Button cancel = new Button(activity); cancel.setText("Voltar"); navigation.addView(cancel);
        // Ignored while a task runs, because dismissing would set closed and the task's result
        // would then be dropped.
        cancel.setOnClickListener(v -> { if (!busy) dialog.dismiss(); });
        root.addView(navigation);
        if (!saving) {
            Button recover = new Button(activity); recover.setText("Segurança");
            recover.setContentDescription("Recuperar save de segurança da última saída");
            navigation.addView(recover);
            recover.setOnClickListener(v -> { if (busy) return;
                confirmation = new AlertDialog.Builder(activity).setTitle("Recuperar save de segurança?")
                        .setMessage("Carrega o estado guardado ao sair deste jogo. Iniciar o console normalmente sempre começa do zero.")
                        .setNegativeButton("Cancelar", null).setPositiveButton("Recuperar", (d, w) -> recoverSafety()).show(); });
        }
        dialog = new AlertDialog.Builder(activity).create(); dialog.setView(root, 0, 0, 0, 0);
        // Every dismissal, whether from Voltar, a successful action or close, does four things. It
        // marks the view closed, stops new background tasks, closes any open confirmation so its
        // button cannot start work, and runs the caller's callback.
        dialog.setOnDismissListener(d -> { closed = true; io.shutdown(); if (confirmation != null) confirmation.dismiss(); onDismiss.run(); });
        dialog.show();
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            window.setDimAmount(0.82f);
            window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - dp(24), height);
        }
    }

    private void fill(int slot, SaveStore.Entry entry, Bitmap image, String error) {
        LinearLayout card = cards[slot]; card.removeAllViews();
        TextView h = text(String.format(Locale.ROOT, "SLOT %02d", slot + 1), 16, 0xFFF4F4F6);
        h.setTypeface(Typeface.DEFAULT, Typeface.BOLD); card.addView(h);
        FrameLayout shot = new FrameLayout(activity);
        shot.setBackground(MegaMenu.box(0xFF07090D, 0xFF393B43, dp(6)));
        LinearLayout.LayoutParams shotParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        shotParams.topMargin = dp(8); shotParams.bottomMargin = dp(8);
        card.addView(shot, shotParams);
        if (image != null) {
            android.widget.ImageView view = new android.widget.ImageView(activity);
            view.setImageBitmap(image); view.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription("Tela do jogo salva no slot " + (slot + 1));
            shot.addView(view, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // An error shows a mark. An entry without an image (legacy or undecodable) shows the
            // old-save text. No entry shows the empty-slot text.
            TextView empty = text(error != null ? "!" : (entry != null ? "SAVE ANTIGO\nSem captura" : "+\nSlot vazio"),
                    16, 0xFFB0B1BA);
            empty.setGravity(Gravity.CENTER); shot.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        }
        // The saved time is shown when there is an entry, otherwise the error text, otherwise the
        // free-slot hint.
        String date = entry == null ? (error == null ? "Disponível para salvar" : error) : DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(new Date(entry.time));
        card.addView(text(date, 12, 0xFFB0B1BA));
        // In save mode an unreadable slot is labelled as a replacement, since writing there
        // overwrites the existing file.
        TextView action = text(saving ? ((entry == null && error == null) ? "SALVAR AQUI" : "SUBSTITUIR SAVE")
                : (entry == null ? "SEM SAVE" : "CARREGAR"), 13, 0xFFFF666D);
        action.setPadding(0, dp(5), 0, 0); card.addView(action);
        card.setContentDescription("Slot " + (slot + 1) + ". " + date + ". " + action.getText());
    }

    /**
     * Saving over an occupied slot and every load ask for confirmation. Saving into a free slot
     * goes straight to perform.
     */
    private void pick(int slot) {
        if (busy || closed) return;
        if (saving && occupied[slot]) {
            confirmation = new AlertDialog.Builder(activity).setTitle("Substituir slot " + (slot + 1) + "?")
                    .setMessage("Somente o save deste slot será substituído. Os outros serão mantidos.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Substituir", (d, w) -> perform(slot)).show();
        } else if (!saving) {
            confirmation = new AlertDialog.Builder(activity).setTitle("Carregar slot " + (slot + 1) + "?")
                    .setMessage("O jogo voltará a este momento. O progresso atual não salvo será perdido.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Carregar", (d, w) -> perform(slot)).show();
        } else perform(slot);
    }

    private void perform(int slot) {
        // Checked again because a confirmation button can fire after another task has started or
        // after the dialog has closed.
        if (busy || closed) return;
        // Making the dialog non-cancelable keeps back and outside taps from dismissing it
        // mid-task.
        busy = true; dialog.setCancelable(false); status.setText(saving ? "Salvando…" : "Carregando…");
        io.execute(() -> {
            String error = null;
            try {
                if (saving) { SaveStore.Entry capture = game.capture();
                           store.write(slot, capture.state, capture.png, capture.time); }
                else { SaveStore.Entry entry = store.read(slot); if (entry == null || !game.restore(entry.state)) throw new java.io.IOException("Não foi possível carregar este save."); }
            } catch (Exception e) { error = e.getMessage() == null ? "Não foi possível concluir. Seu save anterior foi mantido." : e.getMessage(); }
            final String result = error;
            // Success shows a toast and dismisses, which runs the caller's callback. Failure keeps
            // the dialog open and puts the message in the status line.
            ui.post(() -> { if (closed) return; busy = false; dialog.setCancelable(true);
                if (result == null) { android.widget.Toast.makeText(activity, (saving ? "Salvo no slot " : "Carregado do slot ") + (slot + 1), android.widget.Toast.LENGTH_SHORT).show(); dialog.dismiss(); }
                else { status.setText(result); android.widget.Toast.makeText(activity, result, android.widget.Toast.LENGTH_LONG).show(); } });
        });
    }

    /**
     * Works before show, while dialog is still null. A second shutdown from the dismiss listener
     * has no further effect.
     */
    void close() { closed = true; if (dialog != null) dialog.dismiss(); io.shutdown(); }

    private void recoverSafety() { if (busy || closed) return; busy = true; dialog.setCancelable(false); status.setText("Recuperando segurança…");
        // Reads slot 0 of the safety store. A missing entry and a failed restore each become a
        // message, which is shown only in the status line.
        io.execute(() -> { String error = null; try { SaveStore.Entry entry = safety.read(0); if (entry == null) throw new java.io.IOException("Ainda não há save de segurança para este jogo."); if (!game.restore(entry.state)) throw new java.io.IOException("Não foi possível recuperar o save de segurança."); } catch (Exception e) { error = e.getMessage(); }
            String message = error; ui.post(() -> { if (closed) return; busy = false; dialog.setCancelable(true); if (message == null) { android.widget.Toast.makeText(activity, "Save de segurança recuperado", android.widget.Toast.LENGTH_SHORT).show(); dialog.dismiss(); } else status.setText(message); }); }); }
}
