/*
 * Implements TSChannel with fixed answers and no I/O. Every send, receive and request returns 0,
 * and the loop and delete methods do nothing. The identity queries also return constants: a
 * platform flag of true, priority 1, EPID "system", no address fix and an empty login IP.
 */
package com.melraro.channel;

import java.io.IOException;

public class TSChannelWrapper implements TSChannel {
    @Override
    public void stopLoop() throws InterruptedException {

    }

    @Override
    public void startLoop() {

    }

    @Override
    public int sendRequestNoResponse(byte dstType, String dstID, String msgBody) throws IOException {
        return 0;
    }

    @Override
    public int sendRequest(byte dstType, String dstID, String msgBody, int[] tranID) throws IOException {
        // Leaves tranID untouched, so a fresh int[1] keeps transaction ID 0.
        return 0;
    }

    @Override
    public int recvResponse(int tranID, String[] msg) throws IOException {
        // Returns 0, which RxChannelWrapper treats as E_OK, without filling msg.
        return 0;
    }

    @Override
    public int recvNotify(String[] msg) throws IOException {
        // Returns 0 without writing msg[0]. Under RxChannelWrapper's polling, each 0 reposts with
        // no delay.
        return 0;
    }

    @Override
    public int requestWithResponse(byte dstType, String dstID, String[] responseContent) throws InterruptedException, IOException {
        return 0;
    }

    @Override
    public void delete() {

    }

    @Override
    public boolean isPlatform() throws IOException {
        return true;
    }

    @Override
    public int getPriority() throws IOException {
        return 1;
    }

    @Override
    public String getEPID() throws IOException {
        return "system";
    }

    @Override
    public boolean shouldFixAddr() {
        return false;
    }

    @Override
    public String getLoginIP() {
        return "";
    }
}
