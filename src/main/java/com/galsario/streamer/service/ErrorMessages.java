package com.galsario.streamer.service;

import android.content.Context;

import com.galsario.streamer.wavelink.R;

/**
 * Maps numeric error codes to user-visible strings. Any code not listed falls back to
 * error_unknown.
 */
public class ErrorMessages {
    public static String getLoginErrorMessage(Context context, int errorCode) {
        int result = R.string.error_unknown; // default error

        switch(errorCode) {
            case -100:
            case -96 :
                result = R.string.oobe_login_diag_err_text;
                break;

            case -99:
            case -98:
                result = R.string.error_invalid_login_settings;
                break;

            case -97:
                result = R.string.api_connect_failed;
                break;
        }

        return context.getString(result);
    }

    /**
     * Codes 2 and 4 share one message, and codes 5 and 6 share another. Unlisted codes give
     * error_unknown.
     */
    public static String getSessionErrorMessage(Context context, int eventType, int errorCode) {
        int result = R.string.error_unknown; // default error

        switch(errorCode) {
            case 2:
                result = R.string.oobe_login_diag_err_text;
                break;

            case 3:
                result = R.string.api_connect_failed;
                break;

            case 4:
                result = R.string.oobe_login_diag_err_text;
                break;

            case 5:
            case 6:
                result = R.string.error_invalid_login_settings;
                break;
        }

        return context.getString(result);
    }
}
