/*
 * Builds a padded, centred text tag whose rounded background and text colour are rebuilt from its
 * selected state each time that state changes.
 */
package com.raltetec.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;

import com.raltetec.app.R;

/**
 * A hobby shown as a rounded tag in a TagGroup. A tap selects or unselects it, unless it was made
 * unclickable; a selected tag is filled.
 */
public class HobbyTag extends AppCompatTextView {

    public HobbyTag(Context context) {
        super(context);
        int padH = AppUtils.dpToPx(context, 12), padV = AppUtils.dpToPx(context, 6);
        setPadding(padH, padV, padH, padV);
        setGravity(Gravity.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden setSelected so the look follows the new state.
                setSelected(!isSelected());
            }
        });
        // Gives the tag its look at creation, since selection has not changed yet.
        updateLook();
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first so that isSelected() in updateLook reads the new value.
        super.setSelected(selected);
        updateLook();
    }

    private void updateLook() {
        int yellow = ContextCompat.getColor(getContext(), R.color.yellow);
        // A new drawable each time: 16dp corners and a 1dp yellow border, filled yellow with white
        // text when selected, and with a transparent fill (colour 0) and grayText when not.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AppUtils.dpToPx(getContext(), 16));
        background.setStroke(AppUtils.dpToPx(getContext(), 1), yellow);
        background.setColor(isSelected() ? yellow : 0);
        setBackground(background);
        setTextColor(isSelected() ? ContextCompat.getColor(getContext(), android.R.color.white)
                : ContextCompat.getColor(getContext(), R.color.grayText));
    }
}
