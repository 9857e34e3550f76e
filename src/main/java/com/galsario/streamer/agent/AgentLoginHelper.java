/*
 * Signs a user up against the configured server and reports success or failure to a single
 * LoginCallback. login picks one of two request tasks depending on whether remote mode is enabled.
 * Both report through listeners into onFinished, which turns the numeric task state into a
 * LoginResult plus an error message. The outcome is kept until a callback is present, so a
 * callback set after the task finished still receives it once.
 */
package com.galsario.streamer.agent;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.wavelink.R;

import app.braravik.request2.ApiTask;
import app.braravik.request2.SystemCrisisTask;
import app.braravik.task.ActivationRequest;
import app.braravik.task.BraravikTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentLoginHelper {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    private final Context context;

    /**
     * Pending outcome; null means nothing is waiting for delivery.
     */
    private LoginResult result;
    private String errorMessage;
    private LoginCallback callback;

    public enum LoginResult {
        SUCCESS,
        FAILED
    }

    public interface LoginCallback {
        void onResult(LoginResult result, String error);
    }

    public AgentLoginHelper(Context context) {
        this.context = context;
    }

    /**
     * Delivers the pending result and message at most once, then clears both. With no callback
     * set, the outcome stays pending until setCallback.
     */
    private void notifyCallback(LoginCallback callback) {
        if(this.callback == null) return;
        if(this.result != null) {
            this.callback.onResult(result, errorMessage);
            result = null;
            errorMessage = null;
        }
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
        // An outcome that finished before the callback was set is delivered here right away.
        notifyCallback(callback);
    }

    ApiTask.TaskListener listener = new ApiTask.TaskListener() {
        @Override
        public void onTaskFinished(ApiTask apiTask, int state, boolean success) {
            // Events with success false are dropped, so no outcome is stored for them.
            if (!success) return;
            onFinished(state, apiTask.getErrorMessages());
        }
    };

    /** The v3 sign-up reports the same way; its states share the v2 codes' numbers. */
    private final BraravikTask.TaskListener remoteListener = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int state, boolean isFinish) {
            // Only the final report counts; reports before it are ignored.
            if (isFinish) {
                onFinished(state, task.getMessages());
            }
        }
    };

    private void onFinished(int state, List<String> messages) {
        // state 2: the task succeeded
        if (2 == state) {
            result = LoginResult.SUCCESS;
        } else {
            // The task's first message wins; the state-specific string is only a fallback when
            // that message is missing or empty.
            String errMsg = (messages != null && messages.size() > 0 ? messages.get(0) : null);
            if (TextUtils.isEmpty(errMsg)) {
                Resources resources = context.getResources();
                // Each listed state picks a string resource. Any other state leaves errMsg null,
                // so the callback gets FAILED with a null message.
                switch (state) {
                    case 7:
                        errMsg =
                                resources.getString(R.string.oobe_login_diag_err_text);
                        break;

                    case 0:
                        errMsg =
                                resources.getString(R.string.api_default_error);
                        break;

                    case 4:
                        errMsg =
                                resources.getString(R.string.api_center_invalid);
                        break;

                    case 8:
                        errMsg =
                                resources.getString(R.string.api_connect_failed);
                        break;

                    case 12:
                        errMsg =
                                resources.getString(R.string.ssl_certificate_content_warning);
                        break;

                    case 11:
                        errMsg =
                                resources.getString(R.string.ssl_certificate_content_expired);
                        break;

                    case 13:
                        errMsg =
                                resources.getString(R.string.ssl_certificate_content_not_yet_valid);
                        break;
                }
            }
            result = LoginResult.FAILED;
            errorMessage = errMsg;
        }
        notifyCallback(callback);
    }

    public void login(ServerAccount account) {
        StreamerApp app = (StreamerApp) context.getApplicationContext();
        // Uses the application's shared config; the server URL written into it below stays set
        // after this call.
        BraravikContextWrapper config = app.a();

        String server = account.serverAddress;
        String password = account.password;
        String email = account.userName;

        config.setServerUrl(server);
        // On-premises servers take the v2 sign-up, hosted ones the v3 one.
        if (!config.isRemoteEnabled()) {
            ApiTask apiTask = new SystemCrisisTask(config.getConfig(), email, password, password);
            apiTask.setListener(listener);
            apiTask.start();
        } else {
            // The remote branch uses the remote config and the BraravikTask listener; both
            // branches end in onFinished.
            BraravikTask task = new ActivationRequest(config.getRemoteConfig(), email, password, password);
            task.setListener(remoteListener);
            task.start();
        }
    }

    public void clearCallback(LoginCallback callback) {
        // Only the registered instance can clear itself, so a stale caller cannot remove a newer
        // callback.
        if (this.callback == callback) {
            this.callback = null;
        }
    }
}
