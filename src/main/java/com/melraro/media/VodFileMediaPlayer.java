package com.melraro.media;

import android.content.Context;

import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.bean.VodFileInfo;
import com.melraro.va.StreamParam;

/**
 * Plays one recording kept on a device, from mStartTime (ms into the file) to its end, which
 * completes the player. Frames are kept and shown at their own pace.
 */
public class VodFileMediaPlayer extends MediaPlayer {
    private final VodFileInfo mFile;

    public VodFileMediaPlayer(Context context, Channel channel, ResInfo resInfo, VodFileInfo file) {
        // The replay parameter marks the session as playback of a recording, not live video.
        super(context, channel, resInfo, 0, replay());
        mFile = file;
        bVodFileStream = true;
    }

    private static StreamParam replay() {
        StreamParam param = new StreamParam();
        param.setBoolean("key-is-replay", true);
        return param;
    }

    @Override
    protected DataProduceThread getDataThread() {
        return new DataProduceThread() {
            /** Asks the device for the file; a camera with a privacy password is asked again with it. */
            @Override
            protected int requestStreamInfo(StreamInfo info) {
                int res = Api.requestVodFile(mChannel, mResInfo, mFile, info, null, false);
                // Only 1014 leads to the retry; any other code, success included, is returned as
                // it is.
                if (res == 1014) {
                    String[] password = new String[1];
                    // If the password cannot be fetched, its code is returned instead of 1014.
                    res = Api.getPrivacyPassword(mContext, mChannel, mResInfo, password);
                    if (res == 0) {
                        // The second request sends the password along in info.
                        info.mPrivacyPassword = password[0];
                        res = Api.requestVodFile(mChannel, mResInfo, mFile, info, null, false);
                    }
                }
                return res;
            }
        };
    }
}
