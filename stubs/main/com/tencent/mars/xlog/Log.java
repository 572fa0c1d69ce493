package com.tencent.mars.xlog;

import android.os.Build;

/**
 * Stand-in for the Java front of Tencent Mars xlog: the members XLogTree uses. Lines go to the
 * LogImp that was set, and are dropped before one is set.
 */
public class Log {
    /** Where the lines go; Xlog writes them to files. */
    public interface LogImp {
        void write(int level, String tag, String filename, String funcname, int line, String msg);

        void flush();
    }

    /**
     * Null until setLogImp, so lines are dropped until then; Mars's Log starts with a default that
     * prints to logcat.
     */
    private static LogImp sImp;

    public static void setLogImp(LogImp imp) {
        sImp = imp;
    }

    private static void write(int level, String tag, String filename, String funcname, int line, String msg) {
        LogImp imp = sImp;
        if (imp != null) {
            imp.write(level, tag, filename, funcname, line, msg);
        }
    }

    public static void i(String tag, String msg) {
        write(Xlog.LEVEL_INFO, tag, "", "", 0, msg);
    }

    public static void v1(String tag, String filename, String funcname, int line, String msg) {
        write(Xlog.LEVEL_VERBOSE, tag, filename, funcname, line, msg);
    }

    public static void d1(String tag, String filename, String funcname, int line, String msg) {
        write(Xlog.LEVEL_DEBUG, tag, filename, funcname, line, msg);
    }

    public static void i1(String tag, String filename, String funcname, int line, String msg) {
        write(Xlog.LEVEL_INFO, tag, filename, funcname, line, msg);
    }

    public static void w1(String tag, String filename, String funcname, int line, String msg) {
        write(Xlog.LEVEL_WARNING, tag, filename, funcname, line, msg);
    }

    public static void e1(String tag, String filename, String funcname, int line, String msg) {
        write(Xlog.LEVEL_ERROR, tag, filename, funcname, line, msg);
    }

    public static void f1(String tag, String filename, String funcname, int line, String msg) {
        write(Xlog.LEVEL_FATAL, tag, filename, funcname, line, msg);
    }

    public static String getSysInfo() {
        return String.format("[%s %s] Android %s (API %d)", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * isSync is ignored here; Mars passes it on so that a synchronous flush can be asked for.
     */
    public static void appenderFlush(boolean isSync) {
        LogImp imp = sImp;
        if (imp != null) {
            imp.flush();
        }
    }
}
