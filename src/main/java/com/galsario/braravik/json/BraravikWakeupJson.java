package com.galsario.braravik.json;

/**
 * One entry of a command's wake_up list; the app reads none of its fields.
 */
public class BraravikWakeupJson {
}
