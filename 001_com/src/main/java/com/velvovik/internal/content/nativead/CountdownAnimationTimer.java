/*
 * Counts down once per second on a native ad view, showing the remaining whole seconds with a
 * short horizontal pulse, then hides the countdown, shows the image view and clears the owner's
 * timer reference.
 */
package com.velvovik.internal.content.nativead;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class CountdownAnimationTimer extends CountDownTimer {

    public final TextView countdownText;
    public final ImageView imageView;
    public final NativeAdHolder owner;

    public CountdownAnimationTimer(TextView countdownText, ImageView imageView, NativeAdHolder owner, long millisInFuture) {
        super(millisInFuture, 1000);
        this.countdownText = countdownText;
        this.imageView = imageView;
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Adds one so the shown value rounds up: 2400 ms left shows 3, 400 ms shows 1, so 0 is
        // never displayed.
        int seconds = (int) (millisUntilFinished / 1000) + 1;
        countdownText.setText(String.valueOf(seconds));
        AnimatorSet smallToLarge = new AnimatorSet();
        // The scale goes from 1 to 1.5 and back within 300 ms, shorter than the 1000 ms tick, so
        // each pulse ends before the next.
        smallToLarge.play(ObjectAnimator.ofFloat(countdownText, "scaleX", 1f, 1.5f, 1f));
        smallToLarge.setDuration(300).start();
    }

    @Override
    public void onFinish() {
        countdownText.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        owner.countdownTimer = null;
    }
}
