/*
 * Finds the guide screen's image, text, scan, scanner container and skip views in the given layout
 * and assigns them to GuideFragment's fields. unbind nulls those fields again.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class GuideFragment_ViewBinding implements Unbinder {
  private GuideFragment target;

  public GuideFragment_ViewBinding(GuideFragment target, View source) {
    this.target = target;

    target.mIntroImage = Utils.findRequiredViewAsType(source, R.id.intro_image, "field 'mIntroImage'", ImageView.class);
    target.mIntroText = Utils.findRequiredViewAsType(source, R.id.intro_text, "field 'mIntroText'", TextView.class);
    target.mScanButton = Utils.findRequiredViewAsType(source, R.id.scan_button, "field 'mScanButton'", ImageView.class);
    target.mScannerContainer = Utils.findRequiredViewAsType(source, R.id.scanner_container, "field 'mScannerContainer'", FrameLayout.class);
    // Bound as a plain View, since only a click listener is set on it.
    target.mSkipButton = Utils.findRequiredView(source, R.id.skip_button, "field 'mSkipButton'");
  }

  @Override
  public void unbind() {
    GuideFragment target = this.target;
    // Target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIntroImage = null;
    target.mIntroText = null;
    target.mScanButton = null;
    target.mScannerContainer = null;
    target.mSkipButton = null;
  }
}
