/*
 * Asks an update service for an app's newest version over SOAP. startCheckUpdateService builds an
 * XML Request with mackRequest and sends it as a single string property through
 * requestWithResponse. It then walks the returned XML for a Result code and the MsgBody fields.
 * Transport outcomes come back as int codes: 0 means success, 9001 means a failed SOAP call, and
 * any Result other than 200 is returned unchanged. XML parse problems still surface as the
 * declared exceptions. A static counter shared by all calls numbers each request.
 */
package com.melraro.android.update;

import android.util.Log;

import com.melraro.client.TSXMLHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WebHelper {
    /**
     * -----------
     * Version 版本号 String
     * MsgType 消息类型 String
     * MsgSeq 消息序号 int 从1开始 ，单调递增
     * TimeStamp 消息产生时间 yyyy-MM-dd hh:mm:ss
     * MsgBody 具体的对象实体  xml字符串
     * -----------
     */
    private static final String VERSION = "1.0";
    /**
     * QUERY_APP_NEWEST_VER
     * <p/>
     * -----
     * AppID 应用ID String
     * -----
     * <AppID>String</AppID>
     */
    private static final String QUERY_APP_NEWEST_VER = "QUERY_APP_NEWEST_VER";
    public static final String URL = "http://update.example:9580/appver/service/qx_appver_service.php?wsd";
    public static String URL1 = "";
    private static final String tag = "UPDATE";
    /**
     * Next MsgSeq value. It starts at 1, is incremented once per update check and is never reset.
     */
    private static int sSeqNO=1;
    /**
     * Service error codes are shifted by 9000 into their own range. ERROR_RESPONSE (9002) marks a
     * missing or unreadable response, while requestWithResponse returns 9001 for a failed call.
     */
    private static final int ERROR_CODE_OFFSET = 9000;
    public static final int ERROR_RESPONSE = 9000 + 2;

    private static final String NAMESPACE = "http://tempuri.org/WSService/";
    private static final String NAME = "getRequest";

    /**
     * ver must hold at least three slots: ver[0] receives Ver, ver[1] LeastVer and ver[2] Desc,
     * and downloadURL[0] receives URL. A slot whose tag is absent keeps whatever the caller put
     * there, because 0 is still returned.
     */
    public static int startCheckUpdateService(String url,String appID, String[] ver, String[] downloadURL) throws ParserConfigurationException, IOException, SAXException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String  timeStamp = sdf.format(new Date());
        Map<String,Object> msgBody = new HashMap<String, Object>();
        msgBody.put("AppID",appID);

        // Post-increment means the first call sends MsgSeq 1 and the next sends 2.
        String request = mackRequest(VERSION,QUERY_APP_NEWEST_VER,sSeqNO++,
                timeStamp,msgBody);

        String[] resp = new String[1];
        int ret = requestWithResponse(url,request,resp);

        // A transport failure (9001) is passed straight back before any parsing.
        if(ret!=0)
            return ret;
        Element eRoot = TSXMLHelper.parseXML(resp[0]);
        Element child = TSXMLHelper.getFirstChildElement(eRoot);
        // Only the first Result element is checked, and if there is no Result at all, parsing
        // continues as success. A non-numeric Result throws NumberFormatException.
        while (child!=null){
            if(child.getTagName().equals("Result")){
                int b = Integer.parseInt(child.getTextContent());
                if(b != 200)
                    return b;
                break;
            }
            child = TSXMLHelper.getNextSibling(child);
        }

        // The second pass restarts from the root to find MsgBody, wherever Result sat.
        child = TSXMLHelper.getFirstChildElement(eRoot);
        while (child!=null){
            if(child.getTagName().equals("MsgBody")){
                // enter msgBody
                child = TSXMLHelper.getFirstChildElement(child);
                while (child!=null){
                    if(child.getTagName().equals("Ver")){
                        String v = child.getTextContent();
                        ver[0] = v;
                    }else if(child.getTagName().equals("URL")){
                        String v = child.getTextContent();
                        downloadURL[0] = v;
                    }else if(child.getTagName().equals("LeastVer")){
                        String v = child.getTextContent();
                        ver[1] = v;
                    }else if(child.getTagName().equals("Desc")){
                        String v = child.getTextContent();
                        ver[2] = v;
                    }
                    child = TSXMLHelper.getNextSibling(child);
                }
                break;
            }
            child = TSXMLHelper.getNextSibling(child);
        }

        return 0;
    }




    /**
     * Builds a Request element with Version, MsgType, MsgSeq, TimeStamp and MsgBody children in
     * that order, then serializes it. Each map entry becomes a MsgBody child named by its key and
     * holding value.toString(), so a null value throws NullPointerException. For example,
     * {AppID=A1} yields an AppID element with text A1. Entry order follows HashMap iteration.
     */
    private static String mackRequest(String ver, String msgType,int msgSeq,
                                      String timestamp,Map<String,Object> msgBody) throws ParserConfigurationException {
        Element request = TSXMLHelper.createElement(null,"Request");
        Element eVersion = TSXMLHelper.createElement(request,"Version");
        TSXMLHelper.createText(eVersion,ver);
        Element eMsgType= TSXMLHelper.createElement(request,"MsgType");
        TSXMLHelper.createText(eMsgType,msgType);
        Element eMsgSeq= TSXMLHelper.createElement(request,"MsgSeq");
        TSXMLHelper.createText(eMsgSeq,String.valueOf(msgSeq));
        Element eTimeStamp = TSXMLHelper.createElement(request,"TimeStamp");
        TSXMLHelper.createText(eTimeStamp,timestamp);
        Element eMsgBody = TSXMLHelper.createElement(request,"MsgBody");
        Set<Map.Entry<String,Object>> entrySet;
        entrySet = msgBody.entrySet();
        for(Map.Entry<String,Object> entry:entrySet){
            String key = entry.getKey();
            Element node = TSXMLHelper.createElement(eMsgBody,key);
            TSXMLHelper.createText(node,entry.getValue().toString());
        }

        String ret = TSXMLHelper.node2string(request);
        return ret;
    }




    /**
     * Reads result[0].response.errorcode, either in decimal or, with a 0x prefix, in hex. A zero
     * code replaces result[0] with the inner response object and returns 0. Any other code is
     * offset by 9000; for example, "0x1F" parses to 31 and gives 9031. Missing objects or keys end
     * in ERROR_RESPONSE, but a malformed number throws NumberFormatException, which is not caught
     * here.
     */
    private static int checkResponese(JSONObject[] result){
        if(result==null || result.length==0 || result[0]==null){
            return ERROR_RESPONSE;
        }
        try {
            JSONObject jRes = result[0].getJSONObject("response");
            if(jRes==null)
                return ERROR_RESPONSE;
            String sErrCode = jRes.getString("errorcode");
            if(sErrCode==null)
                return ERROR_RESPONSE;
            int ret;
            if(sErrCode.startsWith("0x")){
                ret = Integer.parseInt(sErrCode.substring(2), 16);
            }else{
                ret = Integer.parseInt(sErrCode);
            }
            if(ret==0){
                result[0] = jRes;
                return 0;
            }
            return ret + ERROR_CODE_OFFSET;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ERROR_RESPONSE;
    }

    /**
     * Sends request as the text of one property named request to method getRequest, using SOAP 1.1
     * with SOAPAction NAMESPACE+NAME, and stores the primitive reply's text in response[0]. Any
     * exception, including a reply that is not a SoapPrimitive, logs both wire dumps and returns
     * 9001. Success returns 0.
     */
    private static int requestWithResponse(String url,String request,String[] response){
        Log.i(tag,request);
        SoapObject rpc = new SoapObject(NAMESPACE, NAME);
        rpc.addProperty(PROPERTY_NAME,request);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        // dotNet mode makes ksoap2 qualify the property with the method's namespace, as .NET
        // services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE ht = new HttpTransportSE(url);
        // debug keeps requestDump and responseDump filled so the catch block can log them.
        ht.debug = true;
        try {
            ht.call(NAMESPACE + NAME, envelope);
            SoapPrimitive result = (SoapPrimitive)envelope.getResponse();
            response[0] = result.toString();
            Log.i(tag, response[0]);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, ht.requestDump + "");
            Log.e(tag, ht.responseDump + "");
            return 9000+1;
        }
        return 0;
    }
    private static final String PROPERTY_NAME = "request";
}
