/*
 * Opens and drives a stream connection of type DTC. `initDTCContext` gets a stream IP, port and
 * token through `MCHelper` over a `TSChannel` and stores them in a `DTCContext`. After that,
 * `nextStep` is called again and again as a state machine: it creates the DTC, waits for it to
 * connect, then either sends one queued frame or receives one frame per call. `postBuffer` feeds
 * the send queue and received frames go to the registered `DTCDataCallback`. `unInitDTCContext`
 * closes the DTC and resets the state so `nextStep` starts over.
 */
package com.melraro.client;

import android.content.Context;
import android.util.Log;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DTCHelper {
    /**
     * Holds the state of one connection; its fields are private and change only through the static
     * `DTCHelper` methods.
     */
    static public class DTCContext {

        public final static int MODE_TCP = 0;
        public final static int MODE_UDP = 1;
        public final static int MODE_UDP2DEVICE = 2;

        private final Context mCtx;
        private final int createMode;
        private MCHelper.StreamInfo mStreamInfo;
        private DTC.FrameInfo mSendFrameInfo;
        private DTC.FrameInfo mFrameInfo;
        /**
         * Frames waiting to be sent; the constructor bounds it to 10 entries, so `postBuffer`
         * fails once ten are pending.
         */
        private ArrayBlockingQueue<ByteBuffer> mSendBuffers;
        /**
         * Wall-clock time of the last state change made by `nextStep`.
         */
        private long mLastStatusTimeStampMills;
        /**
         * Starting capacity of each receive buffer; `nextStep` reallocates to the frame length
         * when a frame does not fit.
         */
        private int defaultBufferSize = 1024;
        /**
         * State of `nextStep`: 0 means no DTC yet, 1 means created and waiting for the connection,
         * 2 means connected; `unInitDTCContext` sets it back to 0.
         */
        private int status;
        private DTC mDTC;


        private DTCDataCallback callback;

        /**
         * Uses `MODE_TCP` when no mode is given.
         */
        public DTCContext(Context ctx){
            this(ctx, MODE_TCP);
        }

        public DTCContext(Context ctx,int mode){
            mCtx = ctx;
            mStreamInfo = new MCHelper.StreamInfo();
            mSendFrameInfo = new DTC.FrameInfo();
            mFrameInfo = new DTC.FrameInfo();
            mSendBuffers = new ArrayBlockingQueue<>(10);
            mLastStatusTimeStampMills = 0;
            createMode = mode;
        }

    }

    public static String TAG = DTCHelper.class.getSimpleName();

    public interface DTCDataCallback{
        public void onDTCData(ByteBuffer rbuffer, DTC.FrameInfo fi);
    }

    /**
     * The callback runs on whichever thread calls `nextStep`.
     */
    public static void setDTCDataCallback(DTCContext context, DTCDataCallback callback){
        context.callback = callback;
    }

    /** 设置默认的接收报文帧的缓存大小，接收到帧大于缓存区大小时可根据帧大小动态扩充 */
    public static void setDefaultReceiveBufferSize(DTCContext context, int size){
        context.defaultBufferSize = size;
    }

    /** 设置发送帧的格式 */
    public static void setDTCFrameType(DTCContext context,int frameType){
        context.mSendFrameInfo.mFrameType = frameType;
    }

    /** 初始化DTC，向MC申请DTC相关资源，返回0代表初始化成功，否则初始化失败，可查看日志获取错误信息 **/
    public static int initDTCContext(DTCContext context, String mcAddr, byte type, final String uid, TSChannel channel) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        // A one-element array lets `requestRawResp` hand a value back through it; its first entry
        // is what `parseCustomResp` parses next.
        String []msgBox = new String[]{mcAddr};

        int result = 0;

        result = MCHelper.requestRawResp(msgBox, type, uid, channel);

        if(result != 0){
            Log.w(TAG, "requestRawResp result:" + result);
            return result;
        }

        // Out-parameter that receives the element whose IP, Port and Token attributes fill the
        // stream info.
        Element []datas = new Element[1];
        result = MCHelper.parseCustomResp(msgBox[0],new String[1], datas);
        if(result != 0){
            Log.w(TAG, String.format("initDTCContext parseResp result:%d, msg:%s", result, msgBox[0] ));
            return result;
        }
        Element data = datas[0];

        context.mStreamInfo.mIP = data.getAttribute("IP");
        // `Integer.parseInt` throws `NumberFormatException` when Port is absent or not numeric,
        // and this method does not catch it.
        context.mStreamInfo.mPort = Integer.parseInt(data.getAttribute("Port"));
        context.mStreamInfo.mToken = data.getAttribute("Token");

        return result;
    }

    /**
     * Builds an XML start-stream request for the given resource and stream index and fills the
     * stream info from the reply; the request shape depends on whether the channel is a platform
     * channel.
     */
    public static int initDTCContext(DTCContext context, final MCHelper.ResInfo resInfo, int stream, TSChannel channel) throws IOException, ParserConfigurationException, SAXException, InterruptedException {

        Element root;
        int result;
        Element []datas;
        // On a platform channel the scheduler operation `C_SCHEDULER_StartStream` is requested,
        // with the target resource described in a separate `OSets` element.
        if(channel.isPlatform()){
            root = MCHelper.generateCommonRoot("C", channel.getPriority(), channel.getEPID());

            Element resElement = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0, "OptID", "C_SCHEDULER_StartStream", "Stream", stream);
            TSXMLHelper.createElement(resElement, "Param", "TransMode", "AUTO");

            // `OSets` is attached to the root's parent, so it sits beside the root element rather
            // than inside it.
            Element osetsElement = (Element) root.getParentNode();
            Element osets = TSXMLHelper.createElement(osetsElement, "OSets");
            Element oset = TSXMLHelper.createElement(osets, "Res", "OType", MCHelper.byte2Short((byte) 0xc9), "OID", resInfo.getPuid(), "Type", resInfo.getType(), "Idx", resInfo.getIdx());
            datas = new Element[1];
            datas[0] = root;
            result = MCHelper.requestCommonResp(datas, (byte) 0x05, null, new String[]{"C_SCHEDULER_StartStream"}, channel);
            if (result == 0) {
                Element data = datas[0];
                context.mStreamInfo.mIP = data.getAttribute("IP");
                context.mStreamInfo.mPort = Integer.parseInt(data.getAttribute("Port"));
                context.mStreamInfo.mToken = data.getAttribute("Token");
            }else{
                Log.w(TAG, String.format("initDTCContext_PushStream parseResp result:%d", result));
            }
        }else{
            // Otherwise the pull-mode start request is addressed straight to the resource's PUID.
            root = MCHelper.generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element resElement = TSXMLHelper.createElement(root, "Res", "Type", resInfo.getType(), "Idx", resInfo.getIdx(), "OptID", "C_RES_StartStream_PullMode", "Stream", stream);
            Element paramElement = TSXMLHelper.createElement(resElement, "Param");
            datas = new Element[1];
            datas[0] = root;
            result = MCHelper.requestCommonResp(datas, (byte) 0xc9, resInfo.getPuid(), null, channel);
            if (result == 0) {
                Element data = datas[0];
                context.mStreamInfo.mIP = data.getAttribute("IP");
                context.mStreamInfo.mPort = Integer.parseInt(data.getAttribute("Port"));
                context.mStreamInfo.mToken = data.getAttribute("Token");
                // UDPPort is optional: if it is absent or not numeric, the exception is swallowed
                // and `mUDPPort` keeps its earlier value.
                try{
                    context.mStreamInfo.mUDPPort = Integer.parseInt(data.getAttribute("UDPPort"));
                }catch (Exception e){

                }
            }
        }

        return result;

    }

    /** 把需要发送的缓存放入到队列，若发送队列已经填充满则放入失败 **/
    public static boolean postBuffer(DTCContext context, ByteBuffer buffer){
        // `offer` never blocks and returns false when the queue is full; the buffer is queued by
        // reference, not copied.
        boolean rtn = context.mSendBuffers.offer(buffer);

        return rtn;
    }

    /** 驱动DTC：依次创建、等待连接建立，之后发送队列中的帧，队列为空时接收帧 **/
    public static int nextStep(DTCContext context){
        // Returns 0 on progress, otherwise the DTC's own code, or -5007 when a big enough receive
        // buffer cannot be made; each call makes at most one state change or moves one frame.
        int result = 0;

        switch (context.status){
            case 0:
                DTC dtc = new DTC();
                Log.i(TAG,"dtc.create " + context.mStreamInfo.mIP + " " + context.mStreamInfo.mPort + " " + context.mStreamInfo.mToken);
                // On failure the status stays 0, so the next call tries again with a new DTC.
                result = dtc.create(context.mStreamInfo.mIP, context.mStreamInfo.mPort, context.mStreamInfo.mToken,"","","");
                if(result == 0){
                    context.status ++;
                    context.mLastStatusTimeStampMills = System.currentTimeMillis();
                    context.mDTC = dtc;
                    Log.i(TAG,"state changed, DTC CREATE");
                }
                break;
            case 1:
                // Any nonzero connect status keeps the state at 1 and is passed back to the
                // caller.
                result = context.mDTC.getConnectStatus();
                if(result == 0){
                    context.status ++;
                    context.mLastStatusTimeStampMills = System.currentTimeMillis();
                    Log.i(TAG,"state changed, DTC ESTABLISHED");
                }
                break;
            case 2:
                DTC dtc2 = context.mDTC;
                // `peek` rather than `poll`, so a failed send leaves the buffer at the head to be
                // retried on the next call.
                ByteBuffer buf = context.mSendBuffers.peek();
                if(buf != null){
                    result = dtc2.sendFrame(buf, context.mSendFrameInfo);
                    if(result == 0){
                        // 发送帧成功，移除队列头部的缓存
                        context.mSendBuffers.remove();

                        // The frame number advances only after a successful send, so a retried
                        // frame keeps its number.
                        context.mSendFrameInfo.mFrameNO ++;
                    }
                }else {
                    /*
                    发送队列为空时接收数据帧
                     */
                    ByteBuffer buffer = ByteBuffer.allocate(context.defaultBufferSize); // 注意此处缓存默认大小不能太少
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    do{
                        result = dtc2.recvFrame(buffer, context.mFrameInfo);
                        // Code 4002 means the frame did not fit and `mFrameLen` gives the size
                        // needed. For example, with the default 1024 and a 5000-byte frame, the
                        // first receive returns 4002, the buffer is reallocated to 5000 bytes, and
                        // the next receive returns 0.
                        if(result == 4002){
                            Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", buffer.capacity(), context.mFrameInfo.mFrameLen));
                            // A non-positive length gives no usable size to grow to.
                            if(context.mFrameInfo.mFrameLen <= 0){
                                return -5007;
                            }
                            // 缓存大小不适用，重新变更容器大小
                            try{
                                buffer = ByteBuffer.allocate(context.mFrameInfo.mFrameLen);
                                System.gc();
                            }catch (OutOfMemoryError e){
                                e.printStackTrace();
                                return -5007;
                            }
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                        }
                    }while (result == 4002);
                    if(result == 0){
                        // 执行flip()后交给回调读取完整的数据
                        buffer.flip();
                        // With no callback set, the received frame is dropped.
                        if(context.callback != null){
                            context.callback.onDTCData(buffer, context.mFrameInfo);
                        }
                    }
                }
                break;
        }

        return result;
    }

    /** 释放DTC占用的资源，关闭相关的网络连接 **/
    public static void unInitDTCContext(DTCContext context) {
        // Clearing `mDTC` together with `status` makes the next `nextStep` create a new DTC.
        if(context.mDTC != null){
            context.mDTC.close();
            context.mDTC = null;
        }

        context.status = 0;
        // Unsent buffers are discarded.
        context.mSendBuffers.clear();
    }
}
