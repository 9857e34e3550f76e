package com.galsario.streamer;

/**
 * Mode values start at 1, so 0 matches neither mode.
 */
public class StreamModes {
	public static final int MODE_PRIMARY = 1;
	public static final int MODE_SECONDARY = 2;
}
