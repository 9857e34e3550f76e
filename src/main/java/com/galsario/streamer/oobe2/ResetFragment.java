/*
 * Drives an email-only reset screen: the address is checked as it is typed, and the send button
 * becomes usable only while it passes. Sending locks the inputs and shows a blocking progress
 * dialog. It then builds a hosted, read-write ServerAccount from the typed address and the stored
 * server URLs, and hands it to NotificationHelper.verifyServer. The helper answers through
 * controllerCallback, which always closes the progress dialog and pops this screen off the back
 * stack, adding an error dialog only when a message comes back. The current state int is saved and
 * restored across recreation under "mState".
 */
package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.NotificationHelper;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.utils.InputValidator2;
import com.galsario.streamer.check.InputValidator;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetFragment extends Fragment {
    private static final String PROGRESS_TAG    = "DIALOG_PROGRESS_TAG";
    private static final String FAILED_TAG      = "DIALOG_FAILED_TAG";

    public static final  String TAG             = "ResetFragment";
    /**
     * The logger name is fixed rather than derived from this class, so output goes under that
     * shared name.
     */
    private final        Logger log             = LoggerFactory.getLogger("ST-Streamer");

    private StreamerPreferences preferences;
    private EditText            emailEdit;
    private Button              sendButton;

    private       NotificationHelper controller;

    /**
     * These are the only values stored in state; any other value passed to setState changes no
     * views but is still recorded.
     */
    private final int STATE_DISABLED = 0;
    private final int STATE_ENABLED = 1;
    private final int STATE_SUBMITTING = 2;
    private final int STATE_DONE = 3;
    /**
     * Read by the Enter-key handler to decide whether Enter may trigger a send.
     */
    private int state = STATE_DISABLED;

    /**
     * Made non-cancelable, so neither back nor an outside touch removes it; it goes away only
     * through dismissDialog(PROGRESS_TAG) when the state becomes STATE_DONE.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            getArguments();
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            setCancelable(false);
            progressDialog.setMessage(getString(R.string.oobe_send_diag_title));
            return progressDialog;
        }
    }


    /**
     * Expects a Bundle holding "message", as built by showFailedDialog; OK only dismisses the
     * dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args    = getArguments();
            String message = args.getString("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.oobe_reset_diag_err_title))
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Hides the keyboard before submitting; a missing activity or window is logged and the send
     * still goes ahead.
     */
    private final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (NullPointerException e) {
                log.warn("Failed to hide soft keyboard\n", e);
            }

            if (v.getId() == R.id.send_btn) {
                // Locking the UI before the request starts keeps a second click or Enter from
                // submitting twice while the first is pending.
                setState(STATE_SUBMITTING);

                String email = emailEdit.getText().toString().trim().toLowerCase();

                ServerAccount account = new ServerAccount.Builder()
                        .setUserName(email)
                        .setServerAddress(preferences.getApiUrl())
                        .setDevBackendUrl(preferences.getDevBackendUrl())
                        .setType(ServerAccount.ServerType.HOSTED)
                        .setAccessMode(ServerAccount.AccessMode.RW)
                        .build();

                // The outcome comes back asynchronously through controllerCallback, which
                // onViewCreated registers.
                controller.verifyServer(account);
            }
        }
    };

    /**
     * The status and its kind are not examined: every report ends the screen. A non-empty message
     * is treated as an error to show.
     */
    private      NotificationHelper.StatusCallback controllerCallback = new NotificationHelper.StatusCallback() {
        @Override
        public void onStatus(final NotificationHelper.Status status,
                            final String message) {
            // The work is posted to the UI thread because it touches views and fragment
            // transactions.
            getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setState(STATE_DONE);
                        if (!TextUtils.isEmpty(message)) {
                            showFailedDialog(message);
                        }
                    }
                });
        }
    };

    public ResetFragment() {
    }

    private void clearError(EditText editText) {
        editText.setError(null);
    }

    /**
     * Finds the dialog by tag and does nothing if none is showing; any exception from the lookup
     * or dismiss is printed, not rethrown.
     */
    private void dismissDialog(String tag) {
        try {
            DialogFragment dialogFragment = (DialogFragment) getParentFragmentManager().findFragmentByTag(tag);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeBackStack() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Example: a valid address gives STATE_ENABLED, pressing send gives STATE_SUBMITTING (progress
     * shown, both widgets off), and the callback then gives STATE_DONE.
     */
    private void setState(int toState) {
        log.trace("state:{}", toState);
        switch (toState) {
            case STATE_DISABLED:
                sendButton.setEnabled(false);
                sendButton.setClickable(false);
                break;

            case STATE_ENABLED:
                sendButton.setEnabled(true);
                sendButton.setClickable(true);
                emailEdit.setEnabled(true);
                break;

            case STATE_SUBMITTING:
                showProgressDialog();
                sendButton.setEnabled(false);
                sendButton.setClickable(false);
                emailEdit.setEnabled(false);
                break;

            // Popping the back stack leaves this screen, so no view is re-enabled here.
            case STATE_DONE:
                dismissDialog(PROGRESS_TAG);
                closeBackStack();
                break;

            default:
                break;
        }

        // Recorded after the view changes and for every input, including values the switch
        // ignores.
        state = toState;
    }

    /**
     * Wraps the whole error text in a red span; any failure is swallowed, leaving the field
     * unchanged.
     */
    private void showError(EditText editText, String text) {
        try {
            SpannableStringBuilder red = new SpannableStringBuilder(text);
            red.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), 0);
            editText.setError(red);
        } catch (Exception e) {

        }
    }

    /**
     * The IllegalStateException caught here is what show throws once the fragment manager has
     * saved its state; the dialog is then silently skipped.
     */
    private void showFailedDialog(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);

        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        dialogFragment.setArguments(args);
        try {
            dialogFragment.show(getParentFragmentManager(), FAILED_TAG);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Returns early if a progress dialog with this tag already exists, so repeated submits never
     * stack two of them.
     */
    private void showProgressDialog() {
        FragmentManager manager = getParentFragmentManager();


        DialogFragment dialogFragment = (DialogFragment) manager.findFragmentByTag(PROGRESS_TAG);
        if (dialogFragment != null) {
            return;
        }

        dialogFragment = new ProgressDialogFragment();
        try {
            dialogFragment.show(manager, PROGRESS_TAG);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.trace("");

        // NotificationHelper and preferences come from the application object, so they outlive
        // this fragment.
        StreamerApp app = (StreamerApp) getActivity().getApplicationContext();
        controller = app.getNotificationHelper();
        preferences = app.getPreferences();

        // Only the state number is restored here; the views are not built yet, so no setState call
        // is made at this point.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("mState");
            log.trace("savedInstanceState mState:{}", state);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                   @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reset,
                container,
                false);
    }

    /**
     * Unregistering stops the helper from calling back into a destroyed fragment whose views and
     * activity are gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        log.trace("");

        controller.clearCallback(controllerCallback);
    }

    /**
     * Saves the current state so onCreate can read it back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mState", state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sendButton = (Button) view.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(sendClickListener);

        emailEdit = (EditText) view.findViewById(R.id.email_edit);
        emailEdit.requestFocus();
        // Acts only on the key-up of Enter, and only while the state is STATE_ENABLED and the
        // button is clickable. It then routes through sendClickListener as a real click would. It
        // returns false so the key still gets its normal handling.
        emailEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    if ((STATE_ENABLED == state)
                            && sendButton.isClickable()) {
                        sendButton.performClick();
                    }
                }

                return false;
            }
        });

        // Ties each validation result to the button state: an address that passes
        // InputValidator2.isValidEmail enables sending, and any other text disables it.
        new InputValidator<String>(emailEdit) {
            @Override
            protected boolean isValid(String text) {
                return InputValidator2.isValidEmail(text);
            }

            @Override
            protected void onValidationResult(boolean valid) {
                setState(valid ? STATE_ENABLED : STATE_DISABLED);
            }
        };

        // Registered last, after the views the callback touches have been found.
        controller.setCallback(controllerCallback);
    }
}
