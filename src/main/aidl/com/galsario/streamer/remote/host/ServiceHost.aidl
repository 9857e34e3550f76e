package com.galsario.streamer.remote.host;

/** The companion's services and packages; no call is made through it yet. */
interface ServiceHost {
}
