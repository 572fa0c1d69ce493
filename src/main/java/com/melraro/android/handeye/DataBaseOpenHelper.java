package com.melraro.android.handeye;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the "camera" table that CamerasActivity reads. Nothing in the app
 * writes it, so it stays empty.
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
    private static final String NAME = "handeye.db";
    private static final int VERSION = 1;

    public DataBaseOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // puid is UNIQUE, so a second row with the same puid fails to insert rather than
        // duplicating the camera.
        db.execSQL("CREATE TABLE camera (_id INTEGER PRIMARY KEY AUTOINCREMENT, puid TEXT UNIQUE, name TEXT)");
    }

    /**
     * Empty, so raising VERSION keeps the existing table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
