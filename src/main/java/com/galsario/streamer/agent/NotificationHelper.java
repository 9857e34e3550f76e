/*
 * Starts a password-reset request for an account and turns its result into a SUCCESS or FAILED
 * status, with a message, for a single registered StatusCallback. Both request paths end in
 * onFinished, which picks a text resource by result code when no usable message came back. The
 * outcome is held until a callback receives it, so a callback set after the request finished still
 * gets it once through setCallback.
 */
package com.galsario.streamer.agent;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.braravik.request2.ApiTask;
import app.braravik.request2.DelayedTask;
import app.braravik.task.BraravikTask;
import app.braravik.task.VerifyTask2;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.wavelink.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    private final Context context;

    /**
     * Pending outcome; status and message are cleared after a callback receives them.
     */
    private Status status;
    private String message;
    private StatusCallback callback;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Listener for the DelayedTask used outside remote mode; only the final report is handled.
     */
    ApiTask.TaskListener taskListener = new ApiTask.TaskListener() {
        @Override
        public void onTaskFinished(ApiTask task, int resultCode, boolean isFinished) {
            if (isFinished) {
                onFinished(resultCode, task.getErrorMessages());
            }
        }
    };

    /** The v3 reset reports the same way; its states share the v2 codes' numbers. */
    private final BraravikTask.TaskListener remoteListener = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int state, boolean isFinish) {
            if (isFinish) {
                onFinished(state, task.getMessages());
            }
        }
    };

    private void onFinished(int resultCode, List<String> messages) {
        // Code 2 records SUCCESS; the message is not set on this path.
        if (2 == resultCode) {
            status = Status.SUCCESS;

        } else {
            // The first message wins. Only when it is absent or empty is a text resource chosen by
            // code, and codes not listed leave the message null.
            String errorMessage = null;
            if (messages != null && messages.size() > 0) {
                errorMessage = messages.get(0);
            }
            if (TextUtils.isEmpty(errorMessage)) {
                Resources resources = context.getResources();
                switch (resultCode) {
                    case 3:
                        errorMessage = resources.getString(R.string.oobe_reset_dialog_wrong_account_desc);
                        break;
                    case 7:
                        errorMessage = resources.getString(R.string.oobe_login_diag_err_text);
                        break;
                    case 4:
                        errorMessage = resources.getString(R.string.api_center_invalid);
                        break;
                    case 11:
                        errorMessage = resources.getString(R.string.ssl_certificate_content_expired);
                        break;
                    case 12:
                        errorMessage = resources.getString(R.string.ssl_certificate_content_warning);
                        break;
                    case 13:
                        errorMessage = resources.getString(R.string.ssl_certificate_content_not_yet_valid);
                        break;
                    case 8:
                        errorMessage = resources.getString(R.string.api_connect_failed);
                        break;
                    case 0:
                        errorMessage = resources.getString(R.string.api_default_error);
                        break;
                    default:
                        break;
                }
            }
            status = Status.FAILED;
            message = errorMessage;
        }

        // With no callback registered, the result is held until setCallback.
        notifyCallback(callback);
    }

    public enum Status {
        SUCCESS,
        FAILED
    }

    public interface StatusCallback {
        void onStatus(Status status, String message);
    }

    private void notifyCallback(StatusCallback callback) {
        if (null == callback) {
            return;
        }

        // Delivering clears the pending result, so each outcome reaches a callback once.
        if (null != status) {
            callback.onStatus(status, message);
            this.status = null;
            this.message = null;
        }
    }

    public void setCallback(StatusCallback callback) {
        this.callback = callback;
        // Registering flushes any held result to the new callback right away.
        notifyCallback(callback);
    }

    public void clearCallback(StatusCallback callback) {
        // Only the registered callback can remove itself, so a stale unregister does not drop a
        // newer one.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    /**
     * Asks the server to send a password reset: on-premises servers through the v2 API, hosted
     * ones through the v3 one.
     */
    public void verifyServer(final ServerAccount account) {
        StreamerApp app = (StreamerApp) this.context.getApplicationContext();
        // The account's server URL is set on the app's context, and its remote flag picks the
        // request; the user name is the only other argument.
        BraravikContextWrapper braravikContext = app.getBraravikContext();
        braravikContext.setServerUrl(account.serverAddress);
        if (!braravikContext.isRemoteEnabled()) {
            ApiTask task = new DelayedTask(braravikContext.getConfig(), account.userName);
            task.setListener(taskListener);
            task.start();
        } else {
            BraravikTask task = new VerifyTask2(braravikContext.getRemoteConfig(), account.userName);
            task.setListener(remoteListener);
            task.start();
        }
    }
}
