package com.galsario.streamer.remote.host;

import android.view.InputEvent;

/** The companion's input injection and reboot. */
interface InputService {
    int injectInputEvent(in InputEvent event, int mode);
    int reboot(String reason);
}
