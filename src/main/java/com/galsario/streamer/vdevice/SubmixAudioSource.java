/*
 * Captures submix audio on a worker thread and pushes it to an AudioSink. start2 configures the
 * sink, enables the submix through the platform provider and, if that succeeds, starts the Audio
 * thread. Its run opens a 48000 Hz stereo 16-bit capture session, loops reads into the sink, then
 * stops and releases the record. stop interrupts and joins that thread before disabling the
 * submix, so calling stop from the worker itself would never return.
 */
package com.galsario.streamer.vdevice;

import android.media.AudioFormat;
import android.os.RemoteException;

import com.galsario.streamer.platform.IAudioRecord;
import com.galsario.streamer.platform.IDefaultPlatformProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmixAudioSource extends AudioSource implements Runnable {
    public SubmixAudioSource(IDefaultPlatformProvider submixController) {
        this.submixController = submixController;
    }

    /**
     * Reads up to 2048 bytes at a time. The loop ends when the worker is interrupted, a read falls
     * outside 0..2048, or a read or write throws. Zero-byte reads are retried.
     */
    private void pumpAudio(IAudioRecord record) {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (!recordThread.isInterrupted()) {
            try {
                int read = record.read(buffer, 0, buffer.length);
                // A negative count or one above the buffer size cannot be copied out, so either
                // ends capture.
                if (read > BUFFER_SIZE || read < 0) {
                    logger.error("unexpected read value {} vs {}", read, BUFFER_SIZE);
                    break;
                }
                if (read == 0) {
                    continue;
                }
                audioSink.write(buffer, 0, read);
            } catch (Exception e) {
                logger.error("audio capture failure\n", e);
                break;
            }
        }
    }

    @Override
    public void start2(AudioSink sink) {
        int state;
        sink.configure(48000, 16, 512, 2);
        try {
            // enables the remote submix
            submixController.getState();
            state = 1;
        } catch (RemoteException e) {
            logger.error("failed to enable remote submix\n", e);
            state = 0;
        }
        // The sink is stored before the thread starts, so Thread.start makes it visible to the
        // worker. It is stored even when enabling fails.
        audioSink = sink;
        // Only a successful enable starts the worker. Otherwise no audio flows and stop later
        // finds no thread.
        if (state != 0) {
            recordThread = new Thread(this, "Audio");
            recordThread.start();
        }
    }

    @Override
    public void run() {
        IAudioRecord record;
        try {
            // Opening happens on the worker thread. A RemoteException or a null record ends the
            // thread without capturing.
            record = submixController.openCaptureSession(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, sampleRate);
        } catch (RemoteException e) {
            logger.error("open record failure\n", e);
            return;
        }
        if (record == null) {
            logger.error("open record failure");
            return;
        }
        // The record is stopped and released whether or not start succeeded.
        boolean status = false;
        try {
            record.start();
            status = true;
        } catch (RemoteException e) {
            logger.error("start record failure\n", e);
        }
        if (status) {
            pumpAudio(record);
        }
        try {
            record.stop();
        } catch (RemoteException e) {
            logger.error("stop record failure\n", e);
        }
        try {
            record.release();
        } catch (RemoteException e) {
            logger.error("release record failure\n", e);
        }
    }

    @Override
    public void stop() {
        // Interrupting makes pumpAudio leave its loop at the next check. join is retried after
        // each interrupt of the caller, so stop returns only once the worker has ended.
        if (recordThread != null) {
            recordThread.interrupt();
            while (true) {
                try {
                    recordThread.join();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
        // Disabling is attempted even when no thread was started.
        recordThread = null;
        try {
            // disables the remote submix
            submixController.getOrientation();
        } catch (RemoteException e) {
            logger.error("failed to disable remote submix\n", e);
        }
    }

    private final IDefaultPlatformProvider submixController;
    /**
     * Used as the capture rate when the record is opened.
     */
    private int sampleRate = 48000;
    /**
     * Size of the read buffer, and the largest read count accepted.
     */
    private static final int BUFFER_SIZE = 2048;
    private AudioSink audioSink;
    private Thread recordThread;
    private final Logger logger = LoggerFactory.getLogger(SubmixAudioSource.class);
}
