/*
 * Hosts the streamer settings behind a toolbar used as the action bar, which shows the logo and an
 * Up arrow that acts as Back.
 */
package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.galsario.streamer.wavelink.R;

/**
 * An activity to display the preference settings of streamer.
 */

public class PortalPreferenceViewActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            ab.setDisplayHomeAsUpEnabled( true );
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setLogo(R.drawable.actionbar_logo_small);
        }

        // Puts a new SettingsFragment into the content container on every onCreate, including when
        // the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.preference_content, new SettingsFragment()
                  ).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          case android.R.id.home:
            // Up behaves exactly like the Back button instead of navigating to a parent activity.
            onBackPressed();
            return true;
          default:
            return super.onOptionsItemSelected(item);
        }
    }

}
