package com.raltetec.utils;

import android.view.View;

/**
 * Popup animations.
 */
public final class Animations {
    private static final long DURATION = 200;

    /**
     * Brings a popup out on screen: its backdrop fades in from transparency while the content
     * grows from slightly smaller to full size.
     */
    public static void fadeIn(View backdrop, View content) {
        backdrop.animate().cancel();
        content.animate().cancel();
        backdrop.setAlpha(0f);
        backdrop.setVisibility(View.VISIBLE);
        backdrop.animate().alpha(1f).setDuration(DURATION).start();
        content.setScaleX(0.9f);
        content.setScaleY(0.9f);
        content.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }

    /**
     * Takes a popup off screen: its backdrop fades out to transparency, then it is gone.
     */
    public static void fadeOut(final View backdrop, View content) {
        backdrop.animate().cancel();
        content.animate().cancel();
        backdrop.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                backdrop.setVisibility(View.GONE);
            }
        }).start();
    }
}
