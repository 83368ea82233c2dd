/*
 * Wires a StartIntroFragment to four views of its inflated layout through ButterKnife and releases
 * them again. The constructor looks each view up by id and casts it to the expected class, failing
 * at once if a view is missing or has the wrong type. unbind nulls the same four fields and may
 * run only once per binding.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;
import com.rd.PageIndicatorView;

public class StartIntroFragment_ViewBinding implements Unbinder {
  private StartIntroFragment target;

  public StartIntroFragment_ViewBinding(StartIntroFragment target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mSkipButton = Utils.findRequiredViewAsType(source, R.id.skip_button, "field 'mSkipButton'", Button.class);
    target.mPageIndicator = Utils.findRequiredViewAsType(source, R.id.page_indicator, "field 'mPageIndicator'", PageIndicatorView.class);
    target.mExperienceButton = Utils.findRequiredViewAsType(source, R.id.experience_btn, "field 'mExperienceButton'", Button.class);
  }

  @Override
  public void unbind() {
    StartIntroFragment target = this.target;
    // Clearing target before nulling the fields makes a second unbind call fail here with an
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mSkipButton = null;
    target.mPageIndicator = null;
    target.mExperienceButton = null;
  }
}
