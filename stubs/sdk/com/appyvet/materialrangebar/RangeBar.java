// Stand-in for com.appyvet material-rangebar's RangeBar: that library is not served in a support-library build.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-thumb range bar over the ticks tickStart, tickStart + tickInterval, ... tickEnd. From XML
 * it reads the attributes mrb_tickStart, mrb_tickEnd and mrb_tickInterval (declared in the app's
 * resources; defaults 0, 5 and 1). Dragging a thumb moves it to the nearest tick, never past the
 * other thumb.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0, tickEnd = 5, tickInterval = 1;
    private int leftIndex, rightIndex;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            tickStart = readFloat(attrs, "mrb_tickStart", tickStart);
            tickEnd = readFloat(attrs, "mrb_tickEnd", tickEnd);
            tickInterval = readFloat(attrs, "mrb_tickInterval", tickInterval);
        }
        rightIndex = getTickCount() - 1;
    }

    private float readFloat(AttributeSet attrs, String name, float defValue) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        if (id == 0) return defValue;
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{id});
        float value = a.getFloat(0, defValue);
        a.recycle();
        return value;
    }

    private int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    private String getPinValue(int index) {
        float value = tickStart + index * tickInterval;
        return value == (long) value ? Long.toString((long) value) : Float.toString(value);
    }

    public String getLeftPinValue() {
        return getPinValue(leftIndex);
    }

    public String getRightPinValue() {
        return getPinValue(rightIndex);
    }

    /**
     * Puts the thumbs on the ticks of these values; values off the bar or in the wrong order are
     * refused.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = Math.round((leftPinValue - tickStart) / tickInterval);
        int right = Math.round((rightPinValue - tickStart) / tickInterval);
        if (left < 0 || right >= getTickCount() || left > right)
            throw new IllegalArgumentException("Pin values " + leftPinValue + ", " + rightPinValue
                    + " are outside the bar " + tickStart + ".." + tickEnd);
        setIndices(left, right);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private void setIndices(int left, int right) {
        if (left == leftIndex && right == rightIndex) return;
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null)
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
    }

    private float tickX(int index) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        int last = getTickCount() - 1;
        return getPaddingLeft() + thumbRadius + (last == 0 ? 0 : width * index / last);
    }

    private int nearestTick(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        int last = getTickCount() - 1;
        if (width <= 0) return 0;
        int index = Math.round((x - getPaddingLeft() - thumbRadius) / width * last);
        return Math.max(0, Math.min(last, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Only the grey bar, the dark selected span and two plain circles are drawn here, whereas the
     * library's RangeBar also draws a pin with the thumb's value text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(tickX(0), y, tickX(getTickCount() - 1), y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, paint);
        canvas.drawCircle(tickX(leftIndex), y, thumbRadius, paint);
        canvas.drawCircle(tickX(rightIndex), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int tick = nearestTick(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the thumb nearer the touch is dragged; when both sit on one tick, a touch left of it takes the left one
                draggingLeft = Math.abs(event.getX() - tickX(leftIndex)) < Math.abs(event.getX() - tickX(rightIndex))
                        || (leftIndex == rightIndex && tick < leftIndex);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched point is where the thumb goes
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft)
                    setIndices(Math.min(tick, rightIndex), rightIndex);
                else
                    setIndices(leftIndex, Math.max(tick, leftIndex));
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }
}
