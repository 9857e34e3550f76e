/*
 * Hosts the streamer settings behind a toolbar used as the action bar. The fragment comes from
 * DefaultUiProvider and is added only once. On recreation the fragment manager restores the
 * earlier fragment under FRAGMENT_TAG, so onCreate finds it and skips adding a copy. The Up arrow
 * behaves like the Back button.
 */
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

public class PreferenceViewActivity extends androidx.appcompat.app.AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * The tag under which the settings fragment is added and later looked up.
     */
    public final static String FRAGMENT_TAG = "FRAG_TAG_PREFERENCE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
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

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // Null only on a first creation; after a configuration change the restored fragment is
        // found and reused.
        if( fragment == null ) {
            fragment = new DefaultUiProvider().createPreferenceFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.preference_content, fragment, FRAGMENT_TAG).commit();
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
          case android.R.id.home:
            // Up simply triggers Back, which first pops any fragment on the back stack before
            // leaving the activity.
            onBackPressed();
            return true;
          default:
            return super.onOptionsItemSelected(item);
        }
    }

}
