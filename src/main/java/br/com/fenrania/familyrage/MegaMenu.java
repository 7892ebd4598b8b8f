/*
 * Builds the console's menu dialog out of plain views. dp and text make sized, coloured labels,
 * and box makes the rounded backgrounds. show stacks a heading, a subtitle and a player line above
 * a scrolling list of focusable rows, one per label with its detail beneath. A row click stores
 * its index and dismisses the dialog. The dismiss listener then runs onDismiss and, only if a row
 * was clicked, reports the index through Choice.
 */
package br.com.fenrania.familyrage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The console's dark menu, and the small view helpers that the menu, the save slots and the boot
 * screen share.
 */
final class MegaMenu {
    /**
     * Receives the index into labels of the row that was clicked.
     */
    interface Choice {
        void picked(int position);
    }

    /**
     * Converts density-independent pixels to whole pixels: at mdpi (density 1.0) dp(context, 18)
     * gives 18, at density 2.0 it gives 36.
     */
    static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The size is in scaled pixels, so it also follows the user's font scale.
     */
    static TextView text(Context context, String value, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * A rounded rectangle filled with fill and outlined in a 1 px stroke.
     */
    static Drawable box(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(1, stroke);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * One focusable row per label. The dialog is dismissed, and onDismiss has run, before the
     * chosen position is reported; Back dismisses with no choice.
     */
    static AlertDialog show(Activity activity, String title, String subtitle, String playerName,
            String[] labels, String[] details, Choice choice, Runnable onDismiss) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
        root.setBackground(box(0xFF101114, 0xFF55565D, dp(activity, 18)));
        TextView heading = text(activity, title, 23, 0xFFF4F4F6);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(heading);
        root.addView(text(activity, subtitle, 13, 0xFFB0B1BA));
        TextView player = text(activity, playerName, 13, 0xFFFF666D);
        player.setPadding(0, dp(activity, 3), 0, dp(activity, 10));
        root.addView(player);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        root.addView(scroll);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // A one-element array lets the row lambdas record the choice; it stays -1 when the dialog
        // closes by Back or any other way, and then picked is not called.
        int[] chosen = {-1};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8));
            row.setBackground(box(0xFF202126, 0xFF46474F, dp(activity, 12)));
            row.setFocusable(true);
            row.setClickable(true);
            // Each focus change installs a fresh box whose outline turns red while focused, which
            // marks the current row for D-pad and gamepad users.
            row.setOnFocusChangeListener((v, focused) -> v.setBackground(box(0xFF202126, focused ? 0xFFFF666D : 0xFF46474F, dp(activity, 12))));
            TextView label = text(activity, labels[i], 17, 0xFFF4F4F6);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row.addView(label);
            // details is read with the same index, so it needs at least as many entries as labels.
            row.addView(text(activity, details[i], 12, 0xFFB0B1BA));
            final int position = i;
            row.setOnClickListener(v -> { chosen[0] = position; dialog.dismiss(); });
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(activity, 6);
            rows.addView(row, params);
        }
        // Zero spacing lets root's rounded box fill the whole dialog.
        dialog.setView(root, 0, 0, 0, 0);
        // onDismiss runs first, so picked sees whatever state onDismiss leaves behind.
        dialog.setOnDismissListener(d -> {
            onDismiss.run();
            if (chosen[0] >= 0) choice.picked(chosen[0]);
        });
        // The window is only set up by show, so the transparent background and the dim amount come
        // afterwards; the transparent window lets root's rounded corners show through.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().setDimAmount(0.82f);
        }
        // Focusing the first row lets a controller pick at once; with no labels nothing gets
        // focus.
        if (rows.getChildCount() > 0) rows.getChildAt(0).requestFocus();
        return dialog;
    }

    private MegaMenu() {}
}
