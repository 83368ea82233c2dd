package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.ScannerFragment;

/**
 * Shows ScannerFragment in the shared single-fragment layout.
 */
public class ScannerActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return ScannerFragment.newInstance();
    }
}
