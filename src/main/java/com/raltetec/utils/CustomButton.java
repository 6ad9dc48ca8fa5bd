package com.raltetec.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

import com.raltetec.app.R;

/**
 * Reads compound drawables from the CustomView attributes.
 */
public class CustomButton extends android.support.v7.widget.AppCompatButton
{
    public CustomButton(Context context)
    {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    void applyAttributes(Context context, AttributeSet attrs)
    {
        if(attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomView);

            Drawable top, bottom, left, right;

            // Indexes into the CustomView styleable: 0 bottom, 2 left, 3 right, 5 top
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // From Lollipop the TypedArray resolves drawables itself. Below it, ids are
                // resolved through AppCompatResources, which can load vector drawables there.
                left = a.getDrawable(2);
                right = a.getDrawable(3);
                bottom = a.getDrawable(0);
                top = a.getDrawable(5);
            }
            else
            {
                // -1 means the attribute is absent, and that side gets null.
                int leftId  = a.getResourceId(2, -1);
                int rightId = a.getResourceId(3, -1);
                int bottomId= a.getResourceId(0, -1);
                int topId   = a.getResourceId(5, -1);
                left        =  leftId != -1 ?    AppCompatResources.getDrawable(context, leftId) : null;
                right       =  rightId != -1 ?   AppCompatResources.getDrawable(context, rightId) : null;
                bottom      =  bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
                top         =  topId != -1 ?    AppCompatResources.getDrawable(context, topId) : null;
            }

            // Argument order is left, top, right, bottom.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

            // Recycled only after every value has been read.
            a.recycle();
        }
    }

    /**
     * Each setter replaces all four drawables, clearing the other sides.
     */
    public void setDrawableLeft(int resId)
    {
        setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), resId), null, null, null);
    }

    public void setDrawableRight(int resId)
    {
        setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getContext(), resId), null);
    }

    public void setDrawableTop(int resId)
    {
        setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(getContext(), resId), null, null);
    }
}
