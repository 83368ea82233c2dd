/*
 * Base for activities showing one fragment: onCreate inflates the layout, swaps the action bar for
 * a custom view whose back button finishes the activity, and adds the createFragment result only
 * when the container is empty.
 */
package com.evvirio.neckmassager.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.view.OnFragmentInteractionListener;

public abstract class SingleFragmentActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    protected abstract Fragment createFragment();

    /**
     * Subclasses may override this to use another layout, which must still contain
     * fragment_container.
     */
    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar);
            findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // After recreation the FragmentManager has already restored the fragment, so adding
        // another would stack a duplicate.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        View title = findViewById(R.id.action_bar_title);
        // The custom title is written only when that view is present; instanceof also skips a null
        // lookup.
        if(title instanceof TextView) {
            ((TextView) title).setText(titleId);
        }
    }
}
