package com.quarivik.nl.Log;

/**
 * Prints each line as "sender message" to standard output. Detailed lines are printed only when
 * the logger was made with showDetailed, the log_detailed setting.
 */
public class ConsoleLogger implements ILogger {
    private boolean showDetailed = false;

    public ConsoleLogger(boolean theShowDetailed) {
        showDetailed = theShowDetailed;
    }

    public void log(String sender, String message, boolean isDetailed) {
        if (showDetailed || !isDetailed) {
            System.out.println(
                    new StringBuffer(String.valueOf(sender)).append(" ").append(message).toString());
        }
    }
}
