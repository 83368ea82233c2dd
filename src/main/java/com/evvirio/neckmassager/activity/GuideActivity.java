package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.GuideFragment;

/**
 * Shows GuideFragment in the shared single-fragment layout.
 */
public class GuideActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return GuideFragment.newInstance();
    }
}
