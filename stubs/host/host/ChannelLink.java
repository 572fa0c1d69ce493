package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the control channel of libTSChannel (host side): one TCP link to the platform
 * stand-in per native handle. Connecting and logging in run on a thread of their own, as the
 * native create does; the status is 1 while connecting, 0 once logged in, negative when it failed
 * or the link dropped. Replies are kept by transaction id and events in arrival order.
 * <p>
 * Frames on the link: a kind written with writeUTF, then ints and texts (length and UTF-8 bytes).
 * LOGIN user epid md5hex, answered by LOGIN code; REQ seq dstType dstId xml, answered by RSP seq
 * xml; NOR dstType dstId xml; OWNER seq puid, answered by RSP seq epid; and EVT xml from the server.
 */
final class ChannelLink {
    static final int WOULD_BLOCK = 1, UNREACHABLE = -10;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, ChannelLink> sLinks = new ConcurrentHashMap<>();

    private final AtomicInteger mSeq = new AtomicInteger();
    private final Map<Integer, String> mReplies = new ConcurrentHashMap<>();
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private volatile int mStatus = WOULD_BLOCK;
    private volatile Socket mSocket;
    private DataOutputStream mOut;

    static long create(String addr, int port, String user, byte[] pwdHash, String epid) {
        ChannelLink link = new ChannelLink();
        long handle = sNextHandle.getAndIncrement();
        sLinks.put(handle, link);
        Thread thread = new Thread(() -> link.run(addr, port, user, hex(pwdHash), epid), "TSChannel-" + handle);
        thread.setDaemon(true);
        thread.start();
        return handle;
    }

    static ChannelLink get(long handle) {
        ChannelLink link = sLinks.get(handle);
        if (link == null) {
            throw new IllegalStateException("no channel " + handle);
        }
        return link;
    }

    static void delete(long handle) {
        ChannelLink link = sLinks.remove(handle);
        if (link != null) {
            link.close();
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Writes a frame: its kind, then each field, an Integer as an int and anything else as a text. */
    static void writeFrame(DataOutputStream out, String kind, Object... fields) throws IOException {
        out.writeUTF(kind);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else {
                writeText(out, (String) field);
            }
        }
        out.flush();
    }

    static String readText(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void run(String addr, int port, String user, String pwdHex, String epid) {
        try (Socket socket = new Socket()) {
            mSocket = socket;
            socket.connect(new InetSocketAddress(addr, port), 5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            synchronized (this) {
                mOut = new DataOutputStream(socket.getOutputStream());
                writeFrame(mOut, "LOGIN", user, epid, pwdHex);
            }
            in.readUTF();
            int code = in.readInt();
            mStatus = code;
            while (code == 0) {
                String kind = in.readUTF();
                if ("RSP".equals(kind)) {
                    int seq = in.readInt();
                    String reply = readText(in);
                    synchronized (mReplies) {
                        mReplies.put(seq, reply);
                        mReplies.notifyAll();
                    }
                } else {
                    mEvents.add(readText(in));
                }
            }
        } catch (IOException e) {
            if (mStatus == WOULD_BLOCK || mStatus == 0) {
                mStatus = UNREACHABLE;
            }
        }
    }

    int status() {
        return mStatus;
    }

    private synchronized int send(String kind, Object... fields) {
        if (mStatus != 0) {
            return mStatus == WOULD_BLOCK ? UNREACHABLE : mStatus;
        }
        try {
            writeFrame(mOut, kind, fields);
            return 0;
        } catch (IOException e) {
            mStatus = UNREACHABLE;
            return UNREACHABLE;
        }
    }

    int sendRequest(byte dstType, String dstId, String xml, int[] seq) {
        seq[0] = mSeq.incrementAndGet();
        return send("REQ", seq[0], (int) dstType, dstId, xml);
    }

    int sendNoResponse(byte dstType, String dstId, String xml) {
        return send("NOR", (int) dstType, dstId, xml);
    }

    /** Waits up to a second for the reply, as the app's poll runs on a clock that tests hold still. */
    int recvResponse(int seq, String[] out) {
        return take(seq, out, 1000);
    }

    private int take(int seq, String[] out, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (mReplies) {
            String reply;
            while ((reply = mReplies.remove(seq)) == null && mStatus == 0 && System.currentTimeMillis() < end) {
                try {
                    mReplies.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (reply != null) {
                out[0] = reply;
                return 0;
            }
        }
        return mStatus == 0 ? WOULD_BLOCK : UNREACHABLE;
    }

    void cancel(int seq) {
        mReplies.remove(seq);
    }

    int recvNotify(String[] out) {
        String event = mEvents.poll();
        if (event != null) {
            out[0] = event;
            return 0;
        }
        return mStatus == 0 ? WOULD_BLOCK : UNREACHABLE;
    }

    /** Asks the platform which EPID owns a unit; waits up to 5 s for the answer. */
    int owner(String puid, String[] out) {
        int seq = mSeq.incrementAndGet();
        int ret = send("OWNER", seq, puid);
        if (ret != 0) {
            return ret;
        }
        ret = take(seq, out, 5000);
        return ret == WOULD_BLOCK ? 3 : ret;
    }

    void close() {
        mStatus = UNREACHABLE;
        try {
            Socket socket = mSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
