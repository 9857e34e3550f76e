/*
 * Callback contract for service lifecycle, progress and outcome events.
 */
package com.galsario.streamer.service;

public interface ServiceCallback {
    void onStart();

    void onStop();

    void onCancel();

    void onFinish();

    void onUpdate(SessionInfo info);

    void onRetry();

    void onSuccess();

    void onError();
}
