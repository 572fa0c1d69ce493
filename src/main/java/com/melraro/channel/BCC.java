/*
 * Static bridge to the native TSChannel library for finding and configuring devices on the local
 * network. Loading the class loads the library and calls startUp once. The five Java wrappers are
 * synchronized on the class, so they never run concurrently with each other.
 */
package com.melraro.channel;

import com.melraro.client.TBCCDevInfo;

public class BCC {
    public BCC(){
    }
    static {
        System.loadLibrary("TSChannel");
        startUp();
    }
    public  synchronized static void loop() { oneLanLoop(); }
    public  synchronized static boolean inOneLan(String ip,String[] myip,int[] nets){ return isInOneLan(ip,myip,nets);}
    public  synchronized static int searchDev(){return bCCSearchDev();}
    public  synchronized static int recvSearchResult(TBCCDevInfo outDevInfo){return bCCRecvSearchResult(outDevInfo);}
    /**
     * Unpacks the TBCCDevInfo fields, passing bDHCP as the native bAuto flag.
     */
    public  synchronized static int setConfig(TBCCDevInfo devInfo){ return bCCSetConfig(devInfo.szMAC,devInfo.bDHCP,devInfo.szIP,devInfo.szMask,devInfo.szOEMData);}

    public static native int startUp();
    public static native void cleanUp();
    public static native int bCCRecvSearchResult(TBCCDevInfo outDevInfo);
    public static native int bCCSetConfig(String szMAC, int bAuto, String szIP, String szMask, String szOEMData);

    private static native void oneLanLoop();
    private static native boolean isInOneLan(String ip,String[] myip,int[] nets);
    private static native int bCCSearchDev();

}
