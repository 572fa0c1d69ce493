package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the native xlog appender of Tencent Mars: the members XLogTree uses. Lines at or
 * above the opened level are appended to &lt;logDir&gt;/&lt;prefix&gt;_&lt;yyyyMMdd&gt;.xlog, and also
 * go to logcat while the console is open. The cache directory is created but not used.
 */
public class Xlog implements Log.LogImp {
    public static final int LEVEL_VERBOSE = 0, LEVEL_DEBUG = 1, LEVEL_INFO = 2, LEVEL_WARNING = 3,
            LEVEL_ERROR = 4, LEVEL_FATAL = 5;
    public static final int AppednerModeAsync = 0;
    private static final String LEVELS = "VDIWEF";

    private static int sLevel = LEVEL_INFO;
    private static boolean sConsole;
    private static Writer sWriter;

    /**
     * mode and pubKey are ignored and lines are written as plain text; Mars's native appender
     * compresses them, encrypts them when a public key is given, and buffers them in async mode.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, String pubKey) {
        sLevel = level;
        new File(cacheDir).mkdirs();
        File dir = new File(logDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            sWriter = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true);
        } catch (IOException e) {
            sWriter = null;
        }
    }

    public static synchronized void setConsoleLogOpen(boolean open) {
        sConsole = open;
    }

    @Override
    public synchronized void write(int level, String tag, String filename, String funcname, int line, String msg) {
        if (level < sLevel) {
            return;
        }
        if (sConsole) {
            android.util.Log.println(level + 2, tag, msg);
        }
        if (sWriter != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try {
                sWriter.write(String.format(Locale.US, "[%c][%s][%s][%s:%d] %s%n", LEVELS.charAt(level), time, tag, funcname, line, msg));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public synchronized void flush() {
        if (sWriter != null) {
            try {
                sWriter.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
