package com.galsario.streamer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.oobe2.AutoConfigFragment;
import com.galsario.streamer.oobe2.HelpDialog;
import com.galsario.streamer.oobe2.LoginFragment;
import com.galsario.streamer.preference.PortalPreferenceViewActivity;
import com.galsario.streamer.utils.FeedbackEmailSender;
import com.galsario.streamer.wavelink.R;

/**
 * The portal: the user signs in here, or the device configures itself from the enterprise
 * config file when there is one. Its menu holds help, contact and the portal settings.
 */
public class PortalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            boolean configured = ((StreamerApp) getApplication()).getPreferenceStore().getStoredAccount(false) != null;
            Fragment first = configured ? new AutoConfigFragment() : new LoginFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.portal_content, first).commit();
        }
    }

    /** The sign-in form, however it is reached, signs in with the API of its account's kind. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof LoginFragment) {
            StreamerApp app = (StreamerApp) getApplication();
            app.getStatusTracker().setConfig(app.createSession(app.getPreferenceStore().getAccountOrDefault(true)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.portal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            new HelpDialog().show(getSupportFragmentManager(), HelpDialog.HELP_DIALOG_TAG);
            return true;
        }
        if (item.getItemId() == R.id.menu_contact) {
            new FeedbackEmailSender(this).send();
            return true;
        }
        if (item.getItemId() == R.id.menu_setting) {
            startActivity(new Intent(this, PortalPreferenceViewActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
