/*
 * Routes Timber log calls into the native Xlog appender. The constructor chooses cache and log
 * directories depending on whether the current process is the app's main process. It then starts a
 * self-reposting Runnable on a Handler that opens the appender once and flushes it every timerLoop
 * milliseconds. Each log call walks the current stack past the Timber frames to find the caller,
 * derives a tag and line number from that frame, and forwards the message to the Xlog call that
 * matches its priority.
 */
package com.melraro.android.library.xtimber;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mars.xlog.Xlog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class XLogTree extends Timber.Tree {

    static {
        // Both libraries load when the class is initialized, before any constructor reaches an
        // Xlog call; if either is missing, class initialization fails.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("marsxlog");
    }

    private final String logPath;
    private final String cachePath;
    public static final String TIMBER_JAVA = "Timber.java";
    public static final String TIMBER_KT = "Timber.kt";
    private static final int MAX_LOG_LENGTH = 4000;
    private static final int MAX_TAG_LENGTH = 23;
    private static final int CALL_STACK_INDEX = 7;
    /**
     * Matches one or more trailing "$digits" groups, so "Foo$1$2" is reduced to "Foo".
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");
    private boolean appenderOpened = false;
    private long window = 800;
    private final boolean debug;
    private final Context context;

    /**
     * Uses the default log directory and a flush interval of 10 * 1000 = 10000 ms.
     */
    public XLogTree(Context context, boolean debug) {
        this(context, null, debug, 10 * 1000);
    }

    public XLogTree(Context context, boolean debug, long timerLoop) {
        this(context, null, debug, timerLoop);
    }

    /**
     * Takes the first line of /proc/<pid>/cmdline as the process name. Any exception, including a
     * missing file, gives "", and an empty file gives null.
     */
    static String getProcessName(int pid) {
        try {
            BufferedReader cmdlineReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = cmdlineReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            cmdlineReader.close();
            return processName;
        } catch (Throwable throwable) {
            return "";
        }
    }

    /**
     * Static, so all instances share it; when empty it is filled from the package versionName and
     * passed as the name prefix to appenderOpen.
     */
    public static String XLOG_NAME_PREFIX = "";

    public XLogTree(Context context, String logPath, boolean debug, long timerLoop) {
        String processName = getProcessName(android.os.Process.myPid());

        // True only when the process name equals the package name; a secondary process such as
        // "pkg:remote" takes the else branch.
        boolean pmain = context.getPackageName().equals(processName);
        String add = processName;

        if (TextUtils.isEmpty(XLOG_NAME_PREFIX)) {
            try {
                XLOG_NAME_PREFIX = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // On failure the prefix keeps its previous value.
                e.printStackTrace();
            }
        }

        if (pmain) {
            cachePath = context.getFilesDir() + "/xlog";
            if (logPath == null) {
                File tmp = context.getExternalFilesDir(null);
                if (null == tmp) {
                    tmp = context.getFilesDir();
                }
                // With neither external nor internal files directory available, logPath stays null
                // and debug is forced on so console output is enabled.
                if (null == tmp) {
                    logPath = null;
                    debug = true;
                } else {
                    logPath = tmp + "/xlog/";
                }
            }
            this.logPath = logPath;
        } else {
            // Secondary processes log into a sub directory named after the encoded process name.
            add = Base64.encodeToString(add.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            // URL-safe Base64 with no padding or wrapping turns the process name into a single
            // path segment without '/', '+' or '='.
            cachePath = context.getFilesDir() + "/xlog/" + add;
            new File(cachePath).mkdirs();
            if (logPath == null) {
                File tmp = context.getExternalFilesDir(null);
                if (null == tmp) {
                    tmp = context.getFilesDir();
                }
                if (null == tmp) {
                    logPath = null;
                    debug = true;
                } else {
                    logPath = tmp + "/xlog/" + add;
                    new File(cachePath).mkdirs();
                }
            }
            this.logPath = logPath;
        }

        // Assigned after the branches so that a debug value forced above takes effect.
        this.debug = debug;
        this.context = context.getApplicationContext();

        // The Handler binds to the calling thread's Looper, so the constructor must run on a
        // Looper thread; every later flush runs on that thread.
        final Handler handler = new Handler();

        // Opens the appender once, then flushes it periodically.
        new Runnable() {
            @Override
            public void run() {
                // The first run opens the appender and later runs only flush. The flag is an
                // instance field, so a second XLogTree opens the appender again.
                if (!appenderOpened) {
                    if (XLogTree.this.debug) {
                        Xlog.appenderOpen(Xlog.LEVEL_DEBUG, Xlog.AppednerModeAsync, cachePath, XLogTree.this.logPath, XLOG_NAME_PREFIX, "");
                        Xlog.setConsoleLogOpen(true);
                    } else {
                        Xlog.appenderOpen(Xlog.LEVEL_INFO, Xlog.AppednerModeAsync, cachePath, XLogTree.this.logPath, XLOG_NAME_PREFIX, "");
                        Xlog.setConsoleLogOpen(false);
                    }

                    // Installed before the SYSINFO line and any log() call so that Log calls reach
                    // the native appender.
                    com.tencent.mars.xlog.Log.setLogImp(new Xlog());

                    appenderOpened = true;
                    com.tencent.mars.xlog.Log.i("SYSINFO", com.tencent.mars.xlog.Log.getSysInfo());

                }
                com.tencent.mars.xlog.Log.appenderFlush(false);
                // Reposting the same Runnable repeats the flush every timerLoop ms, and nothing in
                // this class cancels it.
                handler.postDelayed(this, timerLoop);
            }
        }.run();
    }

    public void setFilterWindow(long window) {
        this.window = window;
    }

    @Override
    protected String formatMessage(String message, Object[] args) {
        try {
            // If formatting throws, for example "%d" given a String, the raw message and args are
            // returned instead of failing the log call.
            return super.formatMessage(message, args);
        } catch (Throwable throwable) {
            return "format err...msg:[" + message + "], args:[" + Arrays.toString(args) + "]";
        }
    }

    /**
     * Extract the tag which should be used for the message from the {@code element}. By default
     * this will use the class name without any anonymous class suffixes (e.g., {@code Foo$1}
     * becomes {@code Foo}).
     */
    protected String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        // Keeps the simple class name: "a.b.Foo" becomes "Foo". With no dot, lastIndexOf gives -1,
        // and -1 + 1 = 0 keeps the whole name.
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        // Tag length limit was removed in API 24.
        if (tag.length() > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before API 24 the tag is cut to 23 characters.
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }

    /**
     * Each thread reuses one LogInfo that every call overwrites, so a returned value is only valid
     * until that thread logs again.
     */
    private static final ThreadLocal<LogInfo> logInfos = new ThreadLocal<LogInfo>() {
        @Override
        protected LogInfo initialValue() {
            return new LogInfo();
        }
    };

    static class LogInfo {
        String tag = "";
        String filename = "";
        String funcname = "";
        int line = 0;
    }

    private LogInfo getLogInfo() {
        LogInfo logInfo = logInfos.get();
        StackTraceElement[] element = new Throwable().getStackTrace();
        int step = 0;
        // Two states: step 0 skips frames until the first Timber.java or Timber.kt frame, and step
        // 1 returns the first frame after it from another file, which is the code that called
        // Timber.
        for (int i = 0; i < element.length; i++) {
            String filename = element[i].getFileName();
            switch (step) {
                case 0:
                    if (TIMBER_JAVA.equals(filename) || TIMBER_KT.equals(filename)) {
                        step = 1;
                    }
                    break;
                case 1:
                default:
                    if (!TIMBER_JAVA.equals(filename) && !TIMBER_KT.equals(filename)) {
                        logInfo.tag = createStackElementTag(element[i]);
                        logInfo.filename = element[i].getFileName();
                        logInfo.funcname = element[i].getMethodName();
                        logInfo.line = element[i].getLineNumber();
                        return logInfo;
                    }
                    break;
            }
        }

        // Used when no Timber frame, or no frame after the Timber frames, was found; it then takes
        // the frame at the fixed depth 7, or empty values if the stack is shorter.
        if (element.length > CALL_STACK_INDEX) {
            logInfo.tag = createStackElementTag(element[CALL_STACK_INDEX]);
            logInfo.filename = element[CALL_STACK_INDEX].getFileName();
            logInfo.funcname = element[CALL_STACK_INDEX].getMethodName();
            logInfo.line = element[CALL_STACK_INDEX].getLineNumber();
        } else {
            logInfo.tag = "";
            logInfo.filename = "";
            logInfo.funcname = "";
            logInfo.line = 0;
        }

        return logInfo;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // The tag is ignored, and filtering rests on the priority-only overload.
        return isLoggable(priority);
    }

    @Override
    protected void log(int priority, String t, String message, Throwable throwable) {

        // The tag comes from the caller's stack frame, not from the t argument.
        LogInfo logInfo = getLogInfo();
        int lineno = logInfo.line;

        // A priority outside the six android.util.Log levels matches no case and the message is
        // dropped.
        switch (priority) {
            case android.util.Log.VERBOSE:
                com.tencent.mars.xlog.Log.v1(logInfo.tag, "", "", logInfo.line, message);
                break;
            case android.util.Log.DEBUG:
                com.tencent.mars.xlog.Log.d1(logInfo.tag, "", "", logInfo.line, message);
                break;
            case android.util.Log.INFO:
                com.tencent.mars.xlog.Log.i1(logInfo.tag, "", "", logInfo.line, message);
                break;
            case android.util.Log.WARN:
                com.tencent.mars.xlog.Log.w1(logInfo.tag, "", "", logInfo.line, message);
                break;
            case android.util.Log.ERROR:
                com.tencent.mars.xlog.Log.e1(logInfo.tag, "", "", logInfo.line, message);
                break;
            case android.util.Log.ASSERT:
                com.tencent.mars.xlog.Log.f1(logInfo.tag, "", "", logInfo.line, message);
                break;
        }
    }
}
