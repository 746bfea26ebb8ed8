package com.quarivik.nl.Log;

/**
 * Receives the log lines of every Loggable it is added to.
 */
public interface ILogger {
    public void log(String sender, String message, boolean isDetailed);
}
