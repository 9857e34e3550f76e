/*
 * Shows a dialog where the user either types a security code or ticks a checkbox to go without
 * one, and writes that choice to StreamerPreferences when OK is pressed. onCreateDialog builds the
 * views and wires three listeners. An InputValidator on the code field stores its verdict in
 * codeValid. A key listener turns Enter into an OK press. The checkbox toggles and clears the
 * field. refreshOkButton is the shared step that enables OK and colors the error text from the
 * checkbox and codeValid, and onStart calls it once the dialog exists so the button starts in the
 * right state.
 */
package com.galsario.streamer.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.check.InputValidator;
import com.galsario.streamer.utils.InputValidator2;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityCodeInputDialogFragment extends DialogFragment {
    public static final String TAG = "SecurityCodeInputDialogFragment";

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private EditText codeInput;
    private CheckBox enableCheckBox;
    private TextView errorText;
    /**
     * Color read from the error view before anything changes it, so updateErrorColor can put the
     * original color back once the input becomes acceptable again.
     */
    private int defaultTextColor;
    private StreamerPreferences preferences;
    /**
     * Last verdict reported by the validator; it stays false until the validator first reports, so
     * OK starts disabled unless the checkbox is ticked.
     */
    private boolean codeValid;

    private String readCodeText(EditText edit) {
        return edit.getText().toString().trim();
    }

    /**
     * OK is allowed when the checkbox is ticked, because no code is needed then, or when the last
     * validation passed; otherwise the button is disabled and the error text takes the error
     * color. Any exception, for instance from a dialog whose button does not exist yet, is ignored
     * and leaves the button as it was.
     */
    private void refreshOkButton() {
        final boolean actionOkValid;
        if ( enableCheckBox.isChecked()) {
            actionOkValid = true;
        } else {
            actionOkValid = isCodeValid();
        }
        try {
            ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(actionOkValid);
            updateErrorColor(!actionOkValid);
        } catch (Exception e) {
            // ignored
        }
    }

    private void updateErrorColor(boolean isError) {
        if (isError) {
            errorText.setTextColor(ContextCompat.getColor(getContext(), R.color.main_error_color));
        } else {
            errorText.setTextColor(defaultTextColor);
        }
    }

    private boolean isCodeValid() {
        return codeValid;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        preferences = ((StreamerApp) getActivity().getApplicationContext()).getPreferences();

        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.preference_dialog_security_code, null);

        codeInput = contentView.findViewById(R.id.settings_security_code_create);
        codeInput.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        errorText = contentView.findViewById(R.id.settings_error_txt);
        defaultTextColor = errorText.getCurrentTextColor();
        enableCheckBox = contentView.findViewById(R.id.settings_enable_security_checkbox);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_user_security_code_create_title)
                .setMessage(null)
                .setView(contentView)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A ticked checkbox stores null, which removes any saved code; otherwise
                        // the trimmed text is stored, so surrounding spaces never become part of
                        // the code.
                        if (enableCheckBox.isChecked()) {
                            preferences.setUserSecurityCode(null);
                        } else {
                            final String pwd = readCodeText(codeInput);
                            preferences.setUserSecurityCode(pwd);
                        }

                    }
                }).create();


        // validate refreshes the button with the previous verdict before the new one is known;
        // onValidated then stores the result and refreshes again, so the button follows the latest
        // verdict.
        InputValidator<String> inputValidator = new InputValidator<String>(codeInput) {
            @Override
            protected void onValidated(boolean valid) {
                codeValid = valid;
                refreshOkButton();
            }

            @Override
            protected boolean validate(String text) {
                refreshOkButton();
                return InputValidator2.isValidPassword(text);
            }
        };

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release, so one Enter press triggers once. An invalid code
                // returns focus to the field; a valid one clicks the dialog's own OK button, so
                // the same save path runs as for a tap.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (!codeValid) {
                        codeInput.requestFocus();
                    } else if (isCodeValid()) {
                        try {
                            ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
                // Returning false lets the field still handle the key itself.
                return false;
            }
        };

        codeInput.setOnKeyListener(keyListener);
        // Prefills the field with the code saved earlier, if any.
        codeInput.setText(preferences.getUserSecurityCode());

        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking disables and empties the field so a stale code cannot be saved later;
                // unticking re-enables it and re-checks whether OK may be pressed.
                if ( isChecked) {
                    codeInput.setEnabled(false);
                    codeInput.setText("");
                } else {
                    codeInput.setEnabled(true);
                    refreshOkButton();
                }
            }
        });
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");

        // Runs after the dialog is shown, so the positive button exists and gets its first enabled
        // state here.
        refreshOkButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace("");
    }
}
