package com.pelrerex.utils;

import org.apache.log4j.Logger;

/**
 * Stand-in for the database's logging helpers: String.format messages on a log4j Logger.
 */
public class SpliceLogUtils {

    public static void debug(Logger logger, String format, Object... args) {
        logger.debug(String.format(format, args));
    }

    public static void info(Logger logger, String format, Object... args) {
        logger.info(String.format(format, args));
    }

    public static void warn(Logger logger, String format, Object... args) {
        logger.warn(String.format(format, args));
    }

    public static void error(Logger logger, String format, Object... args) {
        logger.error(String.format(format, args));
    }
}
