/*
 * Builds XML command messages for a media server or device, sends them over a Channel and copies
 * fields from the XML reply into caller-supplied beans. Each request method first builds a nested
 * M/C/Res/Param document with GenerateCommonRoot or GenerateCommonCTLRoot and adds attributes to
 * one of its elements. It then sends the whole owner document through RequestCommonResp or
 * requestNoResp. ParseCommonResponse checks the reply's error codes and OptID and hands back its
 * result element, which the caller reads attributes from. Results go into mutable out-parameters,
 * and status comes back as an int where 0 means success.
 */
package com.melraro.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.melraro.media.bean.CSSVodFileInfo;
import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.bean.TokenPair;
import com.melraro.media.bean.VodFileFilter;
import com.melraro.media.bean.VodFileInfo;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.MD5;
import com.melraro.media.util.UploadFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Api {
	// the XML helper this class calls is the client's TSXMLHelper
	private static class XMLHelper extends TSXMLHelper {
	}

	public static final int E_WOULDBLOCK = 1;
	public static final int E_OK = 0;
	
	/**
	 * Serializes the whole document that owns ele, not just ele, and returns the channel's send
	 * status without waiting for a reply.
	 */
	public static int requestNoResp(Element ele, int nPc, String puid, Channel channel) throws IOException, SAXException, ParserConfigurationException {
		String xml = XMLHelper.node2string(ele.getOwnerDocument());
		return channel.sendRequestNoResponse(nPc, puid, xml);
	}
	/**
	 * Asks the scheduler for an address, ports and two tokens, filling tokenPair only on success.
	 * A malformed Port fails the whole call with -1, but mIP may already have been written by
	 * then.
	 */
	public static int requestTokenPair(Channel channel, TokenPair tokenPair) {
		int ret = -1;
		try {
			Element req = GenerateCommonCTLRoot(channel, "C_SCHEDULER_RequestTokenPair", new ResInfo("", "ST", 0));
			Element[] array = new Element[]{ req };
			ret = RequestCommonResp(array, 5, null, new String[]{ "C_SCHEDULER_RequestTokenPair" }, channel);
			if (ret == E_OK) {
				tokenPair.mIP = array[0].getAttribute("IP");
				tokenPair.mPort = Integer.parseInt(array[0].getAttribute("Port"));
				try {
					// DOM getAttribute returns an empty string for a missing attribute, so
					// parseInt throws and UDPPort falls back to 0.
					tokenPair.mUDPPort = Integer.parseInt(array[0].getAttribute("UDPPort"));
				} catch (Exception e) {
					tokenPair.mUDPPort = 0;
				}
				// Rewritten only after the raw IP is read, so the channel's override can replace
				// whatever address the server reported.
				tokenPair.mIP = fixedIp(channel, tokenPair.mIP);
				tokenPair.mToken1 = array[0].getAttribute("Token1");
				tokenPair.mToken2 = array[0].getAttribute("Token2");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * When the channel asks for address fixing, the server-reported IP is replaced by the
	 * channel's original IP, for example so a client can keep using the address it first connected
	 * to.
	 */
	private static String fixedIp(Channel channel, String ip) {
		return channel.shouldFixAddress() ? channel.getOriginalIP() : ip;
	}
	/**
	 * Announces an upload to the storage service, passing the stream endpoint and token the caller
	 * already holds. On success it stores the length and ID the server granted in
	 * fileContext.mResponse.
	 */
	public static int requestUploadFile(Channel channel, StreamInfo streamInfo, UploadFile.UploadFileContext fileContext) {
		int ret = -1;
		try {
			Element req = GenerateCommonCTLRoot(channel, "C_CSS_UploadFile", new ResInfo(null, "ST", 0));
			XMLHelper.addAttrs(req, "ID", "", "Name", fileContext.mRequest.mName, "ReserveDay", fileContext.mRequest.mReserveDay, "Time", fileContext.mRequest.mTime, "IP", streamInfo.mIP, "Port", streamInfo.mPort, "Token", streamInfo.mToken);
			// Each non-empty reason becomes its own Reason child. Null or empty entries are
			// skipped.
			for (String reason : fileContext.mRequest.mReason) {
				if (!TextUtils.isEmpty(reason)) {
					Element reasonEle = XMLHelper.createElement(req, "Reason");
					XMLHelper.createText(reasonEle, reason);
				}
			}
			Element[] array = new Element[]{ req };
			ret = RequestCommonResp(array, 14, null, new String[]{ "C_CSS_UploadFile" }, channel);
			if (ret == 0) {
				fileContext.mResponse.mLength = Integer.parseInt(array[0].getAttribute("Length"));
				fileContext.mResponse.mID = array[0].getAttribute("ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Opens playback of a recorded file and writes the stream IP, port, token and, if idVal has
	 * room, the stream ID into the out-parameters.
	 */
	public static int requestVodFile(Channel channel, ResInfo ru, VodFileInfo fileInfo, StreamInfo streamInfo, String[] idVal, boolean pullMode) {
		int ret = -1;
		try {
			boolean platform = channel.isPlatform();
			Element req = null;
			Element para = null;
			// A platform channel in push mode goes through the scheduler, with the target device
			// named in an OSets block. Every other case sends the pull-mode command straight to
			// the device's puid.
			if (platform && !pullMode) {
				req = GenerateCommonCTLRoot(channel, "C_SCHEDULER_OpenChannel", new ResInfo(null, "ST", 0));
				// The document element is M, so OSets becomes a sibling of the C block rather than
				// a child of Param.
				Element paras = XMLHelper.createElement((Element)req.getOwnerDocument().getDocumentElement(), "OSets");
				Element res = XMLHelper.createElement(paras, "Res", "OType", 201, "OID", ru.mPuid, "Type", "SG", "Idx", 0, "OptID", "C_SG_VODFile_PushMode");
				para = XMLHelper.createElement(res, "Param");
				XMLHelper.addAttrs(para, "Name", fileInfo.mPath + fileInfo.mName, "Direction", 1,
						"StartTime", fileInfo.mStartTime / 1000);
				if (!TextUtils.isEmpty(streamInfo.mPrivacyPassword)) {
					XMLHelper.addAttrs(para, "Password", streamInfo.mPrivacyPassword);
				}
			} else {
				req = GenerateCommonCTLRoot(channel, "C_SG_VODFile_PullMode", new ResInfo(null, "SG", 0));
				XMLHelper.addAttrs(req, "Name", fileInfo.mPath + fileInfo.mName, "Direction", 1,
						"StartTime", fileInfo.mStartTime / 1000);
				if (!TextUtils.isEmpty(streamInfo.mPrivacyPassword)) {
					XMLHelper.addAttrs(req, "Password", streamInfo.mPrivacyPassword);
				}
			}
			Element[] array = new Element[]{ req };
			// A one-element array holding null makes ParseCommonResponse accept any OptID in the
			// reply instead of rejecting a mismatch.
			ret = RequestCommonResp(array, platform && !pullMode ? 5 : 201, ru.mPuid, new String[]{ null }, channel);
			if (ret == 0) {
				streamInfo.mIP = array[0].getAttribute("IP");
				streamInfo.mIP = fixedIp(channel, streamInfo.mIP);
				streamInfo.mPort = Integer.parseInt(array[0].getAttribute("Port"));
				streamInfo.mToken = array[0].getAttribute("Token");
				if (idVal != null && idVal.length > 0) {
					idVal[0] = array[0].getAttribute("ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Uses two round trips. It first obtains a token pair, then asks the storage service to stream
	 * the file to that endpoint using Token1. On success it leaves Token2 in streamInfo for the
	 * caller's own connection. A fileInfo that is not a CSSVodFileInfo throws ClassCastException,
	 * which the catch turns into -1.
	 */
	public static int requestCSSVodFile(Channel channel, ResInfo res, VodFileInfo fileInfo, StreamInfo streamInfo) {
		int ret = -1;
		try {
			TokenPair tokenPair = new TokenPair();
			ret = requestTokenPair(channel, tokenPair);
			if (ret == 0) {
				streamInfo.mIP = tokenPair.mIP;
				streamInfo.mPort = tokenPair.mPort;
				streamInfo.mToken = tokenPair.mToken1;
				
				Element req = GenerateCommonCTLRoot(channel, "C_CSS_VODFile", new ResInfo(null, "ST", 0));
				XMLHelper.addAttrs(req, "ID", ((CSSVodFileInfo)fileInfo).mID, "Pathname", String.format("%s%s", fileInfo.mPath, fileInfo.mName), 
						"Speed", 0, "Direction", 1, "Start", fileInfo.mStartTime / 1000, "Duration", 0, "IP", streamInfo.mIP, "Port", streamInfo.mPort, "Token", streamInfo.mToken);
				ret = RequestCommonResp(new Element[]{ req }, 14, res.mPuid, new String[]{ null }, channel);
				if (ret == 0) {
					streamInfo.mToken = tokenPair.mToken2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Appends one VodFileInfo per child of the reply's result element to results without clearing
	 * it. A malformed entry aborts with -1, but entries already added stay in the list.
	 */
	public static int queryVodFiles(Channel channel, ResInfo ru, VodFileFilter filter, List<VodFileInfo> results, int idx) {
		int ret = -1;
		try {
			Element req = GenerateCommonCTLRoot(channel, "C_SG_QueryRecordFiles", ru);
			XMLHelper.addAttrs(req, "Idx", idx, "Offset", filter.mOffset, "Count", filter.mCount, "Begin", filter.mBegin, "End", filter.mEnd, "Type", filter.mType, "LogicMode", "OR");
			Element[] array = new Element[]{ req };
			ret = RequestCommonResp(array, 201, ru.mPuid, new String[]{ "C_SG_QueryRecordFiles" }, channel);
			if (ret == 0) {
				for (Element fileEle = XMLHelper.getFirstChildElement(array[0]); fileEle != null; fileEle = XMLHelper.getNextSibling(fileEle)) {
					VodFileInfo info = createVodFile(fileEle);
					results.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Queries cloud storage for the given device resource over the filter's time range, always
	 * from offset 0. Count is sent as the text 2147483647, so no page limit applies.
	 */
	public static int queryCSSVodFiles(Channel channel, ResInfo ru, VodFileFilter filter, List<VodFileInfo> results) {
		int ret = -1;
		try {
			Element req = GenerateCommonCTLRoot(channel, "C_CSS_QueryStorageFiles", new ResInfo(null, "ST", 0));
			XMLHelper.addAttrs(req, "Offset", 0, "Count", String.valueOf(Integer.MAX_VALUE), "Begin", filter.mBegin, "End", filter.mEnd, "Type", 0);
			Element paras = XMLHelper.createElement((Element)req.getOwnerDocument().getDocumentElement(), "OSets");
			Element res = XMLHelper.createElement(paras, "Res", "OType", 201, "OID", ru.mPuid, "Type", ru.mResType, "Idx", ru.mResIdx);
			
			// The Res element only gives RequestCommonResp a way into the document. The whole
			// message is serialized, and array[0] is replaced by the reply's result element.
			Element[] array = new Element[]{ res };
			ret = RequestCommonResp(array, 14, null, new String[]{ "C_CSS_QueryStorageFiles" }, channel);
			if (ret == 0) {
				for (Element fileEle = XMLHelper.getFirstChildElement(array[0]); fileEle != null; fileEle = XMLHelper.getNextSibling(fileEle)) {
					CSSVodFileInfo info = createCSSVodFile(fileEle);
					results.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Starts a live stream and fills streamInfo with the endpoint and token. It overwrites
	 * resInfo.mResType with IV, so the caller's object is changed.
	 */
	public static int requestLiveStream(Channel channel, ResInfo resInfo, StreamInfo streamInfo, boolean pullMode, int streamIdx) {
		int ret = -1;
		try {
			resInfo.mResType = "IV";
			Element root = GenerateCommonRoot("C", channel.getPriority(), channel.getEPID());
			if (channel.isPlatform() && !pullMode) {
				Element para = XMLHelper.createElement(XMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0, "OptID", "C_SCHEDULER_StartStream", "Stream", streamIdx), "Param", "TransMode", "AUTO");
				if (!TextUtils.isEmpty(streamInfo.mPrivacyPassword)) {
					XMLHelper.addAttrs(para, "Password", streamInfo.mPrivacyPassword);
				}
				// root is the C element, so its parent is M. OSets is placed at the M level,
				// naming the device and channel the scheduler should stream from.
				Element parent = (Element)root.getParentNode();
				Element opts = XMLHelper.createElement(parent, "OSets");
				XMLHelper.createElement(opts, "Res", "OType", 201, "OID", resInfo.mPuid, "Type", resInfo.mResType, "Idx", resInfo.mResIdx);
				Element[] array = new Element[]{root};
				ret = RequestCommonResp(array, 5, null, new String[]{"C_SCHEDULER_StartStream"}, channel);
				if (ret == 0) {
					streamInfo.mIP = array[0].getAttribute("IP");
					streamInfo.mPort = Integer.parseInt(array[0].getAttribute("Port"));
					streamInfo.mToken = array[0].getAttribute("Token");
				}
			} else {
				Element para = XMLHelper.createElement(XMLHelper.createElement(root, "Res", "Type", resInfo.mResType, "Idx", resInfo.mResIdx, "OptID", "C_RES_StartStream_PullMode", "Stream", streamIdx), "Param");
				if (!TextUtils.isEmpty(streamInfo.mPrivacyPassword)) {
					XMLHelper.addAttrs(para, "Password", streamInfo.mPrivacyPassword);
				}
				Element[] array = new Element[]{ root };
				ret = RequestCommonResp(array, 201, resInfo.mPuid, null, channel);
				if (ret == 0) {
					streamInfo.mIP = array[0].getAttribute("IP");
					streamInfo.mPort = Integer.parseInt(array[0].getAttribute("Port"));
					streamInfo.mToken = array[0].getAttribute("Token");
					try {
						streamInfo.mUDPPort = Integer.parseInt(array[0].getAttribute("UDPPort"));
					} catch (Exception e) {
						// UDP port is optional in the response
					}
				}
			}
			// Applied once after either branch, so the address override covers both the push and
			// pull paths.
			if (ret == 0) {
				streamInfo.mIP = fixedIp(channel, streamInfo.mIP);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Sends a PTZ command with a fixed Param of Degree 0 and Speed 50 and does not wait for a
	 * reply. Only the three checked exceptions are caught, and they leave the result at -1.
	 * Runtime exceptions reach the caller.
	 */
	public static int ctrlPTZTurn(Channel channel, String option, ResInfo resInfo) {
		int ret = -1;
		try {
			Element root = GenerateCommonRoot("C", channel.getPriority(), channel.getEPID());
			XMLHelper.createElement(XMLHelper.createElement(root, "Res", "Type", "PTZ", "Idx", resInfo.mResIdx, "OptID", option), "Param", "Degree", 0, "Speed", 50);
			ret = requestNoResp(root, 201, resInfo.mPuid, channel);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Same as the turn command but with no Param child, so the Res element carries only the
	 * option.
	 */
	public static int ctrlPTZZoom(Channel channel, String option, ResInfo resInfo) {
		int ret = -1;
		try {
			Element root = GenerateCommonRoot("C", channel.getPriority(), channel.getEPID());
			XMLHelper.createElement(root, "Res", "Type", "PTZ", "Idx", resInfo.mResIdx, "OptID", option);
			ret = requestNoResp(root, 201, resInfo.mPuid, channel);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int ctrlIA(Channel channel, String option, ResInfo resInfo) {
		int ret = -1;
		try {
			Element root = GenerateCommonRoot("C", channel.getPriority(), channel.getEPID());
			Element para = XMLHelper.createElement(root, "Res", "Type", "ST", "Idx", resInfo.mResIdx, "OptID", option);
			// Only the start option gets a Param, whose IVIdx reuses the resource index. Any other
			// option is sent bare.
			if (option.equals("C_ST_StartIA")) {
				XMLHelper.createElement(para, "Param", "IVIdx", resInfo.mResIdx);
			}
			ret = requestNoResp(root, 201, resInfo.mPuid, channel);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Sends a password derived from this device to the device's ST resource and, on success,
	 * stores the Password attribute of the reply in valueArray[0]. It forces resInfo.mResType to
	 * ST on the caller's object.
	 */
	public static int getPrivacyPassword(Context context, Channel channel, ResInfo resInfo, String[] valueArray) {
		int ret = -1;
		try {
			Element root = null;
			resInfo.mResType = "ST";
			root = GenerateCommonCTLRoot(channel, "C_ST_GetPrivacyPassword", resInfo);
			
			String password = generatePrivacyPassword(context);
			XMLHelper.addAttrs(root, "Password", password);
			Element[] para = new Element[]{ root };
			ret = RequestCommonResp(para, 201, resInfo.mPuid, null, channel);
			if (ret == 0) {
				valueArray[0] = para[0].getAttribute("Password");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	/*	<M Type="ComReq">
			<C Type="C" EPID="...">
				<Res Type="G" Idx="0" OptID="C_G_StartC101" Stream="0">
					<Param>
					</Param>
				</Res>
			</C>
		</M>
	*/
	public static Element GenerateCommonCTLRoot(Channel channel, String OptID, ResInfo resInfo) throws ParserConfigurationException, IOException {
		return GenerateCommonCTLRoot(channel, OptID, resInfo, 0);
	}
	
	/**
	 * Returns the innermost Param element, not the root, so callers add command attributes
	 * directly to it. The full message is still reachable through getOwnerDocument. Stream
	 * defaults to 0 through the shorter overload.
	 */
	public static Element GenerateCommonCTLRoot(Channel channel, String OptID, ResInfo resInfo, int streamIdx) throws ParserConfigurationException, IOException {
		Element root = GenerateCommonRoot("C", channel.getPriority(), channel.getEPID());
		Element res = XMLHelper.createElement(root, "Res", "Type", resInfo.mResType, "Idx", resInfo.mResIdx, "OptID", OptID, "Stream", streamIdx);
		return XMLHelper.createElement(res, "Param");
	}
	
	/**
	 * Creates a new M document and returns its C child. Prio is added only when priority is
	 * positive, so 0 or a negative value leaves it out.
	 */
	public static Element GenerateCommonRoot(String type, int priority, String epid) throws ParserConfigurationException {
		Element root = XMLHelper.createElement(null, "M", "Type", "ComReq");
		Element c = XMLHelper.createElement(root, "C", "Type", type, "EPID", epid);
		if (priority > 0) 
			XMLHelper.addAttrs(c, "Prio", priority);
		return c;
	}
	
	/**
	 * Serializes the document owning ParamArray[0] and sends it with the numeric code and puid
	 * unchanged. On transport success it parses the reply back into ParamArray[0]. OptIDArray
	 * semantics are those of ParseCommonResponse.
	 */
	public static int RequestCommonResp(Element[] ParamArray, int nPC, String puid, String[] OptIDArray, Channel channel) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		String xml = XMLHelper.node2string(ParamArray[0].getOwnerDocument());
		// carries the request XML in and the response XML out
		final String[] recvXML = new String[]{ xml };
		int ret = channel.requestWithResponse(nPC, puid, recvXML);
		if (ret == E_OK) {
			ret = ParseCommonResponse(recvXML[0], OptIDArray, ParamArray);
		}
		return ret;
	}
	
	/**
	 * Returns -1 for a non-M root or a non-numeric code. It returns SPError if that is nonzero,
	 * otherwise Error if that is nonzero, and -2 when an expected OptID differs. Otherwise it
	 * returns 0 and sets ParaArray[0] to the first child of Res, which may be null.
	 */
	public static int ParseCommonResponse(String recvXml, String[] OptIdArray, Element[] ParaArray) throws ParserConfigurationException, SAXException, IOException {
		try {
			// Expected layout: <M> / <C SPError> / <Res Error OptID> / result elements
			Element recvRoot = XMLHelper.parseXML(recvXml);
			if (!"M".equals(recvRoot.getTagName())) {
				return -1;
			}
			Element errRoot = XMLHelper.getFirstChildElement(recvRoot);
			int spError = Integer.parseInt(errRoot.getAttribute("SPError"));
			if (spError != 0) {
				return spError;
			}
			Element recvC = XMLHelper.getFirstChildElement(errRoot);
			int error = Integer.parseInt(recvC.getAttribute("Error"));
			if (error != 0) {
				return error;
			}
			// A null OptIdArray skips the check entirely. A null slot is filled from the reply
			// instead of being compared.
			if (OptIdArray != null) {
				if (OptIdArray[0] == null) {
					OptIdArray[0] = recvC.getAttribute("OptID");
				} else if (!OptIdArray[0].equals(recvC.getAttribute("OptID"))) {
					return -2;
				}
			}
			ParaArray[0] = XMLHelper.getFirstChildElement(recvC);
			return error;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Copies attributes of one reply entry into a local-file record. A missing or non-numeric
	 * Size, Begin or End throws NumberFormatException to the caller.
	 */
	public static VodFileInfo createVodFile(Element e) {
		VodFileInfo info = new VodFileInfo();
		info.mName = e.getAttribute("Name");
		info.mPath = e.getAttribute("Path");
		info.mSize = Integer.parseInt(e.getAttribute("Size"));
		info.mBegin = Integer.parseInt(e.getAttribute("Begin"));
		info.mEnd = Integer.parseInt(e.getAttribute("End"));
		info.mProgress = 0;
		info.mCloud = false;
		return info;
	}
	
	/**
	 * Like createVodFile but marks the record as cloud-stored and also reads PUID, ResIdx and ID.
	 * The ID is what requestCSSVodFile later sends back.
	 */
	public static CSSVodFileInfo createCSSVodFile(Element e) {
		CSSVodFileInfo info = new CSSVodFileInfo();
		info.mName = e.getAttribute("Name");
		info.mPath = e.getAttribute("Path");
		info.mSize = Integer.parseInt(e.getAttribute("Size"));
		info.mBegin = Integer.parseInt(e.getAttribute("Begin"));
		info.mEnd = Integer.parseInt(e.getAttribute("End"));
		info.mProgress = 0;
		info.mCloud = true;
		info.mPUID = e.getAttribute("PUID");
		info.mResIdx = Integer.parseInt(e.getAttribute("ResIdx"));
		info.mID = e.getAttribute("ID");
		return info;
	}
	
	/**
	 * generate privacy password from device ID.
	 * @see {@link Api#getDeviceId(Context)}  
	 */
	public static String generatePrivacyPassword(Context context) {
		// The device ID is concatenated with a fixed string literal before hashing, so the same
		// device always produces the same 32-character hex password.
		String id = getDeviceId(context);
		byte[] bytes = MD5.encrypt((id
				+ " = MCHelper.generateCommonSETRoot(mc, F_ST_EnableGuard, new MCHelper.ResInfo(pu.getPuid(), pu.getResType(), pu.getResIdx()));\n            Element p = TSXMLHelper.createElement(res, C.Param, C.Value, enabled ? \"1\" : \"0\");\n            Element[] para")
				.getBytes());
		String md5 = byteArray2String(bytes);
		return md5;
	}
	
	/**
	 * Tries sources in order and returns the first non-empty one: a device_id preference,
	 * ANDROID_ID, the MAC address text of wlan0 or else eth0, and finally the current time in
	 * milliseconds. Nothing here writes the result back to preferences.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		deviceId = prefs.getString("device_id", null);
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		
		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(deviceId)) {
				String macAddress = null;
				FileReader fr;
				try {
					fr = new FileReader("/sys/class/net/wlan0/address");
				} catch (FileNotFoundException e) {
					// If neither file exists this throws, and the outer catch and finally fall
					// through to the timestamp.
					fr = new FileReader("/sys/class/net/eth0/address");
				}
				BufferedReader mac = null;
				try {
					mac = new BufferedReader(fr, 1024);
					macAddress = mac.readLine();
					deviceId = macAddress;
				} catch (IOException e) {
					// falls back to a timestamp below
				} finally {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (mac != null) {
						try {
							mac.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not an exception occurred, so the method never returns null or an
			// empty string.
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = String.valueOf(System.currentTimeMillis());
			}
		}
		return deviceId;
	}
	
	/**
     * Write the 16 bytes to 32 hex number
     */
	public static String byteArray2String(byte[] b) {
        // Anything other than exactly 16 bytes, the size of an MD5 digest, is rejected with an
        // unchecked exception.
        if (b.length != 16) {
            throw new RuntimeException("invalid array length : " + b.length);
        }
        // Each byte is boxed so %02x formats it as unsigned. For a Byte, the formatter adds 256 to
        // negative values, so -1 becomes ff and 10 becomes 0a, giving 32 lowercase hex digits.
        Byte[] boxedArray = new Byte[16];
        for (int i = 0; i < 16; i++) {
            boxedArray[i] = b[i];
        }
        
        return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", (Object[])boxedArray);
    }

}
