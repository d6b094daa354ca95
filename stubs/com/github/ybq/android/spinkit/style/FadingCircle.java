// Stand-in for SpinKit's FadingCircle: a circle in the set colour, fading while it runs.
package com.github.ybq.android.spinkit.style;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;

public class FadingCircle extends AnimationDrawable {
    public void setColor(int color) {
        for (int i = 0; i < 10; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            circle.setAlpha(255 - 25 * i);
            addFrame(circle, 100);
        }
    }
}
