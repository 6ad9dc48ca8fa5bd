/*
 * An edit text that takes left, right, top, bottom, start and end drawables from the CustomView
 * styleable, loaded the same way per API level as in CustomButton. Start and end need the
 * relative-drawable call available from Jelly Bean MR1. When either one is given, that call is
 * used and left and right are dropped.
 */
package com.raltetec.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

import com.raltetec.app.R;

public class CustomEditText extends android.support.v7.widget.AppCompatEditText
{
    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    void applyAttributes(Context context, AttributeSet attrs)
    {
        if(attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomView);

            // start and end apply to the leading and trailing sides, which swap in right-to-left
            // layouts.
            Drawable top, bottom, left, right, start, end;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                left = a.getDrawable(R.styleable.CustomView_drawableLeft);
                right = a.getDrawable(R.styleable.CustomView_drawableRight);
                bottom = a.getDrawable(R.styleable.CustomView_drawableBottom);
                top = a.getDrawable(R.styleable.CustomView_drawableTop);
                start = a.getDrawable(R.styleable.CustomView_drawableStart);
                end = a.getDrawable(R.styleable.CustomView_drawableEnd);
            }
            else
            {
                int leftId  = a.getResourceId(R.styleable.CustomView_drawableLeft, -1);
                int rightId = a.getResourceId(R.styleable.CustomView_drawableRight, -1);
                int bottomId= a.getResourceId(R.styleable.CustomView_drawableBottom, -1);
                int topId   = a.getResourceId(R.styleable.CustomView_drawableTop, -1);
                // -1 stands for an attribute not given, which leaves that side null.
                int startId = a.getResourceId(R.styleable.CustomView_drawableStart, -1);
                int endId   = a.getResourceId(R.styleable.CustomView_drawableEnd, -1);
                left        =  leftId != -1 ?    AppCompatResources.getDrawable(context, leftId) : null;
                right       =  rightId != -1 ?   AppCompatResources.getDrawable(context, rightId) : null;
                bottom      =  bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
                top         =  topId != -1 ?    AppCompatResources.getDrawable(context, topId) : null;
                start       =  startId != -1 ?   AppCompatResources.getDrawable(context, startId) : null;
                end         =  endId != -1 ?   AppCompatResources.getDrawable(context, endId) : null;
            }

            // Example: with both drawableStart and drawableLeft set, only the start drawable is
            // shown; with neither start nor end set, left and right are used. Below API 17, start
            // and end are ignored.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                if(start != null || end != null)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
                else
                    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            }
            else
            {
                setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            }

            // Releases the TypedArray after all reads.
            a.recycle();
        }
    }
}
