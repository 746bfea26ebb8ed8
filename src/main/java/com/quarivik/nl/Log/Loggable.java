package com.quarivik.nl.Log;

/**
 * A part that hands its log lines to the loggers added to it.
 */
public interface Loggable {
    public void log(String sender, String message, boolean isDetailed);

    public void addLogger(ILogger l);

    public void removeLogger(ILogger l);
}
