package com.melraro.va.app;

import java.util.Calendar;

/**
 * A day on which a unit's storage holds recordings, as the unit gives it: yyyyMMdd, local time
 * (C_SG_QueryRecordDate).
 */
public class FileRecordDate {
    public final long mDate;

    public FileRecordDate(long date) {
        mDate = date;
    }

    /** The first moment of the day. */
    public Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time, so the Calendar is set to midnight of that day.
        c.clear();
        // yyyyMMdd is split by dividing by 10000 and 100; Calendar months start at 0, hence the
        // -1.
        c.set((int) (mDate / 10000), (int) (mDate / 100 % 100) - 1, (int) (mDate % 100));
        return c;
    }

    @Override
    public String toString() {
        // %tF prints the day as yyyy-MM-dd.
        return String.format("%tF", getCalendar());
    }
}
