/*
 * Frame consumer lifecycle: onDataStart, then onData per frame, repeated doRender calls, and
 * finally onDataStop.
 */
package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

public interface DataProcess {
	void onDataStart(int parameter1,int parameter2);
	
	void onData(ByteBuffer frame);
	
	void doRender() throws InterruptedException;
	
	void onDataStop();
}
