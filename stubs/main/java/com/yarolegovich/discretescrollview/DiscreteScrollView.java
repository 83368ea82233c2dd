/*
 * Stand-in for the DiscreteScrollView library (com.yarolegovich:discrete-scrollview), which no
 * registry here serves: a small working replacement with only the members the app calls. A
 * horizontal RecyclerView whose items centre in it, that settles on one item, and whose items are
 * scaled by their distance from the centre.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

public class DiscreteScrollView extends RecyclerView {
    private ScaleTransformer mTransformer;
    private SnapHelper mSnapHelper;
    private int mOffscreenItems;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
                View child = getChildAt(0);
                int extra = child == null ? 0 : child.getWidth() * mOffscreenItems;
                extraLayoutSpace[0] = extra;
                extraLayoutSpace[1] = extra;
            }
        });
        // the first and last items can reach the centre
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                int side = Math.max((parent.getWidth() - view.getLayoutParams().width) / 2, 0);
                if (position == 0) outRect.left = side;
                if (getAdapter() != null && position == getAdapter().getItemCount() - 1) outRect.right = side;
            }
        });
        setSlideOnFling(false);
    }

    public void setOffscreenItems(int items) {
        mOffscreenItems = items;
        requestLayout();
    }

    /** true: a fling may pass several items before settling; false: one item at a time. */
    public void setSlideOnFling(boolean slideOnFling) {
        if (mSnapHelper != null) mSnapHelper.attachToRecyclerView(null);
        mSnapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        mSnapHelper.attachToRecyclerView(this);
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        mTransformer = transformer;
        applyTransformer();
    }

    /** Scrolls until the item at position settles in the centre. */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return getWidth() / 2 - (view.getLeft() + view.getRight()) / 2;
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyTransformer();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyTransformer();
    }

    private void applyTransformer() {
        if (mTransformer == null) return;
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float position = child.getWidth() == 0 ? 0 : (childCenter - center) / child.getWidth();
            mTransformer.transformItem(child, position);
        }
    }
}
