package com.galsario.streamer.knox;

import com.galsario.streamer.knox.IKnoxProvider;
import com.galsario.streamer.knox.KnoxAddonCallback;

/** The Knox add-on service the streamer binds to. */
interface KnoxAddon {
    boolean isSupported();
    void registerCallback(KnoxAddonCallback callback);
    void unregisterCallback(KnoxAddonCallback callback);
    IKnoxProvider getKnoxStatus();
}
