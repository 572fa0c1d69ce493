package com.melraro.android.hbqt.handeye.fragment;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the add-camera screens read it.
 */
public class Wifi {

    private static WifiManager manager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The SSID of the network the phone is on, as Android reports it (it may be quoted), or null. */
    public static String getCurrentSSID(Context context) {
        WifiInfo info = manager(context).getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    /** The networks saved on the phone; null while Wi-Fi is off. */
    public static List<WifiConfiguration> getConfiguredNetworks(Context context) {
        return manager(context).getConfiguredNetworks();
    }
}
