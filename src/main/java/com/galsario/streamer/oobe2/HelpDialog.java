package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.k0;

import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the fragment_help layout under help_title. Its one button is given no listener of its own.
 */
public class HelpDialog extends androidx.fragment.app.d_2 {
    public static final String HELP_DIALOG_TAG = "DIALOG_HELP";

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    @Override
    public void L0(@k0 Bundle savedInstanceState) {
        super.L0(savedInstanceState);
    }

    @Override
    public void Q0() {
        super.Q0();
    }

    @Override
    public Dialog T2(Bundle savedInstanceState) {
        LayoutInflater inflater = r().getLayoutInflater();
        return new androidx.appcompat.app.d_2.a_2(r())
                .J(R.string.help_title)
                .M(inflater.inflate(R.layout.fragment_help, null))
                .B(R.string.help_button_positive, null)
                .a();
    }
}
