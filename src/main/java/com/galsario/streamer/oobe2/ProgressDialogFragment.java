/*
 * Shows a progress dialog that the user cannot dismiss, built from the progress layout with an
 * optional title and message taken from its arguments under TITLE_ARG and MESSAGE_ARG. A missing
 * or empty title leaves the dialog untitled, and a missing or empty message keeps the layout's own
 * text. The owner must dismiss it through its DialogFragment.
 */
package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogFragment extends androidx.fragment.app.DialogFragment {
    public static final String PROGRESS_DIALOG_TAG = "DIALOG_PROGRESS";

    public static final String TITLE_ARG = "title";
    public static final String MESSAGE_ARG = "message";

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
        String title = null;
        String message = null;

        // Either argument may be absent; each stays null unless the bundle exists and holds that
        // key.
        if (getArguments() != null) {
            title = getArguments().getString(TITLE_ARG);
        }

        if (getArguments() != null) {
            message = getArguments().getString(MESSAGE_ARG);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_progress, null);
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setView(view);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView textView = (TextView) view.findViewById(R.id.progress_message);
            textView.setText(message);
        }

        Dialog dialog = builder.create();
        // setCancelable(false) on the fragment blocks Back, and the dialog's own flag additionally
        // ignores touches outside it.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
