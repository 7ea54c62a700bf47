package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;

/**
 * Plugin logger. Messages below the plugin's log level (the embrace.logLevel property) are dropped;
 * the rest go to Gradle's logger for the class, debug and info ones at lifecycle level so that
 * they show once the plugin's level lets them through.
 *
 * @param <T> the class the logger is for.
 */
public final class Logger<T> {

    /**
     * Ordered from the most to the least verbose.
     */
    public enum EmbraceLogLevel {
        /**
         * Keep this order: log() compares ordinals, so reordering changes which messages are
         * dropped.
         */
        DEBUG, INFO, WARN, ERROR;

        public static final EmbraceLogLevel DEFAULT = WARN;

        /**
         * @return the level with that name in any case, or null when unknown.
         */
        public static EmbraceLogLevel forName(String name) {
            // equalsIgnoreCase(null) is false, so a null name falls through and returns null.
            for (EmbraceLogLevel level : values()) {
                if (level.name().equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return null;
        }
    }

    /**
     * One level is shared by every logger. It is volatile so a change made on one thread is seen
     * by all.
     */
    private static volatile EmbraceLogLevel embraceLogLevel = EmbraceLogLevel.DEFAULT;

    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    public static <T> Logger<T> newLogger(Class<? extends T> clazz) {
        return new Logger<>(clazz);
    }

    /**
     * Sets the level from its name; an unknown or missing name sets the default level.
     */
    public static void setEmbraceLogLevel(String level) {
        EmbraceLogLevel logLevel = EmbraceLogLevel.forName(level);
        embraceLogLevel = logLevel != null ? logLevel : EmbraceLogLevel.DEFAULT;
    }

    public void debug(String msg) {
        log(EmbraceLogLevel.DEBUG, msg, null);
    }

    public void info(String msg) {
        log(EmbraceLogLevel.INFO, msg, null);
    }

    public void info(String msg, Throwable throwable) {
        log(EmbraceLogLevel.INFO, msg, throwable);
    }

    public void warn(String msg) {
        log(EmbraceLogLevel.WARN, msg, null);
    }

    public void error(String msg) {
        log(EmbraceLogLevel.ERROR, msg, null);
    }

    public void error(String msg, Throwable throwable) {
        log(EmbraceLogLevel.ERROR, msg, throwable);
    }

    private void log(EmbraceLogLevel level, String msg, Throwable throwable) {
        // Drops anything less severe than the current level. With the default WARN, debug and info
        // messages are dropped.
        if (level.compareTo(embraceLogLevel) < 0) {
            return;
        }
        LogLevel gradleLevel;
        switch (level) {
            case ERROR:
                gradleLevel = LogLevel.ERROR;
                break;
            case WARN:
                gradleLevel = LogLevel.WARN;
                break;
            default:
                // DEBUG and INFO go out at LIFECYCLE, which Gradle shows by default, so they
                // appear without --info or --debug.
                gradleLevel = LogLevel.LIFECYCLE;
        }
        // throwable may be null for the overloads that take none.
        logger.log(gradleLevel, "[embrace] " + msg, throwable);
    }
}
