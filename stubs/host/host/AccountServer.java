package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the account web API that web.WebHelper calls: JSON over HTTP on loopback. It sends
 * no SMS: the codes it would send are kept, and lastCode() tells them. The accounts are the
 * platform stand-in's, so a registered phone number logs in there with its password.
 * Error codes: 31 a wrong code, 32 a number registered already, 33 no such account.
 */
public class AccountServer implements Closeable {
    private final HttpServer mServer;
    private final Platform mPlatform;
    private final AtomicInteger mCodeNo = new AtomicInteger();
    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mLastCode = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    public AccountServer(Platform platform) throws IOException {
        mPlatform = platform;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The base address to give WebHelper.sServer. */
    public String url() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    /** The code the last SMS to that phone would have carried. */
    public String lastCode(String phone) {
        return mLastCode.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply.put("errorcode", String.valueOf(answer(exchange.getRequestURI().getPath().substring(1), req, reply)));
            reply = new JSONObject().put("response", reply);
        } catch (Exception e) {
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int answer(String method, JSONObject req, JSONObject reply) throws Exception {
        switch (method) {
            case "verify_code": {
                String phone = req.getString("phone");
                int no = mCodeNo.incrementAndGet();
                String code = String.format("%06d", mRandom.nextInt(1000000));
                mCodes.put(phone + "#" + no, code);
                mLastCode.put(phone, code);
                reply.put("code_no", no);
                return 0;
            }
            case "register":
            case "reset_password": {
                String phone = req.getString("phone");
                if (!req.getString("code").equals(mCodes.get(phone + "#" + req.getInt("code_no")))) {
                    return 31;
                }
                if (mPlatform.hasAccount(phone) == "register".equals(method)) {
                    return "register".equals(method) ? 32 : 33;
                }
                mPlatform.setAccount(phone, req.getString("password"));
                mCodes.remove(phone + "#" + req.getInt("code_no"));
                return 0;
            }
            case "user_info": {
                String user = req.getString("user");
                if (!mPlatform.hasAccount(user)) {
                    return 33;
                }
                reply.put("number", user);
                return 0;
            }
            default:
                return 404;
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
