/*
 * A button that takes drawableLeft, Right, Top and Bottom from the CustomView styleable in XML and
 * sets them as compound drawables. From Lollipop on, the TypedArray resolves them directly. Below
 * that, each is loaded by resource id through AppCompatResources, which can also load vector
 * drawables on older releases. The setDrawable methods set one side in code.
 */
package com.raltetec.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

import com.raltetec.app.R;

public class CustomButton extends android.support.v7.widget.AppCompatButton
{
    /**
     * This constructor has no attributes, so no drawables are applied.
     */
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

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                left = a.getDrawable(R.styleable.CustomView_drawableLeft);
                right = a.getDrawable(R.styleable.CustomView_drawableRight);
                bottom = a.getDrawable(R.styleable.CustomView_drawableBottom);
                top = a.getDrawable(R.styleable.CustomView_drawableTop);
            }
            else
            {
                // A -1 default marks an attribute left out of the XML, which then becomes a null
                // drawable.
                int leftId  = a.getResourceId(R.styleable.CustomView_drawableLeft, -1);
                int rightId = a.getResourceId(R.styleable.CustomView_drawableRight, -1);
                int bottomId= a.getResourceId(R.styleable.CustomView_drawableBottom, -1);
                int topId   = a.getResourceId(R.styleable.CustomView_drawableTop, -1);
                left        =  leftId != -1 ?    AppCompatResources.getDrawable(context, leftId) : null;
                right       =  rightId != -1 ?   AppCompatResources.getDrawable(context, rightId) : null;
                bottom      =  bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
                top         =  topId != -1 ?    AppCompatResources.getDrawable(context, topId) : null;
            }

            // Argument order is left, top, right, bottom; null sides show nothing.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

            // Releases the TypedArray; it must come after every read from it.
            a.recycle();
        }
    }

    /**
     * Each setDrawable call replaces all four sides, so the other three are cleared.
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
