/*
 * Maps numeric error codes to display texts taken from two parallel resource arrays.
 * initErrorExplain fills a shared static map once, and the Context overloads call it before each
 * lookup. Loading and lookup are both synchronized on the class, so a lookup never sees a
 * half-filled map.
 */
package com.melraro.common;

import android.content.Context;
import android.content.res.Resources;

import com.melraro.android.hbqt.handeye.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the error codes of the channel, the platform and the web API into the texts of
 * res/values/errors.xml.
 */
public class DisplayFilter {
    private static final Map<Integer, String> sExplain = new HashMap<>();
    /**
     * Before loading, an unknown code shows as its bare number, e.g. 1014 becomes "1014".
     */
    private static String sUnknown = "%d";

    public static synchronized void initErrorExplain(Context context) {
        // A filled map means loading already ran, so later calls cost only this check.
        if (!sExplain.isEmpty()) {
            return;
        }
        Resources res = context.getResources();
        int[] codes = res.getIntArray(R.array.error_codes);
        String[] texts = res.getStringArray(R.array.error_texts);
        for (int i = 0; i < codes.length; i++) {
            sExplain.put(codes[i], texts[i]);
        }
        sUnknown = res.getString(R.string.error_unknown);
    }

    public static synchronized String translate(int code) {
        String text = sExplain.get(code);
        // The fallback resource string is formatted with the code as its single argument.
        return text != null ? text : String.format(sUnknown, code);
    }

    public static String translate(Context context, int code) {
        initErrorExplain(context);
        return translate(code);
    }

    public static String translate(Context context, String format, int code) {
        return String.format(format, translate(context, code));
    }
}
