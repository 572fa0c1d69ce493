/*
 * Static native hooks; Library calls Startup, Cleanup, and Timer every 100 ms.
 */
package com.melraro.media.util;

public class OneLAN {
	    public native static int Startup();
	    public native static void Cleanup();
	    public native static void Timer();
	    public native static String JugeByPUID(String in_szPUID, 
		        short[] out_nIP);
}
