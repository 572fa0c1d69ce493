/*
 * Uploads one local file over a DTC connection. onPreInit opens the file, gets a token pair and an
 * upload slot through Api, then creates the connection. onWrite sends the file in frames of up to
 * 102400 bytes, each led by a 12-byte header, and ends with an empty packet. Base-class error and
 * info callbacks become Handler messages, so the OnUploadFileListener hears start, progress, error
 * and completion on the looper chosen at construction. The nested Parcelable classes carry the
 * request and response data for the upload.
 */
package com.melraro.media.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.media.Api;
import com.melraro.media.Channel;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.bean.TokenPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UploadFile extends AbstractDTC implements AbstractDTC.OnErrorListener, AbstractDTC.OnInfoListener {

    public static final int UPLOAD_VIDEO = 0;
    public static final int UPLOAD_PICTURE = 1;
    public static final int UPLOAD_AUDIO = 2;

    private static final int UPLOAD_START = 1;
    private static final int UPLOAD_PROGRESS = 2;
    private static final int UPLOAD_ERROR = 3;
    private static final int UPLOAD_COMPLETED = 4;

    private static final String TAG = "UploadFile";
    private Channel mChannel;
    private String mFileName;
    private InputStream mInputStream;
    /**
     * One frame is a 12-byte header plus up to 102388 file bytes, and the buffer is reused for
     * every frame.
     */
    private ByteBuffer mBuffer;//102400
    /**
     * Frame numbers start at 1 and each sendFrame call takes the next one.
     */
    private short mFrameNO = 1;
    private OnUploadFileListener mUploadFileListener;
    private File mFile;
    private EventHandler mEventHandler = null;
    private UploadFileContext mContext;
    /**
     * Counts file bytes accepted by sendFrame, header excluded, for comparison with mTotalBytes.
     */
    private int mReadBytes = 0;
    private int mTotalBytes = 0;
    boolean uploadSuccess = false;

    public UploadFile(Channel channel, String fileName, UploadFileContext context) {
        mBuffer = ByteBuffer.allocate(1024 * 100);
        mFileName = fileName;
        mContext = context;
        mChannel = channel;

        // Flag 2 stays set until onWrite has had the closing empty packet accepted.
        setDTCFlag(2);

        // Listener callbacks run on the constructing thread's looper if it has one, otherwise on
        // the main looper.
        Looper looper = null;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(looper);
        } else {
            mEventHandler = null;
        }

        setOnErrorListener(this);
        setOnInfoListener(this);
    }

    @Override
    public void onError(AbstractDTC dtc, int error, int extra) {
        // The error and extra codes are dropped; the listener always gets -1.
        mEventHandler.sendEmptyMessage(UPLOAD_ERROR);
    }

    @Override
    public void onInfo(AbstractDTC dtc, int what, int extra) {
        // Info code 703 is reported as start and 702 as completion; other codes are ignored.
        if (what == 703) {
            mEventHandler.sendEmptyMessage(UPLOAD_START);
        } else if (what == 702) {
            mEventHandler.sendEmptyMessage(UPLOAD_COMPLETED);
        }
    }

    public void setUploadFileListener(OnUploadFileListener listener) {
        mUploadFileListener = listener;
    }

    @Override
    protected int onPreInit() throws IOException {
        int ret = 0;
        mFile = new File(mFileName);
        mInputStream = new FileInputStream(mFile);
        // available() on the freshly opened stream is the total that progress messages report
        // against.
        mTotalBytes = mInputStream.available();

        TokenPair pair = new TokenPair();
        // A nonzero return from any step is returned as is and skips the later steps. The first
        // token goes into the upload request and the second into the connection.
        ret = Api.requestTokenPair(mChannel, pair);
        if (ret == 0) {
            StreamInfo info = new StreamInfo();
            info.mIP = pair.mIP;
            info.mPort = pair.mPort;
            info.mToken = pair.mToken1;
            mContext.mRequest.mName = mFile.getName();
            // The upload time is sent in whole seconds since the epoch.
            mContext.mRequest.mTime = System.currentTimeMillis() / 1000;
            ret = Api.requestUploadFile(mChannel, info, mContext);
            if (ret == 0) {
                ret = super.create(new DTCParam(info.mIP, info.mPort, pair.mToken2, "", "", ""));
            }
        }

        return ret;
    }

    @Override
    protected void onWrite() throws IOException, InterruptedException {
        super.onWrite();
        int ret = 0, read = 0;
        // Resets position and limit, so each call starts from the full 102400-byte capacity.
        mBuffer.clear();

        // leave room for the storage header in front of the file data
        mBuffer.position(12);
        // Reads straight into the backing array after the header, up to 102388 bytes; at end of
        // file read is -1.
        read = mInputStream.read(mBuffer.array(), mBuffer.position(), mBuffer.remaining());
        if (read > 0) {
            // For read = 500 the limit is 512, so after rewinding, remaining() is the whole frame
            // length.
            mBuffer.limit(read + 12);
            mBuffer.position(0);
            // Header: 4-byte time in seconds, low 32 bits of the millisecond clock, bytes 0x01 and
            // 0x00, then a zero short, 12 bytes in all.
            mBuffer.putInt((int) (System.currentTimeMillis() / 1000));
            mBuffer.putInt((int) System.currentTimeMillis());
            mBuffer.put((byte) 0x01);
            mBuffer.put((byte) 0x00);
            mBuffer.putShort((short) 0x00);
            mBuffer.position(0);
        }

        do {
            if (read > 0) {
                // Each call, a retry of the same buffer included, takes a new frame number.
                ret = sendFrame(mBuffer.array(), mBuffer.remaining(), 3, mFrameNO++);
                if (ret == 0) {
                    mReadBytes += read;
                    Message msg = mEventHandler.obtainMessage(UPLOAD_PROGRESS);
                    msg.arg1 = mReadBytes;
                    msg.arg2 = mTotalBytes;
                    mEventHandler.sendMessage(msg);
                }
            } else {
                // With nothing read, an empty packet replaces the frame, and only its acceptance
                // clears flag 2 and marks writing finished.
                ret = sendEmptyPacket();
                if (ret == 0) {
                    clearDTCFlag(2);
                    setWriteFinish(true);
                }
            }
            // A return of 1 resends the same frame or empty packet after 10 ms. Any other value
            // ends the loop, and progress is posted only for 0.
            if (ret == 1) {
                Thread.sleep(10);
            }

        } while (ret == 1);
    }

    @Override
    protected void onPostUnInit() throws IOException {
        super.onPostUnInit();
        // The stream opened in onPreInit is closed after the base teardown.
        mInputStream.close();
    }

    /**
     * Length of the header that onWrite puts before each frame's file data.
     */
    public static final int STORAGE_DATA_LENGTH = 12;

    /**
     * Runs on the looper chosen in the constructor; each case does nothing when no listener is
     * set.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_START:
                    if (mUploadFileListener != null) {
                        mUploadFileListener.onUploadFileStart(UploadFile.this, mFile);
                    }
                    break;
                case UPLOAD_PROGRESS:
                    if (mUploadFileListener != null) {
                        // arg1 is the file bytes sent so far and arg2 the total, as filled in
                        // onWrite.
                        mUploadFileListener.onUploadFileProgress(UploadFile.this, mFile, mContext, msg.arg1, msg.arg2);
                    }
                    break;
                case UPLOAD_ERROR:
                    if (mUploadFileListener != null) {
                        mUploadFileListener.onUploadFileError(UploadFile.this, mFile, mContext, -1);
                    }
                    break;
                case UPLOAD_COMPLETED:
                    if (mUploadFileListener != null) {
                        mUploadFileListener.onUploadFileCompleted(UploadFile.this, mFile, mContext);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean onEndPacketReceived() {
        super.onEndPacketReceived();
        // Set only when the end packet arrives; isUploadSuccess reports it.
        uploadSuccess = true;
        return false;
    }

    public boolean isUploadSuccess() {
        return uploadSuccess;
    }

    /**
     * Holds the request sent with the upload, the response and a path string. writeToParcel writes
     * the fields in the order the Parcel constructor reads them back.
     */
    public static class UploadFileContext implements Parcelable {
        public Request mRequest;
        public Response mResponse;

        public String path;

        public UploadFileContext(String path) {
            mRequest = new Request();
            mResponse = new Response();
            this.path = path;
        }

        protected UploadFileContext(Parcel in) {
            mRequest = in.readParcelable(Request.class.getClassLoader());
            mResponse = in.readParcelable(Response.class.getClassLoader());
            path = in.readString();
        }

        public static final Creator<UploadFileContext> CREATOR = new Creator<UploadFileContext>() {
            @Override
            public UploadFileContext createFromParcel(Parcel in) {
                return new UploadFileContext(in);
            }

            @Override
            public UploadFileContext[] newArray(int size) {
                return new UploadFileContext[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mRequest, flags);
            dest.writeParcelable(mResponse, flags);
            dest.writeString(path);
        }
    }

    /**
     * Parcelled as mID then mLength, the same order on both sides.
     */
    public static class Response implements Parcelable {
        public String mID;
        public int mLength;

        protected Response(Parcel in) {
            mID = in.readString();
            mLength = in.readInt();
        }

        public Response() {
        }

        public static final Creator<Response> CREATOR = new Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mID);
            dest.writeInt(mLength);
        }
    }

    public static class Request implements Parcelable {
        public String mID;
        public String mName;
        public long mTime;
        /**
         * Defaults to 30 unless the caller changes it before the upload request.
         */
        public int mReserveDay = 30;
        public String[] mReason;

        public Request() {
        }

        /**
         * Reads in writeToParcel's order; changing one side without the other misreads every later
         * field.
         */
        protected Request(Parcel in) {
            mID = in.readString();
            mName = in.readString();
            mTime = in.readLong();
            mReserveDay = in.readInt();
            mReason = in.createStringArray();
        }

        public static final Creator<Request> CREATOR = new Creator<Request>() {
            @Override
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            @Override
            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mID);
            dest.writeString(mName);
            dest.writeLong(mTime);
            dest.writeInt(mReserveDay);
            dest.writeStringArray(mReason);
        }
    }

    public interface OnUploadFileListener {


        void onUploadFileStart(UploadFile uploadFile, File mFile);

        void onUploadFileProgress(UploadFile uploadFile, File file, UploadFileContext context, int arg1, int arg2);

        void onUploadFileError(UploadFile uploadFile, File mFile, UploadFileContext context, int error);

        void onUploadFileCompleted(UploadFile uploadFile, File mFile, UploadFileContext context);
    }
}
