package com.galsario.streamer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the user's mail app with a feedback message about this app and device.
 */
public class FeedbackEmailSender {
    private final Context context;
    private String subject;
    private String extraDetails;
    private boolean attachLogs = true;

    public FeedbackEmailSender(Context context) {
        this.context = context;
    }

    public FeedbackEmailSender setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public FeedbackEmailSender setExtraDetails(String extraDetails) {
        this.extraDetails = extraDetails;
        return this;
    }

    /** Whether the message asks for the app's logs; they are named in the text. */
    public FeedbackEmailSender setAttachLogs(boolean attachLogs) {
        this.attachLogs = attachLogs;
        return this;
    }

    public void send() {
        StringBuilder text = new StringBuilder()
                .append("App: ").append(context.getPackageName()).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE).append('\n');
        if (attachLogs) {
            text.append("Logs: ").append(context.getFilesDir()).append('\n');
        }
        if (extraDetails != null) {
            text.append('\n').append(extraDetails);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : "Feedback")
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
