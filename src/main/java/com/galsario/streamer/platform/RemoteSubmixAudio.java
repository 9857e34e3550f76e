package com.galsario.streamer.platform;

import android.os.RemoteException;

import com.galsario.streamer.remote.host.AppHost;
import com.galsario.streamer.vdevice.AudioSink;
import com.galsario.streamer.vdevice.AudioSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio capture that reads from a remote submix record opened through AppHost.
 */
public class RemoteSubmixAudio extends AudioSource implements Runnable {

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private final AppHost remoteSubmix;
    private Thread thread;
    private AudioSink audioSink;
    private int sampleRate = 48000;

    public RemoteSubmixAudio(AppHost remoteSubmix) {
        this.remoteSubmix = remoteSubmix;
    }

    /**
     * Reads 2048-byte chunks into the sink. A negative or oversized count, or any exception, ends
     * the loop. A zero count retries at once with no wait.
     */
    private void readLoop(IAudioRecord audioRecord) {
        byte[] buffer = new byte[2048];
        while (!thread.isInterrupted()) {
            try {
                int delta = audioRecord.read(buffer, 0, buffer.length);
                if (delta > buffer.length || delta < 0) {
                    logger.error("unexpected read value {} vs {}", delta, buffer.length);
                    break;
                } else if (delta == 0) {
                    continue;
                } else {
                    audioSink.write(buffer, 0, delta);
                }
            } catch (Exception bre) {
                break;
            }
        }
    }

    @Override
    public void start2(AudioSink sink) {
        // The sink is configured even if enabling the submix fails. Only then is no capture thread
        // started.
        sink.configure(48000, 16, 512, 2);
        boolean enabled = false;
        try {
            remoteSubmix.enableRemoteSubmix();
            enabled = true;
        } catch (RemoteException e) {
            logger.error("failed to enable remote submix\n", e);
        }
        // The sink must be set before the thread starts, because readLoop writes to it.
        this.audioSink = sink;

        if (enabled) {
            thread = new Thread(this, "Audio");
            thread.start();
        }
    }

    /**
     * stop and release are attempted even when start failed. The record is released only
     * after stop.
     */
    @Override
    public void run() {
        IAudioRecord audioRecord;
        try {
            audioRecord = remoteSubmix.openRecord(sampleRate,
                    12, // stereo input
                    2, // 16-bit PCM
                    sampleRate);
        } catch (RemoteException e) {
            logger.error("open record failure\n", e);
            return;
        }
        if (null == audioRecord) {
            logger.error("open record failure");
            return;
        }
        boolean started = false;
        try {
            audioRecord.start();
            started = true;
        } catch (RemoteException e) {
            logger.error("start record failure\n", e);
        }
        if (started) {
            readLoop(audioRecord);
        }
        try {
            audioRecord.stop();
        } catch (RemoteException e) {
            logger.error("stop record failure\n", e);
        }
        try {
            audioRecord.release();
        } catch (RemoteException e) {
            logger.error("release record failure\n", e);
        }
    }

    /**
     * join is retried across interrupts of the calling thread, so this never returns while the
     * loop still runs. The submix is disabled even if it was never enabled.
     */
    @Override
    public void stop() {
        if (null != thread) {
            thread.interrupt();
            while (true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
        // Cleared only after join, because readLoop reads this field for its interrupt check.
        thread = null;

        try {
            remoteSubmix.disableRemoteSubmix();
        } catch (RemoteException e) {
            logger.error("failed to disable remote submix\n", e);
        }
    }
}
