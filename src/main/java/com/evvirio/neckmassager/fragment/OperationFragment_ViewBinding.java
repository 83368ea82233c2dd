/*
 * Looks up the shared operation screen views (the time, heat and strength pickers, the start,
 * refresh and lock controls, the lock mask, the left-time text and the strength picker background
 * and buttons) and assigns them to OperationFragment's fields. Subclass bindings such as the Aoxim
 * one call this constructor first and then bind their own views. unbind nulls every field it set.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.view.WheelView;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

public class OperationFragment_ViewBinding implements Unbinder {
  private OperationFragment target;

  public OperationFragment_ViewBinding(OperationFragment target, View source) {
    this.target = target;

    target.mTimePicker = Utils.findRequiredViewAsType(source, R.id.time_picker, "field 'mTimePicker'", WheelView.class);
    target.mHeatPicker = Utils.findRequiredViewAsType(source, R.id.heat_picker, "field 'mHeatPicker'", HorizontalView.class);
    target.mStrengthPicker = Utils.findRequiredViewAsType(source, R.id.strength_picker, "field 'mStrengthPicker'", WheelView.class);
    // The only optional lookup here: mode_picker may be missing from a layout, and then
    // mModePicker is left null, so code using it has to check for null.
    target.mModePicker = Utils.findOptionalViewAsType(source, R.id.mode_picker, "field 'mModePicker'", DiscreteScrollView.class);
    target.mStartButton = Utils.findRequiredViewAsType(source, R.id.start_button, "field 'mStartButton'", ImageButton.class);
    target.mLeftTimeText = Utils.findRequiredViewAsType(source, R.id.left_time_text, "field 'mLeftTimeText'", TextView.class);
    target.mRefreshButton = Utils.findRequiredViewAsType(source, R.id.refresh_button, "field 'mRefreshButton'", Button.class);
    target.mLockButton = Utils.findRequiredViewAsType(source, R.id.elder_lock_button, "field 'mLockButton'", Button.class);
    target.mLockMaskView = Utils.findRequiredViewAsType(source, R.id.lock_mask, "field 'mLockMaskView'", ViewGroup.class);
    target.mBigLockButton = Utils.findRequiredViewAsType(source, R.id.big_lock_button, "field 'mBigLockButton'", IconicsImageButton.class);
    // The background image and the two strength buttons are the views updateStrengthDisplay
    // recolors in the Aoxim variant.
    target.strengthPickerBgImg = Utils.findRequiredViewAsType(source, R.id.strength_picker_bg, "field 'strengthPickerBgImg'", ImageView.class);
    target.strengthAddButton = Utils.findRequiredViewAsType(source, R.id.strength_add_button, "field 'strengthAddButton'", Button.class);
    target.strengthMinusButton = Utils.findRequiredViewAsType(source, R.id.strength_minus_button, "field 'strengthMinusButton'", Button.class);
  }

  /**
   * Subclass bindings that override this must call it, as the Aoxim binding does after clearing
   * its own fields.
   */
  @Override
  @CallSuper
  public void unbind() {
    OperationFragment target = this.target;
    // Target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTimePicker = null;
    target.mHeatPicker = null;
    target.mStrengthPicker = null;
    target.mModePicker = null;
    target.mStartButton = null;
    target.mLeftTimeText = null;
    target.mRefreshButton = null;
    target.mLockButton = null;
    target.mLockMaskView = null;
    target.mBigLockButton = null;
    target.strengthPickerBgImg = null;
    target.strengthAddButton = null;
    target.strengthMinusButton = null;
  }
}
