/*
 * Downloads a stored file over a data connection as a step-by-step state machine. start only
 * checks its arguments and builds a DownloadContext at status 0. Each nextStep call then does one
 * stage: status 0 asks the control channel for an IP, port and token and creates a DTC, status 1
 * waits for it to connect and opens the output file, and status 2 receives frames and writes their
 * payload until the stream ends. stop can be called at any point to release the connection and the
 * stream, and it resets the context so the download can start again.
 */
package com.melraro.client;

import android.content.Context;
import android.text.TextUtils;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 下载文件功能
 **/
public class DownloadHelper {

    /**
     * Holds all per-download state; only the static methods of DownloadHelper read or change its
     * fields.
     */
    static public class DownloadContext {
        private final StoredFileInfo mSfi;
        /**
         * Volatile, so another thread can read progress while nextStep blocks in its receive loop;
         * stop sets it back to 0.
         */
        private volatile long mDownloadedBytes = 0;
        /**
         * Holds 0 while a token is needed, 1 while waiting for the connection and 2 while
         * receiving; any other value makes nextStep throw.
         */
        private int mStatus;
        private DTC mDTC;
        private TSChannel mChannel;
        private ByteBuffer mBuffer;
        private DTC.FrameInfo mFrameInfo;
        private String mPath;
        private FileOutputStream mOS;
        private final Context mContext;
        private String mPrivatePwd;

        public DownloadContext(Context ctx, final StoredFileInfo fileInfo) {
            mContext = ctx;
            mSfi = fileInfo;
        }
    }

    public static String TAG = DownloadHelper.class.getSimpleName();

    public static long getDownloadedBytes(DownloadContext context) {
        return context.mDownloadedBytes;
    }

    /**
     * Does no network work. A null or empty privatePwd just leaves the Password attribute out of
     * the open request.
     */
    public static DownloadContext start(Context context, final StoredFileInfo fileInfo, TSChannel channel, String path, String privatePwd) {

        if(context == null || fileInfo==null || channel == null) {
            throw new NullPointerException();
        }

        if(TextUtils.isEmpty(path)){
            throw new InvalidParameterException("path should not be empty!");
        }

        DownloadContext rtn = new DownloadContext(context, fileInfo);
        rtn.mChannel = channel;
        rtn.mStatus = 0;
        rtn.mPath = path;
        rtn.mPrivatePwd = privatePwd;

        return rtn;
    }

    /**
     * A nonzero result in status 0 or 1 leaves the status unchanged, so the same stage can be
     * retried. Status 2 returns 4003 when the stream ends normally, or another code on failure.
     */
    public static int nextStep(DownloadContext context) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int result;
        switch (context.mStatus){
            case 0:
                android.util.Log.d(TAG, "1 step one,request token");
                com.melraro.client.MCHelper.StreamInfo resp = new MCHelper.StreamInfo();
                resp.mInPrivatePassword = context.mPrivatePwd;
                result = requestOpenChannel(context, resp);
                if(result == 0){

                    DTC dtc = new DTC();
                    result = dtc.create(resp.mIP, resp.mPort, resp.mToken, "","","");
                    if(result != 0){
                        // mDTC stays unset and the status stays 0, so the next call asks for a new
                        // token.
                        break;
                    }
                    context.mDTC = dtc;
                    context.mStatus ++;
                }
                break;
            case 1:
                DTC dtc = context.mDTC;
                // 等待连接建立连接
                while(true){
                    result = dtc.getConnectStatus();
                    // The loop polls every 100 ms while the status is 4001 and blocks the caller
                    // until it changes; an interrupt raises InterruptedException.
                    if(result != 4001){
                        break;
                    }
                    Thread.sleep(100);
                }
                if(result == 0){
                    context.mStatus ++;

                    // Opening the path here replaces any existing file with the same name.
                    context.mOS = new FileOutputStream(context.mPath);
                    ByteBuffer buffer = ByteBuffer.allocate(102400);
                    DTC.FrameInfo frameInfo = new DTC.FrameInfo();
                    frameInfo.mFrameType = 0x03;

                    context.mBuffer = buffer;
                    context.mFrameInfo = frameInfo;
                }
                break;
            case 2:
                ByteBuffer buffer = context.mBuffer;
                OutputStream os = context.mOS;
                DTC.FrameInfo frameInfo = context.mFrameInfo;
                dtc = context.mDTC;
                // This loop exits only by return or exception, so case 2 never falls through to
                // default.
                while(true){
                    // clear resets position and limit, so each receive fills the buffer from index
                    // 0.
                    buffer.clear();
                    result = dtc.recvFrame(buffer, frameInfo);
                    if(result == 4001){
                        Thread.sleep(10);
                        continue;
                    }
                    // Nulling mOS and mDTC means a later stop will neither close them again nor
                    // delete the finished file.
                    if(result == 4003){
                        os.close();
                        context.mOS = null;
                        dtc.close();
                        context.mDTC = null;
                        return result;
                    }
                    if(result == 4002){
                        // A result of 4002 means the frame did not fit. mFrameLen gives the size
                        // needed, and a non-positive size cannot be handled.
                        if(frameInfo.mFrameLen <= 0){
                            return -5007;
                        }
                        // 缓存大小不适用，重新变更容器大小
                        try{
                            // The new buffer is exactly the frame size, and the loop then retries
                            // the receive with it. For example, a 200000-byte frame replaces the
                            // 102400-byte buffer with a 200000-byte one.
                            buffer = ByteBuffer.allocate(frameInfo.mFrameLen);
                            System.gc();
                        }catch (OutOfMemoryError e){
                            e.printStackTrace();
                            com.melraro.log.Log.println(e);
                            return -5007;
                        }
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        context.mBuffer = buffer;
                        continue;
                    }
                    // The file and connection stay open here, so the caller should call stop to
                    // release them.
                    if(result != 0){
                        return result;
                    }
                    // 跳过12字节的帧头，写入数据部分
                    os.write(buffer.array(), buffer.position() + 12, buffer.remaining() - 12);
                    context.mDownloadedBytes += buffer.remaining() - 12;
                }
            default:
                throw new IllegalStateException(String.format("state error!" + context.mStatus));
        }

        return result;
    }

    /**
     * The partial file is deleted only while the output stream is still open, so a file that was
     * completed with 4003 is kept.
     */
    public static void stop(DownloadContext context) throws IOException {
        DTC dtc = context.mDTC;
        if(dtc != null){
            dtc.close();
            context.mDTC = null;
        }
        OutputStream os = context.mOS;
        if(os != null){
            os.close();
            context.mOS = null;
            new File(context.mPath).delete();
        }
        context.mBuffer = null;
        context.mFrameInfo = null;
        context.mStatus = 0;
        context.mDownloadedBytes = 0;
    }

    /**
     * Requests a push-mode download of the whole file (Offset 0, Length -1) named by mPath plus
     * mName. The response attributes are read back from datas[0] after the call.
     */
    private static int requestOpenChannel(DownloadContext context, MCHelper.StreamInfo resp) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        Element []datas;

        datas = new Element[1];
        Element root = MCHelper.generateCommonCTLRoot(context.mChannel, "C_SCHEDULER_OpenChannel", new MCHelper.ResInfo(null, "ST", 0)).getOwnerDocument().getDocumentElement();
        Element param = TSXMLHelper.createElement(TSXMLHelper.createElement(TSXMLHelper.createElement(root, "OSets"), "Res", "OType", byte2Short((byte) 0xc9), "OID", context.mSfi.mDstPuid, "Type", "SG", "Idx", 0, "OptID", "C_SG_DownLoadFile_PushMode"), "Param");
        TSXMLHelper.addAttrs(param, "Name", context.mSfi.mPath + context.mSfi.mName, "Offset", 0, "Length", -1);
        if(!TextUtils.isEmpty(resp.mInPrivatePassword)){
            TSXMLHelper.addAttrs(param, "Password", resp.mInPrivatePassword);
        }
        datas[0] = param;


        int result = MCHelper.requestCommonResp(datas, (byte) 0x05, null, null, context.mChannel);
        if (result == 0) {
            Element data = datas[0];
            resp.mIP = data.getAttribute("IP");
            // Throws NumberFormatException if the Port attribute is missing or not numeric.
            resp.mPort = Integer.parseInt(data.getAttribute("Port"));
            resp.mToken = data.getAttribute("Token");
        }

        return result;
    }

    /**
     * Maps a signed byte to the range 0 to 255; for example, (byte) 0xc9 is -55, and -55 + 256
     * gives 201.
     */
    static private short byte2Short(byte inbyte){
        return inbyte >= 0? inbyte : (short) (inbyte + 256);
    }
}
