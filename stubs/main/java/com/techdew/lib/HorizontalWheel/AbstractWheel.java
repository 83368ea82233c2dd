/*
 * Stand-in for the HorizontalWheel library (com.techdew.lib), which no registry here serves: a
 * small working replacement with only the members the app calls. A row of the adapter's item views,
 * the current one selected; a swipe moves to another item and tells the scrolling listeners;
 * setCurrentItem selects without telling them.
 */
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends LinearLayout {
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final int mTouchSlop;
    private ArrayWheelAdapter<?> mAdapter;
    private int mCurrentItem;
    private float mDownX;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            addView(adapter.getItem(i, this), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentItem(Math.min(mCurrentItem, Math.max(adapter.getItemsCount() - 1, 0)));
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        if (index < 0 || index >= getChildCount()) return;
        mCurrentItem = index;
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            item.setSelected(i == index);
            item.setAlpha(i == index ? 1f : 0.4f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getChildCount() == 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) > mTouchSlop) {
                int itemWidth = Math.max(getWidth() / getChildCount(), 1);
                int steps = Math.max(1, Math.round(Math.abs(dx) / itemWidth));
                int target = Math.max(0, Math.min(getChildCount() - 1, mCurrentItem - (int) Math.signum(dx) * steps));
                for (OnWheelScrollListener listener : mScrollingListeners) listener.onScrollingStarted(this);
                setCurrentItem(target);
                for (OnWheelScrollListener listener : mScrollingListeners) listener.onScrollingFinished(this);
            }
        }
        return true;
    }
}
