/*
 * Picks the fragment for the operation screen from the build flavor and shows it in the shared
 * single-fragment layout.
 */
package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.fragment.AoximOperationFragment;
import com.evvirio.neckmassager.fragment.OperationFragment;

/**
 * Shows the operation screen; the aoxim flavor has its own button-based variant.
 */
public class OperationActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return createFragment(BuildConfig.FLAVOR);
    }

    /**
     * Only the exact string "aoxim" gets the button variant; any other flavor, including null,
     * falls back to OperationFragment.
     */
    static Fragment createFragment(String flavor) {
        return "aoxim".equals(flavor) ? new AoximOperationFragment() : OperationFragment.newInstance();
    }
}
