/*
 * Runs the account sign-up form: an email field and two password fields, each watched by an
 * InputValidator that updates its own validity flag and recomputes the state field. updateUi maps
 * that state onto the button, the inputs and the progress dialog. Pressing create fills
 * accountInfo from the inputs and passes it to AgentLoginHelper.login. The result arrives at
 * accountCallback, which moves to STATE_DONE and then saves the account and shows a success
 * dialog, or shows an error and re-enables the form. All dialogs are DialogFragments found by tag
 * in the parent fragment manager, and shows attempted after state has been saved are skipped.
 */
package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentLoginHelper;
import com.galsario.streamer.check.InputValidator;
import com.galsario.streamer.preference.AccountStore;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.utils.InputValidator2;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateAccountFragment extends Fragment {
    public static final String TAG                 = "CreateFragment";

    private final Logger allogger         = LoggerFactory.getLogger("ST-Streamer");
    private final int    STATE_DISABLED           = 0; // button not clickable
    private final int    STATE_ENABLED            = 1;
    private final int    STATE_CREATING           = 2; // inputs disabled, button not clickable
    private final int    STATE_DONE               = 3;
    /**
     * Holds one of the STATE_ constants. It is saved as "mState" and read back in onCreate, but
     * onViewCreated resets it to STATE_DISABLED for each new view.
     */
    private       int    state;

    private ServerAccount accountInfo;

    private EditText passwordEdit;
    private EditText repasswordEdit;
    private EditText emailEdit;
    private Button   createButton;

    private boolean passwordValid   = false;
    private boolean repasswordValid = false;
    private boolean emailValid      = false;

    private AgentLoginHelper accountManager;
    private AccountStore     preferences;

    private static final String PROGRESS_DIALOG_TAG = "DIALOG_PROGRESS_TAG";
    private static final String FAILED_DIALOG_TAG   = "DIALOG_FAILED_TAG";
    private static final String SUCCESS_DIALOG_TAG  = "DIALOG_SUCC_TAG";

    private void clearError(EditText editText) {
        editText.setError(null);
    }

    /**
     * The whole message is coloured red with a span before being set as the field's error. A null
     * message throws inside the try, and the field is left unchanged.
     */
    private void showError(EditText editText, String msg) {
        try {
            SpannableStringBuilder spanText = new SpannableStringBuilder(msg);
            spanText.setSpan(new ForegroundColorSpan(Color.RED), 0, msg.length(), 0);
            editText.setError(spanText);
        } catch (Exception ignore) { }
    }

    private void popBackStack() {
        FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    private void showSuccessDialog() {
        androidx.fragment.app.DialogFragment currentDialog = new CreateSuccessDialog();
        try {
            currentDialog.show(getParentFragmentManager(), SUCCESS_DIALOG_TAG);
        } catch (IllegalStateException ignore) {
            // state already saved, dialog not shown
        }
    }

    /**
     * Returns early if a progress dialog with this tag is already attached, so repeated
     * STATE_CREATING updates do not open a second one.
     */
    private void showProgressDialog() {
        FragmentManager fm = getParentFragmentManager();
        androidx.fragment.app.DialogFragment currentDialog = (androidx.fragment.app.DialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);

        if (currentDialog != null) return;

        currentDialog = new CreateProgressDialog();

        try {
            // show commits a fragment transaction; after onSaveInstanceState that throws
            // IllegalStateException, which is caught so no dialog appears.
            currentDialog.show(fm, PROGRESS_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // state already saved, dialog not shown
        }

    }

    /**
     * Looks the dialog up by tag, so it works even when the fragment instance has been recreated.
     * It does nothing if no dialog with that tag is attached.
     */
    private void dismissDialog(String tag) {

        try {
            FragmentManager fm = getParentFragmentManager();
            androidx.fragment.app.DialogFragment currentDialog = (androidx.fragment.app.DialogFragment) fm.findFragmentByTag(tag);

            if (currentDialog != null) currentDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text travels in the arguments bundle under "message", which CreateErrorDialog reads
     * back; arguments survive dialog recreation.
     */
    private void showFailedDialog(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);

        androidx.fragment.app.DialogFragment currentDialog = new CreateErrorDialog();
        currentDialog.setArguments(bundle);

        try {
            currentDialog.show(getParentFragmentManager(), FAILED_DIALOG_TAG);
        } catch (IllegalStateException ignore) {
            // state already saved, dialog not shown
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allogger.trace("");

        StreamerApp app = (StreamerApp) getActivity().getApplication();

        accountManager = app.getStorageHelper();
        preferences = app.getPreferenceStore();

        StreamerPreferences prefs = app.getPreferences();
        // The account starts without a user name. The server address and backend URL come from the
        // preferences, and the type and access mode are fixed. The name and password are filled in
        // only when create is pressed.
        accountInfo = new ServerAccount.Builder()
                .setUserName(null)
                .setServerAddress(prefs.getApiUrl())
                .setDevBackendUrl(prefs.getDevBackendUrl())
                .setType(ServerAccount.ServerType.HOSTED)
                .setAccessMode(ServerAccount.AccessMode.RW)
                .build();

        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("mState");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        allogger.trace("");

        // Unregisters the login callback so results arriving after destruction do not reach this
        // fragment.
        accountManager.clearCallback(accountCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mState", state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        state = STATE_DISABLED;

        // Initialize controls
        emailEdit = (EditText) view.findViewById(R.id.email_edit);

        passwordEdit = (EditText) view.findViewById(R.id.pwd_edit);
        passwordEdit.setTypeface(Typeface.DEFAULT);

        repasswordEdit = (EditText) view.findViewById(R.id.repwd_edit);
        repasswordEdit.setTypeface(Typeface.DEFAULT);

        createButton = (Button) view.findViewById(R.id.create_btn);
        createButton.setOnClickListener(createClickListener);

        // Each validator owns one flag. On every change it recomputes the whole form, so the
        // button state always reflects all three fields plus the password match.
        new InputValidator<String>(emailEdit) {
            @Override
            protected boolean validate(String s) {
                // The email is trimmed before the check, matching the trimmed and lower-cased
                // value that is sent on create.
                return InputValidator2.isValidEmail(s.trim());
            }

            @Override
            protected void onValidityChanged(boolean validity) {
                emailValid = validity;
                state = isFormValid() ? STATE_ENABLED : STATE_DISABLED;
                updateUi();
            }
        };

        new InputValidator<String>(passwordEdit) {
            @Override
            protected boolean validate(String s) {
                // The length is measured after trimming: "  abc  " counts as 3 and fails, while
                // "abcdef " counts as 6 and passes.
                return s.trim().length() >= 6;
            }

            @Override
            protected void onValidityChanged(boolean validity) {
                passwordValid = validity;
                state = isFormValid() ? STATE_ENABLED : STATE_DISABLED;
                updateUi();
            }
        };

        new InputValidator<String>(repasswordEdit) {
            @Override
            protected boolean validate(String s) {
                return s.trim().length() >= 6;
            }

            @Override
            protected void onValidityChanged(boolean validity) {
                repasswordValid = validity;
                state = isFormValid() ? STATE_ENABLED : STATE_DISABLED;
                updateUi();
            }
        };

        // Handle "Enter" key press
        View.OnKeyListener enterListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // On Enter, a valid form clicks create only if the button is clickable, which
                    // it is not during STATE_CREATING. Otherwise focus moves to the first invalid
                    // field in form order.
                    if (isFormValid()) {
                        if (createButton.isClickable()) createButton.performClick();
                    } else {
                        if (!emailValid) {
                            emailEdit.requestFocus();
                        } else if (!passwordValid) {
                            passwordEdit.requestFocus();
                        } else if (!repasswordValid) {
                            repasswordEdit.requestFocus();
                        }
                    }
                }
                return false;
            }
        };

        emailEdit.setOnKeyListener(enterListener);
        passwordEdit.setOnKeyListener(enterListener);
        repasswordEdit.setOnKeyListener(enterListener);

        // Set focus to first invalid field
        if (!emailValid) {
            emailEdit.requestFocus();
        } else if (!passwordValid) {
            passwordEdit.requestFocus();
        } else if (!repasswordValid) {
            repasswordEdit.requestFocus();
        }

        // Registered last, once the views the callback updates are assigned; onDestroy clears it.
        accountManager.setCallback(accountCallback);
    }

    /**
     * Besides the three flags, both passwords must match exactly, untrimmed. For example,
     * "secret1" and "secret2" pass every validator yet give false, so the button stays disabled.
     */
    private boolean isFormValid() {
        String password = passwordEdit.getText().toString();
        String repassword = repasswordEdit.getText().toString();
        return emailValid && passwordValid && repasswordValid && password.equals(repassword);
    }

    /**
     * STATE_DISABLED only disables the button and leaves the inputs as they were. STATE_DONE only
     * dismisses the progress dialog, so the callback must re-enable the fields itself after a
     * failure.
     */
    private void updateUi() {
        allogger.trace("mState:{}", state);

        switch (state) {
            case STATE_DISABLED:
                createButton.setEnabled(false);
                createButton.setClickable(false);
                break;

            case STATE_ENABLED:
                createButton.setEnabled(true);
                createButton.setClickable(true);
                emailEdit.setEnabled(true);
                passwordEdit.setEnabled(true);
                repasswordEdit.setEnabled(true);
                break;

            case STATE_CREATING:
                showProgressDialog();

                createButton.setEnabled(false);
                createButton.setClickable(false);
                emailEdit.setEnabled(false);
                passwordEdit.setEnabled(false);
                repasswordEdit.setEnabled(false);
                break;

            case STATE_DONE:
                dismissDialog(PROGRESS_DIALOG_TAG);
                break;
        }
    }

    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding the keyboard is best effort; a missing activity or service surfaces as a
            // NullPointerException, which is logged.
            try {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (NullPointerException e) {
                allogger.warn("Failed to hide soft keyboard\n", e);
            }

            if (v.getId() == R.id.create_btn) {
                allogger.trace("CREATE");
                // The state is switched first so the inputs are locked and the progress dialog is
                // up before the login request goes out.
                state = STATE_CREATING;
                updateUi();
                accountInfo.userName = emailEdit.getText().toString().trim().toLowerCase();
                accountInfo.password = passwordEdit.getText().toString();
                accountManager.login(accountInfo);
            }
        }
    };

    private AgentLoginHelper.LoginCallback accountCallback = new AgentLoginHelper.LoginCallback() {
        @Override
        public void onResult(AgentLoginHelper.LoginResult code, String errorMsg) {
            // The callback may arrive on another thread, so all view and dialog work is moved onto
            // the activity's UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // STATE_DONE is applied before branching so the progress dialog is dismissed
                    // on both outcomes.
                    state = STATE_DONE;
                    updateUi();

                    switch (code) {
                        case SUCCESS:
                            preferences.saveAccount(accountInfo);
                            showSuccessDialog();
                            break;
                        case FAILED:
                            // A failure with an empty message shows no dialog, only the re-enabled
                            // form.
                            if (!TextUtils.isEmpty(errorMsg)) {
                                showFailedDialog(errorMsg);
                            }
                            emailEdit.setEnabled(true);
                            passwordEdit.setEnabled(true);
                            repasswordEdit.setEnabled(true);
                            // Recomputes the state from the current inputs, so the button comes
                            // back only if the form is still valid.
                            state = isFormValid() ? STATE_ENABLED : STATE_DISABLED;
                            updateUi();
                            break;
                    }
                }
            });
        }
    };

    /**
     * The dialog shown during STATE_CREATING under PROGRESS_DIALOG_TAG and dismissed by
     * STATE_DONE.
     */
    public static class CreateProgressDialog extends androidx.fragment.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            getArguments();
            ProgressDialog progress = new ProgressDialog(getActivity());

            // Disable the back button
            setCancelable(false);
            progress.setMessage(getString(R.string.oobe_create_diag_title));

            return progress;
        }
    }

    public static class CreateSuccessDialog extends androidx.fragment.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("")
                    .setMessage(getString(R.string.oobe_create_diag_success_text))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
        }
    }

    /**
     * The "message" argument must be present, because getArguments is dereferenced directly;
     * showFailedDialog always sets it.
     */
    public static class CreateErrorDialog extends androidx.fragment.app.DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final String message = args.getString("message");

            return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.oobe_create_diag_err_title))
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
        }
    }
}
