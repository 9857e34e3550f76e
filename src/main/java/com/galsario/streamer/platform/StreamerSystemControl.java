package com.galsario.streamer.platform;

import com.galsario.streamer.remote.host.InputService;
import com.galsario.streamer.vdevice.RebootHandler;

/**
 * Reboot control that delegates to the input service. Remote failures propagate to the caller.
 */
public class StreamerSystemControl extends RebootHandler {

    private final InputService inputService;

    public StreamerSystemControl(InputService inputService) {
        this.inputService = inputService;
    }

    @Override
    public void reboot() throws Exception {
        inputService.reboot("Galsario Streamer");
    }
}
