package com.galsario.streamer.addon.remote;

import android.view.InputEvent;

/** The add-on's input injection and reboot. */
interface IRemoteInput {
    int injectInputEvent(in InputEvent event, int mode);
    void reboot(String reason);
}
