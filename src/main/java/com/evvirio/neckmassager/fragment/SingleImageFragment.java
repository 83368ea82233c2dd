/*
 * Shows one image over a solid background colour; StartIntroFragment uses it for every intro page.
 * newInstance stores the image resource under "path" and the colour under "color". onCreate reads
 * both back, and onCreateView decodes the image through UI.readBitmap and paints the root view
 * with the colour.
 */
package com.evvirio.neckmassager.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.util.UI;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class SingleImageFragment extends BaseFragment {

    @BindView(R.id.image_view)
    ImageView mImageView;

    @BindView(R.id.root)
    View mRootView;

    /**
     * Both stay 0 when the fragment has no arguments.
     */
    private int mImageRes;
    private int mColor;

    public SingleImageFragment() {
    }



    public static SingleImageFragment newInstance(int res, int color) {
        SingleImageFragment fragment = new SingleImageFragment();
        Bundle args = new Bundle();
        args.putInt("path", res);
        args.putInt("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    public static SingleImageFragment newInstance(int res) {
        // Color.argb(0,0,0,0) is 0, fully transparent, which is the same value onCreate falls back
        // to.
        return newInstance(res, Color.argb(0,0,0,0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The "path" key holds an int resource ID, not a string.
            mImageRes = getArguments().getInt("path", 0);
            mColor = getArguments().getInt("color", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_image, container, false);
        ButterKnife.bind(this, view);
        // The bitmap is decoded again on every view creation, for example when a pager rebuilds
        // the page.
        mImageView.setImageBitmap(UI.readBitmap(getContext(), mImageRes));
        mRootView.setBackgroundColor(mColor);
        return view;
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
