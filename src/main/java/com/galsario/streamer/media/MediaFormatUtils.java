package com.galsario.streamer.media;

import android.media.MediaFormat;

public final class MediaFormatUtils {
    private MediaFormatUtils() {
    }

    public static int getIntOrDefault(MediaFormat format, String key, int defaultValue) {
        return format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }
}
