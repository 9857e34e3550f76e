/*
 * Reports whether a file named su exists in any of six fixed system directories, stopping at the
 * first one found.
 */
package com.galsario.streamer.utils;

import java.io.File;

public class RootDetector {
    // Looks for an su binary in common locations
    public static boolean isRooted() {
        String[] directories = {
                "/sbin",
                "/vendor/bin",
                "/system/sbin",
                "/system/bin",
                "/system/xbin",
                "/su/bin"
        };

        for (String s : directories) {
            if (new File(s + "/su").exists()) {
                return true;
            }
        }

        return false;
    }
}
