/*
 * An audio sink that works as a DataProcess and can also be paused and resumed.
 */
package com.melraro.media.util.codec;

public interface AudioRender extends  DataProcess{
    void pause();

    void play();
}
