/*
 * Trampoline activity: on each start it launches StartIntroActivity and finishes itself, so it
 * does not stay in the back stack.
 */
package com.evvirio.neckmassager.activity;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class RouteActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        startActivity(new Intent(this, StartIntroActivity.class));
        finish();
    }
}
