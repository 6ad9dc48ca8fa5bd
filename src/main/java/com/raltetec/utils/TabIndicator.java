/*
 * Draws a coloured bar one tab wide that slides under a row of tabs and can switch colour between
 * even and odd tabs. The tab count, starting tab and colours come from XML. onLayout sizes the bar
 * and jumps it to the selected tab, while setTab slides it over 300 ms.
 */
package com.raltetec.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raltetec.app.R;

public class TabIndicator extends RelativeLayout {
    /**
     * Read from attributes. The starting tab must be below the count, or the constructor throws.
     */
    private int nbTabs = 2;
    private int selectedTab = 0;

    private int oddColor;
    private int evenColor;
    private LinearLayout indicator;

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(attrs);
    }

    private void init() {
        indicator = new LinearLayout(getContext());
        indicator.setBackgroundResource(R.color.colorPrimary);
        oddColor = evenColor = getContext().getResources().getColor(R.color.colorPrimary);
        addView(indicator);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TabIndicator);
        try {
            nbTabs = array.getInt(R.styleable.TabIndicator_tabCount, 2);
            selectedTab = array.getInt(R.styleable.TabIndicator_tabSelected, 0);

            evenColor = array.getColor(R.styleable.TabIndicator_colorEven, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            oddColor = array.getColor(R.styleable.TabIndicator_colorOdd, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            indicator.setBackgroundColor(evenColor);

            if (selectedTab >= nbTabs) throw new IndexOutOfBoundsException("L'onglet selectionné n'existe pas");
        } finally {
            array.recycle();
        }
    }

    public void animateToTab(int tab, int duration) {
        if (selectedTab == tab)
            return;
        // Offsets are multiples of the bar's own width, which is one tab, so going from tab 0 to
        // tab 2 shifts the bar two tab widths. fillAfter keeps it in place afterwards.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, selectedTab,
                Animation.RELATIVE_TO_SELF, tab,
                0, 0, 0, 0);
        animation.setDuration(duration);
        animation.setFillAfter(true);

        indicator.startAnimation(animation);

        // The colour changes only when the two colours differ. Odd tabs get oddColor and even tabs
        // evenColor, animated over the same duration or set at once when the duration is zero.
        if (evenColor != oddColor) {
            if(duration > 0) {
                ValueAnimator colorAnim;
                if (tab % 2 == 1) {
                    colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), evenColor, oddColor);
                } else {
                    colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), oddColor, evenColor);
                }
                colorAnim.setDuration(duration);
                colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        indicator.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnim.start();
            }
            else {
                indicator.setBackgroundColor((tab % 2 == 1) ? oddColor : evenColor);
            }
        }

        selectedTab = tab;
    }

    public int getTabSelected() {
        return selectedTab;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bar is sized here by hand, because its width depends on the view width.
        if (changed) setNbTabs(nbTabs);
    }

    public void setNbTabs(int nb) {
        // A count below 1 becomes 0, which skips sizing and avoids dividing by zero. Example: 300
        // px wide with 3 tabs gives a 100 px bar.
        if (nb < 1) nbTabs = 0;
        else nbTabs = nb;

        if (getWidth() > 0 && nbTabs > 0) {
            int w = getWidth() / nbTabs;
            indicator.layout(0, 0, w, getHeight());
        }
        // Setting selectedTab to 0 keeps animateToTab from returning early. It then replays the
        // move from tab 0 with no duration, so the bar lands at once on the tab it was on.
        int tmp = selectedTab;
        selectedTab = 0;
        indicator.clearAnimation();
        animateToTab(tmp, 0);
    }

    public void setTab(int tab) {
        animateToTab(tab, 300);
    }

}
