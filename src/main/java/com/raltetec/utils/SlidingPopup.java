package com.raltetec.utils;

import android.view.View;

/**
 * A popup whose content slides up from the bottom over its backdrop view, and slides back down
 * when closed. Hiding the backdrop view directly also counts as closed.
 */
public class SlidingPopup {
    private static final long DURATION = 250;

    private final View popupView;
    private final View contentView;
    private boolean opened = false;

    public SlidingPopup(View popupView, View contentView) {
        this.popupView = popupView;
        this.contentView = contentView;
    }

    public boolean isOpen() {
        return opened && popupView.getVisibility() == View.VISIBLE;
    }

    public void open() {
        opened = true;
        popupView.setVisibility(View.VISIBLE);
        contentView.animate().cancel();
        // starts below the screen bottom, whatever the content's measured height
        contentView.setTranslationY(popupView.getResources().getDisplayMetrics().heightPixels);
        contentView.animate().translationY(0).setDuration(DURATION).start();
    }

    public void close() {
        opened = false;
        contentView.animate().cancel();
        contentView.animate()
                .translationY(popupView.getResources().getDisplayMetrics().heightPixels)
                .setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        popupView.setVisibility(View.GONE);
                    }
                }).start();
    }
}
