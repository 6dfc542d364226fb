// Stand-in for the RangeBar library's com.appyvet.rangebar.RangeBar, used as a single-pin seek bar: a horizontal
// scale from android:min to android:max in steps of android:stepSize (from the layout; 0, 100 and 1 when absent)
// with one pin, set by setSeekPinByValue or by dragging. Each change calls the OnRangeBarChangeListener with the
// pin's index and its value as a string (a whole number when the value is one).
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue,
                                   String rightPinValue);
    }

    private final float mTickStart;
    private final float mTickEnd;
    private final float mTickInterval;
    private final float mDensity;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPinIndex;
    private OnRangeBarChangeListener mListener;

    /**
     * Reads the platform's min, max and stepSize attributes, whereas the library reads its own
     * tickStart, tickEnd and tickInterval attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] scale = {android.R.attr.min, android.R.attr.max, android.R.attr.stepSize};
        Arrays.sort(scale);
        TypedArray a = context.obtainStyledAttributes(attrs, scale);
        mTickStart = a.getFloat(Arrays.binarySearch(scale, android.R.attr.min), 0);
        mTickEnd = a.getFloat(Arrays.binarySearch(scale, android.R.attr.max), 100);
        mTickInterval = a.getFloat(Arrays.binarySearch(scale, android.R.attr.stepSize), 1);
        a.recycle();
        mDensity = getResources().getDisplayMetrics().density;
        mTrackPaint.setColor(Color.GRAY);
        mTrackPaint.setStrokeWidth(2 * mDensity);
        mPinPaint.setColor(Color.rgb(0x0C, 0xAE, 0x8A));
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    // Moves the pin to the tick nearest the value (kept within the scale) and reports it.
    public void setSeekPinByValue(float value) {
        setPinIndex(Math.round((value - mTickStart) / mTickInterval));
    }

    private int lastIndex() {
        return (int) ((mTickEnd - mTickStart) / mTickInterval);
    }

    private String valueAt(int index) {
        float value = mTickStart + index * mTickInterval;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private void setPinIndex(int index) {
        mPinIndex = Math.max(0, Math.min(lastIndex(), index));
        invalidate();
        if (mListener != null) {
            // The left pin is always reported at index 0 with the scale's start value, since this
            // stub has one pin; the library's range mode moves a separate left pin.
            mListener.onRangeChangeListener(this, 0, mPinIndex, valueAt(0), valueAt(mPinIndex));
        }
    }

    private float left() {
        return getPaddingLeft() + 12 * mDensity;
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - 12 * mDensity - left());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(left(), y, left() + trackWidth(), y, mTrackPaint);
        int last = lastIndex();
        float x = left() + (last > 0 ? trackWidth() * mPinIndex / last : 0);
        canvas.drawCircle(x, y, 10 * mDensity, mPinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            int index = Math.round((event.getX() - left()) / trackWidth() * lastIndex());
            if (Math.max(0, Math.min(lastIndex(), index)) != mPinIndex) {
                setPinIndex(index);
            }
        }
        return true;
    }
}
