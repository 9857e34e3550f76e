package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.k0;

import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress dialog that the user cannot dismiss. TITLE_ARG and MESSAGE_ARG are each optional
 * arguments.
 */
public class ProgressDialogFragment extends androidx.fragment.app.d_2 {
    public static final String PROGRESS_DIALOG_TAG = "DIALOG_PROGRESS";

    public static final String TITLE_ARG = "title";
    public static final String MESSAGE_ARG = "message";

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
        String title = null;
        String message = null;

        if (w() != null) {
            title = w().getString(TITLE_ARG);
        }

        if (w() != null) {
            message = w().getString(MESSAGE_ARG);
        }

        LayoutInflater inflater = r().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_progress, null);
        androidx.appcompat.app.d_2.a_2 builder =
                new androidx.appcompat.app.d_2.a_2(r())
                        .M(view);

        // With no title the dialog has none. With no message the layout keeps its own text.
        if (!TextUtils.isEmpty(title)) {
            builder.K(title);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView textView = (TextView) view.findViewById(R.id.progress_message);
            textView.setText(message);
        }

        Dialog dialog = builder.a();
        // Neither back nor an outside touch closes it, so only code can dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
