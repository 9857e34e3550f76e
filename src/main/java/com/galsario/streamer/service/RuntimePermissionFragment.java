/*
 * Headless fragment that drives a PermissionRequester built from the provider config in the
 * DESCRIPTION argument, with request codes starting at 100. Each result from a permission dialog
 * or settings screen is forwarded to the requester and then followed by processRequests.
 * processRequests issues the next request, hands results over once the required steps are done,
 * and finishes the host activity on failure or completion.
 */
package com.galsario.streamer.service;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.streamer.platform.DeviceProvider;

public class RuntimePermissionFragment extends Fragment
{
    public static final String TAG = "RuntimePermissionRequestFragment";

    private static final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    private PermissionRequester requester;

    /**
     * Any exception, such as no attached activity, is swallowed, so closing is best effort.
     */
    private void finishActivity()
    {
        try {
            if (21 <= Build.VERSION.SDK_INT) {
                getActivity().finishAndRemoveTask();
            } else {
                getActivity().finish();
            }
        } catch (Exception ignored) {
        }

    }

    private void processRequests()
    {
        LOG.trace("");

        // A failure recorded by the last callback ends the flow before any further request is
        // made.
        boolean done = requester.hasFailure();

        if (!done) {
            requester.requestNext();
        }

        if (done) {
            finishActivity();
            return;
        }
        // Results are held back while required steps remain. Every later pass calls deliverResults
        // again, which MediaProjectionHandler ignores after its first send.
        if (!requester.isRequiredComplete()) {
            return;
        }

        /* intermediate callback
         *
         */
        requester.deliverResults();

        if (requester.isComplete()) {
            finishActivity();
        }
    }
    
/*======================= Fragment Life Cycle =======================*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        LOG.trace("requestCode:{} resultCode:{}",
                 requestCode, resultCode);
        requester.onActivityResult(requestCode, resultCode, resultData);
        processRequests();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LOG.trace("");

        Bundle args = getArguments();
        if (args != null) {
            DeviceProvider.ProviderConfig config = (DeviceProvider.ProviderConfig) args
                    .getSerializable("DESCRIPTION");
            if (config != null) {
                // With a saved state the requester resumes at the saved progress instead of asking
                // again from the start.
                requester = new PermissionRequester(this, config, 100, savedInstanceState);
                processRequests();
                return;
            }
        }
        // Without arguments or a config there is nothing to request, so the activity closes.
        finishActivity();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOG.trace("");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LOG.trace("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LOG.trace("requestCode:{} permissions:{}, grantResults:{}",
                 requestCode, permissions, grantResults);
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        processRequests();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LOG.trace("");
    }
}
