/*
 * Wraps a two-page ViewPager with a members button and a companies button plus a TabIndicator. A
 * button tap or a swipe both end up recoloring the buttons and moving the indicator. Page events
 * are relayed to one optional outside listener, which can be set or replaced at any time without
 * touching the pager's own registration.
 */
package com.raltetec.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltetec.app.R;

public class ActorsView extends LinearLayout
{
    private ViewPager pager;
    private Button membersButton;
    private Button companiesButton;
    private TabIndicator tabIndicator;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public ActorsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        inflate(getContext(), R.layout.actors, this);

        pager = (ViewPager) findViewById(R.id.filters_pager);
        membersButton = (Button) findViewById(R.id.filtersMembersBtn);
        companiesButton = (Button) findViewById(R.id.filtersCompaniesBtn);
        tabIndicator = (TabIndicator) findViewById(R.id.tabs_indicator);

        // Tapping sets the pager page directly and also updates the colors and indicator itself,
        // matching what onPageSelected does for swipes.
        membersButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ViewPager reports a changed page to onPageSelected too, so a tap that changes
                // the page runs that coloring a second time with the same result.
                pager.setCurrentItem(0);
                companiesButton.setTextColor(ContextCompat.getColor(v.getContext(), R.color.grayText));
                membersButton.setTextColor(ContextCompat.getColor(v.getContext(), R.color.yellow));
                tabIndicator.setTab(0);
            }
        });

        companiesButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pager.setCurrentItem(1);
                companiesButton.setTextColor(ContextCompat.getColor(v.getContext(), R.color.wip));
                membersButton.setTextColor(ContextCompat.getColor(v.getContext(), R.color.grayText));
                tabIndicator.setTab(1);
            }
        });

        // Registered once at construction; it relays each event to pageChangeListener only when
        // one is set.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                if(pageChangeListener != null)
                    pageChangeListener.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                if(pageChangeListener != null)
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position)
            {
                // Any position other than 0 is treated as the companies tab.
                if(position == 0)
                {
                    companiesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grayText));
                    membersButton.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
                }
                else
                {
                    companiesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.wip));
                    membersButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grayText));
                }
                tabIndicator.setTab(position);
                if(pageChangeListener != null)
                    pageChangeListener.onPageSelected(position);
            }
        });
    }

    public int getCurrentItem()
    {
        return pager.getCurrentItem();
    }

    public void setAdapter(PagerAdapter adapter)
    {
        pager.setAdapter(adapter);
    }

    public void setCurrentItem(int index)
    {
        pager.setCurrentItem(index);
    }

    /**
     * Holds a single listener, so each call replaces the previous one, and null stops the
     * relaying.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        this.pageChangeListener = listener;
    }
}
