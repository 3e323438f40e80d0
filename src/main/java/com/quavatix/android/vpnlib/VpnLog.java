package com.quavatix.android.vpnlib;

/**
 * Static logging facade for the VPN library. Each public method tags the message with a priority
 * and forwards it to the private three-argument log, which drops it. Callers still build their
 * message strings before calling.
 */
public class VpnLog {

    private enum LogPriority {VERBOSE, DEBUG, INFO, WARNING, ERROR};

    /**
     * The two-argument form passes a null throwable.
     */
    private final static void log(final String content, LogPriority priority) {
        log(content, null, priority);
    }

    // Logging is disabled: all messages are discarded.
    private final static void log(final String content, Throwable throwable, final LogPriority priority) {
    }

    public static void verbose (final String content) {
        log(content, LogPriority.VERBOSE);
    }

    public static void debug (final String content) {
        log(content, LogPriority.DEBUG);
    }

    public static void info (final String content) {
        log(content, LogPriority.INFO);
    }

    public static void warning (final String content) {
        log(content, LogPriority.WARNING);
    }

    public static void error (final String content) {
        log(content, LogPriority.ERROR);
    }

    /**
     * The only entry point that forwards a throwable.
     */
    public static void error (final String content, final Throwable t) {
        log(content, t, LogPriority.ERROR);
    }
}
