/*
 * An intro screen that hosts a scanner fragment in a child container, shows intro images pushed by
 * a GuideViewModel, and offers scan and skip buttons that open other activities. The view model is
 * created in onCreate with the application context. Click and image subscriptions are made in
 * onStart alongside startIntro, and disposed in onStop alongside stopIntro, so images only reach
 * the view while the fragment is started. The layout is picked by the current theme.
 */
package com.evvirio.neckmassager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.viewModel.GuideViewModel;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends BaseFragment {

    public static final String TAG = "GuideFragment";

    /**
     * Attaches an empty argument bundle.
     */
    public static GuideFragment newInstance() {

        Bundle args = new Bundle();

        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.intro_image)
    ImageView mIntroImage;

    @BindView(R.id.intro_text)
    TextView mIntroText;

    @BindView(R.id.scan_button)
    ImageView mScanButton;

    @BindView(R.id.scanner_container)
    FrameLayout mScannerContainer;

    @BindView(R.id.skip_button)
    View mSkipButton;

    private GuideViewModel mViewModel;

    /**
     * Subscriptions made in onStart; null whenever the fragment is stopped.
     */
    private List<Disposable> mDisposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.e(TAG, "guide on create");
        mViewModel = new GuideViewModel(getActivity().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The theme attribute guideLayout decides which layout is inflated, and that layout must
        // contain every id bound below.
        int layoutId = UI.getAttributeValue(getActivity(), R.attr.guideLayout);
        View view = inflater.inflate(layoutId, container, false);
        ButterKnife.bind(this, view);
        FragmentManager fm = getChildFragmentManager();
        // Only adds a ScannerFragment when none is present, so a fragment restored by the child
        // manager after the view is recreated is not duplicated.
        if (fm.findFragmentById(R.id.scanner_container) == null) {
            ScannerFragment fragment = ScannerFragment.newInstance();
            fm.beginTransaction().add(R.id.scanner_container, fragment).commit();
        }

        mSkipButton.setOnClickListener(v-> {
            gotoOperation();
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Collects every subscription into one list so that unbindViews can dispose them together.
     */
    private void bindViews() {
        List<Disposable> disposables = new ArrayList<>();

        // Scan button
        disposables.add(RxView.clicks(mScanButton).subscribe(o -> {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            startActivity(intent);
        }));

        // Intro image
        disposables.add(mViewModel.onIntroImage.observeOn(AndroidSchedulers.mainThread()).subscribe(imageId -> {
            mIntroImage.setImageBitmap(UI.readBitmap(getActivity(), imageId));
        }));

        // Replaces the list rather than appending, so each bindViews must be matched by an
        // unbindViews first, as the onStart and onStop pairing does.
        mDisposables = disposables;
    }

    private void unbindViews() {
        // The null check makes a repeated call a no-op.
        if(mDisposables != null) {
            for(Disposable disposable : mDisposables) {
                disposable.dispose();
            }
            mDisposables = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindViews();
        // Subscriptions exist before the intro starts; onStop disposes them before stopping it.
        mViewModel.startIntro();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindViews();
        mViewModel.stopIntro();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DLog.e(TAG, "guide destroy");
    }

    private void gotoOperation() {
        Intent intent = new Intent(getActivity(), OperationActivity.class);
        startActivity(intent);
    }
}
