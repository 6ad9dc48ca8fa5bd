package com.raltetec.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

import com.raltetec.app.R;

/**
 * Reads compound drawables, including start and end, from the CustomView attributes.
 */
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

            Drawable top, bottom, left, right, start, end;

            // Indexes into the CustomView styleable: 0 bottom, 1 end, 2 left, 3 right, 4 start, 5 top
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                left = a.getDrawable(2);
                right = a.getDrawable(3);
                bottom = a.getDrawable(0);
                top = a.getDrawable(5);
                // Start and end sit at indexes 4 and 1.
                start = a.getDrawable(4);
                end = a.getDrawable(1);
            }
            else
            {
                // -1 means the attribute is absent, and that side gets null.
                int leftId  = a.getResourceId(2, -1);
                int rightId = a.getResourceId(3, -1);
                int bottomId= a.getResourceId(0, -1);
                int topId   = a.getResourceId(5, -1);
                int startId = a.getResourceId(4, -1);
                int endId   = a.getResourceId(1, -1);
                left        =  leftId != -1 ?    AppCompatResources.getDrawable(context, leftId) : null;
                right       =  rightId != -1 ?   AppCompatResources.getDrawable(context, rightId) : null;
                bottom      =  bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
                top         =  topId != -1 ?    AppCompatResources.getDrawable(context, topId) : null;
                start       =  startId != -1 ?   AppCompatResources.getDrawable(context, startId) : null;
                end         =  endId != -1 ?   AppCompatResources.getDrawable(context, endId) : null;
            }

            // Relative drawables need API 17. If either start or end is set, left and right are
            // ignored entirely.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                if(start != null || end != null)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
                else
                    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            }
            else
            {
                // Below API 17, start and end are dropped.
                setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            }

            // Recycled only after every value has been read.
            a.recycle();
        }
    }
}
