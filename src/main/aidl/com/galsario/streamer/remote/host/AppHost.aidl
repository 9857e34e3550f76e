package com.galsario.streamer.remote.host;

import com.galsario.streamer.platform.IAudioRecord;

/** The companion's audio: the remote submix device and a recorder on it. */
interface AppHost {
    int enableRemoteSubmix();
    int disableRemoteSubmix();
    IAudioRecord openRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize);
}
