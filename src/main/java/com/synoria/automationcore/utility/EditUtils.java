package com.synoria.automationcore.utility;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.synoria.automationcore.Constants;

/**
 * Editor helpers: icon tint, spinner values and the disable-delay seek bar, whose progress indexes
 * Constants.DISABLE_DELAY_VALUES (seconds).
 */
public final class EditUtils {
    private EditUtils() {
    }

    /**
     * Tints the drawable with the colour. The tint goes into the drawable's shared state, so every
     * view that shows this drawable afterwards shows it tinted.
     */
    public static void tintIcon(Activity activity, int drawableRes, int colourRes) {
        Drawable drawable = ContextCompat.getDrawable(activity, drawableRes);
        if (drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(activity, colourRes), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * The seek bar runs over the nine delay values and the display shows the selected one.
     */
    public static void initDisableDelay(Activity activity, TextView header, TextView display, SeekBar seekBar) {
        seekBar.setMax(Constants.DISABLE_DELAY_VALUES.length - 1);
        display.setText(formatDelay(Constants.DISABLE_DELAY_VALUES[seekBar.getProgress()]));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                display.setText(formatDelay(Constants.DISABLE_DELAY_VALUES[progress]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * The value of the int array at the spinner's selected position; the array lists the values
     * in the order of the spinner's entries.
     */
    public static int getSelectedSpinnerValue(Activity activity, Spinner spinner, int intArrayRes) {
        int[] values = activity.getResources().getIntArray(intArrayRes);
        return values[spinner.getSelectedItemPosition()];
    }

    /**
     * Appends the delay, e.g. " (1 minute 30 seconds delay)"; a delay of 0 adds nothing.
     */
    public static void addDelayToBlurb(Activity activity, long delay, StringBuilder blurb) {
        if (delay > 0) {
            blurb.append(" (").append(formatDelay(delay)).append(" delay)");
        }
    }

    /**
     * Moves the seek bar to the stored delay; a delay that is not one of the values leaves it
     * where it is.
     */
    public static void setDelayForEdit(Activity activity, long delay, SeekBar seekBar, TextView display) {
        for (int i = 0; i < Constants.DISABLE_DELAY_VALUES.length; i++) {
            if (Constants.DISABLE_DELAY_VALUES[i] == delay) {
                seekBar.setProgress(i);
                display.setText(formatDelay(delay));
                break;
            }
        }
    }

    /**
     * 0 reads "No delay", 45 "45 seconds", 60 "1 minute", 90 "1 minute 30 seconds".
     */
    private static String formatDelay(long seconds) {
        if (seconds == 0) {
            return "No delay";
        }

        long minutes = seconds / 60;
        long rest = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (minutes > 0) {
            text.append(minutes).append(minutes == 1 ? " minute" : " minutes");
        }
        if (rest > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(rest).append(rest == 1 ? " second" : " seconds");
        }
        return text.toString();
    }
}
