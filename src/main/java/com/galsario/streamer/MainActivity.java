/*
 * Drives the main screen, showing device, account, address and session state plus a queue of
 * notices, all refreshed from callbacks of a StreamerConnector subclass that onCreate builds after
 * the views exist. Callbacks store service state in serverStatus and sessionStatus;
 * updateSessionViews reads both, finishes the activity when the server stops or quits, and toggles
 * a once-per-second duration ticker run by a weakly held Handler. onCreate also seeds notices for
 * ignored certificates and battery optimisation and asks for phone-state and storage permissions,
 * directly after one second or behind a Snackbar rationale.
 */
package com.galsario.streamer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.galsario.braravik.json.BraravikDeployJson;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.notify.NotifyQueue;
import com.galsario.streamer.notify.NotifyView;
import com.galsario.streamer.oobe2.HelpDialog;
import com.galsario.streamer.oobe2.ProgressDialogFragment;
import com.galsario.streamer.platform.PlatformType;
import com.galsario.streamer.preference.CsrsDeployPrefs;
import com.galsario.streamer.preference.PreferenceViewActivity;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.FeedbackEmailSender;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.utils.PlayStoreIntents;
import com.galsario.streamer.wavelink.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Activity layer to handle UI event/show UI status by communicating with {@link StreamerService}
 */
public class MainActivity extends AppCompatActivity
{
    private final Logger log                    = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; only
     * REQUEST_ADDON_CONFIGURE triggers the ZEBRA overlay handling.
     */
    private static final int REQUEST_PERMISSIONS = 100;
    private static final int REQUEST_ADDON_CONFIGURE = 101;

    /**
     * What codes for uiHandler; MSG_SESSION_DURATION reposts itself every second while a session
     * runs, and handleUiMessage logs a warning for any other code.
     */
    private static final int MSG_RATE_APP = 1;
    private static final int MSG_SESSION_DURATION = 2;

    /**
     * View fields are looked up in setupViews; the callbacks, onStart and updateSessionViews write
     * to them, so they must be set before any of those run.
     */
    private TextView accountScAddrView;
    private TextView accountInfoView;

    private TextView deployTeamView;

    private TextView deployOwnerView;

    private TextView deviceAddrView;
    private TextView deviceNameView;

    private Button sessionDisconnectButton;

    private Button exitButton;

    private Button zebraOverlayButton;

    /**
     * noticeManager holds notices keyed by resource id, so contains and remove work per issue;
     * noticeView renders it inside main_notify_layout.
     */
    private NotifyQueue noticeManager;
    private NotifyView noticeView;

    private View zebraOverlayLine;
    private View zebraOverlayLayout;

    private View accountLayout;

    private View deployLayout;

    private TextView sessionContentView;

    private TextView sessionDurationView;

    /**
     * appPreferences is shared through the application object, while deployPreferences is a new
     * instance for each activity.
     */
    private StreamerPreferences appPreferences;
    private CsrsDeployPrefs deployPreferences;

    /**
     * Last account from onConfigChanged; while it is null, onStart writes empty strings and
     * setupViews hides the server-address line.
     */
    private ServerAccount accountInfo;
    /**
     * Starts as UNINITED, so the first updateSessionViews in onCreate neither finishes the
     * activity nor shows the exit button.
     */
    private StreamerService.ServerStatus serverStatus = StreamerService.ServerStatus.STATUS_SERVER_UNINITED;

    /**
     * Connection to the streamer service that reports config and session changes
     */
    private ViewCallbacks presenter;

    /**
     * Restored from the saved state under key mSessionStatus, so the session views match the last
     * known state before the service reports again.
     */
    private StreamerService.SessionStatus sessionStatus = StreamerService.SessionStatus.STATUS_SESSION_STOP;
    /**
     * Set to false in onCreate before the views are built, and nothing in this class sets it back,
     * so session updates never show or enable the disconnect button; the duration and peer text
     * still update.
     */
    private boolean sessionViewsEnabled = true;

    /**
     * Receives service updates; both callbacks write the activity's status fields first and then
     * refresh the views from them.
     */
    private class ViewCallbacks extends StreamerConnector
    {
        public ViewCallbacks(Context context)
        {
            super(context);
        }

        @Override
        public void onConfigChanged(ServiceInfo2 serviceInfo)
        {
            // State is stored before updateSessionViews reads it; if that call finishes the
            // activity because the server stopped or quit, the rest of the update is skipped.
            serverStatus = serviceInfo.state;
            if (updateSessionViews(null)) {
                return;
            }
            if (serviceInfo.account != null) {
                log.trace("account:{}", serviceInfo.account);
                accountInfo = serviceInfo.account;
                accountScAddrView.setText(accountInfo.serverAddress);
                accountInfoView.setText(accountInfo.userName);
                // The server-address line is shown only for on-premises accounts.
                accountScAddrView.setVisibility(accountInfo.isOnPremises()?View.VISIBLE:View.GONE);
            } else {
                // Without an account both texts are cleared, but the address line keeps whatever
                // visibility it had before.
                accountScAddrView.setText("");
                accountInfoView.setText("");
            }

            // The session id replaces the shown device name only while the service reports itself
            // disabled and the id is non-empty.
            if (!serviceInfo.enabled && !TextUtils.isEmpty(serviceInfo.sessionId)) {
                log.trace("Update device name to:{}", serviceInfo.sessionId);
                deviceNameView.setText(serviceInfo.sessionId);
            }

            updateAddonNotice();
            // An unsupported platform hides the exit button and adds a single root-required
            // notice, with contains keeping repeated config updates from pushing it twice; any
            // other mode withdraws it.
            if (PlatformType.NOT_SUPPORT == serviceInfo.mode) {
                exitButton.setVisibility(View.GONE);
                if (!noticeManager.contains(R.id.issue_unsupported_mode)) {
                    noticeManager.push(R.id.issue_unsupported_mode,
                            1024,
                            getString(R.string.main_notify_root_required));
                }
            } else {
                noticeManager.remove(R.id.issue_unsupported_mode);
            }
        }

        @Override
        public void onStateChanged(SessionInfo sessionInfo)
        {
            if (sessionStatus != sessionInfo.state) {
                sessionStatus = sessionInfo.state;
            }

            // The peer name changes only while the session is active, and an empty name falls back
            // to the unknown-device string; a stopped session gets the idle text from
            // updateSessionViews.
            if (sessionInfo.isActive()) {
                String peerName = sessionInfo.peerName;
                if (TextUtils.isEmpty(peerName)) {
                    peerName = getString(R.string.main_unknown_device_name);
                }
                sessionContentView.setText(peerName);
            }

            updateSessionViews(null);
        }

    }

    /**
     * Holds the activity through a WeakReference so queued delayed messages do not keep a
     * destroyed activity alive; messages that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference<MainActivity> activityRef;

        ActivityHandler(MainActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }
    /**
     * Created while the activity is constructed, so it binds to that thread's looper, the main
     * thread.
     */
    private final Handler uiHandler = new ActivityHandler(this);

    /**
     * Rebuilds the add-on notice from scratch: it is always removed first and pushed again only
     * when the connector's current launch target calls for one.
     */
    private void updateAddonNotice()
    {
        noticeManager.remove(R.id.issue_addon_available);

        final StreamerConnector.LaunchTarget launchTarget = presenter.findLaunchTarget();
        if (launchTarget == null) {
            return;
        }

        String message = null;
        Runnable action = null;

        // A class name leads to the store-install action; otherwise an intent leads to the
        // configure action, except for ZEBRA targets.
        if (launchTarget.className != null) {
            action = new Runnable() {
                @Override
                public void run()
                {
                    openAddonInstall();
                }
            };
            message = getString(R.string.main_notify_addon_install);

        } else if (launchTarget.intent != null) {

            // Special treatment for zebra
            if (launchTarget.type == PlatformType.ZEBRA) {
                // ZEBRA gets no notice; the overlay card is revealed, and its button starts the
                // intent for a result that hides the card again.
                zebraOverlayLayout.setVisibility(View.VISIBLE);
                zebraOverlayLine.setVisibility(View.VISIBLE);
            } else {

                action = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openAddonConfigure();
                    }
                };
                message = getString(R.string.main_notify_addon_configure);

            }
        }

        // action stays null for ZEBRA and when the target has neither a class name nor an intent,
        // so no notice is pushed in those cases.
        if (action != null) {
            noticeManager.pushWithAction(R.id.issue_addon_available,
                    1024,
                    message,
                    action);
        }
    }

    /**
     * Keeps exactly one certificate notice in the queue while the app config says certificates are
     * ignored, and none otherwise.
     */
    private void updateCertificateNotice()
    {
        if (((StreamerApp)getApplication()).getConfig().isIgnoreCertificate()) {
            if (!noticeManager.contains(R.id.issue_certificate_ignored)) {
                String message = getString(R.string.main_notify_ignore_certificate);
                noticeManager.push(
                        R.id.issue_certificate_ignored,
                        512,
                        message);
            }
        } else {
            noticeManager.remove(R.id.issue_certificate_ignored);
        }
    }

    /**
     * Runs on the main thread through uiHandler, so views can be touched directly.
     */
    private void handleUiMessage(Message msg)
    {
        switch (msg.what) {
            case MSG_RATE_APP:
                new FeedbackEmailSender(this).send();
                break;
            case MSG_SESSION_DURATION: {
                String session_time = "00:00:00";
                // Uptime is rounded to whole seconds by adding 500 ms first; for example 3,725,600
                // ms gives 3726 s, so hour 1, minute 62 % 60 = 2, second 6, shown as 01:02:06.
                // Zero or negative uptime keeps 00:00:00, and hours are not wrapped at 24.
                long millis = presenter.getUptimeMillis();

                if (millis > 0) {
                    //calculate seconds rounded to the nearest second
                    long seconds = (millis + 500) / 1000;
                    long hourSeconds = 60 * 60;
                    long hour = seconds / hourSeconds;
                    long minute = (seconds / 60) % 60;
                    long second = seconds % 60;

                    session_time = String.format(Locale.US, "%02d:%02d:%02d", hour,
                            minute, second);
                }
                sessionDurationView.setText(getResources().getString(R.string.main_session_duration, session_time));
                // Reposting one second later keeps the text ticking until updateSessionViews
                // removes the message on session stop or onDestroy clears the handler.
                uiHandler.sendEmptyMessageDelayed(MSG_SESSION_DURATION, 1000);
            }
            break;
            default:
                log.warn("Unsupported UI event " + msg.what);
                break;
        }
    }

    /**
     * Must run after noticeManager is created, because NotifyView is bound to it here; it caches
     * the views later callbacks write to and wires every click handler.
     */
    private void setupViews()
    {
        View deviceLayout = findViewById(R.id.main_device_layout);
        // Tapping the device section opens the same settings screen as the settings menu item.
        deviceLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent settingsIntent = new Intent(MainActivity.this, PreferenceViewActivity.class);
                // NO_USER_ACTION keeps this launch from counting as user interaction, so this
                // activity's onUserLeaveHint is not called for it.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(settingsIntent);
            }
        });
        deviceNameView = findViewById(R.id.main_device_name);

        accountLayout = findViewById(R.id.main_account_layout);
        accountInfoView = findViewById(R.id.main_account_info_content);

        deployLayout = findViewById(R.id.main_deploy_layout);
        deployTeamView = findViewById(R.id.main_deploy_team);
        deployOwnerView = findViewById(R.id.main_deploy_owner);

        // The account section starts visible and the deploy section hidden; the address view stays
        // hidden even though onStart fills its text.
        accountLayout.setVisibility(View.VISIBLE);
        deployLayout.setVisibility(View.GONE);

        deviceAddrView = findViewById(R.id.main_device_addr);
        deviceAddrView.setVisibility(View.GONE);

        accountScAddrView = findViewById(R.id.main_account_sc_addr);
        if (accountInfo != null) {
            accountScAddrView.setVisibility(accountInfo.isOnPremises() ? View.VISIBLE : View.GONE);
        } else {
            accountScAddrView.setVisibility(View.GONE);
        }
        sessionContentView = findViewById(R.id.main_session_content);

        sessionDurationView = findViewById(R.id.main_session_duration);
        sessionDurationView.setVisibility(View.GONE);

        sessionDisconnectButton = findViewById(R.id.main_session_disconnect_btn);
        sessionDisconnectButton.setEnabled(false);
        sessionDisconnectButton.setVisibility(View.GONE);

        View noticeLayout = findViewById(R.id.main_notify_layout);
        noticeView = new NotifyView(noticeManager, noticeLayout);

        exitButton = findViewById(R.id.main_exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Exit only brings up the home screen; this activity is not finished and stays in
                // its task.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        sessionDisconnectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // Only OK stops the session; Cancel just dismisses the dialog.
                AlertDialog alertDialog =  builder
                        .setTitle(R.string.disconnect_title)
                        .setMessage(R.string.disconnect_message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disabled before the stop request so it cannot be pressed again
                                // while the stop is handled.
                                sessionDisconnectButton.setEnabled(false);
                                StreamerConnector.stopSession(MainActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .create();
               alertDialog.show();
            }
        });

        zebraOverlayLayout = findViewById(R.id.main_zebra_overlay_layout);
        zebraOverlayLine = findViewById(R.id.main_zebra_overlay_line);

        zebraOverlayButton = findViewById(R.id.main_zebra_overlay_action);
        zebraOverlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The target is looked up again at click time, so it reflects the connector's
                // current state; a failed start is logged and its message shown in a long toast.
                final StreamerConnector.LaunchTarget launchTarget = presenter.findLaunchTarget();
                if (   launchTarget != null
                    && launchTarget.intent != null) {
                    try {
                        startActivityForResult(launchTarget.intent, REQUEST_ADDON_CONFIGURE);
                    } catch(Exception e) {
                        log.warn("Failed to start activity - {}", e.getMessage());
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.main_notify_configure_failed, e.getMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Posts the menu invalidation to the UI thread so it can be requested from any thread.
     */
    private void refreshOptionsMenu()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Applies stored deployment JSON only when both a team code and non-empty data are saved; Gson
     * maps the string to BraravikDeployJson, and malformed JSON makes fromJson throw.
     */
    private void loadDeployInfo(StreamerConnector presenter)
    {
        log.trace("");
        if (!TextUtils.isEmpty(deployPreferences.getDeployTeamCode())) {
            String jsonString = deployPreferences.getDeployData();
            if (!TextUtils.isEmpty(jsonString)) {
                BraravikDeployJson json = new Gson().fromJson(
                        jsonString,
                        BraravikDeployJson.class);
                appPreferences.applyDeployJson(json, presenter);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestIgnoreBatteryOptimization()
    {
        // With the permission granted, the system request dialog for this package is opened
        // directly through a package: URI.
        if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri);
            startActivity(intent);
        } else {
            // Open the battery optimization settings list instead
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
    }

    private void openAddonConfigure()
    {
        final StreamerConnector.LaunchTarget launchTarget = presenter.findLaunchTarget();
        // Does nothing if the target has lost its intent since the notice was pushed.
        if (   launchTarget != null
            && launchTarget.intent != null) {
            startActivity(launchTarget.intent);
        }
    }

    private void openAddonInstall()
    {
        final StreamerConnector.LaunchTarget launchTarget = presenter.findLaunchTarget();
        if (   launchTarget != null
            && launchTarget.className != null ) {

            // Tries each store intent in order and stops at the first that starts; each failure is
            // logged and the next is tried, and if all fail nothing is shown.
            Intent[] playStoreIntents = PlayStoreIntents.createPlayStoreIntents(launchTarget.className);
            for (Intent intent: playStoreIntents) {
                try {
                    startActivity(intent);
                    break;
                } catch (Exception e) {
                    log.error("error starting market intent " + intent.getData(), e);
                }
            }
        }
    }

    /**
     * Returns true only when the server has stopped or quit and the activity is being finished, so
     * callers can skip further view updates. It also refreshes the menu and shows the exit button
     * only while the server is STARTED.
     */
    private boolean updateSessionViews(String errorMsg)
    {
        log.trace("errmsg:{}, serverStatus:{}", errorMsg, serverStatus);
        exitButton.setVisibility(StreamerService.ServerStatus.STATUS_SERVER_STARTED == serverStatus ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();

        switch (serverStatus) {
            case STATUS_SERVER_QUIT:
            case STATUS_SERVER_STOP:
                finish();
                return true;
        }

        // Session states other than START and STOP change nothing here.
        switch (sessionStatus) {
            case STATUS_SESSION_START: {
                if (sessionViewsEnabled) {
                    sessionDisconnectButton.setEnabled(true);
                    sessionDisconnectButton.setVisibility(View.VISIBLE);
                }
                sessionDurationView.setVisibility(View.VISIBLE);
                // Sends an immediate tick; handleUiMessage then reschedules it every second.
                uiHandler.sendEmptyMessage(MSG_SESSION_DURATION);
            }
            break;
            case STATUS_SESSION_STOP: {
                if (sessionViewsEnabled) {
                    sessionDisconnectButton.setEnabled(false);
                    sessionDisconnectButton.setVisibility(View.GONE);
                }
                // Idle text is set here, not in onStateChanged, so it also applies to a STOP state
                // restored in onCreate.
                sessionContentView.setText(R.string.main_session_idle);
                sessionDurationView.setVisibility(View.GONE);
                uiHandler.removeMessages(MSG_SESSION_DURATION);
            }
            break;
        }
        return false;
    }

    /**
     * Below API 23 there is no per-app battery optimisation, so nothing happens; otherwise the
     * notice exists exactly while the app is not exempt. It runs in onCreate and on each onResume,
     * so returning from settings clears it.
     */
    @TargetApi(23)
    public void checkBatteryOptimization()
    {
        if (23 > android.os.Build.VERSION.SDK_INT) {
            return;
        }
        String pkgName = getPackageName();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(pkgName)) {
            noticeManager.remove(R.id.issue_battery_optim);
        } else {
            if (!noticeManager.contains(R.id.issue_battery_optim)) {
                final Runnable action = new Runnable() {
                    @Override
                    public void run()
                    {
                        requestIgnoreBatteryOptimization();
                    }
                };
                final String message = getString(R.string.main_notify_battery_optim);
                noticeManager.pushWithAction(
                        R.id.issue_battery_optim,
                        512,
                        message,
                        action);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        log.trace("requestCode:{} resultCode:{} data:{}", requestCode, resultCode, data);

        // Special treatment for zebra
        if (REQUEST_ADDON_CONFIGURE == requestCode) {
            zebraOverlayLayout.setVisibility(View.GONE);
            zebraOverlayLine.setVisibility(View.GONE);

            StreamerService.startZebraOverlay(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.trace("");

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Setup ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.actionbar_logo);
        }

        //restore the session status
        if (null != savedInstanceState) {
            sessionStatus = (StreamerService.SessionStatus) savedInstanceState.getSerializable("mSessionStatus");
        }

        appPreferences = ((StreamerApp) getApplication()).getPreferences();
        deployPreferences = new CsrsDeployPrefs(this);

        sessionViewsEnabled = false;

        noticeManager = new NotifyQueue();
        // Notices are filled before setupViews, so the NotifyView created there starts from a
        // populated queue.
        updateCertificateNotice();
        checkBatteryOptimization();

        setupViews();
        // First pass uses the defaults or the restored session status; serverStatus is still
        // UNINITED, so the activity is not finished here.
        updateSessionViews(null);


        // The connector is created only after setupViews, because its callbacks write straight
        // into those views.
        presenter = new ViewCallbacks(this);

        StreamerConnector.startServer(this);

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permApply = new ArrayList<>();

        // Each missing permission either gets an indefinite Snackbar whose OK button requests it
        // alone, when a rationale should be shown and one is known, or is added to permApply for
        // one batch request.
        for (final String permission: permissions) {
            if (PackageManager.PERMISSION_GRANTED !=
                    androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), permission)) {
                log.trace("<{}> DENIED", permission);
                // Zero means no rationale text is known, which sends the permission to the batch
                // request instead of a Snackbar.
                int rationale = 0;
                switch (permission) {
                    case Manifest.permission.READ_PHONE_STATE:
                        rationale = R.string.main_notify_read_phone_state_required;
                        break;

                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        rationale = R.string.main_notify_write_storage_required;
                        break;
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    && rationale != 0) {
                    log.trace("<{}> showRationale", permission);
                    Snackbar.make(findViewById(android.R.id.content),
                            rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    log.trace("requesting <{}>", permission);
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{permission},
                                            REQUEST_PERMISSIONS);
                                }
                            })
                            .setActionTextColor(getResources().getColor(R.color.main_text_hint_color))
                            .show();
                } else {
                    permApply.add(permission);
                }
            } else {
                log.trace("<{}> GRANTED", permission);
            }
        }

        if (!permApply.isEmpty()) {
            for (final String permission: permApply) {
                log.trace("requesting <{}>", permission);
            }
            // The batch request runs one second later on uiHandler; onDestroy cancels it if the
            // activity goes away first.
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            permApply.toArray(new String[0]),
                            REQUEST_PERMISSIONS);
                }
            }, 1000);
        } else {
            log.trace("no permissions to request");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        log.trace("isFinish:{}", isFinishing());

        // removeCallbacksAndMessages(null) drops every pending message and runnable, including the
        // duration ticker and the delayed permission request, before the connector is
        // disconnected.
        uiHandler.removeMessages(MSG_SESSION_DURATION);
        uiHandler.removeCallbacksAndMessages(null);

        //disconnect from the service
        presenter.disconnect();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        log.trace("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_help: {
                HelpDialog helpDialog = new HelpDialog();
                helpDialog.show(getSupportFragmentManager(), "DIALOG_HELP");
            }
            return true;
            case R.id.menu_setting: {
                Intent settingsIntent = new Intent(MainActivity.this, PreferenceViewActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(settingsIntent);
            }
            return true;

            // The test item shows a progress dialog and then breaks, so the superclass handler
            // still runs instead of returning true here.
            case R.id.menu_test:
                Bundle args = new Bundle();
                args.putString("message", getString(R.string.oobe_login_diag_title));
                ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "DIALOG_PROGRESS");
                break;

            case R.id.menu_close:
                finish();
                return true;
            case R.id.menu_exit: {
                ((StreamerApp)getApplicationContext()).setBroadcastActive(true);
                finish();
            }
            return true;

            case R.id.menu_rate: {
                new FeedbackEmailSender(this).send();
            }
            return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Close, exit, help and test are hidden each time the menu is prepared; updateSessionViews
        // calls invalidateOptionsMenu, which runs this again.
        MenuItem menuItem = null;

        menuItem = menu.findItem(R.id.menu_close);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.menu_exit);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.menu_help);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.menu_test);
        menuItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log.trace("requestCode:{} permissions:{} results:{}", requestCode, permissions, grantResults);

        if (REQUEST_PERMISSIONS == requestCode) {
            // Only a granted READ_PHONE_STATE acts: it starts the connector's polling and stores
            // the current device name when it differs from the saved one.
            for (int idx=0; idx < permissions.length; ++idx) {
                log.debug("[{}] <{}> result:{}", idx, permissions[idx], grantResults[idx]);
                if ((Manifest.permission.READ_PHONE_STATE.equals(permissions[idx])) &&
                        grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                    presenter.startPolling();
                    String deviceName = DeviceInfo.getDeviceName();
                    if (!TextUtils.equals(deviceName, appPreferences.getDeviceName())) {
                        appPreferences.setDeviceName(deviceName);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        checkBatteryOptimization();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stored under the same key onCreate reads, so a recreated activity starts with the last
        // session state.
        outState.putSerializable("mSessionStatus", sessionStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        log.trace("");

        // Refreshed on every start: device name from preferences, account from the last config
        // callback, and the primary network address.
        deviceNameView.setText(appPreferences.getDeviceName());
        accountScAddrView.setText(accountInfo != null ? accountInfo.serverAddress : "");
        accountInfoView.setText(accountInfo != null ? accountInfo.userName : "");

        String deviceAddr = null;
        NetworkUtils.AddressInfo addrInfo = NetworkUtils.getPrimaryAddress(
                getApplicationContext());
        // Without an address the view text is set to null, which clears it.
        if (addrInfo != null && addrInfo.address != null) {
            deviceAddr = addrInfo.address.getHostAddress();
        }
        if (!TextUtils.isEmpty(deviceAddr)) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            // On Wi-Fi the network's extra info, with quotes removed and trimmed, is appended; an
            // address A with extra info "Lab" becomes "A (Lab)".
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                String name = netInfo.getExtraInfo();
                if (!TextUtils.isEmpty(name)) {
                    deviceAddr = String.format(Locale.US, "%s (%s)", deviceAddr,
                            name.replace("\"", "").trim());
                }
            }
        }
        deviceAddrView.setText(deviceAddr);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        log.trace("");
    }

}
