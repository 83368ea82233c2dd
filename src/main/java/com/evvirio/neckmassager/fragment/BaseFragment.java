package com.evvirio.neckmassager.fragment;

import androidx.fragment.app.Fragment;

/**
 * Fragment base of the app's screens.
 */
public class BaseFragment extends Fragment {
    /**
     * Sets the hosting activity's title, which SingleFragmentActivity also shows in its action bar.
     */
    public void setTitle(int titleId) {
        if (getActivity() != null) {
            getActivity().setTitle(titleId);
        }
    }
}
