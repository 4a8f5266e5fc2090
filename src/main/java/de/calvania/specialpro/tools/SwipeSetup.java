/*
 * Wires the reveal and hide buttons inside a view so that each toggles the SwipeRevealLayout found
 * by id, with animation.
 */
package de.calvania.specialpro.tools;

import android.view.View;
import android.widget.ImageView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import de.calvania.specialpro.R;

public class SwipeSetup {

    public static void setup(View rootView){

        final SwipeRevealLayout swipeLayout =  rootView.findViewById(R.id.swipeContainer);
        final ImageView revealButton = rootView.findViewById(R.id.revealButton);
        final ImageView hideButton = rootView.findViewById(R.id.hideButton);

        // Missing views are skipped: without the layout nothing is wired, and a missing button
        // gets no listener.
        if(swipeLayout != null) {
            if (revealButton != null) {
                // Closes if open, otherwise opens; true animates the move.
                revealButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (swipeLayout.isOpened()) {
                            swipeLayout.close(true);
                        } else {
                            swipeLayout.open(true);
                        }
                    }
                });
            }
            if (hideButton != null) {
                // Same toggle as revealButton, so either button opens or closes the layout
                // depending on its state.
                hideButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (swipeLayout.isOpened()) {
                            swipeLayout.close(true);
                        } else {
                            swipeLayout.open(true);
                        }
                    }
                });
            }
        }
    }
}
