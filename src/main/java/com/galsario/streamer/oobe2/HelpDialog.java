/*
 * Shows a help dialog with a titled AlertDialog, the help layout inflated as its body, and one
 * positive button. The button has no listener and only closes the dialog, as AlertDialog buttons
 * do by default. The lifecycle overrides just delegate to the superclass.
 */
package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDialog extends androidx.fragment.app.DialogFragment {
    public static final String HELP_DIALOG_TAG = "DIALOG_HELP";

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because the dialog supplies its own container when
        // it attaches the view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.help_title)
                .setView(inflater.inflate(R.layout.fragment_help, null))
                .setPositiveButton(R.string.help_button_positive, null)
                .create();
    }
}
