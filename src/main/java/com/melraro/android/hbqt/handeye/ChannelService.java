package com.melraro.android.hbqt.handeye;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The channel service TheApp names: it stops it when the channel breaks and nothing rebuilds it.
 * Nothing in the app starts it, and it does nothing.
 */
public class ChannelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
