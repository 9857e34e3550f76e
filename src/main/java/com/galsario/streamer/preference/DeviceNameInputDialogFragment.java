/*
 * Dialog that edits the device name held in StreamerPreferences. onCreateDialog inflates the
 * layout and attaches a validator whose callbacks record validity in inputValid and refresh the OK
 * button and the error text. It then prefills the field with the current name. OK saves the
 * trimmed text. Enter on key-up clicks OK when the input is valid and otherwise returns focus to
 * the field. onStart refreshes the button once the dialog exists.
 */
package com.galsario.streamer.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.check.InputValidator;
import com.galsario.streamer.utils.InputValidator2;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceNameInputDialogFragment extends DialogFragment {
    public static final String TAG = "DeviceNameInputDialogFragment";

    private final Logger log = LoggerFactory.getLogger("ST-Streamer");
    private StreamerPreferences settings;

    private EditText nameEdit;
    private TextView errorView;

    /**
     * Starts false and is set only through the validator's onValidChanged, so OK stays disabled
     * until the validator reports a valid name.
     */
    private boolean inputValid;

    /**
     * Because the text is trimmed, an all-space entry counts as blank and the name is saved
     * without surrounding spaces.
     */
    private String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }


    /**
     * The try swallows failures while the dialog or its button is not yet available, such as
     * before onStart shows it. The error text distinguishes blank input from a name that fails
     * validation.
     */
    private void updateOkButton() {
        boolean inputValid = isInputValid();
        try {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(inputValid);
        } catch (Exception ignored) {
        }
        if (inputValid) {
            showError(null);
        } else {
            if (TextUtils.isEmpty(getTrimmedText(nameEdit))) {
                showError(getString(R.string.settings_device_name_input_dialog_error_blank));
            } else {
                showError(getString(R.string.settings_device_name_input_dialog_error_mismatch));
            }
        }
    }

    private void showError(String message) {
        if (!TextUtils.isEmpty(message)) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(message);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private boolean isInputValid() {
        return inputValid;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Settings are fetched here rather than in onCreate. They must be ready before the prefill
        // at the end of this method and before the OK handler runs.
        settings = ((StreamerApp) getActivity().getApplicationContext()).getPreferences();
        View view = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.preference_dialog_edit_device_name, null);
        nameEdit = view.findViewById(R.id.settings_device_name_edit);
        errorView = view.findViewById(R.id.settings_device_name_error_txt);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_device_name_input_dialog_title)
                .setMessage(null)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the trimmed text without rechecking validity. It relies on the
                        // button being disabled while the input is invalid.
                        settings.setDeviceName(getTrimmedText(nameEdit));
                    }
                })
                .create();

        new InputValidator<String>(nameEdit) {
            @Override
            protected void onValidChanged(boolean isValid) {
                inputValid = isValid;
                updateOkButton();
            }

            @Override
            protected boolean validate(String s) {
                // Runs before the new result is known, so this refresh still reflects the previous
                // inputValid. The fresh value arrives through onValidChanged.
                updateOkButton();
                return InputValidator2.isValidName(s);
            }
        };

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key-up only, so one press clicks at most once. Returning false lets the
                // EditText still handle the key itself.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (!inputValid) {
                        nameEdit.requestFocus();
                    } else {
                        if (isInputValid()) {
                            try {
                                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                return false;
            }
        };
        nameEdit.setOnKeyListener(keyListener);

        // Prefills the stored name, so pressing OK without editing saves it back, trimmed.
        nameEdit.setText(settings.getDeviceName());

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        log.trace("");
        updateOkButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        log.trace("");
    }
}
