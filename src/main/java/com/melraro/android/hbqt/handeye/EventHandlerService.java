/*
 * Receives peer-unit events one intent at a time on the IntentService worker thread, and turns
 * each into local broadcasts, peer-list updates in TheApp, or an alarm activity. Callers queue an
 * event with handlePUEvent, which packs the TSEvent under "key_event" and starts the service.
 * onHandleIntent then dispatches on the event's mID. Added units are fetched over the shared
 * TSChannel TheApp.sMc before they are stored, and an online event may start an asynchronous
 * software-version query that writes into the stored PeerUnit. The rebroadcast intents use the
 * event ID as their action, so receivers must register for those ID strings.
 */
package com.melraro.android.hbqt.handeye;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSXMLHelper;

import org.w3c.dom.Element;

public class EventHandlerService extends IntentService {
	private static final String ACTION_PU_EVENT = "com.android.mycamera.action.puevent";
	private static final String ACTION_BAZ = "com.android.mycamera.action.BAZ";

	private static final String EXTRA_PARAM1 = "com.android.mycamera.extra.PARAM1";
	private static final String EXTRA_PARAM2 = "com.android.mycamera.extra.PARAM2";

	private static final String TAG = "MyCamera";

	public EventHandlerService() {
		super("EventHandlerService");
	}

	/**
	 * Only queues the work; onHandleIntent runs it later on a background thread.
	 */
	public static void handlePUEvent(Context context, TSEvent te) {
		Intent intent = new Intent(context, EventHandlerService.class);
		intent.setAction(ACTION_PU_EVENT);
		intent.putExtra("key_event", te);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PU_EVENT.equals(action)) {
				TSEvent te = intent.getParcelableExtra("key_event");
				String event = te.mID;
				if ("E_PU_Added".equals(event)) {
					PeerUnit pu = new PeerUnit();
					// queryOnePu returns 0 on success after copying into pu. Any other result,
					// including -1 from an exception, drops the event without a broadcast.
					if (0 == queryOnePu(te.mSrc.mSrcID, pu)) {
						TheApp.addPeerUnit(pu);
						Intent i = new Intent(te.mID);
						i.putExtra("key_event", te);
						LocalBroadcastManager.getInstance(this).sendBroadcast(i);
					}
				} else if ("E_PU_Deleted".equals(event)) {
					Intent i = new Intent(te.mID);
					i.putExtra("key_event", te);
					LocalBroadcastManager.getInstance(this).sendBroadcast(i);
				} else if ("E_PU_Offline".equals(event) || "E_PU_Online".equals(event)) {
					PeerUnit pu = TheApp.findPeerUnit(te.mSrc.mSrcID);
					// An unknown PUID ends handling with a logged error and no broadcast.
					if (null == pu) {
						Log.e(TAG, String.format("收到事件%s，但是Camera未找到！PUID：%s", te.mID, te.mSrc.mSrcID));
						return;
					}
					boolean bOnline = "E_PU_Online".equals(te.mID);
					pu.setOnline(bOnline);

					// 上线后, 请求一下对方的软件版本号
					if (bOnline) {
						// sRefreshPeerUnit acts as a one-shot flag: the version query runs on the
						// first online event after the flag is set, then it is cleared so later
						// online events skip the query.
						if(TheApp.sRefreshPeerUnit) {
							querySoftwareVersion(TheApp.sMc,te.mSrc.mSrcID);
							TheApp.sRefreshPeerUnit = false;
						}
						Intent i = new Intent(event);
						i.putExtra("key_event", te);
						LocalBroadcastManager.getInstance(this).sendBroadcast(i);
					} else {
						Intent i = new Intent(te.mID);
						i.putExtra("key_event", te);
						// Going offline clears the unit's extra map before listeners hear of the
						// event.
						pu.getExtra().clear();
						LocalBroadcastManager.getInstance(this).sendBroadcast(i);
					}
				} else {
					Intent i = new Intent(te.mID);
					i.putExtra("key_event", te);

					// Other events are dropped when TheApp has no entry for the source ID.
					if (null == TheApp.findById(te.mSrc.mSrcID))
						return;

					// sendBroadcast returns false when no registered receiver matches the action,
					// and then the event is shown by launching AlarmNotificationActivity.
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
					// context.
					if (!LocalBroadcastManager.getInstance(this).sendBroadcast(i)) {
						i = new Intent(this, AlarmNotificationActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
						i.putExtra("key_event", te);
						startActivity(i);
					}
				}
			} else if (ACTION_BAZ.equals(action)) {
				final String param1 = intent.getStringExtra(EXTRA_PARAM1);
				final String param2 = intent.getStringExtra(EXTRA_PARAM2);
				handleActionBaz(param1, param2);
			}
		}
	}

	/**
	 * Builds an F_ST_SoftwareVersion GET request for the unit's "ST" resource and sends it on the
	 * thread-pool executor. On a zero result it stores the reply's Value attribute in the matching
	 * PeerUnit. Exceptions are printed and swallowed.
	 */
	public static void querySoftwareVersion(TSChannel mc, final String puid) {
		new AsyncTask<Boolean, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Boolean... params) {
				try {
					MCHelper.ResInfo resinfo = new MCHelper.ResInfo(puid, "ST", 0);
					org.w3c.dom.Element pElement = MCHelper.generateCommonGETRoot(mc, "F_ST_SoftwareVersion",resinfo);
					String reqXML = TSXMLHelper.node2string(pElement.getOwnerDocument());
					// A one-element array, so requestWithResponse can replace the request string
					// with the reply in place.
					String xml[] = new String[1];
					xml[0] = reqXML;
					byte msgType = (byte) 0xc9;
					int result = mc.requestWithResponse(msgType, puid, xml);
					if (0 == result) {
						Element doc = TSXMLHelper.parseXML(xml[0]);
						// Walks three first-child levels down from the M root (C, Res, Param) to
						// the element whose "Value" attribute is read as the version.
						Element pelem = TSXMLHelper.getFirstChildElement(doc);
						pelem = TSXMLHelper.getFirstChildElement(pelem);
						pelem = TSXMLHelper.getFirstChildElement(pelem);
						pElement = pelem;
						// The unit is looked up when the reply arrives; if it is gone by then, the
						// version is only printed.
						PeerUnit pu = TheApp.findPeerUnit(puid);
						if ( null != pu ) {
							pu.setSoftwareVersion(pElement.getAttribute("Value"));
						}
						System.out.println("SoftwareVersion" + pElement.getAttribute("Value"));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
			}


	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

		/**
		 * Copies into the caller's PeerUnit only when MCHelper.queryOnePU returns 0. Returns that
		 * code, or -1 if the call throws.
		 */
		private int queryOnePu(String pu,PeerUnit peerUnit)
		{
			final TSChannel sMc =  TheApp.sMc;
			PeerUnit[] out = new PeerUnit[1];
			try {
				int ret = MCHelper.queryOnePU(sMc, pu, out);
				if (ret == 0) {
					peerUnit.copyFrom(out[0]);
				}
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		/**
		 * Handle action Baz in the provided background thread with the provided
		 * parameters.
		 */
		private void handleActionBaz(String param1, String param2) {
			// TODO: Handle action Baz
			throw new UnsupportedOperationException("Not yet implemented");
		}
	}
