/*
 * Wraps android.util.Log with a debug switch and a replaceable printer. With DEBUG set, each level
 * method logs straight to the platform log. Otherwise it logs only when PERMANENT_PRIORITY is at
 * or below that level, and sends a timestamped line to P. Assigning P redirects all non-debug
 * output and both println methods.
 */
package com.melraro.log;

import android.os.Build;

@SuppressWarnings("unused")
public class Log {
    public static final String TAG = "MC_LOG";

    @Deprecated
    public static boolean DEBUG;

    /**
     * Lowest platform priority still printed when DEBUG is off; the default WARN lets w, e and wtf
     * through and drops v, d and i.
     */
    public static int PERMANENT_PRIORITY = android.util.Log.WARN;

    public static void v(String tag, String msg) {
        if (Log.DEBUG) {
            android.util.Log.v(tag, msg);
        } else if (PERMANENT_PRIORITY <= android.util.Log.VERBOSE) {
            long now = System.currentTimeMillis();
            // The line reads ISO date, 24-hour time, then LEVEL:tag, a tab and the message; now is
            // passed twice because each %t specifier takes its own argument.
            P.println(String.format("%tF %tT %s:%s\t%s", now, now, "VERBOSE", tag, msg));
        }
    }

    public static void d(String tag, String msg) {
        if (Log.DEBUG) {
            android.util.Log.d(tag, msg);
        } else if (PERMANENT_PRIORITY <= android.util.Log.DEBUG) {
            long now = System.currentTimeMillis();
            P.println(String.format("%tF %tT %s:%s\t%s", now, now, "DEBUG", tag, msg));
        }
    }

    public static void i(String tag, String msg) {
        if (Log.DEBUG) {
            android.util.Log.i(tag, msg);
        } else if (PERMANENT_PRIORITY <= android.util.Log.INFO) {
            long now = System.currentTimeMillis();
            P.println(String.format("%tF %tT %s:%s\t%s", now, now, "INFO", tag, msg));
        }
    }

    public static void w(String tag, String msg) {
        if (Log.DEBUG) {
            android.util.Log.w(tag, msg);
        } else if (PERMANENT_PRIORITY <= android.util.Log.WARN) {
            long now = System.currentTimeMillis();
            P.println(String.format("%tF %tT %s:%s\t%s", now, now, "WARN", tag, msg));
        }
    }

    public static void e(String tag, String msg) {
        if (Log.DEBUG) {
            android.util.Log.e(tag, msg);
        } else if (PERMANENT_PRIORITY <= android.util.Log.ERROR) {
            long now = System.currentTimeMillis();
            P.println(String.format("%tF %tT %s:%s\t%s", now, now, "ERROR", tag, msg));
        }
    }

    public static void wtf(String tag, String msg) {
        if (Log.DEBUG) {
            // Log.wtf exists only from API level 8, so older devices fall back to e, which logs at
            // ERROR.
            if (Build.VERSION.SDK_INT >= 8) {
                android.util.Log.wtf(tag, msg);
            } else {
                Log.e(tag, msg);
            }
        }

        else if (PERMANENT_PRIORITY <= 7) {
            long now = System.currentTimeMillis();
            P.println(String.format("%tF %tT %s:%s\t%s", now, now, "WTF", tag, msg));
        }
    }

    public static void println(String msg) {
        P.println(msg);
    }

    public static void println(Throwable throwable) {
        P.println(throwable);
    }

    /**
     * Default printer: every formatted line, whatever its level, reaches the platform debug log
     * under MC_LOG.
     */
    public static LogPrinter P = new LogPrinter(TAG) {

        @Override
        public void println(String msg) {
            android.util.Log.d(TAG, msg);
        }

        @Override
        public void println(Throwable throwable) {
            throwable.printStackTrace();
        }
    };

    public static abstract class LogPrinter {

        final String TAG;

        public LogPrinter(String TAG) {
            this.TAG = TAG;
        }

        public abstract void println(String msg);

        public abstract void println(Throwable throwable);
    }
}
