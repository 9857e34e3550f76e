/*
 * Drives a PermissionRequester through its permission requests and closes the host activity when
 * they finish or fail. onCreate builds the requester from a serialized provider config in the
 * arguments, or finishes the activity if there is none. Activity and permission results are
 * forwarded to the requester, and each onResume requests the next permission and checks the
 * outcome. Progress goes out through StreamerConnector: command 9 on failure, and 0 once the
 * required permissions are complete.
 */
package com.galsario.streamer.service;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.platform.DeviceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionRequestFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    public static final String TAG = "PermissionRequestFragment";

    private PermissionRequester requester;

    /**
     * On Lollipop and later the task is also removed; any exception, such as a missing activity,
     * is ignored.
     */
    private void finishActivity() {
        try {
            if (Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT)
                getActivity().finishAndRemoveTask();
            else
                getActivity().finish();
        } catch (final Exception ex) {
            // ignored
        }
    }

    /**
     * Failure takes precedence over progress. Results are delivered and command 0 is sent on every
     * call where the required set is complete, and the activity closes only once all requests are
     * complete.
     */
    private void handlePermissionResult() {
        if (requester.hasFailure()) {
            StreamerConnector.sendSimpleCommand(getContext(), 9);
            finishActivity();
            return;
        }
        if (!requester.isRequiredComplete()) return;

        requester.deliverResults();
        StreamerConnector.sendSimpleCommand(getContext(), 0);

        if (requester.isComplete()) {
            finishActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.trace("requestCode:{} resultCode:{}", requestCode, resultCode);
        requester.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace("");
        Bundle args = getArguments();
        if (args != null) {
            DeviceProvider.ProviderConfig config = (DeviceProvider.ProviderConfig) args.getSerializable("DESCRIPTION");
            if (config != null) {
                // Uses 100 as the request code, and passes the saved state so the requester can
                // restore what saveState stored.
                requester = new PermissionRequester(this, config, 100, savedInstanceState);
                return;
            }
        }
        finishActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (requester != null) {
            requester.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.trace("");
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.trace("");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.trace("");
        // requester is null when the arguments had no config, and the activity is already being
        // finished.
        if (requester == null) return;
        if (!requester.hasFailure()) {
            requester.requestNext();
        }
        handlePermissionResult();
    }
}
