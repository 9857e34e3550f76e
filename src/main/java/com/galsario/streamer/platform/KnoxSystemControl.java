package com.galsario.streamer.platform;

import com.galsario.streamer.knox.IKnoxProvider;
import com.galsario.streamer.vdevice.RebootHandler;

/**
 * Reboot control that delegates to the Knox add-on.
 */
public class KnoxSystemControl extends RebootHandler {

    private final IKnoxProvider addon;

    public KnoxSystemControl(IKnoxProvider aknox) {
        this.addon = aknox;
    }

    /**
     * Remote failures propagate to the caller.
     */
    @Override
    public void reboot() throws Exception {
        addon.reboot("Galsario");
    }

}
