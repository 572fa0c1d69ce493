package com.melraro.android.handeye;

import android.database.Cursor;

/**
 * A RecyclerActivity whose subclass keeps the rows it loads in a Cursor.
 */
public class CursorRecyclerActivity extends RecyclerActivity {

    /**
     * Only declared here; this class never opens, reads or closes it.
     */
    protected Cursor mCursor;
}
