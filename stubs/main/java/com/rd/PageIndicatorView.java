/*
 * Stand-in for the PageIndicatorView library (com.romandanylyk:pageindicatorview), which no
 * registry here serves: a small working replacement with only the members the app calls. One dot a
 * page of the ViewPager beside it; the current page's dot is larger and in the selected colour.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private int mSelectedColor = 0xff3f51b5;
    private int mUnselectedColor = 0x663f51b5;
    private ViewPager mViewPager;

    /**
     * The piv_ XML attributes are not read here. The radius is fixed at 4 dp and colours change
     * only through the setters, whereas the library reads its radius, colours and pager from these
     * attributes.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        mUnselectedColor = color;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) return; // found and listened to at an earlier attach
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; mViewPager == null && i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewPager) mViewPager = (ViewPager) parent.getChildAt(i);
        }
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    invalidate();
                }
            });
            mViewPager.addOnAdapterChangeListener((pager, oldAdapter, newAdapter) -> requestLayout());
        }
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (mRadius * 4 * Math.max(getCount(), 1)), widthMeasureSpec),
                resolveSize((int) (mRadius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float start = getWidth() / 2f - (count - 1) * mRadius * 2;
        for (int i = 0; i < count; i++) {
            boolean selected = i == mViewPager.getCurrentItem();
            mPaint.setColor(selected ? mSelectedColor : mUnselectedColor);
            canvas.drawCircle(start + i * mRadius * 4, getHeight() / 2f, selected ? mRadius * 1.5f : mRadius, mPaint);
        }
    }
}
