package com.galsario.streamer.addon.remote;

import android.content.Intent;
import com.galsario.streamer.addon.remote.IAddonCallback;
import com.galsario.streamer.addon.remote.IRemoteInput;
import com.galsario.streamer.addon.remote.IRemoteVideo;

/** The Zebra add-on service the streamer binds to. */
interface IRemoteAddon {
    String getVersion();
    void registerCallback(IAddonCallback callback);
    void unregisterCallback(IAddonCallback callback);
    Intent getConfigIntent();
    List<String> getCapabilities();
    IRemoteInput getSystemManager();
    IRemoteVideo getVideoSource();
}
