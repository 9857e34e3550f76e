package com.galsario.streamer.platform;

import android.media.AudioRecord;

/**
 * Exposes a local AudioRecord through the IAudioRecord binder interface, so another process can
 * drive capture.
 */
public class AudioRecorder extends IAudioRecord.Stub {
    private final AudioRecord recorder;

    public AudioRecorder(int audioSource,
                         int sampleRateInHz, int channelConfig, int audioFormat,
                         int bufferSizeInBytes) {
        recorder = new AudioRecord(audioSource,
                sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes);
    }

    @Override
    public void start() {
        recorder.startRecording();
    }

    @Override
    public void stop() {
        recorder.stop();
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        return recorder.read(audioData, offsetInBytes, sizeInBytes);
    }

    @Override
    public void release() {
        recorder.release();
    }

    /**
     * If AudioRecord failed to initialise, this reports STATE_UNINITIALIZED instead of the
     * constructor throwing.
     */
    public int getState() {
        return recorder.getState();
    }
}
