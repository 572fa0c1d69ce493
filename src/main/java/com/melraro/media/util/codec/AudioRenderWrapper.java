/*
 * Forwards to an AudioRender while keeping start and stop paired. count goes from 0 to 1 on the
 * first onDataStart and back to 0 on onDataStop. A repeated start or a stop without a start is
 * ignored, and onData is passed on only while started.
 */
package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

public class AudioRenderWrapper implements AudioRender {
	private int count = 0;
	private AudioRender mProcess;
	
	public AudioRenderWrapper(AudioRender process){
		mProcess = process;
	}
	
	@Override
	public void onDataStart(int parameter1, int parameter2) {
		if(count==0){
			mProcess.onDataStart(parameter1, parameter2);
			count++;
		}
	}

	@Override
	public void onData(ByteBuffer buffer) {
		if(count==1){
			mProcess.onData(buffer);
		}
	}

	@Override
	public void onDataStop() {
		if(count==1){
			mProcess.onDataStop();
			count--;
		}
	}

	@Override
	public void pause() {
		// pause, play and doRender are forwarded whatever the start state.
		mProcess.pause();
	}

	@Override
	public void play() {
		mProcess.play();
	}

	@Override
	public void doRender() throws InterruptedException {
		mProcess.doRender();
	}

}
