/*
 * Builds one blinking alpha animation on first use and hands that same instance to every caller.
 * Alpha goes from 0 to 0.5 over 400 ms, then reverses endlessly, so one full blink takes 800 ms.
 */
package de.calvania.specialpro.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class Animator {

    private static AlphaAnimation blinkingAnimation;

    private Animator() {
    }

    public static Animation getBlinkingAnimation() {
        if (blinkingAnimation == null) {
            blinkingAnimation = new AlphaAnimation(0.0f, 0.5f);
            blinkingAnimation.setDuration(400);
            blinkingAnimation.setRepeatMode(Animation.REVERSE);
            blinkingAnimation.setRepeatCount(Animation.INFINITE);
        }
        return blinkingAnimation;
    }
}
