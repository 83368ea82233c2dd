/*
 * Fills ScannerFragment's four bound view fields from the inflated layout by ID and clears them
 * again. The constructor looks each view up with ButterKnife's required-view helpers, which throw
 * when an ID is missing or has the wrong type. unbind nulls all four fields.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class ScannerFragment_ViewBinding implements Unbinder {
  private ScannerFragment target;

  public ScannerFragment_ViewBinding(ScannerFragment target, View source) {
    this.target = target;

    target.mScannerRecyclerView = Utils.findRequiredViewAsType(source, R.id.scanner_recycler_view, "field 'mScannerRecyclerView'", RecyclerView.class);
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
    target.mEmptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mRefreshButton = Utils.findRequiredView(source, R.id.refresh_btn, "field 'mRefreshButton'");
  }

  @Override
  public void unbind() {
    ScannerFragment target = this.target;
    // target is nulled on the first unbind, so a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScannerRecyclerView = null;
    target.mSwipeLayout = null;
    target.mEmptyView = null;
    target.mRefreshButton = null;
  }
}
