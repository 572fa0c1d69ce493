/*
 * Plays framed, compressed audio. onData copies each incoming frame into a reusable buffer and
 * queues it. doRender, called repeatedly from a render loop, takes a frame, measures how far
 * arrival lags behind the frame timestamps, decodes it to PCM through AudioDecoder and writes the
 * PCM to an AudioTrack. Buffers cycle between mAudioFrameQueue, which holds filled frames waiting
 * to play, and mFrameCache, which holds spent buffers for reuse. onDataStart must run before data
 * arrives, since it creates the decoder. The track is built lazily from the first frame's header.
 * onDataStop releases the decoder and the track.
 */
package com.melraro.media.util.codec;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.melraro.media.MediaPlayer;
import com.melraro.media.util.SL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRenderImpl implements AudioRender {
    private static final String TAG = "AudioRenderImpl";
    public static final int STORAGE_DATA_LENGTH = 12;
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;

    private final int streamType;
    private int bufferSizeTimes = 0;
    /**
     * Holds the audio effects attached to the track's session, packed from slot 0.
     */
    private Object[] mAes = new Object[10];


    private ArrayBlockingQueue<ByteBuffer> mFrameCache;
    private ArrayBlockingQueue<ByteBuffer> mAudioFrameQueue;


    private AudioTrack mAudioTrack;
    private boolean bPause = false;
    private boolean isRealAudio = false;

    AudioDecoder mDecoder;
    int[] mOutLen = new int[1];
    /**
     * Fixed PCM output area whose length is offered to the decoder as its capacity on each decode.
     */
    short[] mPCM = new short[1024];
    long lastPolledMillis = 0;
    private long mFirstFrameRecvAtMillis;
    private long mFirstFrameStampMillis;

    /**
     * A false argument gives 100-frame queues and sets the isRealAudio field to true; a true
     * argument gives 10-frame queues and sets the field to false. Later logic reads the field, not
     * the argument.
     */
    public AudioRenderImpl(int streamType, int bufferSizeTimes, boolean isRealAudio) {
        if (!isRealAudio) {
            this.mFrameCache = new ArrayBlockingQueue<>(100);
            this.mAudioFrameQueue = new ArrayBlockingQueue<>(100);
            this.isRealAudio = true;
        } else {
            this.mFrameCache = new ArrayBlockingQueue<>(10);
            this.mAudioFrameQueue = new ArrayBlockingQueue<>(10);
            this.isRealAudio = false;
        }

        this.streamType = streamType;
        this.bufferSizeTimes = bufferSizeTimes;
    }

    @Override
    public void onDataStart(int width, int height) {
        mDecoder = new AudioDecoder();
        mDecoder.create();

        // -1 marks that no frame has arrived yet, so the next onData records the timing reference.
        mFirstFrameStampMillis = -1;
        mFirstFrameRecvAtMillis = -1;
        lastPolledMillis = 0;
    }

    /**
     * Reads the header at absolute offsets: byte 14 is the channel count, byte 15 is bits per
     * sample, and the short at 16 is the sample rate in hundreds of Hz.
     */
    private void initAudioTrack(ByteBuffer buffer) {
        int mChannel = buffer.get(14);
        int mBitsPerSample = buffer.get(15);
        // For example, a stored 441 gives 44100 Hz.
        int mSample = buffer.getShort(16) * 100;

        // Any count other than 1 is treated as stereo.
        mChannel = mChannel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // 16 bits gives 2, the value of AudioFormat.ENCODING_PCM_16BIT.
        mBitsPerSample = mBitsPerSample / 8;
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(mSample, mChannel, mBitsPerSample);
        int bufferSizeTimes = this.bufferSizeTimes;
        // A multiplier of 0 means use the default: 2 when the isRealAudio field is true, otherwise
        // 4. For example, a minimum of 4000 bytes with the default 2 gives an 8000-byte track
        // buffer.
        if (bufferSizeTimes == 0) {
            if (isRealAudio) {
                bufferSizeTimes = 2;
            } else {
                bufferSizeTimes = 4;
            }
        }
        bufferSizeInBytes *= bufferSizeTimes;
        this.mAudioTrack = new AudioTrack(this.streamType, mSample, mChannel, mBitsPerSample, bufferSizeInBytes, AudioTrack.MODE_STREAM);

        if (MediaPlayer.DEBUG) {
            Log.i(TAG, String.format("init audioTrack with streamType=%d, channel=%d,audioFormat=%d,sample=%d,bufferSizeInBytes=%d",
                    streamType, mChannel, mBitsPerSample, mSample, bufferSizeInBytes));
        }

        // LoudnessEnhancer needs API 19. Each effect that fails is only printed, and playback
        // continues without it.
        if (Build.VERSION.SDK_INT >= 19) {
            // effects are stored in order; a failed reverb leaves slot 0 to the enhancer
            int effectIndex = 0;
            try {
                EnvironmentalReverb mRv = new EnvironmentalReverb(0, mAudioTrack.getAudioSessionId());
                mRv.setEnabled(true);
                mAes[0] = mRv;
                effectIndex = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LoudnessEnhancer mRv2 = new LoudnessEnhancer(mAudioTrack.getAudioSessionId());
                mRv2.setEnabled(true);
                mAes[effectIndex] = mRv2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAudioTrack.setStereoVolume(1.0f, 1.0f);
        mAudioTrack.play();
    }

	@Override
	public void onData(ByteBuffer buffer) {
		// The first frame sets the reference for lag checks in doRender, even when it arrives
		// while paused.
		if(mFirstFrameRecvAtMillis == -1){
			mFirstFrameRecvAtMillis = SystemClock.elapsedRealtime();
			mFirstFrameStampMillis = buffer.getInt(4);
		}
        // While paused, frames are dropped rather than queued.
        if (this.bPause) return;

        if (this.mAudioTrack == null) {
            this.initAudioTrack(buffer);
        }

        // A cached buffer is reused only if it can hold the whole frame. An undersized one is
        // discarded and a new little-endian buffer is allocated.
        ByteBuffer  audioFrame = this.mFrameCache.poll();
        if (audioFrame == null || audioFrame.capacity() < buffer.remaining()) {
            audioFrame = ByteBuffer.allocate(buffer.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        }

		try {
			audioFrame.clear();
			audioFrame.put(buffer);
			// put() consumed the source; flip sets its limit to the end of the consumed data and
			// its position back to 0.
			buffer.flip();

            audioFrame.flip();
            // Blocks while the queue is full (10 or 100 frames), which holds back the producer
            // until doRender drains frames.
            this.mAudioFrameQueue.put(audioFrame);
        } catch (InterruptedException e) {
		    Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void doRender() throws InterruptedException {
        // Waits at most 20 ms, so the loop can still report long gaps when no frames arrive.
        ByteBuffer buf = this.mAudioFrameQueue.poll(20, TimeUnit.MILLISECONDS);
        if (buf != null) {
        	long now = SystemClock.elapsedRealtime();
        	long stampMillis = buf.getInt(4);
        	
        	lastPolledMillis = now;
        	
        	// slow is how much wall time since the first frame exceeds stream time since the first
        	// frame. For example, a recvPass of 3000 and a framePass of 2000 give a slow of 1000.
        	long recvPass = now - mFirstFrameRecvAtMillis;
        	long framePass = stampMillis - mFirstFrameStampMillis;
        	
        	long slow = recvPass - framePass;
        	if(MediaPlayer.DEBUG && slow > 100000){
        		Log.i(TAG, "recv too slow:"+slow);
        	}
        	// Past the threshold, the reference restarts from this frame. When the isRealAudio
        	// field is true, the frame is also discarded without being returned to mFrameCache;
        	// otherwise it still plays.
        	if(slow >= 500000){
        		Log.w(TAG, "recv too slow. drop audio frame");
        		mFirstFrameRecvAtMillis = SystemClock.elapsedRealtime();
    			mFirstFrameStampMillis = buf.getInt(4);
        		if(isRealAudio){
        			return;
        		}
        	}
        	
            // The capacity is reset before each decode, since the decoder reports the produced
            // sample count back through this slot.
            mOutLen[0] = mPCM.length;
        	
            buf.get(24);
            // Decodes straight from the backing array, starting 12 bytes in. This relies on heap
            // buffers whose array offset is 0, which ByteBuffer.allocate provides.
            int ret = mDecoder.decode(buf.array(), FRAME_STORAGE_HEAD_LENGTH, buf.remaining()-FRAME_STORAGE_HEAD_LENGTH, mPCM, 0, mOutLen);
			 
            // A nonzero result skips writing that frame, but the buffer is still recycled below.
            if (ret == 0) {
                this.mAudioTrack.write(mPCM, 0, mOutLen[0]);
            }

            //复用该 buffer
            this.mFrameCache.put(buf);
		}else{
        	long now = SystemClock.elapsedRealtime();
        	
        	// The warning appears only after at least one frame has played and the gap reaches
        	// 3000 ms.
        	if(lastPolledMillis!=0 && now-lastPolledMillis>=3000)
        	SL.i(TAG, String.format("more than "+(now-lastPolledMillis)+"ms there is no audio buffer!"));
        }
    }

    @Override
    public void onDataStop() {
        if (this.mDecoder != null) {
            this.mDecoder.close();
        }

        // Nulling the track makes the next onData build a fresh one from that frame's header.
        if (this.mAudioTrack != null) {
            this.mAudioTrack.flush();
            this.mAudioTrack.stop();
            this.mAudioTrack.release();
            this.mAudioTrack = null;
        }

        // Clearing both queues drops pending frames and pooled buffers, so a restart begins empty.
        this.mFrameCache.clear();
        this.mAudioFrameQueue.clear();
    }

    @Override
    public void play() {
        this.bPause = false;
    }

    @Override
    public void pause() {
        this.bPause = true;
    }

}
