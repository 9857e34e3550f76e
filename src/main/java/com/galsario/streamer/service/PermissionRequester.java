/*
 * Runs an ordered list of permission handlers one at a time, where handler i uses request code
 * requestCodeBase + i. requestNext skips granted steps and issues at most one request, then sets
 * requestPending. The matching onActivityResult or onRequestPermissionsResult call advances
 * progress. A step left ungranted below requestCount ends the run and sets firstFailure. saveState
 * and the bundle constructor carry progress, flags and per-handler results across recreation.
 * deliverResults then hands stored results on.
 */
package com.galsario.streamer.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.platform.DeviceProvider;
import com.galsario.streamer.platform.ProviderFeature;

public class PermissionRequester
{
    /**
     * Bundle keys that saveState writes and the constructor reads back.
     */
    private static final String TAG_PROGRESS = "PermissionRequester.PROGRESS";
    private static final String TAG_FIRST_FAILURE = "PermissionRequester.FIRST_FAILURE";
    private static final String TAG_REQUEST_PENDING = "PermissionRequester.REQUEST_PENDING";
    private static final String TAG_RESULT_CODES = "PermissionRequester.RESULT_CODE_LIST";
    private static final String TAG_RESULT_DATA = "PermissionRequester.RESULT_DATA_LIST";
    private static final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    private final Fragment fragment;
    /**
     * Request code of the handler at index 0; later handlers count up from it.
     */
    private final int requestCodeBase;
    /**
     * Number of leading handler slots whose denial counts as a failure; set from the media
     * permission list size.
     */
    private final int requestCount;
    private final PermissionHandler[] handlers;

    /**
     * Index of the next handler to check or request; equals handlers.length once all steps are
     * handled.
     */
    private int progress = 0;
    /**
     * Index of the first ungranted handler below requestCount, or -1 while there is none.
     */
    private int firstFailure = -1;
    /**
     * True between issuing a request and receiving its matching callback, so requestNext cannot
     * start a second one.
     */
    private boolean requestPending = false;

    public static class WriteStorageHandler extends PermissionHandler
    {

        @Override
        public boolean request(Fragment fragment, int requestCode)
        {
            // Runtime permission requests exist from API 23 on; the answer comes back through
            // onRequestPermissionsResult with this request code.
            if (Build.VERSION.SDK_INT >= 23) {
                fragment.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, requestCode);
            }
            return true;
        }

        @Override
        public boolean isGranted(Context context)
        {
            return (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Opens the system overlay settings page for this package. The answer arrives as an activity
     * result, and canDrawOverlays decides the outcome, not the result code.
     */
    @TargetApi(23)
    public static class OverlayHandler extends PermissionHandler
    {
        @Override
        public boolean request(Fragment fragment, int requestCode)
        {
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }

            Uri uri = Uri.parse("package:" + fragment.getContext().getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // If the settings screen cannot be launched, the method returns false, so requestNext
            // treats the step as not issued and moves on.
            try {
                fragment.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.error("startActivityForResult error:{}", e.toString());
                return false;
            }

            return true;
        }

        @Override
        public boolean isGranted(Context context)
        {
            // Before API 23 overlay drawing needs no runtime grant, so it counts as granted.
            if (Build.VERSION.SDK_INT < 23)
                return true;

            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * Asks for screen capture consent. Unlike the other handlers it keeps the activity result code
     * and intent, and counts as granted only when they show RESULT_OK with data.
     */
    @TargetApi(21)
    public static class MediaProjectionHandler extends PermissionHandler
    {

        @Override
        public boolean request(Fragment fragment, int requestCode)
        {
            if (Build.VERSION.SDK_INT < 21) {
                LOG.error("MediaProjection is not available on current api level");
                return false;
            }
            MediaProjectionManager projectionManager = (MediaProjectionManager)
                    fragment.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            fragment.startActivityForResult(
                    projectionManager.createScreenCaptureIntent(), requestCode);
            return true;
        }

        @Override
        public boolean isGranted(Context context)
        {
            if (Build.VERSION.SDK_INT < 21) {
                return false;
            }
            // This depends only on the stored result. On a fresh instance (code 0, no data) it
            // reports false, so requestNext issues the request.
            return ((resultCode == Activity.RESULT_OK) &&
                    (resultData != null));
        }

        @Override
        public void onResult(Context context, int resultCode, Intent resultData)
        {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void deliver(Context context)
        {
            // The consent intent is handed to StreamerConnector once; clearing resultData makes
            // later calls do nothing and makes isGranted false again.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                StreamerConnector.sendCommand(context, resultCode, resultData);
                resultData = null;
            }
        }
    }

    /**
     * Base for one permission step. request starts the step and returns whether a callback will
     * follow, and isGranted checks the outcome. resultCode and resultData are package fields so
     * the requester can save and restore them.
     */
    public static abstract class PermissionHandler
    {
        int resultCode = 0;
        Intent resultData = null;

        public abstract boolean request(Fragment fragment, int requestCode);

        public abstract boolean isGranted(Context context);

        public void onResult(Context context, int resultCode, Intent resultData)
        {
        }

        public void deliver(Context context)
        {
        }
    }

    /**
     * True for indices at or past requestCount; handlers there never set firstFailure when left
     * ungranted.
     */
    private boolean isRequiredIndex(int requestIndex)
    {
        return requestIndex >= requestCount;
    }

    /**
     * requestIndex becomes requestCount. Saved counters and each handler's result are restored by
     * position, so the handler array must be built in the same order as when it was saved. A
     * missing or shorter array leaves code 0 and null data.
     */
    public PermissionRequester(Fragment fragment, PermissionHandler[] handlers, int requestIndex,
                               int requestCodeBase, Bundle savedInstanceState)
    {
        this.fragment = fragment;
        this.requestCodeBase = requestCodeBase;
        this.requestCount = requestIndex;
        this.handlers = handlers;

        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt(TAG_PROGRESS, 0);
            requestPending = savedInstanceState.getBoolean(TAG_REQUEST_PENDING, false);
            firstFailure = savedInstanceState.getInt(TAG_FIRST_FAILURE, -1);

            int [] resultCodes = savedInstanceState.getIntArray(TAG_RESULT_CODES);
            Parcelable [] resultDataList = savedInstanceState.getParcelableArray(TAG_RESULT_DATA);

            for (int i = 0; i < handlers.length; i++) {
              handlers[i].resultCode = (resultCodes != null && i < resultCodes.length)
                      ? resultCodes[i] : 0;
              handlers[i].resultData = (resultDataList != null && i < resultDataList.length)
                      ? (Intent) resultDataList[i] : null;
            }
        }
    }

    /**
     * Builds the handlers from the config and uses the size of the media permission list as the
     * required count.
     */
    public PermissionRequester(Fragment fragment, DeviceProvider.ProviderConfig description,
                               int requestCodeBase, Bundle savedInstanceState)
    {
        this(fragment, createHandlers(description),
                description.mediaPermissions.size(),
                requestCodeBase, savedInstanceState);
    }

    /**
     * Other features add nothing, so the list can be shorter than the two feature lists combined.
     */
    private static void addHandler(ArrayList<PermissionHandler> list, ProviderFeature prvFeature)
    {
        switch (prvFeature) {
            case USE_SYSTEM_OVERLAY:
            {
                list.add(new OverlayHandler());
            }
            break;
            case USE_MEDIA_PROJECTION:
            {
                list.add(new MediaProjectionHandler());
            }
            break;
            case USE_WRITE_STORAGE:
            {
                list.add(new WriteStorageHandler());
            }
            break;
            default:
                break;
        }
    }

    /**
     * Media permissions go first and system permissions after them, which puts the media handlers
     * at the low indices.
     */
    private static PermissionHandler[] createHandlers(DeviceProvider.ProviderConfig description)
    {
        ArrayList<PermissionHandler> handlerList = new ArrayList<>();
        for (ProviderFeature prvFeature : description.mediaPermissions) {
           addHandler(handlerList, prvFeature);
        }

        for (ProviderFeature prvFeature : description.systemPermissions) {
            addHandler(handlerList, prvFeature);
        }
        return handlerList.toArray(new PermissionHandler[0]);
    }

    public boolean hasFailure()
    {
        return (firstFailure >= 0);
    }

    public boolean isComplete()
    {
        return (progress == handlers.length);
    }

    /**
     * Example: base 100 with three handlers owns codes 100 to 102.
     */
    public boolean isOwnRequestCode(int requestCode)
    {
        return ((requestCode >= requestCodeBase) && (requestCode < requestCodeBase + handlers.length));
    }

    /**
     * True once progress has passed every index below requestCount, whether or not those steps
     * were granted.
     */
    public boolean isRequiredComplete()
    {
        return (progress >= requestCount);
    }

    /**
     * Accepts a result only for the handler at progress while a request is pending, and otherwise
     * returns false without changing state. The handler stores the result first so that
     * MediaProjectionHandler's isGranted sees it; then progress advances and any denial below
     * requestCount is recorded.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Example: base 100 and progress 1 means code 101 gives index 1 and is accepted, while
        // code 102 is rejected.
        int requestIndex = requestCode - requestCodeBase;
        if (requestIndex != progress) {
            LOG.error("unexpected request code: " + requestCodeBase + " + " + progress
                    + " != " + requestCode);
            return false;

        }
        if (!requestPending) {
            LOG.error("no request expected: " + progress);
            return false;
        }

        PermissionHandler handler = handlers[requestIndex];

        handler.onResult(fragment.getContext(), resultCode, resultData);

        requestPending = false;
        progress++;

        if ((!isRequiredIndex(requestIndex)) && (!handler.isGranted(fragment.getContext()))) {
            firstFailure = requestIndex;
        }
        return true;
    }

    /**
     * Same checks and bookkeeping as onActivityResult, but grantResults is not read; the outcome
     * comes from isGranted querying the current permission state.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int requestIndex = requestCode - requestCodeBase;
        if (requestIndex != progress) {
            LOG.error("unexpected request code: " + requestCodeBase + " + " + progress
                    + " != " + requestCode);
            return;
        }
        if (!requestPending) {
            LOG.error("no request expected: " + progress);
            return;
        }

        PermissionHandler handler = handlers[requestIndex];

        requestPending = false;
        progress++;

        if ((!isRequiredIndex(requestIndex)) && (!handler.isGranted(fragment.getContext()))) {
            firstFailure = requestIndex;
        }
    }

    /**
     * Writes everything the bundle constructor reads back, with result codes and intents stored in
     * handler order.
     */
    public void saveState(Bundle bundle)
    {
        bundle.putInt(TAG_PROGRESS, progress);
        bundle.putBoolean(TAG_REQUEST_PENDING, requestPending);
        bundle.putInt(TAG_FIRST_FAILURE, firstFailure);

        int [] resultCodes = new int[handlers.length];
        Intent [] resultDataList = new Intent[handlers.length];

        for (int i = 0; i < handlers.length; i++) {
            resultCodes[i] = handlers[i].resultCode;
            resultDataList[i] = handlers[i].resultData;
        }

        bundle.putIntArray(TAG_RESULT_CODES, resultCodes);
        bundle.putParcelableArray(TAG_RESULT_DATA, resultDataList);
    }

    /**
     * Returns true when a request is in flight, whether already pending or newly issued. Returns
     * false when it stops, either after the last handler or on a failure.
     */
    public boolean requestNext()
    {
        if (requestPending) {
            LOG.warn("a request is still pending: " + progress);
            return true;
        }

        while (progress < handlers.length) {
            int requestCode = requestCodeBase + progress;
            int requestIndex = progress;
            PermissionHandler handler = handlers[requestIndex];

            // A handler that is already granted is skipped without a prompt.
            if (handler.isGranted(fragment.getContext())) {
                progress++;
                continue;
            }

            // Only one request runs at a time; the method returns here and resumes from progress
            // after the callback.
            boolean issued = handler.request(fragment, requestCode);
            if (issued) {
                requestPending = issued;
                return true;
            }

            // When request declines to issue, the step is still consumed; it fails only if its
            // index is below requestCount and it remains ungranted.
            progress++;

            if ((isRequiredIndex(requestIndex)) || (handler.isGranted(fragment.getContext()))) {
                continue;
            }

            // Stopping here leaves progress past the failed index, and hasFailure now reports
            // true.
            firstFailure = requestIndex;
            break;
        }
        return false;
    }

    /**
     * Only the first requestCount handlers pass on their stored results, which for
     * MediaProjectionHandler forwards the consent once.
     */
    public void deliverResults()
    {
        for (int i = 0; i < requestCount; i++) {
            handlers[i].deliver(fragment.getContext());
        }
    }
}
