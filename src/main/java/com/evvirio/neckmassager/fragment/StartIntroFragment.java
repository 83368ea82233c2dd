/*
 * Shows an intro carousel of four images with a page indicator, a skip button and a final
 * experience button, both of which open GuideActivity. onCreateView binds the buttons and styles
 * the controls for page 0. onActivityCreated then attaches a pager adapter that builds one
 * SingleImageFragment per page, plus a listener that restyles the controls through updateTint on
 * each selected page. mIntroImages sets the page count and the last-page test, and the adapter's
 * mColors is indexed with the same positions.
 */
package com.evvirio.neckmassager.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.GuideActivity;
import com.evvirio.neckmassager.util.DLog;
import com.rd.PageIndicatorView;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class StartIntroFragment extends BaseFragment {
    public final static String TAG = "StartIntroFragment";

    @BindView(R.id.view_pager)
    ViewPager mViewPager;

    @BindView(R.id.page_indicator)
    PageIndicatorView mPageIndicator;

    @BindView(R.id.skip_button)
    Button mSkipButton;

    @BindView(R.id.experience_btn)
    Button mExperienceButton;

    /**
     * Its length drives getCount and the last-page test in updateTint; mColors needs at least as
     * many entries.
     */
    private final int[] mIntroImages = new int[]{
            R.drawable.guide_01,
            R.drawable.guide_02,
            R.drawable.guide_03,
            R.drawable.guide_04,
    };

    public StartIntroFragment() {
    }

    public static StartIntroFragment newInstance() {
        StartIntroFragment fragment = new StartIntroFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start_intro, container, false);
        ButterKnife.bind(this, view);
        // Both buttons lead to the same place; only their visibility differs by page.
        mExperienceButton.setOnClickListener(v -> enterScan());
        mSkipButton.setOnClickListener(v -> enterScan());
        // The page listener only reacts to later selections, so the page-0 styling is applied here
        // once.
        updateTint(0);
        return view;
    }

    private void enterScan() {
        startActivity(new Intent(getActivity(), GuideActivity.class));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView, using this fragment's child fragment manager.
        // Each page is a SingleImageFragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getActivity(), getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        // FragmentStatePagerAdapter may destroy off-screen page fragments and recreates them
        // through getItem when they return.
        mViewPager.setAdapter(adapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll state changes are only logged; restyling happens in onPageSelected.
                DLog.e(TAG, "on scroll: " + state);
            }
        });
    }

    /**
     * Example with four pages: at position 0 the indicator is white, the skip button uses
     * skip_btn_bg_2 with navigation-bar text, and only skip is shown. At 1 or 2 the indicator
     * takes the navigation-bar colour and skip uses skip_btn_bg_1 with white text. At 3, isEnd
     * hides skip and shows the experience button.
     */
    private void updateTint(int position) {
        int navigationBarColor = getResources().getColor(R.color.navigationBarColor);
        int textNavigationColor = getResources().getColor(R.color.white);

        int grayColor = getResources().getColor(R.color.lb_grey);

        boolean isFirst = position == 0;
        boolean isEnd = position == mIntroImages.length - 1;
        mPageIndicator.setSelectedColor(isFirst ? textNavigationColor : navigationBarColor);
        mPageIndicator.setUnselectedColor(grayColor);

        mSkipButton.setBackgroundResource(isFirst ? R.drawable.skip_btn_bg_2 : R.drawable.skip_btn_bg_1);
        mSkipButton.setTextColor(isFirst ? navigationBarColor : textNavigationColor);

        mSkipButton.setVisibility(isEnd ? View.GONE : View.VISIBLE);

        mExperienceButton.setVisibility(isEnd ? View.VISIBLE : View.GONE );
    }

    /**
     * An inner, non-static class, because getItem and getCount read the outer fragment's
     * mIntroImages.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public Context mContext;
        private int[] mColors;

        public ViewPagerAdapter(Context context, FragmentManager fm, int behavior) {
            super(fm, behavior);
            mContext = context;
            Resources resources = context.getResources();
            // Page 0 gets the navigation-bar background and the rest white, which is why
            // updateTint uses a white indicator only on the first page.
            mColors = new int[]{
                    resources.getColor(R.color.navigationBarColor),
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.white)
            };
        }

        @Override
        public Fragment getItem(int position) {
            // position ranges from 0 to getCount() - 1 and indexes both arrays in parallel.
            return SingleImageFragment.newInstance(mIntroImages[position], mColors[position]);
        }

        @Override
        public int getCount() {
            return mIntroImages.length;
        }
    }

    private List<Disposable> mDisposables;

    private void bindViews() {
        // Unbinding first means repeated onStart calls never keep an older list.
        unbindViews();

        mDisposables = Arrays.asList(
        );

    }

    /**
     * Does nothing when the list is null; otherwise disposes each entry and nulls the list.
     */
    private void unbindViews() {
        if (mDisposables != null) {
            for (Disposable d : mDisposables) {
                d.dispose();
            }
            mDisposables = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindViews();
    }
}
