/*
 * Passes each VideoRender call unchanged to the renderer given to its constructor, returning its
 * results and letting its InterruptedException propagate. It keeps no state beyond that reference,
 * so the call-order rules of the wrapped renderer apply exactly as they are.
 */
package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

public class VideoRenderWrapper implements VideoRender{
	private final VideoRender mProcess;
	
	public VideoRenderWrapper(VideoRender process){
		mProcess = process;
	}

	@Override
	public void onRendStart(ByteBuffer slice) {
		mProcess.onRendStart(slice);
	}

	@Override
	public boolean onRend(ByteBuffer slice, long time)
			throws InterruptedException {
		return mProcess.onRend(slice, time);
	}

	@Override
	public void onRendStop() {
		mProcess.onRendStop();
	}

	@Override
	public void pause() {
		mProcess.pause();
	}

	@Override
	public void play() {
		mProcess.play();
	}

	@Override
	public void setSpeed(float speed) {
		mProcess.setSpeed(speed);
	}

	@Override
	public int getCurrentPosition(){
		return mProcess.getCurrentPosition();
	}

	@Override
	public int getVideoHeight(){
		return mProcess.getVideoHeight();
	}

	@Override
	public int getVideoWidth(){
		return mProcess.getVideoWidth();
	}

	@Override
	public void setFixRenderTime(boolean fixRenderTime){
		mProcess.setFixRenderTime(fixRenderTime);
	}


}
