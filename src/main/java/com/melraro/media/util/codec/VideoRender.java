/*
 * Contract for a video sink. onRendStart takes the first frame, onRend handles each frame and
 * onRendStop ends the stream. The other methods control pacing, pause and speed, and report size
 * and position.
 */
package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

public interface VideoRender {
    void setFixRenderTime(boolean b);

    int getCurrentPosition();

    void pause();

    void play();

    void setSpeed(float v);

    int getVideoHeight();

    int getVideoWidth();

    void onRendStart(ByteBuffer buffer);

    boolean onRend(ByteBuffer buffer, long l) throws InterruptedException;

    void onRendStop();
}
