package com.melraro.media;

/**
 * The control channel that Api sends its requests over.
 */
public interface Channel {
    int getPriority();

    String getEPID();

    boolean isPlatform();

    int sendRequestNoResponse(int dstType, String dstId, String msgBody);

    /**
     * The answer comes back in the inOut array that is passed in.
     */
    int requestWithResponse(int dstType, String dstId, String[] inOut);

    boolean shouldFixAddress();

    String getOriginalIP();
}
