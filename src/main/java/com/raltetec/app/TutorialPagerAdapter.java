/*
 * Supplies a fixed three-page tutorial to a ViewPager, inflating one layout per position.
 */
package com.raltetec.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialPagerAdapter extends PagerAdapter {

    private Context context;

    public TutorialPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Position 0, and any position other than 1 or 2, gets the first layout. getCount limits
        // positions to 0 to 2.
        int layoutId = R.layout.tuto_1;
        switch (position) {
            case 1:
                layoutId = R.layout.tuto_2;
                break;
            case 2:
                layoutId = R.layout.tuto_3;
                break;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, collection, false);
        // The inflated view is added here and also returned as the page key. isViewFromObject
        // compares keys by identity, and destroyItem removes that same view.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
