/*
 * Lets one thread block until another signals completion, with an optional timeout polled in 100
 * ms slices. setFinish, or onStart, sets a volatile flag and notifies the monitor that waitFor
 * sleeps on; setResult and getResult carry a separate result value.
 */
package com.melraro.media.util;

public class SyncOperation implements OnStart {

    private volatile boolean bFinish;

    private int mWaitTime = -1;

    private int mResult = -1;

    private boolean mCanInterrupt = false;

    public void setFinish() {
        bFinish = true;
        synchronized (this) {
            this.notify();
        }
    }

    public void setWaitTime(int waitTime) {
        // Values below 100 are raised to 100, so the timed loop runs at least one slice.
        mWaitTime = Math.max(waitTime, 100);
    }

    public boolean waitFor() {
        synchronized (this) {
            if (mWaitTime == -1) {
                while (!bFinish) {
                    try {
                        // The 100 ms timeout bounds the delay if notify ran before this wait
                        // began.
                        this.wait(100);
                    } catch (InterruptedException e) {
                        if (mCanInterrupt) {
                            break;
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                int t = 0;
                // 250 gives 250/100 = 2 slices, about 200 ms; an interrupted slice is not counted.
                while (!bFinish && t < mWaitTime / 100) {
                    try {
                        this.wait(100);
                        t++;
                    } catch (InterruptedException e) {
                        if (mCanInterrupt) {
                            break;
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // False means the timeout ran out, or an allowed interrupt ended the wait, before
        // setFinish.
        return bFinish;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public boolean isCanInterrupt() {
        return mCanInterrupt;
    }

    public void setCanInterrupt(boolean canInterrupt) {
        mCanInterrupt = canInterrupt;
    }

    @Override
    public void onStart(Object obj) {
        setFinish();
    }
}
