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
     * finishAndRemoveTask exists only from API 21. Exceptions are swallowed so that finishing
     * never throws to the caller.
     */
    private void finishActivity()
    {
        try {
            if (21 <= Build.VERSION.SDK_INT) {
                r().finishAndRemoveTask();
            } else {
                r().finish();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Stops if a failure is already recorded; otherwise issues the next request. Nothing more
     * happens until the leading group is processed. Its results are then delivered, and the
     * activity finishes once every handler is done.
     */
    private void processRequests()
    {
        LOG.trace("");

        boolean done = requester.hasFailure();

        if (!done) {
            requester.requestNext();
        }

        if (done) {
            finishActivity();
            return;
        }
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
    public void G0(int requestCode, int resultCode, Intent resultData) {
        super.G0(requestCode, resultCode, resultData);
        LOG.trace("requestCode:{} resultCode:{}",
                 requestCode, resultCode);
        // The requester ignores results that arrive out of step, but processRequests still runs.
        requester.onActivityResult(requestCode, resultCode, resultData);
        processRequests();
    }

    @Override
    public void L0(@Nullable Bundle savedInstanceState)
    {
        super.L0(savedInstanceState);
        LOG.trace("");

        Bundle args = w();
        if (args != null) {
            DeviceProvider.ProviderConfig config = (DeviceProvider.ProviderConfig) args
                    .getSerializable("DESCRIPTION");
            if (config != null) {
                // Request codes start at 100. Passing savedInstanceState resumes a sequence that
                // was interrupted.
                requester = new PermissionRequester(this, config, 100, savedInstanceState);
                processRequests();
                return;
            }
        }
        // Without a DESCRIPTION config there is nothing to request.
        finishActivity();
    }

    @Override
    public void Q0()
    {
        super.Q0();
        LOG.trace("");
    }

    @Override
    public void b1()
    {
        super.b1();
        LOG.trace("");
    }

    @Override
    public void f1(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.f1(requestCode, permissions, grantResults);
        LOG.trace("requestCode:{} permissions:{}, grantResults:{}",
                 requestCode,  grantResults);
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        processRequests();
    }

    @Override
    public void g1()
    {
        super.g1();
        LOG.trace("");
    }
}
