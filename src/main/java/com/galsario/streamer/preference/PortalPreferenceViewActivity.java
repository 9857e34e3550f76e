package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.galsario.streamer.wavelink.R;

/**
 * An activity to display the preference settings of streamer.
 */

public class PortalPreferenceViewActivity extends androidx.appcompat.app.e {

    /**
     * Hosts the settings screen under a toolbar that has an up arrow and a logo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        Toolbar toolbar = findViewById(R.id.toolbar);
        a0(toolbar);

        androidx.appcompat.app.a_2 ab = S();
        if ( ab != null ) {
            ab.Y( true );
            ab.c0(false);
            ab.q0(R.drawable.actionbar_logo_small);
        }

        // A new settings fragment is placed on every creation, with no tag lookup.
        A()
                .r()
                .D(
                        R.id.preference_content, new SettingsFragment()
                  ).r();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          // The home (up) button acts like back.
          case android.R.id.home:
            onBackPressed();
            return true;
          default:
            return super.onOptionsItemSelected(item);
        }
    }

}
