/*
 * Channel masks taken from the Android input channel constants and flag masks, with a check for
 * values at or above 0x10000.
 */
package com.galsario.streamer.vdevice;

import android.media.AudioFormat;

public class AudioFlags {
    public static final int MONO_CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    public static final int STEREO_CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;

    public static final int FLAGS_MASK_LOW = 0xC0000;
    /**
     * 0xC0000 | 0x31 gives 0xC0031.
     */
    public static final int FLAGS_MASK_ALL = FLAGS_MASK_LOW | 0x31;

    /**
     * Negative values return false, since the test is a signed comparison.
     */
    public static boolean isHighWordSet(int flags) {
        return flags >= 0x10000;
    }
}
