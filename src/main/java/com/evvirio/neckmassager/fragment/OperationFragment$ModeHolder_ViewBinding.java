/*
 * Connects ModeHolder's mode image field to the row view it was built from, and clears that field
 * again on unbind.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class OperationFragment$ModeHolder_ViewBinding implements Unbinder {
  private OperationFragment.ModeHolder target;

  public OperationFragment$ModeHolder_ViewBinding(OperationFragment.ModeHolder target, View source) {
    this.target = target;

    // Fails with an exception if the row layout lacks mode_image, instead of leaving the field
    // null.
    target.mModeImage = Utils.findRequiredViewAsType(source, R.id.mode_image, "field 'mModeImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    OperationFragment.ModeHolder target = this.target;
    // A second unbind throws, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mModeImage = null;
  }
}
