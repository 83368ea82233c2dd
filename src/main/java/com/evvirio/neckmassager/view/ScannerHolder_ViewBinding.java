/*
 * Connects ScannerHolder's name and signal text fields to the row view and clears both on unbind.
 * The views are looked up by id once, when the holder is created.
 */
package com.evvirio.neckmassager.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class ScannerHolder_ViewBinding implements Unbinder {
  private ScannerHolder target;

  public ScannerHolder_ViewBinding(ScannerHolder target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent from the row layout, instead of leaving the field
    // null.
    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mDeviceSignal = Utils.findRequiredViewAsType(source, R.id.device_signal, "field 'mDeviceSignal'", TextView.class);
  }

  @Override
  public void unbind() {
    ScannerHolder target = this.target;
    // Guards against unbinding twice. The first unbind already set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mDeviceSignal = null;
  }
}
