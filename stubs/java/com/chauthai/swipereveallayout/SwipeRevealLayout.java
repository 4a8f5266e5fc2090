// Stand-in for chauthai SwipeRevealLayout (not served by any registry here): a FrameLayout with
// two children; closed shows the first (main row), open shows the second (actions). No swiping.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    private boolean opened = false;

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showState();
    }

    /**
     * Switches at once; the animation flag is ignored.
     */
    public void open(boolean animation) {
        opened = true;
        showState();
    }

    public void close(boolean animation) {
        opened = false;
        showState();
    }

    public boolean isOpened() {
        return opened;
    }

    private void showState() {
        if (getChildCount() < 2) {
            return;
        }
        // Hides a child with GONE, whereas the library lays out both and slides the main view over
        // the other.
        getChildAt(0).setVisibility(opened ? View.GONE : View.VISIBLE);
        getChildAt(1).setVisibility(opened ? View.VISIBLE : View.GONE);
    }
}
