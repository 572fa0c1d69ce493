/*
 * Models an event message and moves it between Android components as a Parcelable. from() builds
 * an instance by parsing an XML message: the root's Type attribute decides whether it is accepted,
 * and the root's first child element carries ID, Time, Ignore and Level. The next nested first
 * child holds the source ID and type, the one below that the resource fields, and the first Desc
 * element anywhere under the root is kept whole. writeToParcel and the Parcel constructor carry
 * the same fields in one fixed order, flattening the nested EventSrc through its own Parcelable
 * code and sending the Desc element as XML text.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;
import com.melraro.log.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TSEvent implements Parcelable{
    /**
     * Log tag for the warnings written by from(); getSimpleName yields "TSEvent".
     */
    private final static String TAG = TSEvent.class.getSimpleName();

    /**
     * Callback type that receives an MC together with a TSEvent; no method in this class invokes
     * it.
     */
    public interface EventCallback {
        void onEvent(MC mc, TSEvent event);
    }

    /**
     * Severity read from the Level attribute. Constant names must match the attribute text
     * exactly, because both from() and the Parcel constructor rebuild the value with the
     * case-sensitive valueOf. Unkown is the value from() assigns when the text matches no other
     * constant.
     */
    public enum Level {
        Notify,
        Alarm,
        Fault,
        Unkown;
    }

    /**
     * Source and resource details of an event, which from() fills from the two elements nested
     * below the event element. mSrcType comes from an integer parse; every other field is a raw
     * attribute string.
     */
    public static class EventSrc implements Parcelable{
        public int		mSrcType;
        public String	mSrcID;
        public String	mResType;
        public String	mResIdx;
        public String	mResName;
        public String	mResDesc;

        /**
         * Reads the fields in exactly the order writeToParcel writes them, one int and then five
         * strings; changing either side without the other shifts every later value.
         */
        private EventSrc(Parcel src){
            mSrcType = src.readInt();
            mSrcID = src.readString();
            mResType = src.readString();
            mResIdx = src.readString();
            mResName = src.readString();
            mResDesc = src.readString();
        }
        /**
         * Leaves every field at its default so from() can assign them one at a time.
         */
        public EventSrc(){
        }

        /**
         * Returning 0 means no file descriptors are written into the Parcel;
         * TSEvent.describeContents returns the same.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mSrcType);
            dest.writeString(mSrcID);
            dest.writeString(mResType);
            dest.writeString(mResIdx);
            dest.writeString(mResName);
            dest.writeString(mResDesc);
        }

        /**
         * Creator the Parcel framework looks up by the name CREATOR to rebuild EventSrc objects,
         * including when TSEvent reads mSrc with readParcelable.
         */
        public static final Parcelable.Creator<EventSrc> CREATOR = new Creator<EventSrc>() {

            @Override
            public EventSrc[] newArray(int size) {
                return new EventSrc[size];
            }

            @Override
            public EventSrc createFromParcel(Parcel source) {
                return new EventSrc(source);
            }
        };
    }

    /**
     * Created eagerly so from() can write into mSrc's fields without a null check; the Parcel
     * constructor replaces it with the unparcelled instance.
     */
    public EventSrc			mSrc = new EventSrc();
    public String			mID;
    /**
     * Parsed with Long.parseLong from the Time attribute and kept in whatever unit the sender
     * uses.
     */
    public long		        mTime;
    /**
     * True only when the Ignore attribute parses to exactly 1: "0" or "2" give false, and
     * non-numeric text makes from() return null.
     */
    public boolean          mIgnore;
    public Level			mLevel;
    /**
     * After from(), this is the first Desc element of the parsed message, still part of that
     * document. After unparcelling, it is the Element that TSXMLHelper.parseXML returns for the
     * transmitted text.
     */
    public Element          mDesc;

    /**
     * Mirror of writeToParcel: reads mSrc, ID, time, the ignore byte, the level name and the Desc
     * XML in that order.
     */
    protected TSEvent(Parcel src){
        // The class loader of EventSrc is passed so readParcelable can find EventSrc.CREATOR.
        mSrc = src.readParcelable(EventSrc.class.getClassLoader());
        mID = src.readString();
        mTime = src.readLong();
        // The flag travels as one byte, 1 for true and 0 for false.
        mIgnore = src.readByte() == 1;
        // Rebuilds the enum from the name writeToParcel wrote. Unlike from(), there is no Unkown
        // fallback here, so an unmatched name throws.
        mLevel = Level.valueOf(src.readString());
        // A failure to parse the Desc text is only printed. mDesc then stays null, while the
        // fields already read keep their values.
        try {
            mDesc = TSXMLHelper.parseXML(src.readString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }


	
	/**
	 * Event type names. Each constant's value is the same text as its field name, so a type name
	 * received as text can be compared with these directly.
	 */
	public static final String E_MR_EnterMeetingRoom = "E_MR_EnterMeetingRoom";
	public static final String E_MR_LeaveMeetingRoom = "E_MR_LeaveMeetingRoom";
	public static final String E_CUSTOM_MR_InviteToJoin = "E_CUSTOM_MR_InviteToJoin";
	public static final String E_CUSTOM_MR_RefuseToJoin = "E_CUSTOM_MR_RefuseToJoin";
	public static final String E_MR_MeetingRoomCreated = "E_MR_MeetingRoomCreated";
	public static final String E_MR_MeetingRoomClosed = "E_MR_MeetingRoomClosed";
	public static final String E_CUSTOM_MR_ApplyToSpeakRequest = "E_CUSTOM_MR_ApplyToSpeakRequest";
	public static final String E_CUSTOM_MR_SyncSpeaker = "E_CUSTOM_MR_SyncSpeaker";
	public static final String E_CUSTOM_MR_ApplyToSpeakResponse = "E_CUSTOM_MR_ApplyToSpeakResponse";
	public static final String E_CUSTOM_MR_SyncVideo = "E_CUSTOM_MR_SyncVideo";
	public static final String E_CUSTOM_MR_SwitchMode = "E_CUSTOM_MR_SwitchMode";
	public static final String E_CUSTOM_MR_SyncMemberInfo = "E_CUSTOM_MR_SyncMemberInfo";
	public static final String E_MR_SpeechExcitationNotice = "E_MR_SpeechExcitationNotice";

	public static final String E_PLATFORM_GeneratePeriodicalTimer = "E_PLATFORM_GeneratePeriodicalTimer";
	public static final String E_PLATFORM_GenerateTimer = "E_PLATFORM_GenerateTimer";

	public static final String E_IV_CoverDetected = "E_IV_CoverDetected";
	public static final String E_IV_MotionDetected = "E_IV_MotionDetected";
	public static final String E_IV_SignalLost = "E_IV_SignalLost";
	public static final String E_IV_SignalResumed = "E_IV_SignalResumed";
	public static final String E_IV_ChannelChanged = "E_IV_ChannelChanged";

	public static final String E_LAS_SendAlert = "E_LAS_SendAlert";
	public static final String E_LAS_SendMessage = "E_LAS_SendMessage";

	public static final String E_ST_RTCFault = "E_ST_RTCFault";
	public static final String E_ST_OverSpeed = "E_ST_OverSpeed";
	public static final String E_ST_StationLinger = "E_ST_StationLinger";
	public static final String E_ST_UnusableTimeAlert = "E_ST_UnusableTimeAlert";
	public static final String E_ST_FatigueDriving = "E_ST_FatigueDriving";
	public static final String E_ST_ACCStatusChanged = "E_ST_ACCStatusChanged";
	public static final String E_ST_VehicleBrakes = "E_ST_VehicleBrakes";
	public static final String E_ST_VehicleCollision = "E_ST_VehicleCollision";
	public static final String E_ST_StartMove = "E_ST_StartMove";
	public static final String E_ST_StopMove = "E_ST_StopMove";
	public static final String E_ST_VehicleRollover = "E_ST_VehicleRollover";
	public static final String E_ST_VehicleRolloverWarning = "E_ST_VehicleRolloverWarning";
	public static final String E_ST_DepartStation = "E_ST_DepartStation";
	public static final String E_ST_ArriveStation = "E_ST_ArriveStation";
	public static final String E_ST_BTStatusChanged = "E_ST_BTStatusChanged";
	public static final String E_ST_EmergentAlert = "E_ST_EmergentAlert";
	public static final String E_ST_CustomManualNotify = "E_ST_CustomManualNotify";
	public static final String E_ST_WirelessAlarmIn = "E_ST_WirelessAlarmIn";
	public static final String E_ST_InfraredBodyAlarm = "E_ST_InfraredBodyAlarm";

	public static final String E_CUSTOM_AddLogicGroupNode = "E_CUSTOM_AddLogicGroupNode";
	public static final String E_CUSTOM_RemoveLogicGroupNode = "E_CUSTOM_RemoveLogicGroupNode";
	public static final String E_CUSTOM_UpdateLogicGroupNode = "E_CUSTOM_UpdateLogicGroupNode";
	public static final String E_CUSTOM_UpdateLogicGroupResource = "E_CUSTOM_UpdateLogicGroupResource";
	public static final String E_CUSTOM_ManualAlert = "E_CUSTOM_ManualAlert";

	public static final String E_CUSTOM_UpdateResourceInfo = "E_CUSTOM_UpdateResourceInfo";
	public static final String E_CUSTOM_AddUser = "E_CUSTOM_AddUser";
	public static final String E_CUSTOM_DeleteUser = "E_CUSTOM_DeleteUser";
	public static final String E_CUSTOM_UpdateUser = "E_CUSTOM_UpdateUser";
	public static final String E_CUSTOM_ConnectionBreakOff = "E_CUSTOM_ConnectionBreakOff";

	public static final String E_CU_Online = "E_CU_Online";
	public static final String E_CU_Offline = "E_CU_Offline";
	public static final String E_CU_PasswordError = "E_CU_PasswordError";

	public static final String E_USER_Added = "E_USER_Added";
	public static final String E_USER_Deleted = "E_USER_Deleted";
	public static final String E_USER_PasswordChanged = "E_USER_PasswordChanged";
	public static final String E_USER_MaxSessionNumChanged = "E_USER_MaxSessionNumChanged";
	public static final String E_USER_PriorityChanged = "E_USER_PriorityChanged";
	public static final String E_USER_ActiveStatusChanged = "E_USER_ActiveStatusChanged";

	public static final String E_NU_Online = "E_NU_Online";
	public static final String E_NU_Offline = "E_NU_Offline";
	public static final String E_NU_Added = "E_NU_Added";
	public static final String E_NU_Deleted = "E_NU_Deleted";

	public static final String E_IDL_AlertIn = "E_IDL_AlertIn";

	public static final String E_PU_Online = "E_PU_Online";
	public static final String E_PU_Offline = "E_PU_Offline";
	public static final String E_PU_NewInstruction = "E_PU_NewInstruction";
	public static final String E_PU_Added = "E_PU_Added";
	public static final String E_PU_Deleted = "E_PU_Deleted";

	public static final String E_OV_VideoBindedChanged = "E_OV_VideoBindedChanged";
	public static final String E_OV_VideoBindedOffline = "E_OV_VideoBindedOffline";

	public static final String E_OA_StatusChanged = "E_OA_StatusChanged";
	public static final String E_ODL_StatusChanged = "E_ODL_StatusChanged";

	public static final String E_IVS_VideoLost_Warning = "E_IVS_VideoLost_Warning";
	public static final String E_IVS_BrightnessAbnormal_Warning = "E_IVS_BrightnessAbnormal_Warning";
	public static final String E_IVS_PictureFreezen_Warning = "E_IVS_PictureFreezen_Warning";
	public static final String E_IVS_PictureDither_Warning = "E_IVS_PictureDither_Warning";
	public static final String E_IVS_Covered_Warning = "E_IVS_Covered_Warning";
	public static final String E_IVS_ColorCast_Warning = "E_IVS_ColorCast_Warning";
	public static final String E_IVS_ContrastAbnormal_Warning = "E_IVS_ContrastAbnormal_Warning";
	public static final String E_IVS_HighNoise_Warning = "E_IVS_HighNoise_Warning";
	public static final String E_IVS_SharpnessAbnormal_Warning = "E_IVS_SharpnessAbnormal_Warning";
	public static final String E_IVS_ScreenScrolling_Warning = "E_IVS_ScreenScrolling_Warning";
	public static final String E_IVS_TurnCamera_Warning = "E_IVS_TurnCamera_Warning";

	public static final String E_IVS_VideoLost = "E_IVS_VideoLost";
	public static final String E_IVS_BrightnessAbnormal = "E_IVS_BrightnessAbnormal";
	public static final String E_IVS_PictureFreezen = "E_IVS_PictureFreezen";
	public static final String E_IVS_PictureDither = "E_IVS_PictureDither";
	public static final String E_IVS_Covered = "E_IVS_Covered";
	public static final String E_IVS_ColorCast = "E_IVS_ColorCast";
	public static final String E_IVS_ContrastAbnormal = "E_IVS_ContrastAbnormal";
	public static final String E_IVS_HighNoise = "E_IVS_HighNoise";
	public static final String E_IVS_SharpnessAbnormal = "E_IVS_SharpnessAbnormal";
	public static final String E_IVS_ScreenScrolling = "E_IVS_ScreenScrolling";
	public static final String E_IVS_TurnCamera = "E_IVS_TurnCamera";
	public static final String E_IVS_Aoi = "E_IVS_Aoi";
	public static final String E_IVS_SceneChange = "E_IVS_SceneChange";
	public static final String E_IVS_Tripwire = "E_IVS_Tripwire";
	public static final String E_IVS_Transboundary = "E_IVS_Transboundary";
	public static final String E_IVS_HumanCount = "E_IVS_HumanCount";
	public static final String E_IVS_FaceDetect = "E_IVS_FaceDetect";
	public static final String E_IVS_FaceRecognition = "E_IVS_FaceRecognition";
	public static final String E_IVS_PlateLicenseRecognise = "E_IVS_PlateLicenseRecognise";
	public static final String E_IVS_RecordFacePicture = "E_IVS_RecordFacePicture";
	public static final String E_IVS_DoubleTripwire = "E_IVS_DoubleTripwire";
	public static final String E_IVS_FatigueDetect = "E_IVS_FatigueDetect";
	public static final String E_IVS_PLR = "E_IVS_PLR";

	public static final String E_IVS_VideoLost_Warning_AUTO = "E_IVS_VideoLost_Warning_AUTO";
	public static final String E_IVS_BrightnessAbnormal_Warning_AUTO = "E_IVS_BrightnessAbnormal_Warning_AUTO";
	public static final String E_IVS_PictureFreezen_Warning_AUTO = "E_IVS_PictureFreezen_Warning_AUTO";
	public static final String E_IVS_PictureDither_Warning_AUTO = "E_IVS_PictureDither_Warning_AUTO";
	public static final String E_IVS_Covered_Warning_AUTO = "E_IVS_Covered_Warning_AUTO";
	public static final String E_IVS_ColorCast_Warning_AUTO = "E_IVS_ColorCast_Warning_AUTO";
	public static final String E_IVS_ContrastAbnormal_Warning_AUTO = "E_IVS_ContrastAbnormal_Warning_AUTO";
	public static final String E_IVS_HighNoise_Warning_AUTO = "E_IVS_HighNoise_Warning_AUTO";
	public static final String E_IVS_SharpnessAbnormal_Warning_AUTO = "E_IVS_SharpnessAbnormal_Warning_AUTO";
	public static final String E_IVS_ScreenScrolling_Warning_AUTO = "E_IVS_ScreenScrolling_Warning_AUTO";
	public static final String E_IVS_TurnCamera_Warning_AUTO = "E_IVS_TurnCamera_Warning_AUTO";
	public static final String E_IVS_VideoLost_AUTO = "E_IVS_VideoLost_AUTO";
	public static final String E_IVS_BrightnessAbnormal_AUTO = "E_IVS_BrightnessAbnormal_AUTO";
	public static final String E_IVS_PictureFreezen_AUTO = "E_IVS_PictureFreezen_AUTO";
	public static final String E_IVS_PictureDither_AUTO = "E_IVS_PictureDither_AUTO";
	public static final String E_IVS_Covered_AUTO = "E_IVS_Covered_AUTO";
	public static final String E_IVS_ColorCast_AUTO = "E_IVS_ColorCast_AUTO";
	public static final String E_IVS_ContrastAbnormal_AUTO = "E_IVS_ContrastAbnormal_AUTO";
	public static final String E_IVS_HighNoise_AUTO = "E_IVS_HighNoise_AUTO";
	public static final String E_IVS_SharpnessAbnormal_AUTO = "E_IVS_SharpnessAbnormal_AUTO";
	public static final String E_IVS_ScreenScrolling_AUTO = "E_IVS_ScreenScrolling_AUTO";
	public static final String E_IVS_TurnCamera_AUTO = "E_IVS_TurnCamera_AUTO";
	public static final String E_IVS_Aoi_AUTO = "E_IVS_Aoi_AUTO";
	public static final String E_IVS_SceneChange_AUTO = "E_IVS_SceneChange_AUTO";
	public static final String E_IVS_Tripwire_AUTO = "E_IVS_Tripwire_AUTO";
	public static final String E_IVS_Transboundary_AUTO = "E_IVS_Transboundary_AUTO";
	public static final String E_IVS_HumanCount_AUTO = "E_IVS_HumanCount_AUTO";
	public static final String E_IVS_FaceDetect_AUTO = "E_IVS_FaceDetect_AUTO";
	public static final String E_IVS_FaceRecognition_AUTO = "E_IVS_FaceRecognition_AUTO";
	public static final String E_IVS_PlateLicenseRecognise_AUTO = "E_IVS_PlateLicenseRecognise_AUTO";
	public static final String E_IVS_DoubleTripwire_AUTO = "E_IVS_DoubleTripwire_AUTO";
	public static final String E_IVS_FatigueDetect_AUTO = "E_IVS_FatigueDetect_AUTO";

	public static final String E_SG_UserStorageSpaceFull = "E_SG_UserStorageSpaceFull";
	public static final String E_SG_UserStorageSpaceLack = "E_SG_UserStorageSpaceLack";
	public static final String E_SG_DiskSpaceFull = "E_SG_DiskSpaceFull";
	public static final String E_SG_DiskSpaceFullRelease = "E_SG_DiskSpaceFullRelease";
	public static final String E_SG_DiskSpaceLack = "E_SG_DiskSpaceLack";
	public static final String E_SG_DiskSpaceLackRelease = "E_SG_DiskSpaceLackRelease";
	public static final String E_SG_StartFileSystemFailed = "E_SG_StartFileSystemFailed";
	public static final String E_SG_DiskError = "E_SG_DiskError";

	public static final String E_SC_DiskSpaceFull = "E_SC_DiskSpaceFull";
	public static final String E_SC_DiskSpaceFullRelease = "E_SC_DiskSpaceFullRelease";
	public static final String E_SC_DiskSpaceLack = "E_SC_DiskSpaceLack";
	public static final String E_SC_DiskSpaceLackRelease = "E_SC_DiskSpaceLackRelease";
	public static final String E_SC_AccountSpaceFull = "E_SC_AccountSpaceFull";
	public static final String E_SC_AccountSpaceFullRelease = "E_SC_AccountSpaceFullRelease";
	public static final String E_SC_AccountSpaceLack = "E_SC_AccountSpaceLack";
	public static final String E_SC_AccountSpaceLackRelease = "E_SC_AccountSpaceLackRelease";

	public static final String E_GPS_LowSpeed = "E_GPS_LowSpeed";
	public static final String E_GPS_LineBarge = "E_GPS_LineBarge";
	public static final String E_GPS_InERailAlarm = "E_GPS_InERailAlarm";
	public static final String E_GPS_LineDepart = "E_GPS_LineDepart";
	public static final String E_GPS_OutERailAlarm = "E_GPS_OutERailAlarm";

	public static final String E_LAS_PositionInMap = "E_LAS_PositionInMap";
	public static final String E_LAS_ViewThroughAnyWindow = "E_LAS_ViewThroughAnyWindow";
	public static final String E_LAS_ViewThroughMainWindow = "E_LAS_ViewThroughMainWindow";

	public static final String E_PTZ_LockStatusChanged = "E_PTZ_LockStatusChanged";
	public static final String C_EC_RequestVideo = "C_EC_RequestVideo";

	public static final String E_WM_BytesStatusChanged = "E_WM_BytesStatusChanged";
	
	public static final String E_EC_TalkEstablished = "E_EC_TalkEstablished";
	public static final String E_EC_TalkRemoved = "E_EC_TalkRemoved";
	public static final String E_EC_VideoStarted = "E_EC_VideoStarted";
	public static final String E_EC_VideoStopped = "E_EC_VideoStopped";
	public static final String E_EC_InviteTalk = "E_EC_InviteTalk";
	public static final String E_EC_InviteVideo = "E_EC_InviteVideo";
	public static final String E_EC_AnswerTalk = "E_EC_AnswerTalk";
	public static final String E_EC_AnswerVideo = "E_EC_AnswerVideo";

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. The level goes out as its
     * constant name, and the Desc element as XML text from TSXMLHelper.node2string, because a DOM
     * Element cannot be written to a Parcel as it is.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the EventSrc's class name and then its own writeToParcel output, which lets
        // readParcelable locate its creator.
        dest.writeParcelable(mSrc,flags);
        dest.writeString(mID);
        dest.writeLong(mTime);
        dest.writeByte((byte)(mIgnore ? 1 : 0));
        // The constant name written here is what Level.valueOf turns back into the enum on the
        // reading side.
        dest.writeString(mLevel.toString());
        dest.writeString(TSXMLHelper.node2string(mDesc));
    }

    /**
     * Creator for TSEvent; createFromParcel hands the Parcel to the protected constructor, which
     * reads the fields back.
     */
    public static final Parcelable.Creator<TSEvent> CREATOR = new Creator<TSEvent>() {
        @Override
        public TSEvent[] newArray(int size) {
            return new TSEvent[size];
        }

        @Override
        public TSEvent createFromParcel(Parcel source) {
            return new TSEvent(source);
        }
    };

    /**
     * Empty instance that from() fills in; mSrc is already allocated by its field initializer.
     */
    public TSEvent(){

    }

    // Parses an event message; returns null if it is not an Event/IVSEvent or cannot be parsed.
    public static TSEvent from(String message){
		// The whole body sits in one try, so any failure drops into the outer catch and yields
		// null. Failures include a missing child element or a non-numeric Time, Ignore or source
		// Type attribute.
		try {
            // Created before parsing so each step can fill it; it is returned only if every later
            // step succeeds.
            TSEvent tsEvent = new TSEvent();

            Element root = TSXMLHelper.parseXML(message);
            // Accepts only a root whose Type attribute is exactly "Event" or "IVSEvent"; any other
            // value is logged and gives null without throwing.
            if (!"Event".equals(root.getAttribute("Type")) && !"IVSEvent".equals(root.getAttribute("Type"))){
                Log.w(TAG, String.format("received unformated message:\n%s", message));
                return null;
            }
            // The event element is taken by position, as the root's first child element, not by
            // tag name.
            Element event = TSXMLHelper.getFirstChildElement(root);
            tsEvent.mID = event.getAttribute("ID");
            // For example, Time="12345" becomes 12345L. An absent attribute comes back as an empty
            // string, which Long.parseLong rejects, and that ends the parse.
            tsEvent.mTime = Long.parseLong(event.getAttribute("Time"));
            tsEvent.mIgnore = Integer.parseInt(event.getAttribute("Ignore"))==1;
            // Level is the only field with its own catch: an unknown name such as "Warning" sets
            // Unkown, and parsing continues instead of returning null.
            try {
                tsEvent.mLevel = Level.valueOf(event.getAttribute("Level"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, String.format("received unformated message:\n%s", message));
                tsEvent.mLevel = Level.Unkown;
            }
            // The source element is the first child element of the event element.
            Element source = TSXMLHelper.getFirstChildElement(event);

            tsEvent.mSrc.mSrcID = source.getAttribute("ID");
            // The source Type must be an integer; a non-numeric value aborts the whole parse.
            tsEvent.mSrc.mSrcType = Integer.parseInt(source.getAttribute("Type"));

            // The resource element is the first child element of the source. Its four attributes
            // are copied as strings, and under DOM getAttribute rules a missing one gives an empty
            // string.
            Element resource = TSXMLHelper.getFirstChildElement(source);
            tsEvent.mSrc.mResType = resource.getAttribute("Type");
            tsEvent.mSrc.mResName = resource.getAttribute("Name");
            tsEvent.mSrc.mResIdx = resource.getAttribute("Idx");
            tsEvent.mSrc.mResDesc = resource.getAttribute("Desc");

            {
                // getElementsByTagName searches every descendant of root in document order. The
                // first Desc anywhere in the message is therefore taken, not necessarily one under
                // the resource, and with none, mDesc stays null.
                NodeList desc = root.getElementsByTagName("Desc");
                if (desc.getLength() > 0) {
                    // The cast holds because getElementsByTagName returns only Element nodes.
                    tsEvent.mDesc = (Element) desc.item(0);
                }
            }

            return tsEvent;

        } catch (Exception e) {
            // The failure is reported three ways: a warning with the raw message, a printed stack
            // trace, and com.melraro.log.Log.println with the exception; the partly filled object
            // is discarded.
            Log.w(TAG, String.format("received unformated message:\n%s", message));
            e.printStackTrace();
            com.melraro.log.Log.println(e);
        }
        return null;
	}
}
