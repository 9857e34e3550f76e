package common.app.ui.dialog.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A message with up to two buttons. The answer goes to the target fragment's onActivityResult:
 * RESULT_OK for the positive button, RESULT_CANCELED for the negative one or a cancel.
 */
public class MessageDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Bundle args = new Bundle();
        private boolean cancelable = true;

        public Builder setTitle(int title) {
            args.putInt(TITLE, title);
            return this;
        }

        public Builder setMessage(int message) {
            args.putInt(MESSAGE_ID, message);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString(MESSAGE, message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int text) {
            args.putInt(POSITIVE, text);
            return this;
        }

        public Builder setNegativeButton(int text) {
            args.putInt(NEGATIVE, text);
            return this;
        }

        public MessageDialogFragment build() {
            MessageDialogFragment fragment = new MessageDialogFragment();
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            return fragment;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.containsKey(TITLE)) {
            builder.setTitle(args.getInt(TITLE));
        }
        if (args.containsKey(MESSAGE)) {
            builder.setMessage(args.getString(MESSAGE));
        } else if (args.containsKey(MESSAGE_ID)) {
            builder.setMessage(args.getInt(MESSAGE_ID));
        }
        if (args.containsKey(POSITIVE)) {
            builder.setPositiveButton(args.getInt(POSITIVE), (dialog, which) -> answer(Activity.RESULT_OK));
        }
        if (args.containsKey(NEGATIVE)) {
            builder.setNegativeButton(args.getInt(NEGATIVE), (dialog, which) -> answer(Activity.RESULT_CANCELED));
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        answer(Activity.RESULT_CANCELED);
    }

    @SuppressWarnings("deprecation")
    private void answer(int result) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), result, null);
        }
    }
}
