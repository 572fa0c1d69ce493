/*
 * Adapts Storager to carry one fixed puid, which is given at construction and returned unchanged
 * from getPuid.
 */
package com.melraro.android.hbqt.handeye.util;

import com.melraro.client.Storager;

public class LiveStorager extends Storager {
    private String mPuid;

    public LiveStorager(String puid) {
        mPuid = puid;
    }

    @Override
    public String getPuid() {
        return mPuid;
    }
}
