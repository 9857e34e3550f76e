/*
 * Forwards a message to the SLF4J logger named ST-Native at the level that matches an
 * android.util.Log priority, with VERBOSE mapped to trace; any other level value is dropped
 * silently.
 */
package com.galsario.logger;

import androidx.annotation.Keep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StLogger2 {
    private static final Logger logger = LoggerFactory.getLogger("ST-Native");

    @Keep
    public static void logWrite(int level, String message) {
        switch (level) {
            case android.util.Log.VERBOSE:
                logger.trace(message);
                break;

            case android.util.Log.DEBUG:
                logger.debug(message);
                break;

            case android.util.Log.INFO:
                logger.info(message);
                break;

            case android.util.Log.WARN:
                logger.warn(message);
                break;

            case android.util.Log.ERROR:
                logger.error(message);
                break;
        }
    }
}
