/*
 * Shows the user's cameras in a pull-to-refresh list and turns taps on each row into live video,
 * local files, cloud history, details, renaming, guard toggling or a forced update.
 * QueryCameraAsyncTask fetches and sorts the cameras in the background, logging in first when
 * TheApp.sMc is null, and replaces the shared list in TheApp that CameraListAdapter reads directly
 * by position. While a row is bound for an online camera, updateListItem starts an initCameraEx
 * task that loads extended info and a fresh preview; mCamera2Task tracks that task so it is
 * started once until cleanTasks, onDestroyView or onActivityResult clears it. Connection-loss
 * broadcasts and connectivity changes drive reconnectingTask, which retries login each second
 * while the fragment is resumed and broadcasts a rebuild on success that starts a new query.
 * Screens opened for a result remember their row in mRequestedCamera so onActivityResult can
 * update or remove it.
 */
package com.melraro.android.hbqt.handeye.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.android.handeye.AddCameraActivity;
import com.melraro.android.hbqt.handeye.CameraInfoActivity;
import com.melraro.android.hbqt.handeye.EventHandlerService;
import com.melraro.android.hbqt.handeye.LocalFileActivity;
import com.melraro.android.hbqt.handeye.LoginActivity;
import com.melraro.android.hbqt.handeye.MainActivity;
import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.RenameCameraActivity;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.android.hbqt.handeye.WebViewActivity;
import com.melraro.android.hbqt.handeye.aHandEyeLiveVideoActivity;
import com.melraro.android.hbqt.handeye.cloud.CloudVideoActivity;
import com.melraro.android.hbqt.handeye.util.Rotate3dAnimation;
import com.melraro.android.hbqt.handeye.web.WebHelper;
import com.melraro.channel.TSChannel;
import com.melraro.client.DomainNode;
import com.melraro.client.MCHelper;
import com.melraro.client.PUGroup;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.common.DisplayFilter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MyCameraFragment extends ListFragment implements View.OnClickListener, OnRefreshListener {
	/**
	 * Saved-state key for the puid of mRequestedCamera; onActivityCreated looks the camera back up
	 * through TheApp.findPeerUnit after recreation.
	 */
	private static final String EXTRA_REQUESTED_CAMERA_PUID = "extra-request-camera-puid";
	/**
	 * Keys into a camera's extras for its NAT address, forwarded to the live and cloud video
	 * screens; the port falls back to 0 when absent.
	 */
	public static final String F_ST_NAT_EXTERNAL_IP = "F_ST_NATExternalIP";
	public static final String F_ST_NAT_EXTERNAL_PORT = "F_ST_NATExternalPort";
	/**
	 * Request code for the live video screen; its result makes onActivityResult restart that
	 * camera's background load.
	 */
	private static final int REQUEST_PREVIEW_CAMERA = 4102;

	/**
	 * Built in onViewCreated; only a query started with refresh true calls setRefreshing(false) on
	 * it.
	 */
	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Current list query; cancelled and nulled in onDestroyView.
	 */
	private QueryCameraAsyncTask mAsyncTask;

	/**
	 * Preferences file "update-info"; keys of the form puid-version default to true, and a stored
	 * false hides that camera's update marker.
	 */
	private SharedPreferences mUpdateEnablePref;

	/**
	 * Keeps reconnectingTask from starting a second login while one is in flight; doFinally clears
	 * it on success, error or dispose.
	 */
	private boolean mLoginOnGoing;
	/**
	 * One receiver registered twice: with LocalBroadcastManager for the rebuild action and with
	 * the context for connectivity changes, so each registration is undone separately.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Camera whose screen was opened for a result; set in onClick and showDetails, read in
	 * onActivityResult and saved by puid in onSaveInstanceState.
	 */
	private PeerUnit mRequestedCamera;

	/**
	 * One background load per camera, so rebinding a row does not start another; null until
	 * onViewCreated, which cleanTasks checks.
	 */
	private Map<PeerUnit, AsyncTask> mCamera2Task = null;

	/**
	 * Rebuilds the channel by logging in again with the stored credentials; reposts itself every
	 * second until the network is up or login succeeds.
	 */
	private Runnable reconnectingTask = new Runnable() {
		@Override
		public void run() {
			// A dropped attempt is not lost: the ON_RESUME observer registered in onCreate runs
			// this again.
			if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
				Timber.w("try reconnect. but lifecycle status not resumed..ignore.");
				return;
			}
			// Polls again in one second on the main looper; a connectivity broadcast also reruns
			// this as soon as the network returns.
			if (!isNetworkAvailable(getContext())) {
				Timber.w("try reconnect. but network not available. ignore.");
				new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
				return;
			}
			final Context applicationContext = getContext().getApplicationContext();
			String usn = TheApp.sUser, passwd = TheApp.sWebPwd;
			// Logs in only when there is no channel, no login in flight and both credentials are
			// non-empty; otherwise nothing is rescheduled and the loop stops.
			if (TheApp.sMc == null && !mLoginOnGoing && !TextUtils.isEmpty(usn) && !TextUtils.isEmpty(passwd)) {
				Timber.i("channel reconnecting...");
				mLoginOnGoing = true;
				// Login runs on the io scheduler and its code arrives on the main thread; 0
				// broadcasts a rebuild with state 0, which the receiver answers with a refreshing
				// query, while any other code or an exception retries after one second.
				final Disposable disposable = Single
						.fromCallable(() -> LoginActivity.doLogin(applicationContext.getApplicationContext(), usn, passwd))
						.doFinally(() -> mLoginOnGoing = false)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(code -> {
							if (code == 0) {
								Timber.i("channel reconnected.");
								Intent intent = new Intent("action_connection_rebuild");
								intent.putExtra("extra_connection_state", 0);
								LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
							} else {
								Timber.w("channel reconnected failed:%d. retry.", code);
								// The no-argument Handler binds to the current looper, which is
								// the main one because of observeOn.
								new Handler().postDelayed(this,1000);
							}
						}, e -> {
							Timber.w(e, "channel reconnect failed. retry.");
							new Handler().postDelayed(this, 1000);
						});
				// Disposing on ON_STOP keeps a late login result from being handled after the
				// fragment stops; doFinally still resets mLoginOnGoing.
				final LifecycleObserver observer = new LifecycleObserver() {
					@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
					void stop() {
						disposable.dispose();
					}
				};
				getLifecycle().addObserver(observer);
			}
		}
	};

	/**
	 * Last clicked view; for guard clicks it is narrowed to the guard icon inside the row so the
	 * rotation plays on the icon.
	 */
	private View guardView = null;

	/**
	 * Thumbnail height in pixels, passed to TheApp.getBitmapFromPath whenever a preview is
	 * decoded.
	 */
	private int mImgHeight;

	/**
	 * True only when an active network exists and reports connected; no active network gives
	 * false.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public MyCameraFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuild with state -1 redraws rows, shows a toast and schedules a reconnect in three
		// seconds; any other state, including a missing extra read as 0, cancels per-camera loads
		// and starts a refreshing query.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				String action = intent.getAction();
				if ("action_connection_rebuild".equals(action)) {
					int status = intent.getIntExtra("extra_connection_state", 0);
					if (status == -1) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (null != adapter) {
							showTall();
							adapter.notifyDataSetChanged();
						}
						Toast.makeText(context, R.string.connection_lost, Toast.LENGTH_SHORT).show();
						new Handler().postDelayed(reconnectingTask, 3000);
					} else {
						cleanTasks();
						mAsyncTask = new QueryCameraAsyncTask();
						mAsyncTask.execute(true);
					}
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (isNetworkAvailable(context)) {
						reconnectingTask.run();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("action_connection_rebuild");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
		IntentFilter filter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		getContext().registerReceiver(mReceiver, filter1);

		// Each resume tries a reconnect; ON_DESTROY undoes the context registration, while
		// onDestroy undoes the local one.
		LifecycleObserver lifecycleObserver = new LifecycleObserver() {
			@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
			void onResume() {
				reconnectingTask.run();
			}

			@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
			void onDestroy() {
				getContext().unregisterReceiver(mReceiver);
			}
		};
		getLifecycle().addObserver(lifecycleObserver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// updateListItem reads these preferences, so rows must not be bound before this point.
		mUpdateEnablePref = getActivity().getSharedPreferences("update-info", Activity.MODE_PRIVATE);
		// First start queries only when a channel exists, hiding the list container until showTall
		// reveals it; a restore reuses the cameras already held in TheApp without querying.
		if (null == savedInstanceState) {
			if (null != TheApp.sMc) {
				setListShown(false);
				View containterView = getView().findViewById(R.id.list_container);
				containterView.setVisibility(View.GONE);
				mAsyncTask = new QueryCameraAsyncTask();
				mAsyncTask.execute(true);

				TextView emptyTextView = (TextView) getView().findViewById(android.R.id.empty);
			}
		} else {
			String puid = savedInstanceState.getString(EXTRA_REQUESTED_CAMERA_PUID);
			if (!TextUtils.isEmpty(puid)) mRequestedCamera = TheApp.findPeerUnit(puid);

			setListAdapter(new CameraListAdapter());
			setListShown(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.camera_setting_fragment, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup viewGroup = (ViewGroup) view;

		mPullToRefreshLayout = new PullToRefreshLayout(view.getContext());

		// The list and the empty view both start a pull; this fragment receives onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(viewGroup)
				.theseChildrenArePullable(android.R.id.list, android.R.id.empty).listener(this)
				.setup(mPullToRefreshLayout);

		setHasOptionsMenu(true);

		// Recreated with every view, so tasks from a previous view are never looked up here.
		mCamera2Task = new HashMap<PeerUnit, AsyncTask>();

		mImgHeight = getResources().getDimensionPixelSize(R.dimen.camera_item_image_thumb_height);
	}

	/**
	 * Only the hidden state changes visibility here, by revealing the progress view; showTall sets
	 * what is visible once data arrives.
	 */
	@Override
	public void setListShown(boolean shown) {
		View progressView = getView().findViewById(android.R.id.progress);
		View containterView = getView().findViewById(R.id.list_container);
		if (shown) {
			getListAdapter().getCount();
		} else {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels every per-camera load and the list query so their callbacks stop reaching a
	 * destroyed view; removing through the iterator leaves the map empty.
	 */
	@Override
	public void onDestroyView() {
		// 需要清一下.
		Iterator<PeerUnit> iter = mCamera2Task.keySet().iterator();
		while (iter.hasNext()) {
			PeerUnit tmp = iter.next();
			AsyncTask task = mCamera2Task.get(tmp);
			if (task != null) task.cancel(true);
			iter.remove();
		}

		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		super.onDestroyView();
	}

	/**
	 * Inflates a full row for type 0 or a force-update row for type 1; click listeners are set
	 * only on inflation, while the camera data and tags are rebound on every call, including for
	 * recycled views.
	 */
	public View getListItemView(ListAdapter aAdapter, int position, View convertView, ViewGroup parent) {
		View result = convertView;

		if (null == convertView) {
			// Because getViewTypeCount returns 2, the ListView only recycles a view into a row of
			// the same type, so the listener set here stays valid.
			if (aAdapter.getItemViewType(position) == 0) {
				result = LayoutInflater.from(getActivity()).inflate(R.layout.my_camera_item, parent, false);

				// 修改名称
				View container = result.findViewById(R.id.camera_item_camera_name);
				container.setOnClickListener(this);
			} else {
				result = LayoutInflater.from(getActivity()).inflate(R.layout.my_camera_item_force_update2, parent, false);
				result.findViewById(R.id.my_camera_force_update).setOnClickListener(this);
			}
		}
		// 初始化数据
		PeerUnit camera = (PeerUnit) aAdapter.getItem(position);

		if (aAdapter.getItemViewType(position) == 0) {
			updateListItem(result, camera);
		} else {
			TextView label = (TextView)result.findViewById(R.id.camera_item_camera_name);
			label.setText(camera.getName());
			label.setTag(camera);

			View container = result.findViewById(R.id.my_camera_force_update);
			container.setTag(camera);
		}

		return result;
	}

	/**
	 * While TheApp.sMc is null every camera counts as offline, whatever its own flag says.
	 */
	private boolean isCameraOnline(PeerUnit camera) {
		return (TheApp.sMc != null) && camera.isOnline();
	}

	/**
	 * With a stored preview the row shows that picture, cached in memory by puid and decoded on a
	 * miss, under an offline, play or privacy-play icon; without one it shows a grey background
	 * with an offline, play or no-permission icon.
	 */
	protected void updateListItem(View view, PeerUnit camera) {
		final ImageView imageView = (ImageView) view.findViewById(R.id.camera_item_camera);
		imageView.setOnClickListener(this);

		Uri previewPath = TheApp.getPreviewPathLocal(getActivity(), camera.getPuid());
		if (previewPath != null) {
			Bitmap bitmap = TheApp.getBitmapFromMemCache(camera.getPuid());
			if (bitmap == null) {
				bitmap = TheApp.getBitmapFromPath(getActivity(), previewPath, mImgHeight);
				TheApp.addBitmapToMemoryCache(camera.getPuid(), bitmap);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setBackground(new BitmapDrawable(getResources(), bitmap));
			} else {
				imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}

			if (!isCameraOnline(camera)) {
				imageView.setImageResource(R.drawable.btn_playoffline2);
			} else {
				imageView.setImageResource(R.drawable.btn_play);
				if (TheApp.getPrivacyEnableLocal(getActivity().getApplicationContext(), camera.getPuid())) {
					imageView.setImageResource(R.drawable.btn_proplay);
				}
			}
		} else {
			imageView.setBackgroundColor(Color.rgb(0xd8, 0xd7, 0xd6));
			if (!isCameraOnline(camera)) { // 不在线.
				imageView.setImageResource(R.drawable.btn_playoffline2);
			} else if (TheApp.hasPermision(camera)) {
				imageView.setImageResource(R.drawable.btn_play);
			} else { // 无权限
				imageView.setBackgroundColor(Color.WHITE);
				imageView.setImageResource(R.drawable.ic_camera_item_no_per2);
			}
		}

		// A finished load notifies the adapter, which rebinds this row; the containsKey check
		// keeps that rebind from starting the load again.
		if (isCameraOnline(camera) && !mCamera2Task.containsKey(camera)) {
			initCameraEx(camera);
		}

		imageView.setTag(camera);

		View cameraHistoryRoot = view.findViewById(R.id.rl_camera_item_history_record);
		View cameraLocalRoot = view.findViewById(R.id.rl_camera_item_local_record);
		View cameraMoreRoot = view.findViewById(R.id.rl_camera_item_more);

		View cameraHistoryView = view.findViewById(R.id.camera_item_history_record);
		cameraHistoryView.setTag(camera);
		cameraHistoryView.setOnClickListener(this);
		View cameraLocalView = view.findViewById(R.id.camera_item_local_record);
		cameraLocalView.setTag(camera);
		cameraLocalView.setOnClickListener(this);

		cameraMoreRoot.setTag(camera);
		cameraMoreRoot.setOnClickListener(this);

		cameraLocalRoot.setTag(camera);
		cameraLocalRoot.setOnClickListener(this);
		cameraHistoryRoot.setTag(camera);
		cameraHistoryRoot.setOnClickListener(this);

		TextView moreTextView = (TextView) view.findViewById(R.id.camera_item_more);
		moreTextView.setTag(camera);
		moreTextView.setOnClickListener(this);

		// The marker needs an online camera, a true F_ST_NewFirmwareValid and no dismissal stored
		// for this version; puid "P1" with NewVersion "2.0" gives the key "P1-2.0".
		boolean hasUpdate = isCameraOnline(camera) && camera.getExtra().getBoolean("F_ST_NewFirmwareValid");
		if (hasUpdate) {
			String key = String.format("%s-%s", camera.getPuid(), camera.getExtra().getString("NewVersion"));
			hasUpdate &= mUpdateEnablePref.getBoolean(key, true);
		}
		if (hasUpdate) {
			moreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.update_marker, 0);
		} else {
			moreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		TextView nameLabel = (TextView) view.findViewById(R.id.camera_item_camera_name);
		nameLabel.setEnabled(isCameraOnline(camera));
		nameLabel.setText(camera.getName());
		nameLabel.setTag(camera);

		// Set while a guard toggle is running, so a row recycled or rebound mid-toggle keeps the
		// spinning icon.
		boolean isToggling = camera.getExtra().getBoolean(KEY_TOGGLING_GUARDING);

		ImageButton guardIcon = (ImageButton) view.findViewById(R.id.camera_item_alarm_guard);
		ViewGroup guardLayout = (ViewGroup) view.findViewById(R.id.camera_item_alarm_guard2);

		TextView guardInfo = (TextView) view.findViewById(R.id.alarm_guard_info);

		if (isToggling) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			guardIcon.startAnimation(animation);
		} else {
			guardIcon.clearAnimation();
		}

		if (isCameraOnline(camera)) {
			boolean isMy = TheApp.isMyCamera(camera.getPuid());
		}

		guardIcon.setTag(camera);
		// A missing F_ST_EnableGuard reads as false, giving the unlocked icon and the undefence
		// label.
		guardIcon.setImageResource(camera.getExtra().getBoolean("F_ST_EnableGuard") ? R.drawable.lock : R.drawable.unlock);
		String text = camera.getExtra().getBoolean("F_ST_EnableGuard") ? getActivity().getString(R.string.defence) : getActivity().getString(R.string.undefence);
		guardInfo.setText(text);

		guardIcon.setOnClickListener(this);
		guardLayout.setOnClickListener(this);
		guardLayout.setTag(camera);
	}

	/**
	 * Extra key marking a guard toggle in flight; the onClick guard task sets and clears it.
	 */
	public static final String KEY_TOGGLING_GUARDING = "key_toggling_guarding";

	/**
	 * Runs with no parameters, so mRefresh is false: the pull spinner is left alone and rows are
	 * not flagged.
	 */
	public void requery() {
		cleanTasks();
		mAsyncTask = new QueryCameraAsyncTask();
		mAsyncTask.execute();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && isAdded()) {
			getActivity().setTitle("我的视频");
		}
	}

	/**
	 * Every clickable view carries its camera as its tag; the branch is picked by the view's id.
	 */
	@Override
	public void onClick(View v) {
		PeerUnit unit = (PeerUnit) v.getTag();
		guardView = v;
		switch (v.getId()) {
			// Offline cameras only get a toast; otherwise the live screen gets the camera, the
			// fixed address when TheApp.sFixAddress is set, and the NAT address.
			case R.id.camera_item_camera:
				if (!isCameraOnline(unit)) {
					Toast.makeText(getActivity(), R.string.device_is_not_online, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), aHandEyeLiveVideoActivity.class);
					intent.putExtra("extra_input_video", unit);
					intent.putExtra("key-fixed-address", TheApp.sFixAddress ? TheApp.sAddress : null);
					intent.putExtra("key-nat-ip", unit.getExtra().getString(F_ST_NAT_EXTERNAL_IP));
					intent.putExtra("key-nat-port", unit.getExtra().getInt(F_ST_NAT_EXTERNAL_PORT, 0));

					startActivityForResult(intent, REQUEST_PREVIEW_CAMERA);
					mRequestedCamera = unit;
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				break;
			case R.id.rl_camera_item_local_record:
			case R.id.camera_item_local_record: {
				Intent intent = new Intent(getActivity(), LocalFileActivity.class);
				intent.putExtra("KEY_TITLE", unit.mName);
				intent.putExtra("KEY_PUID", unit.getPuid());
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.rl_camera_item_history_record:
			case R.id.camera_item_history_record: {
				Intent intent = new Intent(getActivity(), CloudVideoActivity.class);
				intent.putExtra("key_camera_name", unit.getName());
				// The cloud screen gets the camera as a ResInfo of its puid, "IV" and its resource
				// index.
				intent.putExtra("key_camera", new MCHelper.ResInfo(unit.getPuid(), "IV", unit.getResIdx()));
				intent.putExtra("key_fixed_address", TheApp.sFixAddress ? TheApp.sAddress : null);
				intent.putExtra("key_nat_ip", unit.getExtra().getString(F_ST_NAT_EXTERNAL_IP));
				intent.putExtra("key_nat_port", unit.getExtra().getInt(F_ST_NAT_EXTERNAL_PORT, 0));

				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.rl_camera_item_more:
			case R.id.camera_item_more:
				showDetails(v);
				break;
			case R.id.camera_item_alarm_guard2:
			// Online cameras flip F_ST_EnableGuard through TheApp.setIsGuarded on the thread pool
			// while the icon spins; offline cameras get one plain spin.
			case R.id.camera_item_alarm_guard: {
				guardView = v.findViewById(R.id.camera_item_alarm_guard);
				// Captured because guardView is a field that a later click overwrites;
				// onPreExecute can still use guardView since executeOnExecutor calls it at once on
				// this thread.
				final View toggleView = guardView;
				if (isCameraOnline(unit)) {
					new AsyncTask<Void, Integer, Integer>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							float centerX = guardView.getWidth() / 2.0f;
							float centerY = guardView.getHeight() / 2.0f;
							Rotate3dAnimation rotateAnim = new Rotate3dAnimation(0, 360, centerX, centerY, 0, true);
							rotateAnim.setDuration(1000);
							rotateAnim.setFillAfter(true);
							rotateAnim.setRepeatCount(-1);
							rotateAnim.setRepeatMode(Animation.RESTART);
							rotateAnim.setInterpolator(new AccelerateInterpolator());

							guardView.startAnimation(rotateAnim);
							// Rows rebound during the toggle read this flag in updateListItem to
							// keep spinning.
							unit.getExtra().putBoolean(KEY_TOGGLING_GUARDING, true);
						}

						@Override
						protected Integer doInBackground(Void... params) {
							boolean isGuarded = unit.getExtra().getBoolean("F_ST_EnableGuard");
							int result = TheApp.setIsGuarded(unit, !isGuarded);
							return result;
						}

						@Override
						protected void onPostExecute(Integer result) {
							super.onPostExecute(result);
							Animation animation = toggleView.getAnimation();
							if (animation != null) {
								// A repeat count of 0 lets the running rotation finish its turn
								// instead of stopping abruptly.
								animation.setRepeatCount(0);
							}
							unit.getExtra().putBoolean(KEY_TOGGLING_GUARDING, false);
							// If the clicked view was recycled for another camera meanwhile, its
							// row is left alone; the toggling flag is cleared in any case.
							if ((PeerUnit) v.getTag() != unit) return;

							// On result 0 the icon, the label found through the clicked view's
							// parent and a toast all show the guard state read back from the
							// extras.
							if (result == 0) {
								ImageButton tmp = (ImageButton) toggleView;
								boolean isGuarded = unit.getExtra().getBoolean("F_ST_EnableGuard");
								tmp.setImageResource(isGuarded ? R.drawable.lock : R.drawable.unlock);
								ViewGroup group = (ViewGroup) v.getParent();
								TextView guardInfo = (TextView) group.findViewById(R.id.alarm_guard_info);
								String text = isGuarded ? getActivity().getString(R.string.defence) : getActivity().getString(R.string.undefence);
								guardInfo.setText(text);
								Toast.makeText(
										getActivity(),
										String.format("%s%s", unit.getName(),
												isGuarded ? getActivity().getString(R.string.defence) : getActivity().getString(R.string.undefence)),
										Toast.LENGTH_SHORT).show();
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
					guardView.startAnimation(animation);
				}
				break;
			}

			case R.id.my_camera_force_update:
				// After the update the whole list is redrawn through the callback.
				CameraInfoActivity.doUpdate(getActivity(), unit, new Runnable() {
					@Override
					public void run() {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						showTall();
						adapter.notifyDataSetChanged();
					}
				});
				break;
			case R.id.camera_item_camera_name: {
				Intent intent = new Intent(getActivity(), RenameCameraActivity.class);
				intent.putExtra("extra_camera_puid", unit.getPuid());
				intent.putExtra("extra_name", unit.getName());
				// Request 4354 opens the rename screen; a RESULT_OK result applies the returned
				// name.
				startActivityForResult(intent, 4354);

				mRequestedCamera = unit;
				break;
			}
		}
	}

	/**
	 * Request 4101 opens the detail screen; the camera comes from the clicked view's tag.
	 */
	private void showDetails(View v) {
		MainActivity ac = (MainActivity) getActivity();
		Intent intent = new Intent(ac, CameraInfoActivity.class);
		mRequestedCamera = (PeerUnit) v.getTag();
		intent.putExtra("key_camera", mRequestedCamera);
		startActivityForResult(intent, 4101);
	}

	/**
	 * Loads extended info and privacy settings, then redraws rows; if a preview picture is
	 * returned it replaces the cached bitmap and redraws again. A missing permission clears the
	 * cached and stored preview so the row falls back to the no-permission icon.
	 */
	private void initCameraEx(final PeerUnit unit) {
		if (unit == null) return;
		if (!isCameraOnline(unit)) return;

		final Context context = getActivity().getApplicationContext();
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					TheApp.initPeerUnitEx(context, unit);
					TheApp.getPrivacyParam(context, unit.getPuid());
					publishProgress(0);

					Uri path = TheApp.getPreviewPicture(context, unit.getPuid());
					if (path != null) {
						TheApp.removeBitmapFromMemoryCache(unit.getPuid());
						TheApp.addBitmapToMemoryCache(unit.getPuid(), TheApp.getBitmapFromPath(context, path, mImgHeight));
						publishProgress(1);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (TheApp.NoPermissionException e) {
					TheApp.setHasPermission(unit, false);

					TheApp.removeBitmapFromMemoryCache(unit.getPuid());
					TheApp.clearPreviewPathLocal(context, unit.getPuid());
					publishProgress(1);
				}
				return 0;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Progress arriving after the fragment detached is dropped, since the adapter and
				// view are no longer usable.
				if (null == getActivity()) {
					return;
				}
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				showTall();
				adapter.notifyDataSetChanged();
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Both this put and onProgressUpdate run on the main thread, so the entry exists before
		// any progress is handled.
		mCamera2Task.put(unit, task);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != mRequestedCamera) {
			outState.putString(EXTRA_REQUESTED_CAMERA_PUID, mRequestedCamera.getPuid());
		}
	}

	@Override
	public void onDestroy() {
		// Undoes the LocalBroadcastManager registration; the context one is undone by the
		// ON_DESTROY observer.
		if (null != mReceiver) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the detail screen, RESULT_OK copies the returned camera into the shared instance and
		// redraws its row; result code 7 deletes the camera, animated when its row is on screen.
		if (4101 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (null == mRequestedCamera) return;

				PeerUnit camera = null;
				if (data != null) camera = (PeerUnit) data.getParcelableExtra("key_camera");
				if (null != camera) {
					mRequestedCamera.copyFrom(camera);
				}
				updateRequestedCamera();
			} else if (7 == resultCode) {
				if (null == mRequestedCamera) return;

				final int i = TheApp.indexOf(mRequestedCamera);
				final int firstVisibleOne = getListView().getFirstVisiblePosition();
				final int lastVisibleOne = getListView().getLastVisiblePosition();
				// Rows off screen are deleted without animation; with first 3, last 8 and index 10
				// this branch is taken.
				if ((i < firstVisibleOne) || (i > lastVisibleOne)) {
					TheApp.delPeerUnit(mRequestedCamera);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					showTall();
					adapter.notifyDataSetChanged();
				} else {
					// Children are counted from the first visible row, so index 5 with first 3 is
					// child 2.
					final View v = getListView().getChildAt(i - firstVisibleOne);
					animateRemoval(getListView(), v);
				}
			}
			mRequestedCamera = null;
		} else if (REQUEST_PREVIEW_CAMERA == requestCode) {
			if (null == mRequestedCamera) return;

			// Result code 31 restores the camera's permission flag before reloading it.
			if (31 == resultCode) {
				TheApp.setHasPermission(mRequestedCamera, true);
			}
			// Removing the entry first lets initCameraEx register a fresh load for this camera.
			mCamera2Task.remove(mRequestedCamera);
			initCameraEx(mRequestedCamera);
			mRequestedCamera = null;
		} else if (4354 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (null == mRequestedCamera) return;
				String newName = data.getStringExtra("extra_new_name");
				mRequestedCamera.setName(newName);
				updateRequestedCamera();
			}
		}
	}

	/**
	 * Only a visible row is rebound here; an off-screen row gets the change through getView when
	 * it scrolls in.
	 */
	private void updateRequestedCamera() {
		final int i = TheApp.indexOf(mRequestedCamera);
		final int firstVisibleOne = getListView().getFirstVisiblePosition();
		final int lastVisibleOne = getListView().getLastVisiblePosition();
		if ((i < firstVisibleOne) || (i > lastVisibleOne))
			return;

		final View view = getListView().getChildAt(i - firstVisibleOne);
		updateListItem(view, mRequestedCamera);
	}

	/**
	 * Records the top of every remaining row by item id, deletes the camera, then in the next
	 * pre-draw offsets each row by its old top minus its new one and animates back to 0 over 500
	 * ms.
	 */
	private void animateRemoval(final ListView listview, View viewToRemove) {
		final int firstVisiblePosition = listview.getFirstVisiblePosition();

		final CameraListAdapter adapter = (CameraListAdapter) listview.getAdapter();
		final HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

		for (int i = 0; i < listview.getChildCount(); ++i) {
			View child = listview.getChildAt(i);
			if (child != viewToRemove) {
				int position = firstVisiblePosition + i;
				// Item ids are positions here, since getItemId returns its argument.
				long itemId = adapter.getItemId(position);
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}
		// Delete the item from your adapter (data source)
		// 数据源要更新才可以.
		final int index = listview.getPositionForView(viewToRemove);

		PeerUnit camera = (PeerUnit) adapter.getItem(index);
		TheApp.delPeerUnit(camera);
		showTall();
		adapter.notifyDataSetChanged();

		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed at once so the offsets are applied on one frame only; returning true
				// lets that frame draw.
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				for (int i = 0; i < listview.getChildCount(); ++i) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = adapter.getItemId(position);
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();

					if (startTop != null) {
						if (startTop != top) {
							// A row that was at 300 and now lays out at 150 starts 150 pixels
							// lower and slides up.
							int delta = startTop - top;
							child.setTranslationY(delta);
							child.animate().setDuration(500).translationY(0);
							if (firstAnimation) {
								firstAnimation = false;
							}
						}
					} else {
						// Animate new views along with the others. The catch is that they did not
						// exist in the start state, so we must calculate their starting position
						// based on neighboring views.
						int childHeight = child.getHeight() + listview.getDividerHeight();
						// Rows that had no recorded top start one row height plus divider below,
						// or above when they are the first child.
						startTop = top + (i > 0 ? childHeight : -childHeight);
						int delta = startTop - top;
						child.setTranslationY(delta);
						child.animate().setDuration(500).translationY(0);

						if (firstAnimation) {
							firstAnimation = false;
						}
					}
				}
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * Cancels per-camera loads first so rows reload against the new list, then queries with
	 * refresh true.
	 */
	@Override
	public void onRefreshStarted(View view) {
		cleanTasks();
		mAsyncTask = new QueryCameraAsyncTask();
		mAsyncTask.execute(true);
	}

	/**
	 * Cancels and forgets every per-camera load, so the next bind of each online row starts a new
	 * one.
	 */
	private void cleanTasks() {
		if (mCamera2Task != null) {
			Collection<AsyncTask> s = mCamera2Task.values();
			for (AsyncTask task : s) {
				task.cancel(true);
			}
			mCamera2Task.clear();
		}
	}

	/**
	 * Queries the camera list; a first parameter of true marks a user refresh.
	 */
	class QueryCameraAsyncTask extends AsyncTask<Boolean, Integer, Integer>{
		private boolean mRefresh;
		private ArrayList<PeerUnit> mCameras;

		public QueryCameraAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			// No parameters counts as no refresh.
			mRefresh = (params.length > 0) && params[0];
			mCameras = new ArrayList<PeerUnit>();
			try {

				final String usn = TheApp.sUser;
				final String passwd = TheApp.sWebPwd;
				// The login result is not checked; if still no channel exists, doQueryCamera
				// throws and the task returns -1.
				if(null == TheApp.sMc &&  !TextUtils.isEmpty(usn) && !TextUtils.isEmpty(passwd)){
					LoginActivity.doLogin(TheApp.context(), usn, passwd);
				}
				return doQueryCamera(mCameras);
			} catch (Exception e) {
				e.printStackTrace();
				Timber.e(e);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			FragmentActivity ac = MyCameraFragment.this.getActivity();
			if (ac==null){
				Timber.w("activity is null..");
					return;
			}

			CameraListAdapter adapter = new CameraListAdapter();
			setListAdapter(adapter);

			// The freshly queried cameras are written into the shared list; on refresh the rows
			// are also flagged and the spinner stopped.
			TextView emptyTextView = (TextView) getView().findViewById(android.R.id.empty);
			if (result != 0) {
				Toast.makeText(ac, DisplayFilter.translate(result), Toast.LENGTH_SHORT).show();
			} else {
				if (mCameras != null && !mCameras.isEmpty()) {
					TheApp.clearPeerUnits();
					TheApp.addPeerUnits(mCameras);
				}
			}
			// On refresh every camera is flagged with "extra-refreshing" and the pull spinner
			// stops.
			if (mRefresh) {
				for (int i = 0; i < TheApp.peerUnitSize(); i++) {
					TheApp.peerUnitAt(i).getExtra().putBoolean("extra-refreshing", true);
				}
				mPullToRefreshLayout.setRefreshing(false);
			}
			showTall();
			adapter.notifyDataSetChanged();
			setListShown(true);
			mCameras = null;
		}

		/**
		 * Fills only an empty list, up to 1000 cameras; unitCount holds the capacity going in and
		 * the count found coming out. Failures of the user info query are ignored, and 0 is
		 * returned even when queryPUIDSets fails, leaving the list empty.
		 */
		private int doQueryCamera(List<PeerUnit> camera) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
			// only fills an empty list
			if (null != camera && camera.isEmpty()) {
				PeerUnit[] units = new PeerUnit[1000];
				int[] unitCount = new int[1];
				unitCount[0] = units.length;

				TSChannel mc = TheApp.sMc;
				if (null == mc) {
					throw new IOException("mc is null");
				}
				try {
					WebHelper.query_user_info(TheApp.sUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
				int result = MCHelper.queryPUIDSets(mc, null, 0, unitCount, units);
				// Set before the result is checked, so showTall's empty-account prompt becomes
				// possible after any attempt that reached this point.
				TheApp.sHasCamera = true;
				if (result == 0) {
					for (int i = 0; i < unitCount[0]; i++) {
						camera.add(units[i]);
						// Asks for each camera's software version as it is added.
						EventHandlerService.querySoftwareVersion(TheApp.sMc, units[i].getPuid());
					}

					Collections.sort(camera, mComparator);
				}
			}

			return 0;
		}

		/**
		 * Orders nodes with domains last, then groups after everything else; "ST" peer units of
		 * one type put online before offline, then WENC before non-WENC, then by name; other
		 * shared types sort by resource index, and anything else by name.
		 */
		private Comparator<TSNode> mComparator = new Comparator<TSNode>() {

			@Override
			public int compare(TSNode lhs, TSNode rhs) {
				if (lhs instanceof DomainNode && rhs instanceof DomainNode) {
					return strCompare(lhs.getName(), rhs.getName());
				} else if (lhs instanceof DomainNode) {
					return 1;
				} else if (rhs instanceof DomainNode) {
					return -1;
				} else {
					if (lhs instanceof PUGroup && rhs instanceof PUGroup) {
						return strCompare(lhs.getName(), rhs.getName());
					} else if (lhs instanceof PUGroup) {
						return 1;
					} else if (rhs instanceof PUGroup) {
						return -1;
					}
				}
				if (lhs instanceof PeerUnit) {
					PeerUnit left = (PeerUnit) lhs;
					if (rhs instanceof PeerUnit && left.getResType().equals(((PeerUnit) rhs).getResType())) {
						if ("ST".equals(left.getResType())) {
							if (left.isOnline() != ((PeerUnit) rhs).isOnline()) {
								// Of two online "ST" units, one WENC and one not, the WENC one
								// sorts first.
								return (left.isOnline() && !((PeerUnit) rhs).isOnline()) ? -1 : 1;
							} else {
								if (left.isWENC() == ((PeerUnit) rhs).isWENC()) {
									return strCompare(left.getName(), rhs.getName());
								} else if (!left.isWENC() && ((PeerUnit) rhs).isWENC()) {
									return 1;
								} else if (left.isWENC() && !((PeerUnit) rhs).isWENC()) {
									return -1;
								}
							}
						} else {
							return left.getResIdx() - ((PeerUnit) rhs).getResIdx();
						}
					}
				}
				return strCompare(lhs.getName(), rhs.getName());
			}

			// True when the first character lies in a CJK ideograph, punctuation or
			// half/full-width block; null or empty names give false.
			private boolean isNotLetter(String src) {
				if (null == src) return false;
				if (0 == src.length()) return false;

				Character.UnicodeBlock ub = Character.UnicodeBlock.of(src.charAt(0));

				if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
						|| (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
						|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
						|| (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
						|| (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) || (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)) {
					return true;
				}

				return false;
			}

			// Names starting in those blocks sort after the others; within a group names compare
			// lowercased under Chinese-locale collation, so "apple" precedes "Banana".
			private int strCompare(String src1, String src2) {
				boolean bot1 = isNotLetter(src1);
				boolean bot2 = isNotLetter(src2);
				if (bot1 == bot2) {
					return Collator.getInstance(Locale.CHINA).compare(src1.toLowerCase(), src2.toLowerCase());
				} else {
					return bot1 ? 1 : -1;
				}
			}

		};
	}

	private void gotoTall() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WebViewActivity.class);
		startActivity(intent);
	}

	/**
	 * No cameras, none shared and a query done shows the buy/connect prompt; no cameras otherwise
	 * shows progress; any cameras show the list.
	 */
	public void showTall() {
		if (TheApp.peerUnitSize() == 0 && !TheApp.sHasShareCamera && TheApp.sHasCamera) {
			getView().findViewById(R.id.buy_container).setVisibility(View.VISIBLE);
			Button connect = (Button) getView().findViewById(R.id.btn_connect);
			Button buy = (Button) getView().findViewById(R.id.btn_buy);

			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoTall();
				}
			});

			connect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AddCameraActivity.class);
					startActivity(intent);
				}
			});

			getView().findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
		} else if (TheApp.peerUnitSize() == 0 && (TheApp.sHasShareCamera || !TheApp.sHasCamera)) {
			getView().findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.buy_container).setVisibility(View.INVISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.buy_container).setVisibility(View.INVISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads TheApp's shared camera list on every call, so every change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	public class CameraListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return TheApp.peerUnitSize();
		}

		@Override
		public Object getItem(int position) {
			return TheApp.peerUnitAt(position);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			PeerUnit aPeerUnit = (PeerUnit) getItem(position);
			// The default "Must" makes a missing key give type 0; only the string "1" selects the
			// force-update row.
			if ("1".equals(aPeerUnit.getExtra().getString("Must", "Must"))) {
				return 1;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListItemView(this, position, convertView, parent);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, which animateRemoval uses as its map key.
			return position;
		}
	}
}
