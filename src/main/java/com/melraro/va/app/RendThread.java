package com.melraro.va.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melraro.va.StreamParam;

/**
 * A thread that runs one media session of a unit for a screen. init() fills its StreamParam from
 * the screen's intent before the thread starts: a "key-fixed-address" becomes the fixed address.
 * The unit's preferences (named after its puid) keep "dtc-flag": below 2, after data channels timed
 * out, streams are pulled from the unit until "expire-time" passes.
 */
public class RendThread extends Thread {
    protected final Context mContext;
    protected final String mPuid;
    protected final Intent mIntent;
    protected StreamParam mParam;
    protected int mDTCFlag;
    protected int mStreamId;
    protected SharedPreferences mPullModePref;

    public RendThread(Context context, String name, String puid, Intent intent) {
        super(name);
        mContext = context;
        mPuid = puid;
        mIntent = intent;
        // There is one preferences file per unit, named after its puid.
        mPullModePref = context.getSharedPreferences(puid, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void start() {
        // init runs on the calling thread before the new one starts, so mParam and mDTCFlag are
        // set when run reads them.
        init();
        super.start();
    }

    protected void init() {
        mParam = new StreamParam();
        // A missing extra sets "fixed-address" to null.
        mParam.setString("fixed-address", mIntent.getStringExtra("key-fixed-address"));
        // A stored flag counts only until expire-time; after that, or with nothing stored, the
        // flag is 2, which means no pulling.
        mDTCFlag = mPullModePref.getLong("expire-time", 0) > System.currentTimeMillis() ? mPullModePref.getInt("dtc-flag", 2) : 2;
    }

    protected void initPullMode() {
        // Must be called after init; before init mParam is null.
        mParam.setBoolean("start-stream-pull-mode", mDTCFlag < 2);
    }
}
