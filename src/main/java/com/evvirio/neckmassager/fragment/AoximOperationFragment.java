/*
 * An operation screen variant that drives the inherited time and strength wheel pickers with plus
 * and minus buttons, tints the strength picker background by level, and makes six mode buttons act
 * as a single-choice group. Listeners are attached once the superclass has built the view. Mode
 * changes come either from button clicks or from bindModeView, and both paths go through setMode.
 * setMode forwards to the view model only when the selected index really changes. The heat hooks
 * do nothing in this variant.
 */
package com.evvirio.neckmassager.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.viewModel.OperationViewModel;

public class AoximOperationFragment extends OperationFragment {

    @BindView(R.id.custom_mode)
    Button customButton;
    @BindView(R.id.knock_mode)
    Button knockButton;
    @BindView(R.id.guasha_mode)
    Button guashaButton;
    @BindView(R.id.acupuncture_mode)
    Button acupunctureButton;
    @BindView(R.id.massage_mode)
    Button massageButton;
    @BindView(R.id.physical_mode)
    Button physicalButton;

    @BindView(R.id.time_add_button)
    Button timeAddButton;

    @BindView(R.id.time_minus_button)
    Button timeMinusButton;

    @BindView(R.id.bottom_container)
    View bottomContainer;

    /**
     * Buttons in mode-index order, so array position i is the mode number passed to the view model
     * and is matched against MassageMode ordinals in bindModeView.
     */
    private Button[] modeButtons;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_aoxim_operation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The listener wiring below dereferences bound button fields, so it must come after the
        // superclass call that produces the view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        timeAddButton.setOnClickListener(v -> changeTime(+1));
        timeMinusButton.setOnClickListener(v -> changeTime(-1));
        strengthAddButton.setOnClickListener(v -> changeStrength(+1));
        strengthMinusButton.setOnClickListener(v -> changeStrength(-1));
        return view;
    }

    /**
     * Moves the time wheel one step; any index outside 0 to TIME_OPTIONS.size()-1 is ignored, so
     * minus on the first item or plus on the last does nothing.
     */
    private void changeTime(int direction) {
        int index = mTimePicker.getSelectedItemPosition();
        index += direction;
        DLog.e(TAG, String.format("changeTime %d", index));
        if(index < OperationViewModel.TIME_OPTIONS.size() && index >=0) {
            mTimePicker.setSelectedItemPosition(index);
        }
    }

    /**
     * Same stepping as changeTime, bounded by STRENGTH_OPTIONS instead.
     */
    private void changeStrength(int direction) {
        int index = mStrengthPicker.getSelectedItemPosition();
        index += direction;
        DLog.e(TAG, String.format("changeStrength %d", index));
        if(index < OperationViewModel.STRENGTH_OPTIONS.size() && index >=0) {
            mStrengthPicker.setSelectedItemPosition(index);
        }
    }

    @Override
    protected void initStrengthPicker() {
        super.initStrengthPicker();
    }

    @Override
    protected void onStrengthUpdate(int position) {
        super.onStrengthUpdate(position);
    }

    @Override
    protected void updateStrengthDisplay(int position) {
        // Red rises linearly from 150 at highLevelOffset toward 255 at the top option; with 18
        // options, step is 105/7 = 15, so position 11 gives red 150 and position 17 gives 240.
        final int maxLevel = OperationViewModel.STRENGTH_OPTIONS.size();
        final int highLevelOffset = 11;
        final int baseColor = 150;
        final int step = (int) ((255 - baseColor) / (float) (maxLevel - highLevelOffset));
        int grey = Color.argb(255, 136, 136, 136);
        // Below highLevelOffset this value goes negative, but it is only applied when isHighLevel
        // is true.
        int color = Color.argb(255, step * (position - highLevelOffset) + baseColor, 0, 0);
        Drawable drawable = getResources().getDrawable(R.drawable.aoxim_picker_v_bg);
        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
        // mutate gives this drawable its own state, so the stroke and color set below do not leak
        // into other users of the same resource; the cast above requires the resource to be a
        // GradientDrawable.
        gradientDrawable.mutate();
        // Positions from highLevelOffset upward get a red fill with white stroke and text. Lower
        // ones get no fill, a grey stroke and black text.
        boolean isHighLevel = (position >= highLevelOffset);
        gradientDrawable.setStroke(5, isHighLevel ? Color.WHITE : grey);
        // A color of 0 is fully transparent, leaving low levels with only the grey outline.
        gradientDrawable.setColor(isHighLevel ? color : 0);
        strengthPickerBgImg.setImageDrawable(drawable);
        int textColor = isHighLevel ? Color.WHITE : Color.BLACK;
        strengthAddButton.setTextColor(textColor);
        strengthMinusButton.setTextColor(textColor);
        mStrengthPicker.setSelectedItemTextColor(textColor);
    }

    @Override
    protected void initModeView() {
        // Built once and reused if initModeView runs again.
        if(modeButtons == null) {
            modeButtons = new Button[] {customButton, knockButton, guashaButton, acupunctureButton, massageButton, physicalButton};
        }
        modeButtons[0].setSelected(true);
        for(int i=0; i<modeButtons.length; i++) {
            // A per-iteration copy of i, because the lambda may only capture an effectively final
            // variable.
            int index = i;
            modeButtons[i].setOnClickListener(v->setMode(index, isTouched()));
        }
    }

    /**
     * Finds the previously selected index (the last selected button wins, defaulting to 0),
     * selects only the button at mode, and calls the view model only on a change. Example: with
     * button 2 selected, setMode(4) forwards 4, while setMode(2) sends nothing. An index with no
     * button clears every selection.
     */
    private void setMode(int mode, boolean touched) {
        int oldMode = 0;
        for(int i=0; i<modeButtons.length; i++) {
            Button button = modeButtons[i];
            if (button.isSelected()) {
                oldMode = i;
            }
            button.setSelected(i == mode);
        }
        if(oldMode != mode) {
            mViewModel.setMode(mode, touched);
        }
    }

    @Override
    protected void bindModeView(MassageMode mode) {
        // Passes false for touched, whereas button clicks pass isTouched().
        setMode(mode.ordinal(), false);
    }

    /**
     * Does nothing in this variant.
     */
    @Override
    void initHeatButtons(View view) {

    }

    /**
     * Does nothing in this variant.
     */
    @Override
    void syncHeatButton(int value) {

    }
}
