/*
 * Drives the login screen by binding the email, password and server-address fields, tracking
 * whether each one is valid, and handing the form to a LoginServiceClient subclass that reports
 * login state changes back. Each change goes through dispatchState, which wraps the state in a
 * StateTask subclass and runs it on the UI thread. There it shows or dismisses the progress
 * dialog, opens MainActivity on success, or shows an error or certificate dialog on failure.
 * loginInfo is the shared account object: saveFormState copies the form into it and persists it,
 * and the hosted/on-premises toggle swaps it for the stored default and rebuilds the visible
 * fields. onCreate must run before bindViews, because the views are filled from loginInfo and
 * enabled through loginManager.
 */
package com.galsario.streamer.oobe2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.MainActivity;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.check.InputValidator;
import com.galsario.streamer.agent.AgentAuthResult;
import com.galsario.streamer.agent.LoginController;
import com.galsario.streamer.agent.LoginServiceClient;
import com.galsario.streamer.preference.AccountStore;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ErrorMessages;
import com.galsario.streamer.utils.DisplayUtils;
import com.galsario.streamer.utils.FeatureFlags;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.wavelink.R;

import common.app.ui.dialog.message.MessageDialogFragment;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends Fragment {
    public static final String TAG = "LoginFragment";

    /**
     * These tags let dialogs be found again later. The progress dialog is looked up so it is never
     * shown twice, and the failed dialog is dismissed before a new one is shown or once a
     * certificate is accepted.
     */
    private static final String PROGRESS_DIALOG_TAG = "DIALOG_PROGRESS_TAG";
    private static final String FAILED_DIALOG_TAG = "DIALOG_FAILED_TAG";
    private static final String SWITCH_DIALOG_TAG = "DIALOG_SWITCH_TAG";
    private static final String CERT_DIALOG_TAG = "DIALOG_CERT_TAG";

    /**
     * Request codes come back through onActivityResult from the MessageDialogFragments that target
     * this fragment. RESULT_OK with CERT_REQUEST_CODE runs onCertAccepted, and with
     * SWITCH_REQUEST_CODE runs switchToOnPremises.
     */
    private static final int CERT_REQUEST_CODE = 1;
    private static final int SWITCH_REQUEST_CODE = 2;

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * The account being edited. saveFormState(true) replaces this reference rather than changing
     * the old object, so every method reads the field again instead of keeping its own copy.
     */
    private ServerAccount loginInfo;
    private StreamerPreferences backendConfig;
    private AccountStore accountPrefs;

    private LoginServiceClient loginManager;

    private EditText emailEdit;
    private EditText pwdEdit;
    private Button loginButton;
    private TextView createAccountView;
    private TextView forgotPasswordView;

    private TextView scAddrLabel;
    private TextView switchBackendView;
    private EditText scAddrEdit;
    private TextView scForgotView;

    /**
     * Set by the InputValidators in bindViews. isFormValid combines them by server type, and
     * scAddrValid is ignored for hosted accounts.
     */
    private boolean emailValid;
    private boolean pwdValid;
    private boolean scAddrValid;

    /**
     * Keeps the automatic login in onStart to at most once per instance. onCreate sets it up front
     * when restoring from saved state, so a recreated fragment does not log in again on its own.
     */
    private boolean autoLoginAttempted;

    /**
     * On reconnect, login is retried only once a password is stored. On loss, the retry loop is
     * stopped so it does not keep failing offline. Registered in onActivityCreated, unregistered
     * in onDestroy.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                logger.debug("Network connectivity changed");
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                // getActiveNetworkInfo can return null when there is no network at all, so null
                // and not-connected both take the stop branch.
                if (null != activeNetInfo && activeNetInfo.isConnected()) {
                    refreshLoginState(false);
                } else {
                    logger.debug("no active network");
                    loginManager.stopLoginRetry();
                }
            }
        }
    };

    /**
     * Shared by the four clickable views bound in bindViews, and every click hides the soft
     * keyboard first.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getActivity() is null while detached. The resulting NullPointerException is caught
            // so the click itself still runs.
            try {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (NullPointerException ne) {
                logger.warn("Failed to hide soft keyboard\n", ne);
            }

            switch (v.getId()) {
                case R.id.create_account:
                    openCreateAccount();
                    break;
                case R.id.login_btn:
                    // The form is copied into loginInfo without reloading the default. The retry
                    // state is reset before login so that each button press starts from a cleared
                    // retry state.
                    saveFormState(false);
                    loginManager.resetLoginRetry();
                    loginManager.login(loginInfo);
                    break;
                case R.id.pwd_forgot:
                    openResetPassword();
                    break;
                case R.id.switch_backend:
                    // Going from hosted to on-premises asks for confirmation through a dialog
                    // whose OK result arrives as SWITCH_REQUEST_CODE. Going back from on-premises
                    // to hosted happens at once.
                    if (!loginInfo.isOnPremises()) {
                        showSwitchBackendDialog();
                    } else {
                        // The type is set before saveFormState so its HOSTED case fills
                        // serverAddress from backendConfig. saveFormState(true) then replaces
                        // loginInfo with the stored default, so setAccountActive acts on the
                        // reloaded object.
                        loginInfo.type = ServerAccount.ServerType.HOSTED;
                        saveFormState(true);
                        accountPrefs.setAccountActive(loginInfo, false);
                        // A failure while creating the session is only logged. updateBackendView
                        // still runs, so the form reflects the new type either way.
                        try {
                            StreamerApp app = (StreamerApp) getContext().getApplicationContext();

                            if (!app.getBraravikContext().isRemoteEnabled()) {
                                BraravikContextWrapper braravikContext = app.createSession(loginInfo);
                                loginManager.setBraravikContext(braravikContext);
                            }
                        } catch (Exception e) {
                            logger.error("Switch to SAAS mode, Exception:\n", e);
                        }
                        updateBackendView();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns early when a dialog with the progress tag is already attached, so repeated logging
     * states do not stack dialogs. executePendingTransactions makes the add take effect at once,
     * so the next lookup finds it.
     */
    private void showProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        DialogFragment fragment = (DialogFragment)fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (fragment!=null) {
            logger.trace("already shown progress dialog");
            return ;
        }

        try {
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.setCancelable(false);
            dialog.show(fragmentManager, PROGRESS_DIALOG_TAG);
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // May be thrown if the activity's state is saved already
        }
    }

    /**
     * Replaces this fragment inside portal_content and adds the transaction to the back stack, so
     * Back returns to the login form.
     */
    private void openResetPassword() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.portal_content, new ResetFragment(), "ResetFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showSwitchBackendDialog() {
        MessageDialogFragment diag = MessageDialogFragment.newBuilder()
                .setTitle(R.string.oobe_login_switch_sc)
                .setMessage(R.string.oobe_login_switch_sc_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok)
                .setNegativeButton(R.string.button_cancel)
                .build();
        // Targeting this fragment with SWITCH_REQUEST_CODE routes the chosen button's result into
        // onActivityResult.
        diag.setTargetFragment(this, SWITCH_REQUEST_CODE);
        try {
            diag.show(getFragmentManager(), SWITCH_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // NOP
        }
    }

    /**
     * finish() removes the login activity after starting MainActivity, so Back from the main
     * screen does not return to this form.
     */
    private void openMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Does nothing until a password has been saved, so an untouched form never starts a login.
     */
    private void refreshLoginState(boolean userInteract) {
        if (loginInfo!=null && !TextUtils.isEmpty(loginInfo.password)) {
            loginManager.retryLogin(userInteract);
        }
    }

    private void popAllBackStack() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * A tag with no attached dialog does nothing. Any exception, such as from a fragment without a
     * manager, is printed and swallowed.
     */
    private void dismissDialog(String tag) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            if (fragment!=null) {
                fragment.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void popBackStackImmediate() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * The validators call refreshEnabledState, which reads loginManager, and the fields are filled
     * from loginInfo. Both must therefore already be set by onCreate.
     */
    private void bindViews(View parent) {
        emailEdit = parent.findViewById(R.id.email_edit);
        pwdEdit = parent.findViewById(R.id.pwd_edit);
        loginButton = parent.findViewById(R.id.login_btn);
        createAccountView = parent.findViewById(R.id.create_account);
        forgotPasswordView = parent.findViewById(R.id.pwd_forgot);

        // Resets the password field to the default typeface, since a password input type otherwise
        // renders in a monospace face.
        pwdEdit.setTypeface(Typeface.DEFAULT);

        scAddrLabel = parent.findViewById(R.id.sc_addr_txt);
        scAddrEdit = parent.findViewById(R.id.sc_addr_edit);
        switchBackendView = parent.findViewById(R.id.switch_backend);
        scForgotView = parent.findViewById(R.id.sc_forgot_txt);

        DisplayUtils.setUnderline(forgotPasswordView);
        DisplayUtils.setUnderline(createAccountView);
        DisplayUtils.setUnderline(switchBackendView);

        forgotPasswordView.setOnClickListener(clickListener);
        createAccountView.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        switchBackendView.setOnClickListener(clickListener);


        // Each InputValidator watches one field and reports isValid's result through
        // onValidChanged. Text that is only whitespace counts as empty, so "   " leaves the field
        // invalid and keeps the button disabled.
        new InputValidator<String>(emailEdit) {
            @Override
            protected void onValidChanged(boolean valid) {
                emailValid = valid;
                refreshEnabledState();
            }

            @Override
            protected boolean isValid(String input) {
                return input.trim().length() > 0;
            }
        };



        new InputValidator<String>(pwdEdit) {
            @Override
            protected void onValidChanged(boolean valid) {
                pwdValid = valid;
                refreshEnabledState();
            }

            @Override
            protected boolean isValid(String input) {
                return input.trim().length() > 0;
            }
        };
        new InputValidator<String>(scAddrEdit) {
            @Override
            protected void onValidChanged(boolean valid) {
                scAddrValid = valid;
                refreshEnabledState();
            }

            @Override
            protected boolean isValid(String input) {
                return input.trim().length() > 0;
            }
        };

        // Enter is consumed on both key down and key up, but only the up event acts. It submits
        // when the form is valid and the client is ready; otherwise it moves focus to the first
        // invalid field, checking address, then email, then password.
        View.OnKeyListener listener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (isFormValid() && loginManager.isLoginReady()) {
                            loginButton.performClick();
                        } else {
                            if (loginInfo.isOnPremises() && !scAddrValid) {
                                scAddrEdit.requestFocus();
                            } else if (!emailValid) {
                                emailEdit.requestFocus();
                            } else if (!pwdValid) {
                                pwdEdit.requestFocus();
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        };

        emailEdit.setOnKeyListener(listener);
        pwdEdit.setOnKeyListener(listener);

        // scAddrEdit is filled from serverAddress, emailEdit from userName and pwdEdit from
        // password. saveFormState writes back the same fields, so both places must change
        // together.
        if (loginInfo.isOnPremises()) {
            String addr = emptyIfNull(loginInfo.serverAddress);
            scAddrEdit.setText(addr);
        }
        emailEdit.setText(emptyIfNull(loginInfo.userName));
        pwdEdit.setText(emptyIfNull(loginInfo.password));

        // Focus goes to the first invalid field, in the same order the Enter key uses.
        if (loginInfo.isOnPremises() && !scAddrValid) {
            scAddrEdit.requestFocus();
        } else if (!emailValid) {
            emailEdit.requestFocus();
        } else if (!pwdValid) {
            pwdEdit.requestFocus();
        }

        updateBackendView();
    }

    /**
     * The three fields follow loginManager.isLoginReady(), while the button also needs
     * isFormValid. With a ready client and an empty password, the fields stay editable and only
     * the button is disabled.
     */
    private void refreshEnabledState() {
        boolean enabled = loginManager.isLoginReady();

        emailEdit.setEnabled(enabled);
        pwdEdit.setEnabled(enabled);
        scAddrEdit.setEnabled(enabled);
        loginButton.setEnabled(enabled && isFormValid());
    }

    /**
     * Shows the address field and its help text for on-premises, or the reset-password and
     * create-account links for hosted. When FeatureFlags.isReady() is true, the on-premises mode
     * hides the switch link entirely. The method ends by refreshing the enabled state and the
     * options menu, whose contact item depends on the type.
     */
    private void updateBackendView() {
        if (loginInfo.isOnPremises()) {
            switchBackendView.setText(R.string.oobe_login_switch_saas);
            if (FeatureFlags.isReady()) {
                switchBackendView.setVisibility(View.GONE);
            }
            scForgotView.setVisibility(View.VISIBLE);
            scAddrLabel.setVisibility(View.VISIBLE);
            scAddrEdit.setVisibility(View.VISIBLE);
            forgotPasswordView.setVisibility(View.GONE);
            createAccountView.setVisibility(View.GONE);
        } else {
            switchBackendView.setText(R.string.oobe_login_switch_sc);
            scForgotView.setVisibility(View.GONE);
            scAddrLabel.setVisibility(View.GONE);
            scAddrEdit.setVisibility(View.GONE);
            forgotPasswordView.setVisibility(View.VISIBLE);
            createAccountView.setVisibility(View.VISIBLE);
        }

        refreshEnabledState();

        // getActivity() can be null while detached, and the exception that follows is ignored.
        try {
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * On-premises also requires a non-blank address. A hosted form ignores scAddrValid, which may
     * still hold an earlier on-premises value.
     */
    private boolean isFormValid() {
        if (loginInfo.isOnPremises()) {
            return scAddrValid && emailValid && pwdValid;
        } else {
            return emailValid && pwdValid;
        }
    }

    /**
     * Returns without changes when detached, because the application context is needed to reach
     * the session.
     */
    private void switchToOnPremises() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The type is set before saveFormState so its ON_PREMISES case reads and stores the
        // address field.
        loginInfo.type = ServerAccount.ServerType.ON_PREMISES;
        saveFormState(true);

        try {
            if (((StreamerApp) activity.getApplicationContext()).getBraravikContext().isRemoteEnabled()) {
                BraravikContextWrapper braravikContext = ((StreamerApp) activity.getApplicationContext()).createSession(loginInfo);
                loginManager.setBraravikContext(braravikContext);
            }
        } catch (Exception e) {
            logger.error("Switch to SC mode, Exception:\n", e);
        }

        updateBackendView();
    }

    /**
     * Marks the account active, closes any failure dialog and retries the login. The retry happens
     * only if a password is already stored, as refreshLoginState requires.
     */
    private void onCertAccepted() {
        accountPrefs.setAccountActive(loginInfo, true);
        dismissDialog(FAILED_DIALOG_TAG);
        refreshLoginState(false);
    }

    /**
     * Copies the form into loginInfo and persists it. With loadDefault, loginInfo is replaced by
     * the stored default account, and only userName and password carry over. Anything holding
     * the old object sees stale data.
     */
    private void saveFormState(boolean loadDefault) {
        switch (loginInfo.type) {
            case ON_PREMISES:
                // The address is trimmed and lower-cased, so " ABC " is stored as "abc".
                loginInfo.serverAddress = scAddrEdit.getText().toString().trim().toLowerCase();
                break;
            case HOSTED:
                loginInfo.serverAddress = backendConfig.getApiUrl();
                loginInfo.devBackendUrl = backendConfig.getDevBackendUrl();
                break;
        }
        // The user name is trimmed, but the password is kept exactly as typed, spaces included.
        loginInfo.userName = emailEdit.getText().toString().trim();
        loginInfo.password = pwdEdit.getText().toString();

        accountPrefs.applyServerType(loginInfo);
        accountPrefs.saveAccount(loginInfo);

        if (loadDefault) {
            ServerAccount lastUsed = loginInfo;
            loginInfo = accountPrefs.getAccountOrDefault(true);

            loginInfo.userName = lastUsed.userName;
            loginInfo.password = lastUsed.password;
        }
    }

    /**
     * Called from the login client's callbacks. runOnUiThread runs the task at once when already
     * on the UI thread and posts it otherwise. A detached fragment drops the update, so a state
     * change arriving then is lost.
     */
    @UiThread
    private void postStateUpdate(@NonNull StateTask newState) {
        logger.trace("newState:{}", newState.getClass().getSimpleName());

        if (getActivity() == null) {
            logger.warn("fragment haven't attached yet");
            return;
        }
        getActivity().runOnUiThread(newState);
    }

    /**
     * The accept button is offered only for accounts that accountPrefs does not treat as hosted,
     * so a hosted account can only close the warning. Accepting returns CERT_REQUEST_CODE to
     * onActivityResult.
     */
    private void showCertDialog(String message) {
        MessageDialogFragment.Builder builder = MessageDialogFragment.newBuilder()
                .setTitle(R.string.ssl_certificate_title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.ssl_certificate_button_negative);
        if (!accountPrefs.isHosted(loginInfo)) {
            builder.setPositiveButton(R.string.ssl_certificate_button_positive);
        }

        MessageDialogFragment diag = builder.build();
        diag.setTargetFragment(this, CERT_REQUEST_CODE);

        try {
            diag.show(getFragmentManager(), CERT_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // May be thrown if the activity's state is saved already
        }
    }

    private void openCreateAccount() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.portal_content, new CreateAccountFragment(), "CreateFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Any earlier failure dialog is dismissed first, so only the latest error is shown. This
     * dialog sets no target, so closing it has no follow-up.
     */
    private void showErrorDialog(String message) {
        dismissDialog(FAILED_DIALOG_TAG);

        final DialogFragment diag = MessageDialogFragment.newBuilder()
                .setTitle(R.string.oobe_login_diag_err_title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.button_ok)
                .build();

        try {
            diag.show(getFragmentManager(), FAILED_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // NOP
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CERT_REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    onCertAccepted();
                }
                break;
            case SWITCH_REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    switchToOnPremises();
                }
                break;
        }
    }

    /**
     * Sets up the state every other method reads: the preferences, the login client and loginInfo,
     * which is the stored account or a default. StreamerConnector.startServer runs before the
     * client is created.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        setHasOptionsMenu(true);

        StreamerApp app = (StreamerApp)getActivity().getApplication();

        backendConfig = app.getPreferences();
        accountPrefs = app.getPreferenceStore();

        StreamerConnector.startServer(getContext());
        loginManager = new LoginStateListener(getContext());

        loginInfo = accountPrefs.getAccountOrDefault(true);

        // After recreation, the automatic login in onStart is skipped.
        if (savedInstanceState != null) {
            autoLoginAttempted = true;
        }
    }

    /**
     * The contact item is shown only for hosted accounts. onPrepareOptionsMenu repeats this so
     * that invalidateOptionsMenu in updateBackendView updates it after a switch.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.menu_contact);
        item.setVisible(!loginInfo.isOnPremises());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    /**
     * Undoes the receiver registration from onActivityCreated and releases the login client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");
        getActivity().unregisterReceiver(connectivityReceiver);
        loginManager.release();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_contact);
        item.setVisible(!loginInfo.isOnPremises());
    }

    /**
     * Once per fragment instance, a stored account that accountPrefs deems valid is submitted by
     * clicking the login button. This runs exactly the same path as a manual login, including
     * saveFormState.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!autoLoginAttempted) {
            autoLoginAttempted = true;
            if (accountPrefs.isAccountValid(loginInfo)) {
                loginButton.performClick();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * bindViews runs here because the inflated layout exists only from this point.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private static String emptyIfNull(String input) {
        return input == null ? "" : input;
    }

    /**
     * Handles both ST_UNINIT and ST_STOPPED. Unlike the other four StateTasks, it has no read-only
     * check.
     */
    private class UninitState extends StateTask {
        public UninitState(AgentAuthResult state) {
            super(state);
        }

        @Override
        public void run() {
            dismissDialog(PROGRESS_DIALOG_TAG);
            refreshEnabledState();
        }
    }

    /**
     * Turns the login client's callbacks into StateTasks. Both onStateChanged and
     * onControllerBound feed dispatchState.
     */
    private class LoginStateListener extends LoginServiceClient {
        public LoginStateListener(Context context) {
            super(context);
        }

        /**
         * A null state is ignored, and a state without a case here posts nothing.
         */
        private final void dispatchState(AgentAuthResult state) {
            if (state == null) {
                return;
            }
            logger.trace("this:{}, info:{}", this, state);
            switch (state.getState()) {
                case ST_UNINIT:
                case ST_STOPPED:
                    postStateUpdate(new UninitState(state));
                    break;
                case ST_LOGGING:
                    postStateUpdate(new LoggingState(state));
                    break;
                case ST_LOGGED:
                    postStateUpdate(new LoggedState(state));
                    break;
                case ST_STOPPING:
                    postStateUpdate(new StoppingState(state));
                    break;
                case FAILED:
                    postStateUpdate(new FailedState(state));
                    break;
            }
        }

        @Override
        public void onStateChanged(AgentAuthResult state) {
            dispatchState(state);
        }

        /**
         * After binding, the controller's current state is dispatched at once so the screen
         * matches any login already under way. A null controller is skipped.
         */
        @Override
        public void onControllerBound(LoginController controller) {
            super.onControllerBound(controller);
            if (controller == null) {
                return;
            }
            refreshEnabledState();
            dispatchState(controller.getState());
        }

        @Override
        public void onControllerUnbound(LoginController controller) {
            super.onControllerUnbound(controller);
        }
    }

    /**
     * Keeps the state snapshot captured on the client's callback so run() can read it later on the
     * UI thread.
     */
    private abstract class StateTask implements Runnable {
        protected final AgentAuthResult state;
        public StateTask(AgentAuthResult state) {
            this.state = state;
        }
        public String getStateName() {
            return this.getClass().getSimpleName();
        }
    }

    private class LoggingState extends StateTask {
        public LoggingState(AgentAuthResult state) {
            super(state);
        }

        @Override
        public void run() {
            // A result whose account is read-only leaves this screen unchanged. The same check
            // starts the logged, stopping and failed tasks.
            if (state.getAccount().isReadOnly()) {
                return;
            }

            showProgressDialog();
            refreshEnabledState();
        }
    }

    private class LoggedState extends StateTask {
        public LoggedState(AgentAuthResult state) {
            super(state);
        }

        @Override
        public void run() {
            if (state.getAccount().isReadOnly()) {
                return;
            }

            dismissDialog(PROGRESS_DIALOG_TAG);
            refreshEnabledState();

            // Only the session token is copied from the result into loginInfo before saving. Every
            // other field keeps what the form put there.
            loginInfo.sessionToken = state.getAccount().sessionToken;
            accountPrefs.saveAccount(loginInfo);

            openMainActivity();
        }
    }

    private class StoppingState extends StateTask {
        public StoppingState(AgentAuthResult state) {
            super(state);
        }

        @Override
        public void run() {
            if (state.getAccount().isReadOnly()) {
                return;
            }

            dismissDialog(PROGRESS_DIALOG_TAG);
            refreshEnabledState();
        }
    }

    private class FailedState extends StateTask {
        public FailedState(AgentAuthResult state) {
            super(state);
        }

        /**
         * Builds the error text in steps: per-reason handling, then an override when offline, then
         * a lookup if still empty, and finally the reason and optional code appended.
         */
        @Override
        public void run() {
            if (state.getAccount().isReadOnly()) {
                return;
            }

            dismissDialog(PROGRESS_DIALOG_TAG);
            refreshEnabledState();
            String message = state.getErrorMessage();

            int errorReason = state.getErrorReason();

            switch (errorReason) {
                // Reasons -99 and -98 end silently with no dialog. Reasons 12, 13 and 11 open the
                // certificate dialog instead of the error dialog. Reasons 8, 9 and 7 supply a
                // fallback text only when the result carried none. Any other reason keeps the
                // result's own message.
                case -99:
                case -98:
                    return;
                case 8:
                case 9:
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.api_connect_failed);
                    }
                    break;
                // certificate problems are shown in their own dialog
                case 12:
                    showCertDialog(getString(R.string.ssl_certificate_content_warning));
                    return;
                case 13:
                    showCertDialog(getString(R.string.ssl_certificate_content_not_yet_valid));
                    return;
                case 11:
                    showCertDialog(getString(R.string.ssl_certificate_content_expired));
                    return;
                case 7:
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.oobe_login_diag_err_text);
                    }
                    break;
            }

            // When offline, the message is replaced whatever the earlier steps chose, unless the
            // switch already returned.
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                message = getString(R.string.oobe_login_diag_err_text);
            }

            if (TextUtils.isEmpty(message)) {
                message = ErrorMessages.getLoginErrorMessage(getActivity(), state.getErrorReason());
            }
            if (state.getErrorCode() != null) {
                // For message "Failed" with reason 7 and code 5, the text becomes "Failed (7:5)".
                // Without a code it becomes "Failed (7)".
                showErrorDialog(String.format(Locale.US, "%s (%d:%d)", message, state.getErrorReason(), state.getErrorCode()));
            } else {
                showErrorDialog(String.format(Locale.US, "%s (%d)", message, state.getErrorReason()));
            }
        }
    }

    /**
     * Public and static so the fragment manager can recreate it. The dialog itself is also
     * non-cancelable, matching setCancelable(false) in showProgressDialog.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.oobe_login_diag_title));
            return progressDialog;
        }
    }
}
