/*
 * Fills SingleImageFragment's image view and root view from the layout by ID, and nulls both on
 * unbind. A missing or wrongly typed view makes the constructor throw, and a second unbind throws
 * IllegalStateException.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class SingleImageFragment_ViewBinding implements Unbinder {
  private SingleImageFragment target;

  public SingleImageFragment_ViewBinding(SingleImageFragment target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mRootView = Utils.findRequiredView(source, R.id.root, "field 'mRootView'");
  }

  @Override
  public void unbind() {
    SingleImageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields so any repeated unbind fails at the check above.
    this.target = null;

    target.mImageView = null;
    target.mRootView = null;
  }
}
