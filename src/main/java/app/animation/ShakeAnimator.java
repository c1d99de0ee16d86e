/*
 * Shakes a view sideways: it slides between -shakeValue and +shakeValue pixels, reversing
 * direction on each of 5 repeats, with each pass lasting duration milliseconds.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public interface ShakeAnimator {
    static void shake (View view, int duration, int shakeValue) {
        Animation shake = new TranslateAnimation(-shakeValue, shakeValue, 0, 0);
        shake.setDuration(duration);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(5);
        view.startAnimation(shake);
    }
}
