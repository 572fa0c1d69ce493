package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the data channel of libTSChannel (DTC), host side: one TCP link to the platform
 * stand-in's data port per handle. It connects on a thread of its own and hands the token over;
 * received frames wait in order, at most WINDOW of them: a sender that runs ahead of the app waits,
 * as a transport's window would make it. Codes as the native ones: 0 done, 1 nothing yet (or still
 * connecting), 2 buffer too small, 3 end of the stream, negative when the link failed.
 */
final class DataLink {
    static final int WOULD_BLOCK = 1, SMALL_BUFFER = 2, END = 3, FAILED = -10, WINDOW = 50;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, DataLink> sLinks = new ConcurrentHashMap<>();

    /** A received frame: type, key, number, bytes. */
    private static final class Frame {
        final int type, key, no;
        final byte[] data;

        Frame(int type, int key, int no, byte[] data) {
            this.type = type;
            this.key = key;
            this.no = no;
            this.data = data;
        }
    }

    private final BlockingQueue<Frame> mFrames = new LinkedBlockingQueue<>(WINDOW);
    private volatile int mStatus = WOULD_BLOCK;
    private volatile boolean mEnded;
    private volatile Socket mSocket;
    private DataOutputStream mOut;
    private long mReceived;
    final String mIP;
    final int mPort;

    private DataLink(String ip, int port) {
        mIP = ip;
        mPort = port;
    }

    static long create(String ip, int port, String token) {
        DataLink link = new DataLink(ip, port);
        long handle = sNextHandle.getAndIncrement();
        sLinks.put(handle, link);
        Thread thread = new Thread(() -> link.run(token), "DTC-" + handle);
        thread.setDaemon(true);
        thread.start();
        return handle;
    }

    static DataLink get(long handle) {
        DataLink link = sLinks.get(handle);
        if (link == null) {
            throw new IllegalStateException("no data channel " + handle);
        }
        return link;
    }

    static void close(long handle) {
        DataLink link = sLinks.remove(handle);
        if (link != null && link.mSocket != null) {
            try {
                link.mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void run(String token) {
        try (Socket socket = new Socket()) {
            mSocket = socket;
            socket.connect(new InetSocketAddress(mIP, mPort), 5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            synchronized (this) {
                mOut = new DataOutputStream(socket.getOutputStream());
                ChannelLink.writeFrame(mOut, "DTC", token);
            }
            in.readUTF();
            mStatus = 0;
            while (true) {
                if ("END".equals(in.readUTF())) {
                    mEnded = true;
                    return;
                }
                int type = in.readInt(), key = in.readInt(), no = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Frame frame = new Frame(type, key, no, data);
                while (!mFrames.offer(frame, 100, TimeUnit.MILLISECONDS)) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            if (!mEnded) {
                mStatus = FAILED;
            }
        }
    }

    int status() {
        return mStatus;
    }

    /** infos: [0] capacity in, length out; [1] type; [2] key; [3] number. */
    synchronized int recvFrame(byte[] buf, int offset, int[] infos) {
        Frame frame = mFrames.peek();
        if (frame == null) {
            return mEnded ? END : mStatus == 0 ? WOULD_BLOCK : mStatus;
        }
        infos[1] = frame.type;
        infos[2] = frame.key;
        infos[3] = frame.no;
        if (frame.data.length > infos[0]) {
            infos[0] = frame.data.length;
            return SMALL_BUFFER;
        }
        mFrames.poll();
        System.arraycopy(frame.data, 0, buf, offset, frame.data.length);
        infos[0] = frame.data.length;
        mReceived += frame.data.length;
        return 0;
    }

    synchronized long received() {
        return mReceived;
    }

    int sendFrame(byte[] buf, int offset, int len, int type, int no) {
        if (mStatus != 0) {
            return mStatus == WOULD_BLOCK ? WOULD_BLOCK : FAILED;
        }
        byte[] frame = new byte[len];
        System.arraycopy(buf, offset, frame, 0, len);
        try {
            Platform.sendFrame(mOut, type, 1, no, frame);
            return 0;
        } catch (IOException e) {
            mStatus = FAILED;
            return FAILED;
        }
    }
}
