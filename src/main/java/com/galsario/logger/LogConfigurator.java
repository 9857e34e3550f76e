/*
 * Adjusts the Logback backend behind SLF4J at run time. setVerboseLogging switches the root logger
 * between DEBUG and INFO and passes the same choice to StreamerGlobal. enableFileLogging attaches
 * a file appender to the root logger that rolls over daily. Both methods reach Logback by casting
 * the SLF4J factory to LoggerContext, and both catch every Throwable, so a failed setup never
 * reaches the caller.
 */
package com.galsario.logger;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.streamer.StreamerGlobal;

import java.io.File;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LogConfigurator {
    private final static String logTag = "ST-Logging";

    /**
     * Use this method to switch the logging level between DEBUG and INFO.
     */
    public static void setVerboseLogging(boolean isEnable) {
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        try {
            setRootLogLevel(loggerFactory, isEnable);
        } catch (Throwable ex) {
            // ignore exception
        }
        // This call sits outside the try block, so the streamer level is still set when the
        // root-level change fails, for example when the cast to LoggerContext throws.
        setStreamerLogLevel(isEnable);
    }

    private static void setRootLogLevel(ILoggerFactory loggerFactory, boolean isVerbose) {
        if (isVerbose) {
            ((LoggerContext) loggerFactory).getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.DEBUG);
        } else {
            ((LoggerContext) loggerFactory).getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
        }
    }

    private static void setStreamerLogLevel(boolean isEnable) {
        StreamerGlobal.setLogLevel(isEnable ? Log.DEBUG : Log.INFO);
    }

    /**
     * Use this method to configure file based logging
     */
    public static void enableFileLogging(File file) {
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        try {
            attachRollingFileAppender(loggerFactory, file);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // ignore exception
        }
    }

    /**
     * A null file makes this a no-op, and each non-null call creates and attaches a new appender.
     * The order matters: the policy gets its parent appender and is started before it is set on
     * the appender, and the encoder is started before the appender starts, so each part is ready
     * when the appender starts.
     */
    private static void attachRollingFileAppender(ILoggerFactory loggerFactory, File logFile) {
        if (logFile == null) {
            return;
        }

        // getParentFile returns null for a path with no directory part, and the exception that
        // follows is caught and printed by enableFileLogging. A failed mkdirs is only logged, and
        // setup continues.
        if(!logFile.getParentFile().exists()) {
            if(!logFile.getParentFile().mkdirs())
                Log.e(logTag, "log directory not created");
        }

        Logger root = ((LoggerContext) loggerFactory).getLogger(Logger.ROOT_LOGGER_NAME);

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setContext((LoggerContext) loggerFactory);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setFile(logFile.getAbsolutePath());

        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setContext((LoggerContext) loggerFactory);
        rollingPolicy.setMaxHistory(6);
        rollingPolicy.setParent(rollingFileAppender);
        // The finest unit in this pattern is a day, so the file rolls daily and six dated archives
        // are kept.
        rollingPolicy.setFileNamePattern(logFile.getAbsolutePath()+".%d{yyyy-MM-dd}");

        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext((LoggerContext) loggerFactory);
        // The level is cut to its first letter, and the logger name is padded or cut to 8
        // characters, so INFO from logger ST-Native prints as I/ST-Nativ. The thread name is fixed
        // at 6 characters, and the class is shown by its simple name.
        encoder.setPattern("%date %.-1level/%-8.-8logger [%-6.-6thread] %class{0}::%method %msg%n");
        encoder.start();

        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        root.addAppender(rollingFileAppender);
    }
}
