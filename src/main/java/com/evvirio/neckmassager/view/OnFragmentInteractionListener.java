package com.evvirio.neckmassager.view;

import android.net.Uri;

/**
 * Implemented by activities that host the app's fragments.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
