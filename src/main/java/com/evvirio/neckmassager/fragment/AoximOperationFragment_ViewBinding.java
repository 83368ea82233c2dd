/*
 * Looks up this variant's mode, time and bottom container views in the given layout and assigns
 * them to the fragment's fields, after the parent binding has filled the shared operation fields.
 * unbind nulls these fields and then delegates to the parent. Because target is cleared on the
 * first call, a second unbind throws IllegalStateException.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class AoximOperationFragment_ViewBinding extends OperationFragment_ViewBinding {
  private AoximOperationFragment target;

  public AoximOperationFragment_ViewBinding(AoximOperationFragment target, View source) {
    // The parent runs first and sets the shared pickers and buttons that AoximOperationFragment
    // uses alongside the fields bound here.
    super(target, source);

    this.target = target;

    target.customButton = Utils.findRequiredViewAsType(source, R.id.custom_mode, "field 'customButton'", Button.class);
    target.knockButton = Utils.findRequiredViewAsType(source, R.id.knock_mode, "field 'knockButton'", Button.class);
    target.guashaButton = Utils.findRequiredViewAsType(source, R.id.guasha_mode, "field 'guashaButton'", Button.class);
    target.acupunctureButton = Utils.findRequiredViewAsType(source, R.id.acupuncture_mode, "field 'acupunctureButton'", Button.class);
    target.massageButton = Utils.findRequiredViewAsType(source, R.id.massage_mode, "field 'massageButton'", Button.class);
    target.physicalButton = Utils.findRequiredViewAsType(source, R.id.physical_mode, "field 'physicalButton'", Button.class);
    target.timeAddButton = Utils.findRequiredViewAsType(source, R.id.time_add_button, "field 'timeAddButton'", Button.class);
    target.timeMinusButton = Utils.findRequiredViewAsType(source, R.id.time_minus_button, "field 'timeMinusButton'", Button.class);
    // Bound as a plain View because no specific type is required.
    target.bottomContainer = Utils.findRequiredView(source, R.id.bottom_container, "field 'bottomContainer'");
  }

  @Override
  public void unbind() {
    AoximOperationFragment target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.customButton = null;
    target.knockButton = null;
    target.guashaButton = null;
    target.acupunctureButton = null;
    target.massageButton = null;
    target.physicalButton = null;
    target.timeAddButton = null;
    target.timeMinusButton = null;
    target.bottomContainer = null;

    // The parent clears the shared fields and keeps its own double-unbind check.
    super.unbind();
  }
}
