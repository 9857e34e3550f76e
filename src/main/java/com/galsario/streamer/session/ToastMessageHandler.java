package com.galsario.streamer.session;

import android.content.Context;
import android.widget.Toast;

public class ToastMessageHandler implements MessageHandler {
    private final Context context;

    public ToastMessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMessage(ChatReceiver responder, String message) {
        // Shows each message as a short toast and ignores the responder.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
