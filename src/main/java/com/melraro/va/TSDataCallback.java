package com.melraro.va;

/**
 * Receives the media of a session as it arrives: video frames with their 40-byte header, and
 * decoded sound.
 */
public interface TSDataCallback {
    /**
     * Gives the format of the PCM that onPCMFrame passes.
     */
    void setPCMFormat(int sampleRate, int bitsPerSample, int channels);

    void onVideoFrame(byte[] data, int offset, int length, long timestampMillis, int isH265);

    void onPCMFrame(byte[] pcm, int length, long timestampMillis);
}
