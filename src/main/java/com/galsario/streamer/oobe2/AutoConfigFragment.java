/*
 * Drives the automatic-configuration screen. It binds to the streamer service through a
 * StreamerConnector subclass, starts config polling once bound, and turns each AgentAuthResult
 * from a LoginServiceClient subclass into UI changes: a notice panel, storage-permission prompts,
 * a certificate-ignore button, or a switch to MainActivity once logged in. onCreate builds both
 * helpers, and onViewCreated must find views before polling starts, because the status callback
 * writes into those views. Storage-permission requests are tracked by a pending flag that survives
 * instance-state saves, so a second request is not stacked on one already showing. onDestroy
 * disconnects the service and releases the status client.
 */
package com.galsario.streamer.oobe2;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.galsario.streamer.MainActivity;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.agent.AgentAuthResult;
import com.galsario.streamer.agent.LoginServiceClient;
import com.galsario.streamer.preference.AccountStore;
import com.galsario.streamer.service.ErrorMessages;
import com.galsario.streamer.utils.DisplayUtils;
import com.galsario.streamer.wavelink.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoConfigFragment extends Fragment {
    public static final String TAG = "AutoConfigFragment";

    private final Logger             logger      = LoggerFactory.getLogger("ST-Streamer");
    private       LoginServiceClient statusHandler;
    private       AccountStore       preferences;
    private       StreamerServiceConnection serviceConnection;
    private       ProgressBar progressBar;
    private       View        notifyLayout;
    private       TextView    notifyContent;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment, so the
     * posted runnables (progress spinner, permission rationale) run on that thread rather than on
     * whatever thread delivers service or status callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Posted when the service binds, so the bar only spins while a binding exists;
     * onServiceUnbound removes it if it has not run yet.
     */
    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setIndeterminate(true);
        }
    };

    private final int STORAGE_REQUEST_CODE        = 100;
    /**
     * True from the moment a permission request is issued until onRequestPermissionsResult handles
     * a non-empty result. While it is true, showStoragePermissionRationale returns early, so
     * repeated status updates with reason -99 or -98 do not stack up requests.
     */
    private       boolean mPendingRequestReadStoragePermission = false;

    /**
     * Checks whether the specified permission has been granted.
     *
     * @param permission Permission string to check
     * @return <code>true</code> if the permission has been granted, <code>false</code> otherwise.
     */
    private boolean hasStoragePermission(String permission) {
        return PackageManager.PERMISSION_GRANTED ==
                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission);

    }

    /**
     * The flag is set right after the request is issued; the system dialog answers asynchronously
     * through onRequestPermissionsResult with STORAGE_REQUEST_CODE.
     */
    private void requestStoragePermission() {
        logger.trace("");
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        requestPermissions(perms, STORAGE_REQUEST_CODE);
        mPendingRequestReadStoragePermission = true;
    }

    /**
     * Runs from handler posts made by StatusHandler and does nothing while a request is pending.
     * If the system says a rationale should be shown, the request waits until the user presses OK
     * on an indefinite snackbar. Otherwise a long snackbar is shown and the request is issued at
     * once.
     */
    private void showStoragePermissionRationale() {
        logger.trace("");
        if (mPendingRequestReadStoragePermission) {
            logger.trace("RequestPermission fragment is already in showing");
            return;
        }

        try {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(getView(),
                        R.string.protal_config_storage_required,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestStoragePermission();
                            }
                        })
                        .setActionTextColor(getResources().getColor(R.color.main_text_hint_color))
                        .show();
            } else {
                Snackbar.make(getView(),
                        R.string.protal_config_storage_required,
                        Snackbar.LENGTH_LONG)
                        .setActionTextColor(getResources().getColor(R.color.main_text_hint_color))
                        .show();
                // Request the permission. The result will be received in f1().
                requestStoragePermission();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.trace("id:{}", v.getId());
            // Only the cancel and manual-login ids are wired to this listener in onViewCreated;
            // any other id falls through and does nothing.
            switch (v.getId()) {
                case R.id.portal_config_button_cancel:
                    logger.trace("BUTTON_CANCEL");
                    AutoConfigFragment.this.getActivity().finish();
                    break;
                case R.id.portal_config_manual_login:
                    logger.trace("MANUAL_LOGIN");
                    ((StreamerApp) getActivity().getApplicationContext()).getSessionState().reset();
                    showLoginFragment();
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.trace("");
        // Stored under the field's own name; onViewStateRestored reads the same key back.
        outState.putBoolean("mPendingRequestReadStoragePermission", mPendingRequestReadStoragePermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.trace("");

        // An empty grantResults array means the request was interrupted without an answer. In that
        // case, and for other request codes, the pending flag is left untouched.
        if ((grantResults.length < 1) || (requestCode != STORAGE_REQUEST_CODE)) {
            return;
        }

        mPendingRequestReadStoragePermission = false;
        // The permission is checked again rather than read from grantResults. The granted branch
        // resumes polling, and the denied branch offers another request through an indefinite
        // snackbar.
        if (hasStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            try {
                Snackbar.make(getView(),
                        R.string.protal_config_storage_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            } catch (Exception ignore) { }

            serviceConnection.startPollingWhenBound();
        } else {
            try {
                Snackbar.make(getView(),
                        R.string.protal_config_storage_required,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestStoragePermission();
                            }
                        })
                        .setActionTextColor(getResources().getColor(R.color.main_text_hint_color))
                        .show();
            } catch (Exception ignore) { }
        }
    }

    /**
     * Bridges service binding to config polling. Polling can be asked for before the binding
     * completes, so the request is remembered in connectPending and replayed from onServiceBound.
     */
    private class StreamerServiceConnection extends StreamerConnector {
        private boolean connectPending = false;

        public StreamerServiceConnection(Context context) {
            super(context);
        }

        @Override
        public void onServiceBound(ComponentName componentName, StreamerGlobal globalService) {
            logger.trace("");
            handler.post(showProgressRunnable);

            // Replays a startPollingWhenBound call that came in while the service was still
            // unbound.
            if (connectPending) {
                startPollingWhenBound();
            }
        }

        @Override
        public void onServiceUnbound(ComponentName componentName) {
            logger.trace("");
            handler.removeCallbacks(showProgressRunnable);
        }

        /**
         * If the service is bound, this polls now and clears the pending mark; otherwise it only
         * sets the mark. For example, onViewCreated running before the bind sets connectPending
         * true, and the later onServiceBound then calls this again and starts polling.
         */
        public void startPollingWhenBound() {
            logger.trace("");

            if (isServiceBound()) {
                startConfigPolling();
                connectPending = false;
            } else {
                connectPending = true;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // Both helpers are created here, before any view exists, so onViewCreated and the
        // permission callbacks can rely on them being non-null.
        StreamerApp app = ((StreamerApp) getActivity().getApplication());

        preferences = app.getPreferenceStore();
        serviceConnection = new StreamerServiceConnection(getActivity());
        statusHandler = new StatusHandler(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logger.trace("");
        return inflater.inflate(R.layout.fragment_auto_config, container, false);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        logger.trace("");

        // Restores the pending-request flag saved in onSaveInstanceState, so a permission dialog
        // already open across recreation is not requested again.
        if (savedInstanceState != null) {
            mPendingRequestReadStoragePermission = savedInstanceState.getBoolean("mPendingRequestReadStoragePermission");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.trace("");

        view.findViewById(R.id.portal_config_button_cancel).setOnClickListener(clickListener);
        view.findViewById(R.id.portal_config_manual_login).setOnClickListener(clickListener);
        DisplayUtils.setUnderline((TextView) view.findViewById(R.id.portal_config_manual_login));

        progressBar = (ProgressBar) view.findViewById(R.id.portal_config_progress);

        notifyLayout = view.findViewById(R.id.portal_config_notify_layout);
        // The notice panel starts hidden; StatusHandler fades it in only for FAILED states.
        notifyLayout.setVisibility(View.GONE);
        notifyContent = (TextView) view.findViewById(R.id.portal_config_notify_content);

        // Must run after the views above are assigned, because polling leads to StatusHandler
        // updates that write into notifyLayout and notifyContent.
        serviceConnection.startPollingWhenBound();
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.trace("");
        // Stops the spinner while the fragment is not in the foreground; onResume turns it back on
        // only if the service is still bound.
        progressBar.setIndeterminate(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.trace("");
        progressBar.setIndeterminate(serviceConnection.isServiceBound());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");

        // The null checks cover a destroy that happens after onCreate failed partway.
        if (serviceConnection != null) serviceConnection.disconnect();
        if (statusHandler != null) statusHandler.release();
    }

    private void showLoginFragment() {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The existing content is replaced and the transaction is added to the back stack, so Back
        // returns to this screen.
        transaction.replace(R.id.portal_content, new LoginFragment(), "LoginFragment");
        transaction.setTransition(4097); // fragment open transition
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void launchMainAndFinish() {
        logger.trace("");

        // Returns when the fragment is detached or the activity is already finishing, so repeated
        // ST_LOGGED updates do not start MainActivity twice.
        Activity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing()) return;

        Intent intent = new Intent(activity, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        activity.finish();
    }

    /**
     * Receives login state updates and maps each state onto this fragment's views. Updates that
     * arrive before the views exist or after detachment are dropped by the guards at the top of
     * onStateChanged.
     */
    private class StatusHandler extends LoginServiceClient {

        public StatusHandler(Context context) {
            super(context);
        }

        @Override
        public void onStateChanged(final AgentAuthResult info) {
            logger.trace("info:{}", info);
            if (info == null) return;
            Activity activity = AutoConfigFragment.this.getActivity();
            if (activity == null) return;

            if (notifyLayout == null) return;

            // An explicit message from the result takes priority. When it is empty, a message is
            // looked up from the numeric reason through ErrorMessages.
            String error_message = TextUtils.isEmpty(info.getErrorMessage())
                    ? ErrorMessages.getLoginErrorMessage(AutoConfigFragment.this.getActivity(), info.getErrorReason())
                    : info.getErrorMessage();

            // The label lets the certificate cases jump past the FAILED-branch code that hides the
            // ignore button.
            states:
            switch (info.getState()) {
                case ST_UNINIT:
                case ST_STOPPED:
                    if (notifyLayout.isShown()) {
                        notifyLayout.startAnimation(AnimationUtils.loadAnimation(
                                activity, android.R.anim.fade_out));
                        notifyLayout.setVisibility(View.GONE);
                    }
                    // Reasons -99 and -98 trigger a storage-permission prompt, but only while the
                    // permission is missing. The prompt is posted to the handler rather than shown
                    // inline.
                    switch (info.getErrorReason()) {
                        case -99:
                        case -98:
                            if (!hasStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showStoragePermissionRationale();
                                    }
                                });
                            }
                            break;
                        default: // do nothing
                            break;
                    }
                    break;
                case FAILED:
                    if (!notifyLayout.isShown()) {
                        notifyLayout.startAnimation(AnimationUtils.loadAnimation(
                                activity, android.R.anim.fade_in));
                        notifyLayout.setVisibility(View.VISIBLE);
                    }
                    // These are the same -99 and -98 permission checks as in the stopped states,
                    // here for the FAILED state with the panel visible.
                    switch (info.getErrorReason()) {
                        case -99:
                        case -98:
                            if (!hasStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showStoragePermissionRationale();
                                    }
                                });
                            }
                            break;
                        // certificate errors: offer to ignore the certificate
                        case 11:
                        case 12:
                        case 13:
                            Button ignoreCert = (Button) notifyLayout.findViewById(R.id.portal_config_button_ignore_cert);
                            ignoreCert.setVisibility(View.VISIBLE);
                            // Pressing the button marks the result's account active in the store
                            // and restarts polling. If the service is no longer bound, the restart
                            // is deferred until it binds again.
                            ignoreCert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    preferences.setAccountActive(info.getAccount(), true);
                                    serviceConnection.startPollingWhenBound();
                                }
                            });
                            // Leaves the outer switch directly, skipping the hide step below, so
                            // the ignore button stays visible for reasons 11 to 13.
                            break states;
                        default: // do nothing
                            break;
                    }
                    // Every other FAILED reason reaches this step and hides the button, which may
                    // still be visible from an earlier certificate failure.
                    try {
                        notifyLayout.findViewById(R.id.portal_config_button_ignore_cert)
                                .setVisibility(View.GONE); // by default
                    } catch (Exception ignore) { }
                    break;
                case ST_LOGGED:
                    launchMainAndFinish();
                    break;
            }
            // Runs for every state, including after launchMainAndFinish. Locale.US keeps the
            // number in ASCII digits; for example, reason 12 with the message "bad cert" gives
            // "(12) bad cert".
            notifyContent.setText(String.format(Locale.US, "(%d) %s", info.getErrorReason(), error_message));
        }

    }
}
