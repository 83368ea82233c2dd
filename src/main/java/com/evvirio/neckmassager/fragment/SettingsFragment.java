/*
 * Settings screen with two rows that open PDF documents and a label showing
 * BuildConfig.VERSION_NAME. A click on either row passes a file-name string and a title resource
 * ID to PdfViewActivity as intent extras. onStart and onStop create and dispose the mDisposables
 * list through bindViews and unbindViews.
 */
package com.evvirio.neckmassager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.PdfViewActivity;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    /**
     * Guide row; its click opens the guide PDF.
     */
    @BindView(R.id.guide_row)View guideRow;
    @BindView(R.id.precaution_row)View precautionRow;
    /**
     * Shows BuildConfig.VERSION_NAME, set once in onCreateView.
     */
    @BindView(R.id.version_txt)TextView versionTextView;
    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, view);
        guideRow.setOnClickListener(v -> {
            openPdf(R.string.guide_pdf_name, R.string.guide);
        });

        precautionRow.setOnClickListener(v -> {
            openPdf(R.string.precaution_pdf_name, R.string.precaution);
        });
        versionTextView.setText(BuildConfig.VERSION_NAME);
        return view;
    }

    /**
     * The two extras differ in type: "path" is the resolved String from pathRes, while "title"
     * stays an int resource ID.
     */
    private void openPdf(int pathRes, int titleRes) {
        Intent intent = new Intent(getActivity(), PdfViewActivity.class);
        intent.putExtra("path", getResources().getString(pathRes));
        intent.putExtra("title", titleRes);
        startActivity(intent);
    }

    private List<Disposable> mDisposables;

    private void bindViews() {
        // Unbinding first means repeated onStart calls never keep an older list.
        unbindViews();

        // Arrays.asList with no arguments yields an empty fixed-size list.
        mDisposables = Arrays.asList(
        );

    }

    /**
     * Does nothing when the list is already null, and nulls it after disposing each entry.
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
