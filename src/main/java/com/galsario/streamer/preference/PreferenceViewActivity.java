package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.streamer.ui.DefaultUiProvider;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity to display the preference settings of streamer.
 */

public class PreferenceViewActivity extends androidx.appcompat.app.e {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    public final static String FRAGMENT_TAG = "FRAG_TAG_PREFERENCE";

    /**
     * Hosts the preference fragment from the default UI provider under a toolbar with an up arrow
     * and a logo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        setContentView(R.layout.activity_preference);
        Toolbar toolbar = findViewById(R.id.toolbar);
        a0(toolbar);

        androidx.appcompat.app.a_2 ab = S();
        if ( ab != null ) {
            ab.Y( true );
            ab.c0(false);
            ab.q0(R.drawable.actionbar_logo_small);
        }

        FragmentManager fragmentManager = A();
        // After recreation the fragment manager restores the tagged fragment. Reusing it avoids
        // adding a second one over it.
        Fragment fragment = fragmentManager.q0(FRAGMENT_TAG);
        if( fragment == null ) {
            fragment = new DefaultUiProvider().createPreferenceFragment();
            // The tag set here is what the lookup above finds on the next creation.
            fragmentManager.r()
                    .E(R.id.preference_content, fragment, FRAGMENT_TAG).r();
        } else {
            logger.debug("Fragment tag:{} already in stack", FRAGMENT_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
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
