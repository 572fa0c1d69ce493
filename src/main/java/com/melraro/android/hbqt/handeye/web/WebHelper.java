package com.melraro.android.hbqt.handeye.web;

import android.content.Context;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The account web API: SMS verification codes, registration, password reset and user info. Each
 * call POSTs a JSON object to sServer + its method and reads {"response":{"errorcode":..}}. It
 * returns 0, the server's error code plus 9000, 9001 when the server cannot be reached, or 9002
 * for a reply it cannot read.
 */
public class WebHelper {
    private static final int ERROR_CODE_OFFSET = 9000;
    public static final int ERROR_TRANSPORT = 9001;
    public static final int ERROR_RESPONSE = 9002;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** The base address of the account server, from R.string.account_server. */
    public static String sServer;

    public static void init(Context context) {
        sServer = context.getString(R.string.account_server);
    }

    /**
     * Asks the server to send a code by SMS; codeNO[0] gets the number of that code, which the
     * user sees beside it.
     */
    public static int requestVerificationCode(String phone, String franchiseeId, int[] codeNO) throws JSONException {
        JSONObject[] io = {new JSONObject().put("phone", phone).put("franchisee_id", franchiseeId)};
        int ret = post("verify_code", io);
        if (ret == 0) {
            codeNO[0] = io[0].getInt("code_no");
        }
        return ret;
    }

    public static int register(String phone, String model, String pwd, int verifyCodeNO, String verifyCode) throws JSONException {
        JSONObject[] io = {new JSONObject().put("phone", phone).put("model", model).put("password", pwd)
                .put("code_no", verifyCodeNO).put("code", verifyCode)};
        return post("register", io);
    }

    public static int reset_user_password(String phone, String pwd, String verifyCode, int verifyCodeNO) throws JSONException {
        JSONObject[] io = {new JSONObject().put("phone", phone).put("password", pwd)
                .put("code_no", verifyCodeNO).put("code", verifyCode)};
        return post("reset_password", io);
    }

    /** Reads the user's number and name into TheApp.sNumber and TheApp.sName. */
    public static int query_user_info(String user) throws JSONException {
        JSONObject[] io = {new JSONObject().put("user", user)};
        int ret = post("user_info", io);
        if (ret == 0) {
            TheApp.sNumber = io[0].getString("number");
            TheApp.sName = io[0].optString("name");
        }
        return ret;
    }

    /** Sends io[0]; on success io[0] becomes the "response" object of the reply. */
    private static int post(String method, JSONObject[] io) {
        Request request = new Request.Builder().url(sServer + method)
                .post(RequestBody.create(JSON, io[0].toString())).build();
        String body;
        try (Response response = TheApp.HTTP_CLIENT.newCall(request).execute()) {
            body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_TRANSPORT;
        }
        try {
            JSONObject reply = new JSONObject(body).getJSONObject("response");
            String code = reply.getString("errorcode");
            int ret = code.startsWith("0x") ? Integer.parseInt(code.substring(2), 16) : Integer.parseInt(code);
            if (ret != 0) {
                return ret + ERROR_CODE_OFFSET;
            }
            io[0] = reply;
            return 0;
        } catch (JSONException | NumberFormatException e) {
            return ERROR_RESPONSE;
        }
    }
}
