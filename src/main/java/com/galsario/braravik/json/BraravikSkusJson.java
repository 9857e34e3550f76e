package com.galsario.braravik.json;

/**
 * SKU price reply data; the app reads none of its fields.
 */
public class BraravikSkusJson {
}
