/*
 * Empty final class whose private constructor prevents any instances.
 */
package com.galsario.streamer.service;

public final class ServiceHelper {
    private ServiceHelper() {}
}
