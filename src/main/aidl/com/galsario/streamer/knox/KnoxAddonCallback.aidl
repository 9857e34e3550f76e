package com.galsario.streamer.knox;

/** The Knox add-on reports its licence and permission status bits here. */
oneway interface KnoxAddonCallback {
    void onResult(int status, int quirks);
}
