/*
 * Runs one native DTC client session on its own thread and turns its results into subclass hooks
 * and listener events. create checks a DTCParam, opens a native handle and sets the status to
 * GetConnectStatus; if onPreInit returns 0 without that, run reports an error. run polls the
 * connection, then on each pass reads frames into ByteBuffers for onRead, calls onWrite, or pumps
 * DTC.Run, as mFlag selects. Errors and buffering events go through an EventHandler, so listeners
 * run on the constructing thread's looper. open starts the thread, close stops and joins it, and
 * run's finally block closes the handle and calls onPostUnInit.
 */
package com.melraro.media.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AbstractDTC extends Thread {
	private static final String TAG = "AbstractDTC";
	private static final int DTC_ERROR = 100;
	public static final int DTC_ERROR_UNKNOWN = 1;
	private static final int DTC_INFO = 200;
	public static final int DTC_INFO_BUFFERING_START = 701;
	public static final int DTC_INFO_BUFFERING_END = 702;
	public static final int DTC_INFO_WRITTING_START = 703;
	public static final int DTC_FLAG_READ = 0x4;
	public static final int DTC_FLAG_WRITE = 0x2;
	protected boolean isUdp = false;
	/**
	 * Arguments for create: mAddr must be a dotted IPv4 address, mPort must be 0 to 65535 and
	 * mToken must be non-empty; mHost is passed only on the non-UDP path.
	 */
	public static class DTCParam {
		public String mHost;
		public String mChData;
		public String mChID;
		public String mToken;
		public int mPort;
		public String mAddr;
		public DTCParam() {
		}
		public DTCParam(String addr, int port, String token, String chid,
				String chdata, String mHost) {
			super();
			this.mHost = mHost;
			this.mChData = chdata;
			this.mChID = chid;
			this.mToken = token;
			this.mPort = port;
			this.mAddr = addr;
		}
	}

	/**
	 * run creates one instance and reuses it for every onRead call, so a subclass that keeps it
	 * sees the next frame's values overwrite it.
	 */
	public static class FrameInfo {
		public int mFrameNO;
		public int mFramelen;
		public int mFrametype;
		public boolean bKeyframe;
	}

	private OnErrorListener mErrorListener = null;
	private OnInfoListener mInfoListener = null;
	private EventHandler mEventHandler = null;

	/**
	 * Binds the handler to the constructing thread's looper, or else to the main looper, so
	 * listener callbacks run there rather than on the DTC thread.
	 */
	public AbstractDTC() {
		super(TAG);
		Looper looper = null;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
	}
	
	public AbstractDTC(boolean isUdp) {
		this();
		this.isUdp = isUdp;
	}

	public void setOnErrorListener(OnErrorListener errorListener) {
		mErrorListener = errorListener;
	}

	public void setOnInfoListener(OnInfoListener infoListener) {
		mInfoListener = infoListener;
	}

	public interface OnErrorListener {
		public void onError(AbstractDTC dtcPlayer, int errorcode, int arg2);
	}

	public interface OnInfoListener {
		public void onInfo(AbstractDTC dtcPlayer, int infocode, int arg1);
	}

	public enum DTCStatus {
		UnInit, Create, GetConnectStatus, Run, Close
	}

	/**
	 * Set by close or by an ending state in run; checked at the top of each inner pass and after
	 * each onPreInit retry.
	 */
	private boolean bExit = false;
	/**
	 * These make BUFFERING_START and WRITTING_START fire once per instance, since nothing resets
	 * them.
	 */
	private boolean bReadOnce = true;
	private boolean bWriteOnce = true;
	protected DTCStatus mStatus = DTCStatus.UnInit;
	/**
	 * Native handle from create; 0 means none, and run's finally block closes it only when it is
	 * non-zero.
	 */
	private long mDTCHandle = 0;
	/**
	 * Bit set of DTC_FLAG_READ and DTC_FLAG_WRITE that decides what the Run state does on each
	 * pass.
	 */
	protected int mFlag = 0;

	private class EventHandler extends Handler {
		private AbstractDTC mDTCPlayer;

		public EventHandler(AbstractDTC dtcPlayer, Looper looper) {
			super(looper);
			mDTCPlayer = dtcPlayer;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DTC_INFO: {
				if (mInfoListener != null) {
					mInfoListener.onInfo(mDTCPlayer, msg.arg1, msg.arg2);
				}
			}
				break;
			case DTC_ERROR: {
				if (mErrorListener != null) {
					mErrorListener.onError(mDTCPlayer, msg.arg1, msg.arg2);
				}
			}
				break;
			}

		}
	};

	/**
	 * A negative int maps to value + 2^32; for example -1 gives
	 * 0xFFFFFFFF.
	 */
	public static final long uint2Long(int opt) {
		long value = 0;
		if (opt < 0)
			value = 0x100000000L + (long) (opt);
		else {
			value = opt;
		}
		return value;
	}

	// Accepts dotted IPv4 addresses; '*' is allowed as a wildcard octet.
	private boolean checkIP(String addr) {
		return Pattern.compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$")
				.matcher(addr).matches();
	}

	/**
	 * Returns -1 before any native call for a non-IPv4 address, an out-of-range port or an empty
	 * token. The port is narrowed to short, so 40000 is passed as -25536 with the same 16 bits.
	 * Any non-zero native result becomes -1 and sets Close, which ends run; success stores the
	 * handle for every later native call.
	 */
	protected int create(DTCParam p) {
		long[] handle = new long[1];
		int ret = -1;
		if (!checkIP(p.mAddr) || p.mPort > 65535 || p.mPort < 0 ||
				TextUtils.isEmpty(p.mToken)) {
			ret = -1;
		} else {
			ret = isUdp ? DTC.CreateByUDP2Device(p.mAddr, (short) p.mPort,
				p.mToken, p.mChID, p.mChData, handle) : DTC
				.Create(p.mAddr, (short) p.mPort, p.mToken, p.mChID, p.mChData, p.mHost, handle);
		}
		if (ret == 0) {
			mDTCHandle = handle[0];
			mStatus = DTCStatus.GetConnectStatus;
		} else {
			mDTCHandle = 0;
			mStatus = DTCStatus.Close;
			ret = -1;
		}
		return ret;
	}

	/**
	 * -1 asks for the default 10 KiB. Little-endian order makes run's getInt(4) read that field as
	 * little-endian.
	 */
	protected ByteBuffer onAllocateBuffer(int need) {
		ByteBuffer mBuffer = null;
		if (need == -1) {
			mBuffer = ByteBuffer.allocate(10 * 1024).order(
					ByteOrder.LITTLE_ENDIAN);
		} else {
			mBuffer = ByteBuffer.allocate(need).order(ByteOrder.LITTLE_ENDIAN);
		}
		return mBuffer;
	}

	/**
	 * Replaces the whole bit set rather than adding to it; to enable both, pass DTC_FLAG_READ |
	 * DTC_FLAG_WRITE, which is 0x6.
	 */
	public void setDTCFlag(int flag) {
		mFlag = flag;
	}

	/**
	 * Clears only the given bits; for example 0x6 cleared with 0x2 leaves 0x4, which is read only.
	 */
	public void clearDTCFlag(int flag) {
		mFlag = (mFlag & (~flag));
	}

	protected void setWriteFinish(boolean isFinish) {
		bWriteFinish = isFinish;
	}

	/**
	 * Called at the start of each outer pass: 0 enters the state loop, -1 aborts run with an
	 * error, and any other value retries after a sleep.
	 */
	protected int onPreInit() throws Exception {
		return 0;
	}

	protected void onPostUnInit() throws IOException {

	}

	protected void onDTCConnected() throws IOException {

	}

	protected void onWrite() throws IOException, InterruptedException {

	}
	protected int mStartTimeOffset = 0;
	protected int mFirstTimeStamp = 0;
	protected void onRead(ByteBuffer buffer, FrameInfo info)
			throws InterruptedException {

	}

	/**
	 * Called when RecvFrame returns 3; false makes run deliver an empty end frame and stop, while
	 * true keeps receiving.
	 */
	protected boolean onEndPacketReceived() {
		return false;
	}

	/**
	 * One-element arrays serve as out parameters for DTC.RecvFrame; mFramelen also carries the
	 * buffer capacity in.
	 */
	private int[] mFramelen = new int[]{0};
	private int[] mFrametype = new int[]{0};
	private int[] mKeyframe = new int[]{0};
	private short[] mFrameNO = new short[]{0};
	SimpleDateFormat localFormater = new SimpleDateFormat("yy-MM-dd HH:mm:ss",
			Locale.CHINA);;
	@Override
	public void run() {
		super.run();
		int ret = -1;
		FrameInfo info = new FrameInfo();
		try {
			int count = 0;
			while (true) {
				ByteBuffer mBuffer = null;
				ret = onPreInit();
				if (ret == -1) {
					throw new IOException("dtx error!!!");
				} else if (ret != 0) {
					if (count < 5) {
						count++;
					}
					// count stops at 5, so retries wait 2 s, 4 s, 6 s, 8 s and then 10 s each
					// time.
					Thread.sleep(2000 * count);
					if (bExit) {
						break;
					}
					continue;
				}
				// Each new session restarts timestamp tracking.
				mFirstTimeStamp = 0;
				while (true) {
					if (bExit)
						break;
					// A positive connect status means the native side is not done yet, so it is
					// polled again after a 1 ms sleep.
					if (mStatus == DTCStatus.GetConnectStatus) {
						ret = DTC.GetConnectStatus(mDTCHandle);
						if (ret < 0) {
							mStatus = DTCStatus.Close;
							Message msg = mEventHandler.obtainMessage(
									DTC_ERROR, DTC_ERROR_UNKNOWN, ret);
							mEventHandler.sendMessage(msg);
						} else if (ret == 0) {
							mStatus = DTCStatus.Run;
							onDTCConnected();
						} else {
							doSleep();
						}
					} else if (mStatus == DTCStatus.Run) {
						if ((mFlag & DTC_FLAG_READ) == DTC_FLAG_READ) {// 读取数据
							if (mBuffer == null) {
								mBuffer = onAllocateBuffer(-1);
							}
							mBuffer.clear();
							// After clear this is the whole capacity, 10240 for a default buffer.
							mFramelen[0] = mBuffer.remaining();
							ret = DTC.RecvFrame(mDTCHandle, mBuffer.array(), 
									mFramelen, mFrametype, mKeyframe, mFrameNO);
							if (ret == 2) {
								Log.w(TAG, "buffer too small.need------------>"
										+ mFramelen[0]);
								mBuffer = onAllocateBuffer(mFramelen[0]);
								mFramelen[0] = mFramelen[0] * 2;
								mFrametype[0] = 0;
								mKeyframe[0] = 0;
								mFrameNO[0] = 0;
							} else if (ret == 0) {
								info.bKeyframe = mKeyframe[0] == 1;
								info.mFramelen = mFramelen[0];
								info.mFrameNO = mFrameNO[0];
								info.mFrametype = mFrametype[0];
								if (bReadOnce) {
									bReadOnce = false;
									Message msg = mEventHandler.obtainMessage(
											DTC_INFO,
											DTC_INFO_BUFFERING_START, 0);
									mEventHandler.sendMessage(msg);
								}
								// After clear the position is 0, so the limit equals the frame
								// length and onRead sees only the received bytes.
								mBuffer.limit(mBuffer.position()+info.mFramelen);
								// For frame type 1 the int at byte 4 is measured from the first
								// one seen. For example, a base of 5000 and then 5400 give an
								// offset of 400; a later 7000 gives 2000, a jump of 1600 over
								// 1000, so both reset and the next type 1 frame becomes the base.
								// A value below the base resets too.
								if(info.mFrametype == 1){
									if(mFirstTimeStamp == 0){
										mFirstTimeStamp = mBuffer.getInt(4);
									}
									
									long old = mStartTimeOffset;
									mStartTimeOffset = mBuffer.getInt(4)-mFirstTimeStamp;
									if(mStartTimeOffset<0 || ((mStartTimeOffset-old)>1000)){
										mFirstTimeStamp = 0;
										mStartTimeOffset = 0;
										Log.w(TAG, String.format("fix error timestamp!!!"));
									}
								} 
								onRead(mBuffer, info);
								mBuffer = null;// 放弃所有权
							} else if (ret == 1) {
								doSleep();
							} else if (ret == 3) {
								// By default this delivers a zero-length type 1 keyframe as an end
								// marker, posts BUFFERING_END with 3 as arg2 and ends the thread.
								if (!onEndPacketReceived()) {
									info.bKeyframe = true;
									info.mFramelen = 0;
									info.mFrameNO = 0;
									info.mFrametype = 1;
									Log.w(TAG,
											"wait video consumer done!");
									onRead(ByteBuffer.allocate(0), info);
									Message msg = mEventHandler.obtainMessage(
											DTC_INFO,
											DTC_INFO_BUFFERING_END,
											ret);
									mEventHandler.sendMessage(msg);
									mStatus = DTCStatus.Close;//关闭状态
									bExit = true;
								}
							} else if (ret < 0) {
								Log.e(TAG, "error---------->" + ret);
								Message msg = mEventHandler.obtainMessage(
										DTC_ERROR, DTC_ERROR_UNKNOWN, ret);
								mEventHandler.sendMessage(msg);
								mStatus = DTCStatus.Close;
								Thread.sleep(1000);
							}
						}
						if ((mFlag & DTC_FLAG_WRITE) == DTC_FLAG_WRITE) {// 发送数据
							if (bWriteOnce) {
								bWriteOnce = false;
								Message msg = mEventHandler.obtainMessage(
										DTC_INFO,
										DTC_INFO_WRITTING_START, 0);
								mEventHandler.sendMessage(msg);
							}
							onWrite();
						}
						// With neither bit set the session is pumped through DTC.Run; -9 ends it
						// with BUFFERING_END rather than an error.
						if(((mFlag & DTC_FLAG_READ) != DTC_FLAG_READ)&&((mFlag& DTC_FLAG_WRITE) != DTC_FLAG_WRITE)){
							ret = DTC.Run(mDTCHandle);
							if(ret == -9){
								mStatus = DTCStatus.Close;
								Message msg = mEventHandler.obtainMessage(
										DTC_INFO,
										DTC_INFO_BUFFERING_END, ret);
								mEventHandler.sendMessage(msg);
								bExit = true;
							}
						}
					} else if (mStatus == DTCStatus.Close) {
						bExit = true;
						break;
					} else if (mStatus == DTCStatus.UnInit) {
						mStatus = DTCStatus.Close;
						Message msg = mEventHandler.obtainMessage(DTC_ERROR,
								DTC_ERROR_UNKNOWN, ret);
						mEventHandler.sendMessage(msg);
						Thread.sleep(1000);
						break;
					}
				}
				if (bExit) {
					break;
				}
			}
		} catch (InterruptedException e) {
			Log.d(TAG, Log.getStackTraceString(e));
		} catch (Exception e) {

			// Any other exception, including the one thrown when onPreInit returns -1, posts
			// DTC_ERROR_UNKNOWN with the last native result as arg2.
			Message msg = mEventHandler.obtainMessage(DTC_ERROR,
					DTC_ERROR_UNKNOWN, ret);
			mEventHandler.sendMessage(msg);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Log.d(TAG, Log.getStackTraceString(e));
		} finally {
			try {
				// Clears this thread's interrupt status, so sleeps or waits in onPostUnInit do not
				// throw InterruptedException at once.
				interrupted();
				if (mDTCHandle != 0) {
					DTC.Close(mDTCHandle);
					mDTCHandle = 0;
				}
				onPostUnInit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both send helpers use the current handle, which is 0 before create succeeds and after run
	 * ends.
	 */
	protected int sendEmptyPacket() {
		return DTC.SendEmptyPacket(mDTCHandle);
	}

	protected int sendFrame(byte[] data, int diskSN, int length, short tlp) {
		return DTC.SendFrame(mDTCHandle, data, diskSN, length, tlp);
	}

	public void open() {
		start();
	}

	/**
	 * Drops the listeners first, so messages already queued reach none. It then interrupts to wake
	 * any sleep and waits for run to finish; a call from the DTC thread itself would wait forever
	 * in join.
	 */
	public void close() {
		mStatus = DTCStatus.Close;
		mInfoListener = null;
		mErrorListener = null;
		this.bExit = true;
		mStartTimeOffset = 0;
		mFirstTimeStamp = 0;
		try {
			this.interrupt();
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Short back-off between polls when the native side has nothing ready.
	 */
	protected void doSleep() throws InterruptedException {
		Thread.sleep(1);
	}
	protected int sendSendEmptyPacket() {
		return DTC.SendEmptyPacket(mDTCHandle);
	}
	private boolean bWriteFinish = false;

}
