/*
 * Runs a two-way audio talk session on a background thread and lets callers start it, stop it and
 * toggle the local audio. talk() starts a worker that opens the session through VAHelper.startTalk
 * and keeps calling VAHelper.nextStep until a nonzero step, an exception or a stop request. The
 * field mTalkThread is shared by the caller and the worker: it marks a running session and, once
 * cleared by stopTalk, tells the worker to end. The optional ResultReceiver gets 0 once the first
 * step succeeds and AUDIO_ERROR_TALK_NOT_START when the session ends on its own or pressTalk finds
 * no session.
 */
package com.melraro.va.app;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import com.melraro.channel.TSChannel;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;

import timber.log.Timber;

public class TSTalker {
    public static final int AUDIO_ERROR_TALK_NOT_START = -10086;
    private static final String TAG = "TSTalker";
    private Context mContext;
    private String puid;
    private TSChannel channel;
    private int audioEnable;
    private boolean isTCP;
    private final ResultReceiver mAudioResultReceiver;
    /**
     * Non-null while a session is running or has failed without a later stopTalk; talk() refuses
     * to start a second worker while it is set.
     */
    private Thread mTalkThread;
    /**
     * Written by the worker thread and read by pressTalk from the caller's thread; it is null
     * before startTalk returns and after the worker's cleanup.
     */
    private VAHelper.VABundle mTalkBundle;

    /**
     * Fields left unset keep Java defaults, so audioEnable is 0 and isTCP is false, which sends
     * transport mode 1.
     */
    public static class TSTalkBuilder {
        private Context mContext;
        private String puid;
        private TSChannel channel;
        private int audioEnable;
        private boolean isTCP;
        private ResultReceiver mAudioResultReceiver;

        public TSTalkBuilder setContext(Context context) {
            this.mContext = context;
            return this;
        }

        public TSTalkBuilder setPuid(String puid) {
            this.puid = puid;
            return this;
        }

        public TSTalkBuilder setChannel(TSChannel channel) {
            this.channel = channel;
            return this;
        }

        public TSTalkBuilder setAudioEnable(int audioEnable) {
            this.audioEnable = audioEnable;
            return this;
        }

        public TSTalkBuilder setTCPTransportMode(boolean isTCP) {
            this.isTCP = isTCP;
            return this;
        }

        public TSTalkBuilder setResultReceiver(ResultReceiver audioResultReceiver) {
            this.mAudioResultReceiver = audioResultReceiver;
            return this;
        }

        public TSTalker build() {
            return new TSTalker(this);
        }
    }

    TSTalker(TSTalkBuilder builder) {
        this.mContext = builder.mContext;
        this.channel = builder.channel;
        this.puid = builder.puid;
        this.audioEnable = builder.audioEnable;
        this.isTCP = builder.isTCP;
        this.mAudioResultReceiver = builder.mAudioResultReceiver;
    }

    public void talk() {
        Timber.i("talk called...");

        if (mTalkThread == null) {

            final TSChannel talkChannel = channel;
            // With no channel, talk() returns without starting a thread and without notifying the
            // receiver.
            if (talkChannel == null) {
                return;
            }
            final String puid = this.puid;

            mTalkThread = new Thread("Talk") {
                @Override
                public void run() {
                    StreamParam playParam = new StreamParam();

                    playParam.setInteger("audio-enable", audioEnable);
                    // For example, setTCPTransportMode(true) stores 0 here and false stores 1.
                    playParam.setInteger("start-stream-transport-mode", isTCP ? 0 : 1);

                    mTalkBundle = VAHelper.startTalk(mContext, puid, "OA", 0,
                            talkChannel, playParam);

                    // Makes sure the receiver gets code 0 only once, on the first successful step.
                    boolean isReady = false;
                    int nextStep;
                    try {

                        // The loop ends when mTalkThread is cleared, when nextStep returns a
                        // nonzero value, or when an exception is thrown.
                        do {

                            // check if stopped
                            if (mTalkThread == null) {
                                break;
                            }

                            // get next step
                            nextStep = VAHelper.nextStep(mTalkBundle);

                            // 4001: pause briefly and keep going
                            if (nextStep == 4001) {
                                // If stopTalk interrupts the thread during this sleep, the
                                // InterruptedException is caught below and cleanup runs.
                                Thread.sleep(10);
                                nextStep = 0;
                            }

                            if (nextStep != 0) {
                                android.util.Log.w(TAG, "nextStep return : " + nextStep);
                                break;
                            }

                            // With no receiver, this log line repeats on every successful step.
                            if (mAudioResultReceiver == null) {
                                android.util.Log.i(TAG, "talk started...");
                            } else if (!isReady) {
                                isReady = true;
                                mAudioResultReceiver.send(0, null);
                            }

                        } while (true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Timber.e(e);
                    } finally {
                        VAHelper.stop(mTalkBundle);
                        // A non-null thread here means the loop ended by itself rather than
                        // through stopTalk, which clears the field first.
                        if (mTalkThread != null) {

                            if (mAudioResultReceiver == null) {

                                // Clearing the field lets a later talk() call start a new session.
                                mTalkThread = null;
                                android.util.Log.w(TAG, "talk error...");

                            } else {
                                // In this branch mTalkThread stays set, so talk() ignores new
                                // calls until stopTalk is called.
                                mAudioResultReceiver.send(AUDIO_ERROR_TALK_NOT_START, null);
                            }
                        }
                        mTalkBundle = null;
                    }
                }
            };

            mTalkThread.start();
            Timber.i("talk started.");

        } else {
            android.util.Log.w(TAG, "Audio Talk Has Started!...");
            Timber.w("talk called. but already start!");
        }
    }

    public void stopTalk() {
        Timber.i("stopTalk called...");
        Thread localThread = mTalkThread;
        // stop Talk Thread
        if (localThread != null) {
            // The field is cleared before the interrupt so the worker's loop check sees the stop
            // request and its cleanup skips the error report.
            mTalkThread = null;
            localThread.interrupt();
            // If join is interrupted, it is retried, so stopTalk returns only after the worker has
            // stopped the bundle.
            for (;;) {
                try {
                    localThread.join();
                    Timber.i("talk stopped.");
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        android.util.Log.w(TAG, "Audio Talk Has Stopped!...");
    }

    public void pressTalk(boolean isPressed) {
        // A local copy is taken because the worker thread may set mTalkBundle to null at any time.
        VAHelper.VABundle talkBundle = mTalkBundle;
        if (talkBundle == null) {

            if (mAudioResultReceiver != null) {
                mAudioResultReceiver.send(AUDIO_ERROR_TALK_NOT_START, null);
            }

        } else {
            // Passes 1 when the button is pressed and 2 when it is released.
            VAHelper.enableAudio(talkBundle, isPressed ? 1 : 2);
        }
    }

}
