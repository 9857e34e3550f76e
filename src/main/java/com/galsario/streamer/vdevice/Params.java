/*
 * Mutable holder for a width, height and rotation, with public fields.
 */
package com.galsario.streamer.vdevice;

public class Params {
    public int width;
    public int height;
    public int rotation;
}
