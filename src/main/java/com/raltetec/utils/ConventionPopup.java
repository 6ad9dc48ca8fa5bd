/*
 * Builds a Popup showing an image, a terms message and an accept button. Tapping the message opens
 * the link held in the cgu_link string. Tapping the button sends a ConfirmConventionRequest, with
 * the listener from setOnConventionChecked attached when one was given.
 */
package com.raltetec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.raltetec.api.ConfirmConventionRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.R;

public class ConventionPopup extends Popup
{
    private WebserviceTask.ResultListener conventionListener;

    public ConventionPopup(Context context)
    {
        super(context);
        initViews();
    }

    public ConventionPopup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        ImageView image = new ImageView(getContext());
        image.setImageResource(R.drawable.wo_shadow);
        setView(image);

        setText(R.string.signup_profile_confirm_txt);
        setPositiveBtnText(R.string.read_and_accepted);

        // message is inherited from Popup.
        message.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.openLink(v.getContext(), v.getContext().getString(R.string.cgu_link));
            }
        });

        // Each tap creates and runs a new request; if no listener was set, none is attached to it.
        setOnPositive(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConfirmConventionRequest r = new ConfirmConventionRequest(v.getContext());
                if(conventionListener != null)
                    r.setResultListener(conventionListener);
                r.execute();
            }
        });
    }

    /**
     * Sets the listener handed to the convention confirmation request.
     */
    public void setOnConventionChecked(WebserviceTask.ResultListener listener)
    {
        this.conventionListener = listener;
    }
}
