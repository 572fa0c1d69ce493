package com.melraro.va;

import android.util.Pair;

/**
 * The AAC AudioSpecificConfig (ISO 14496-3): 5 bits of object type, 4 bits of sampling rate index,
 * 4 bits of channel configuration.
 */
public class CodecSpecificDataUtil {
    public static final int[] AUDIO_SPECIFIC_CONFIG_SAMPLING_RATE_TABLE = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public static byte[] buildAacAudioSpecificConfig(int audioObjectType, int sampleRateIndex, int channelConfig) {
        // The first byte holds the type and the top 3 bits of the rate index; the second holds the
        // index's low bit, then the channels. Type 2, index 4 (44100) and 2 channels give 0x12
        // 0x10.
        return new byte[]{
                (byte) ((audioObjectType << 3) | ((sampleRateIndex >> 1) & 0x07)),
                (byte) (((sampleRateIndex & 0x01) << 7) | ((channelConfig & 0x0f) << 3))};
    }

    /** Returns the sampling rate and the channel count. */
    public static Pair<Integer, Integer> parseAacAudioSpecificConfig(byte[] config) {
        // config needs at least two bytes.
        int sampleRateIndex = ((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01);
        int channelConfig = (config[1] >> 3) & 0x0f;
        // An index above 12 throws ArrayIndexOutOfBoundsException; the second value is the channel
        // configuration as stored.
        return Pair.create(AUDIO_SPECIFIC_CONFIG_SAMPLING_RATE_TABLE[sampleRateIndex], channelConfig);
    }
}
