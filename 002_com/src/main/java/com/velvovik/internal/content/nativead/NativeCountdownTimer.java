/*
 * Counts down once per second on a native ad dialog, showing the remaining seconds in a text view
 * with a short horizontal pulse on each tick. When the count ends, the text is hidden, the image
 * view is shown and the parent's timer field is cleared.
 */
package com.velvovik.internal.content.nativead;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class NativeCountdownTimer extends CountDownTimer {

    public final TextView tv;
    public final ImageView iv;
    public final NativeAdDialogBase parent;

    public NativeCountdownTimer(TextView tv, ImageView iv, NativeAdDialogBase parent, long millisInFuture) {
        super(millisInFuture, 1000);
        this.tv = tv;
        this.iv = iv;
        this.parent = parent;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, then 1 is added: 4200 ms left gives 4 + 1 = 5.
        int seconds = (int) (millisUntilFinished / 1000) + 1;
        tv.setText(String.valueOf(seconds));
        AnimatorSet set = new AnimatorSet();
        // scaleX goes 1 to 1.5 and back to 1 over 300 ms, well within the 1000 ms tick.
        set.play(ObjectAnimator.ofFloat(tv, "scaleX", 1f, 1.5f, 1f));
        set.setDuration(300);
        set.start();
    }

    @Override
    public void onFinish() {
        tv.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
        // Clearing the parent's field drops its reference to this finished timer.
        parent.countdownTimer = null;
    }
}
