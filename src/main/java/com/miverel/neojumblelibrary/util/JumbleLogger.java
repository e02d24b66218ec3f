/*
 * Takes info, warning and error log text through three separate calls.
 */
package com.miverel.neojumblelibrary.util;

public interface JumbleLogger {
    void logInfo(final String message);
    void logWarning(final String message);
    void logError(final String message);
}
