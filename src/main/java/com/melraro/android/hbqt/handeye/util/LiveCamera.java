/*
 * Adapts InputVideo to carry one fixed puid, which is given at construction and returned unchanged
 * from getPuid.
 */
package com.melraro.android.hbqt.handeye.util;

import com.melraro.client.InputVideo;

public class LiveCamera extends InputVideo {

    private String mPuid;

    public LiveCamera(String puid) {
        mPuid = puid;
    }

    @Override
    public String getPuid() {
        return mPuid;
    }
}
