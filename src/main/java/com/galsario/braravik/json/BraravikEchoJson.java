package com.galsario.braravik.json;

/**
 * Echo reply data; the app reads none of its fields.
 */
public class BraravikEchoJson {
}
