/*
 * Fills SettingsFragment's guide row, precaution row and version text fields from the layout by
 * ID, and nulls them on unbind. The lookups throw if a required view is absent or of the wrong
 * type, and a second unbind throws IllegalStateException.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    target.guideRow = Utils.findRequiredView(source, R.id.guide_row, "field 'guideRow'");
    target.precautionRow = Utils.findRequiredView(source, R.id.precaution_row, "field 'precautionRow'");
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.version_txt, "field 'versionTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes any later unbind call throw.
    this.target = null;

    target.guideRow = null;
    target.precautionRow = null;
    target.versionTextView = null;
  }
}
