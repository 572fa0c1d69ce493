/*
 * Sends formatted log lines either to a pluggable hook or, when none is set and MediaPlayer.DEBUG
 * is on, to Android's log, at most once per second per calling line. It also writes raw bytes to a
 * file.
 */
package com.melraro.media.util;

import android.util.Log;

import com.melraro.media.MediaPlayer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SL {

    /**
     * Maps a caller's line number to the millisecond time of its last printed message; no entry is
     * ever removed.
     */
    private static Map<Integer, Long> sMap = new HashMap<>();

    /**
     * When set, every call to i goes here and skips both the DEBUG check and the throttle.
     */
    public static SLInteface sInterface = null;

    public interface SLInteface {
        void i(String tag, String format, Object... args);
    }

    public static void i(String tag, String format, Object... args) {
        if (sInterface != null) {
            sInterface.i(tag, format, args);
        } else {
            if(MediaPlayer.DEBUG ) {
                // Stays 0 if the stack lookup fails, so all such calls share one throttle slot.
                int iLine = 0;
                try {
                    iLine = Thread.currentThread().getStackTrace()[3].getLineNumber();
                } catch (Exception e) {

                }
                // throttle: at most one log per caller line per second
                Long l = sMap.get(iLine);
                if (l == null || System.currentTimeMillis() - l >= 1000L) {
                    Log.i(tag, String.format(format, args));
                    sMap.put(iLine, System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Errors are printed, not thrown; append false replaces the file's contents.
     */
    public static synchronized void save(byte[] data, String path, boolean append) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path, append);
            fileOutputStream.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
