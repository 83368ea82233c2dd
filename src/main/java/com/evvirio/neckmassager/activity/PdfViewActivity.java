/*
 * Activity that hosts a PdfViewFragment inside the shared single-fragment layout and custom action
 * bar.
 */
package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.PdfViewFragment;

public class PdfViewActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return PdfViewFragment.newInstance();
    }

}
