/*
 * Draws the list as rows centred on a scroll offset, where row i sits at i times the item height.
 * Touches move the offset, and on release an OverScroller flings or settles it onto a row
 * boundary. The stepScroll frames replay that animation, and the selection is committed when it
 * ends. setScrollOffset derives the centre row from the offset and reports scroll and row changes
 * while the wheel moves. notifySelected reports only the settled or programmatic selection.
 */
package com.evvirio.neckmassager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.evvirio.neckmassager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker: the selected item sits in the middle with its neighbours above and below.
 * It scrolls by drag and fling, snaps to an item and then notifies.
 */
public class WheelView<T> extends View {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SCROLLING = 2;
    /**
     * This many rows fit in the measured height. onDraw paints one extra row above and below for
     * rows that are only partly visible.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller mScroller;
    private final int mMinFling;
    private final int mMaxFling;
    private List<T> mData = new ArrayList<>();
    private int mTextColor = 0xff888888;
    private int mSelectedTextColor = 0xff000000;
    /**
     * The height of one row in pixels. setTextSize sets it to twice the text size and never lower
     * than 1, so the divisions by it never divide by zero.
     */
    private int mItemHeight;
    /**
     * Pixels scrolled from row 0. An offset of position times mItemHeight puts that row in the
     * middle.
     */
    private int mScrollOffsetY;
    /**
     * The committed selection. It can differ from mCenterPosition while the wheel is moving.
     */
    private int mSelectedPosition;
    /**
     * The row currently nearest the middle. It is updated on every offset change and painted in
     * the selected colour.
     */
    private int mCenterPosition;
    private int mScrollState = SCROLL_STATE_IDLE;
    private float mLastY;
    private VelocityTracker mVelocityTracker;
    private OnItemSelectedListener<T> mOnItemSelectedListener;
    private OnWheelChangedListener mOnWheelChangedListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFling = configuration.getScaledMinimumFlingVelocity();
        mMaxFling = configuration.getScaledMaximumFlingVelocity();
        mPaint.setTextAlign(Paint.Align.CENTER);
        TypedArray theme = context.obtainStyledAttributes(new int[] {R.attr.controlTextColor});
        mSelectedTextColor = theme.getColor(0, mSelectedTextColor);
        theme.recycle();
        setTextSize(18, true);
    }

    public void setData(List<T> data) {
        mData = data;
        // Clamps the old selection into the new list without notifying. For an empty list the
        // clamped position is 0, which the bounds check then rejects, so nothing changes.
        setSelectedItemPosition(Math.min(mSelectedPosition, Math.max(data.size() - 1, 0)), false, false);
        requestLayout();
    }

    public void setTextSize(float size, boolean isSp) {
        mPaint.setTextSize(TypedValue.applyDimension(isSp ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX,
                size, getResources().getDisplayMetrics()));
        // A row is twice the text height, so an 18sp text gives rows of 36sp.
        mItemHeight = Math.max((int) (mPaint.getTextSize() * 2), 1);
        // Keeps the selected row centred after the row height changes.
        mScrollOffsetY = mSelectedPosition * mItemHeight;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        mSelectedTextColor = color;
        invalidate();
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public void setSelectedItemPosition(int position) {
        setSelectedItemPosition(position, false, true);
    }

    /**
     * Selects position at once; smooth only animates the wheel there. notify false mirrors a value
     * without telling the item-selected listener.
     */
    public void setSelectedItemPosition(int position, boolean smooth, boolean notify) {
        // Positions outside the data are ignored silently, and so is every position when the list
        // is empty.
        if (position < 0 || position >= mData.size()) return;
        // Stops any fling or settle in progress so it cannot overwrite the new position.
        mScroller.forceFinished(true);
        mSelectedPosition = position;
        if (smooth) {
            // Animates from the current offset to the target row. stepScroll notifies again at the
            // end only when the state is SCROLLING, and this path does not set that state.
            mScroller.startScroll(0, mScrollOffsetY, 0, position * mItemHeight - mScrollOffsetY);
            postOnAnimation(this::stepScroll);
        } else {
            setScrollOffset(position * mItemHeight);
        }
        if (notify) notifySelected();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        mOnWheelChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (T item : mData) width = Math.max(width, mPaint.measureText(String.valueOf(item)));
        // The widest item's text, plus padding, plus one row height of margin, gives the width.
        // Five rows plus padding give the height.
        setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight() + mItemHeight, widthMeasureSpec),
                resolveSize(mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        // Moves the baseline so the glyphs are vertically centred on each row's centre line.
        float textOffset = -(mPaint.descent() + mPaint.ascent()) / 2;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = mCenterPosition - half; i <= mCenterPosition + half; i++) {
            if (i < 0 || i >= mData.size()) continue;
            mPaint.setColor(i == mCenterPosition ? mSelectedTextColor : mTextColor);
            // With rows 100 px high, an offset of 250 and i = 2, the row centre is 50 px above the
            // view centre, halfway into its scroll.
            float y = centerY + i * mItemHeight - mScrollOffsetY + textOffset;
            canvas.drawText(String.valueOf(mData.get(i)), getWidth() / 2f, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mData.isEmpty()) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                mScroller.forceFinished(true);
                mLastY = event.getY();
                setScrollState(SCROLL_STATE_DRAGGING);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging the finger up increases the offset and brings later items to the
                // middle. clamp keeps the offset between the first and last row.
                setScrollOffset(clamp(mScrollOffsetY + (int) (mLastY - event.getY())));
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                int velocity = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(velocity) > mMinFling) {
                    // The velocity is negated because an upward finger motion reports negative
                    // velocity but must increase the offset. The fling is bounded to the list's
                    // extent.
                    mScroller.fling(0, mScrollOffsetY, 0, -velocity, 0, 0, 0, maxOffset());
                    // Moves the fling's end onto a row boundary, so it always stops on an item.
                    mScroller.setFinalY(snap(mScroller.getFinalY()));
                } else {
                    // A slow release settles onto the nearest row. For example, with 100 px rows,
                    // 260 settles to 300 and 240 to 200.
                    mScroller.startScroll(0, mScrollOffsetY, 0, snap(mScrollOffsetY) - mScrollOffsetY);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // Marks this scroll as coming from a touch, which lets stepScroll commit and
                // announce the row it ends on.
                setScrollState(SCROLL_STATE_SCROLLING);
                postOnAnimation(this::stepScroll);
                break;
        }
        return true;
    }

    private void stepScroll() {
        boolean running = mScroller.computeScrollOffset();
        setScrollOffset(mScroller.getCurrY());
        // Keeps posting frames while the scroller still moves. After the last frame the offset is
        // exactly on the target row.
        if (running && !mScroller.isFinished()) {
            postOnAnimation(this::stepScroll);
        } else if (mScrollState == SCROLL_STATE_SCROLLING) {
            // Commits whichever row ended up in the middle as the selection.
            mSelectedPosition = mCenterPosition;
            setScrollState(SCROLL_STATE_IDLE);
            notifySelected();
        }
    }

    private void setScrollOffset(int offset) {
        mScrollOffsetY = offset;
        // Rounds to the nearest row and clamps to the list. With 100 px rows, 149 gives row 1 and
        // 150 gives row 2. An empty list yields 0.
        int center = Math.max(0, Math.min(Math.round(offset / (float) mItemHeight), mData.size() - 1));
        if (mOnWheelChangedListener != null) {
            mOnWheelChangedListener.onWheelScroll(offset);
            // Fires before mCenterPosition is updated, so the listener receives both the old row
            // and the new row.
            if (center != mCenterPosition) mOnWheelChangedListener.onWheelItemChanged(mCenterPosition, center);
        }
        mCenterPosition = center;
        invalidate();
    }

    private void setScrollState(int state) {
        mScrollState = state;
        if (mOnWheelChangedListener != null) mOnWheelChangedListener.onWheelScrollStateChanged(state);
    }

    private void notifySelected() {
        if (mOnWheelChangedListener != null) mOnWheelChangedListener.onWheelSelected(mSelectedPosition);
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(this, mData.get(mSelectedPosition), mSelectedPosition);
        }
    }

    private int maxOffset() {
        // The offset that centres the last row. It is 0 for an empty or single-item list.
        return Math.max(mData.size() - 1, 0) * mItemHeight;
    }

    private int clamp(int offset) {
        return Math.max(0, Math.min(offset, maxOffset()));
    }

    private int snap(int offset) {
        // Rounds to the nearest row boundary, then clamps. With 100 px rows, 260 rounds to row 3
        // and becomes 300.
        return clamp(Math.round(offset / (float) mItemHeight) * mItemHeight);
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    public interface OnWheelChangedListener {
        void onWheelScroll(int scrollOffsetY);

        void onWheelItemChanged(int oldPosition, int newPosition);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }
}
