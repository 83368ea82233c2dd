/*
 * Activity that hosts StartIntroFragment, the screen RouteActivity opens.
 */
package com.evvirio.neckmassager.activity;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.StartIntroFragment;

public class StartIntroActivity extends SingleFragmentActivity {

    /**
     * This overload runs only for persistable activities; ordinary launches go through the
     * inherited one-argument onCreate.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected Fragment createFragment() {
        return StartIntroFragment.newInstance();
    }
}
