/*
 * Draws a full-screen dimmed overlay around a content card with a title, a message, an optional
 * custom view and positive and negative buttons, all found in R.layout.popup after it is inflated.
 * A backdrop tap or the close button calls dismiss, which hides the popup at once, and also calls
 * the listener set by setOnDismiss. hide instead fades it out through Animations. Callers fill the
 * popup with the setters, where each setView variant replaces what the wrapper held, then open it
 * with show.
 */
package com.raltetec.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltetec.app.R;

public class Popup extends FrameLayout {
    private View content;
    private TextView title;
    protected TextView message;
    private FrameLayout viewWrapper;
    private View btns;
    private CustomButton positiveBtn;
    private Button negativeBtn;
    /**
     * Called on backdrop taps and close-button clicks; may be null.
     */
    private OnClickListener dismissListener;

    public Popup(Context context) {
        super(context);
        init(context, null);
    }

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.popup, this);
        setBackgroundResource(R.color.black_transparent);
        // A backdrop tap hides the popup first and then calls the dismiss listener, while the
        // close button calls the listener first. Returning true consumes the whole gesture, which
        // acts once, when the finger is lifted.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move events are swallowed, so only lifting the finger closes the popup.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onClick(v);
                }
                v.performClick();
                return true;
            }
        });

        // These lookups only work once the inflate above has run.
        content = findViewById(R.id.popup_content);
        title = findViewById(R.id.popup_title);
        message = findViewById(R.id.popup_txt);
        viewWrapper =  findViewById(R.id.popup_view_wrapper);
        btns = findViewById(R.id.popup_btns);
        positiveBtn =  findViewById(R.id.popup_positive_btn);
        negativeBtn =  findViewById(R.id.popup_negative_btn);

        // Les events touch qui suivent servent à empêcher le popup de se fermer au contact
        // de son contenu. Si l'arrière plan n'intercepte pas les touch events, il n'aura pas l'effet
        // désiré alors on ne fait simplement pas suivre les events jusqu'à cet endroit
        content.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.popup_close_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissListener != null) {
                    dismissListener.onClick(v);
                }
                dismiss();
            }
        });

        // The message line is hidden when it ends up empty.
        if(attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Popup);
            // Title and button text are set as read, so a missing attribute leaves them empty.
            title.setText(array.getString(R.styleable.Popup_titleText));
            CharSequence text = array.getText(R.styleable.Popup_msgText);
            if(text != null)
                message.setText(text);
            positiveBtn.setText(array.getString(R.styleable.Popup_btnText));
            if (message.getText().toString().isEmpty()) {
                message.setVisibility(View.GONE);
            }
            array.recycle();
        }
    }

    public void hide() {
        Animations.fadeOut(this, content);
    }

    public void show(Activity activity) {
        // Fades in the overlay and the card, and hides the keyboard. If the activity had a focused
        // view, the popup takes focus in its place.
        Animations.fadeIn(this, content);
        AppUtils.hideKeyboard(activity);
        if(activity.getCurrentFocus() != null) {
            requestFocus();
        }
    }

    /**
     * Hides the popup at once with no animation, unlike hide.
     */
    public void dismiss() {
        setVisibility(View.GONE);
    }

    public void showNegativeBtn() {
        negativeBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the custom view placed by setView, or null when the wrapper is empty.
     */
    public View getView() {
        if(viewWrapper.getChildCount() == 0)
            return null;

        return viewWrapper.getChildAt(0);
    }

    public FrameLayout getViewWrapper() {
        return viewWrapper;
    }

    public void setBtnsVisibility(int visibility) {
        btns.setVisibility(visibility);
    }

    public void setEnabledPositiveBtn(boolean enabled) {
        positiveBtn.setEnabled(enabled);
    }

    public void setOnDismiss(OnClickListener listener) {
        dismissListener = listener;
    }

    public void setOnNegative(OnClickListener listener) {
        negativeBtn.setOnClickListener(listener);
    }

    public void setOnPositive(OnClickListener listener) {
        positiveBtn.setOnClickListener(listener);
    }

    public void setPositiveBtnBackground(@DrawableRes int resid) {
        positiveBtn.setBackgroundResource(resid);
    }

    public void setPositiveBtnIcon(@DrawableRes int resid) {
        positiveBtn.setDrawableLeft(resid);
    }

    public void setPositiveBtnText(@StringRes int resid) {
        positiveBtn.setText(resid);
    }

    public void setPositiveBtnVisibility(int visibility) {
        positiveBtn.setVisibility(visibility);
    }

    /**
     * Visibility follows the resolved string, so an empty resource hides the message line.
     */
    public void setText(int text) {
        message.setText(text);
        message.setVisibility(message.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setText(CharSequence text) {
        message.setText(text);
        // An empty text hides the message line; any other text shows it.
        message.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setTextImage(@DrawableRes int resid) {
        // Places the drawable below the message text.
        message.setCompoundDrawablesWithIntrinsicBounds(0,0,0,resid);
    }

    public void setTitle(@StringRes int res) {
        title.setText(res);
    }

    public void setView(@LayoutRes int res) {
        // Loading a layout also hides the negative button, so showNegativeBtn has to be called
        // after this, not before.
        negativeBtn.setVisibility(View.GONE);
        viewWrapper.removeAllViews();

        // A zero resource leaves the area empty and hides it.
        if(res == 0) {
            viewWrapper.setVisibility(View.GONE);
            return;
        }

        viewWrapper.setVisibility(View.VISIBLE);
        // Inflated with no parent, so the root of the layout gets the wrapper's default layout
        // params when it is added.
        View v = inflate(getContext(), res, null);
        viewWrapper.addView(v);
    }

    public void setView(View view) {
        // Unlike the layout variant, this leaves the negative button as it is; null hides the
        // area.
        viewWrapper.removeAllViews();

        if(view != null) {
            viewWrapper.setVisibility(View.VISIBLE);
            viewWrapper.addView(view);
        }
        else {
            viewWrapper.setVisibility(View.GONE);
        }
    }
}
