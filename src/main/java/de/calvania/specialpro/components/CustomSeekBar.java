/*
 * Seek bar that turns a repeated call setting progress to 0 into a real change.
 */
package de.calvania.specialpro.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class CustomSeekBar extends AppCompatSeekBar {

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setProgress(final int progress) {
        // When the bar is already at 0 and 0 is requested again, progress first goes to 1, so the
        // call below is a change from 1 and not a repeat of the current value.
        if (getProgress() == progress && progress == 0){
            super.setProgress(progress + 1);
        }
        super.setProgress(progress);
    }
}
