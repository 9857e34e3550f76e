package com.galsario.streamer.remote.host;

/** The companion's input devices; no call is made through it yet. */
interface InputHost {
}
