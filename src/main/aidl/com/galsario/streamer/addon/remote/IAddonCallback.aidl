package com.galsario.streamer.addon.remote;

/** The add-on reports its state here; 1 is ready. */
oneway interface IAddonCallback {
    void onStateChanged(int state, int version);
}
