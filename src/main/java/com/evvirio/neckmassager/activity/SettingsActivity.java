/*
 * Activity that hosts a SettingsFragment inside the shared single-fragment layout and custom
 * action bar.
 */
package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.SettingsFragment;

public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return SettingsFragment.newInstance();
    }
}
