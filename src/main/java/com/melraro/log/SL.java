/*
 * Throttles debug-only info logging per calling source line, keeping in a static map when each
 * line last logged.
 */
package com.melraro.log;

import java.util.HashMap;
import java.util.Map;

public class SL {

    private static Map<Integer, Long> sMap = new HashMap<>();

    /**
     * 同一调用行每1000毫秒最多打印一次
     */
    public static void i(String tag, String format, Object ... args) {
        if (Log.DEBUG) {
            int line = 0;
            try {
                // Frame index 3 is taken as the caller; if the lookup fails, the key stays 0 and
                // all such calls share it.
                line = Thread.currentThread().getStackTrace()[3].getLineNumber();
            } catch (Exception e) {

            }
            Long last = sMap.get(line);
            if (last != null) {
                // Last logged at 5000 ms and now 5600 ms gives 600, under 1000, so the call is
                // dropped.
                if (System.currentTimeMillis() - last< 1000) {
                    return;
                }
            }
            Log.i(tag, String.format(format, args));
            sMap.put(line, System.currentTimeMillis());
        }
    }
}
