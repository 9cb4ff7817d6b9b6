/*
 * Builds its views once in the constructor: a swatch above three 0–255 bars for red, green and
 * blue. Every bar change repaints the swatch from all three bars. The dialog is built on the first
 * show and then reused, so the bars keep their values between shows and after cancel.
 */
package com.obdaro.android.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obdaro.android.mln.R;

/** A dialog with a swatch and red, green and blue bars; OK hands the colour to the listener. */
public class ColorPicker implements SeekBar.OnSeekBarChangeListener {
    public interface OnColorSelected {
        void onColorSelected(@ColorInt int color);
    }

    private final Context context;
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[3];
    private final LinearLayout content;
    private OnColorSelected listener;
    private AlertDialog dialog;

    public ColorPicker(Context context) {
        this.context = context;
        // 16dp in pixels, rounded; at density 2 that is 32, which makes the swatch and each bar 96
        // px tall.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);
        swatch = new View(context);
        content.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = new SeekBar(context);
            // 255 matches one 8-bit channel, so a bar's progress goes straight into Color.rgb.
            bar.setMax(255);
            bar.getProgressDrawable().setTint(tints[i]);
            bar.setOnSeekBarChangeListener(this);
            content.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
            bars[i] = bar;
        }
        setColor(Color.BLACK);
    }

    public ColorPicker setListener(OnColorSelected listener) {
        this.listener = listener;
        return this;
    }

    public ColorPicker setColor(@ColorInt int color) {
        bars[0].setProgress(Color.red(color));
        bars[1].setProgress(Color.green(color));
        bars[2].setProgress(Color.blue(color));
        // The swatch is painted here as well because setting a bar to its current value fires no
        // change. For example, setColor(BLACK) on fresh bars that are already at 0 fires nothing.
        swatch.setBackgroundColor(getColor());
        return this;
    }

    @ColorInt
    private int getColor() {
        // Alpha is never kept: setColor(0x80FF0000) sets the bars to 255, 0, 0, and this returns
        // opaque red.
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    public void show() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.tools_color_picker_title)
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The listener is read at click time, so it can be set after show.
                            // With no listener, OK only closes the dialog.
                            if (listener != null) {
                                listener.onColorSelected(getColor());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        dialog.show();
    }

    public void dismiss() {
        // Before the first show there is no dialog, so this does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for changes made in code as well as for drags, since fromUser is ignored.
        swatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
