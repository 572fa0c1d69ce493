/*
 * Starts and stops the native libraries as one unit and drives a periodic OneLAN tick. startup
 * calls DTC.StartUp, then OneLAN.Startup when BCC is enabled, then AudioDecoder.Startup. Then,
 * when BCC is enabled, it posts a message whose handler calls OneLAN.Timer and reposts itself
 * every 100 ms on the handler's looper. cleanup cancels the tick and shuts down in reverse order.
 */
package com.melraro.media.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melraro.media.util.codec.AudioDecoder;

public class Library {
	/**
	 * Static, so the last Library constructed sets it for all instances.
	 */
	public static boolean sEnableBCC = false;
	public Library(boolean enableBCC){
		Looper looper = null;;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		sEnableBCC = enableBCC;
	}
	public void startup(){
		DTC.StartUp();
		if(sEnableBCC){
			OneLAN.Startup();
		}
		AudioDecoder.Startup();
		if(sEnableBCC){
			synchronized (mTimerLock) {
				mTimerActive = true;
				mEventHandler.sendEmptyMessage(ONELAN_TIMER);	
			}
		}
		
	}
	
	public void cleanup(){
		// Pending ticks are stopped before native cleanup, so no tick fires after it.
		synchronized (mTimerLock) {
			mTimerActive = false;
			mEventHandler.removeMessages(ONELAN_TIMER);
		}
		AudioDecoder.Cleanup();
		if(sEnableBCC){
			OneLAN.Cleanup();
		}
		DTC.CleanUp();
	}
	
	private class EventHandler extends Handler {
		private Library mLibrary = null;

		public EventHandler(Library picture, Looper looper) {
			super(looper);
			mLibrary = picture;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ONELAN_TIMER: {
			
				synchronized (mTimerLock) {
					// Checking the flag under the lock means that once cleanup has run, a tick
					// that was already dequeued does nothing and is not reposted.
					if (mTimerActive) {
						OneLAN.Timer();
						sendEmptyMessageDelayed(ONELAN_TIMER, 100);
					}
				}
			}
				break;
			}
		}
	}

	private EventHandler mEventHandler = null;

	private final Object mTimerLock = new Object();

	private boolean mTimerActive = false;

	private static final int ONELAN_TIMER = 1;
}
