package com.melraro.android.hbqt.handeye;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that keeps the app alive while it holds the platform channel; TheApp stops it when
 * the channel breaks and nothing rebuilds it.
 */
public class ChannelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
