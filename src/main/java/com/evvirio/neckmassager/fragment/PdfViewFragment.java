/*
 * Shows a PDF from the app's assets, with a title and asset name taken from the hosting activity's
 * intent rather than the fragment's arguments. Load errors are only logged, so the page stays
 * empty on failure.
 */
package com.evvirio.neckmassager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.util.DLog;
import com.github.barteksc.pdfviewer.PDFView;

/**
 * Shows a bundled PDF. The activity's extras name it: "path" is the asset name, "title" a string
 * resource id.
 */
public class PdfViewFragment extends BaseFragment {
    public static final String TAG = "PdfViewFragment";

    @BindView(R.id.pdf_view)
    PDFView pdfView;

    public static PdfViewFragment newInstance() {
        PdfViewFragment fragment = new PdfViewFragment();
        // The arguments bundle is left empty, because onCreateView reads its inputs from the
        // activity's intent.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_view, container, false);
        // Binding must come before the pdfView calls below, which would otherwise use a null
        // field.
        ButterKnife.bind(this, view);
        Intent intent = getActivity().getIntent();
        // Falls back to the guide title when the intent has no "title" extra.
        setTitle(intent.getIntExtra("title", R.string.guide));
        pdfView.fromAsset(intent.getStringExtra("path"))
                .onError(t -> DLog.e(TAG, "load pdf error: " + t))
                .load();
        return view;
    }
}
