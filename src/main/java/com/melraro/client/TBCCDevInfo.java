package com.melraro.client;

/**
 * A device found on the local network, and the address settings sent to it.
 */
public class TBCCDevInfo {
    public String szMAC;
    public int bDHCP;
    public String szIP;
    public String szMask;
    public String szOEMData;
}
