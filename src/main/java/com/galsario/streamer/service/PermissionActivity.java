package com.galsario.streamer.service;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the permission request for a remote session: PermissionRequestFragment asks for what
 * the providers' config (extra DESCRIPTION) needs, answers the service and finishes.
 */
public class PermissionActivity extends AppCompatActivity {
    public static final String DESCRIPTION = "DESCRIPTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            Bundle args = new Bundle();
            args.putSerializable(DESCRIPTION, getIntent().getSerializableExtra(DESCRIPTION));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(fragment, PermissionRequestFragment.TAG).commit();
        }
    }
}
