/*
 * Shows a list of cameras in which each row draws a cached preview thumbnail or a status icon, the
 * camera's name, an optional firmware-update marker and a guard icon. Rows are counted and read
 * from TheApp's peer-unit list. The local and remote load callbacks inherited from
 * CursorRecyclerActivity swap in a cursor over the camera table and set the empty-list text. The
 * first bind of an online camera starts a background task that initialises it and downloads its
 * preview into TheApp's memory cache, then asks the adapter to redraw that row.
 */
package com.melraro.android.handeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.client.PeerUnit;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class CamerasActivity extends CursorRecyclerActivity implements OnRefreshListener, View.OnClickListener{

    private static final String EXTRA_REQUESTED_CAMERA_PUID = "extra-request-camera-puid";
    /**
     * Boolean key in each camera's extra bundle; when true, onBindViewHolder keeps the guard icon
     * spinning.
     */
    public static final String KEY_TOGGLING_GUARDING = "key_toggling_guarding";
    private static final int REQUEST_PREVIEW_CAMERA = 0x1006;
    private PeerUnit mRequestedCamera;

    /**
     * Holds one task per camera whose initialisation has started, so onBindViewHolder starts it at
     * most once per camera while this activity lives. Entries are not removed in this class.
     */
    private Map<PeerUnit, AsyncTask> mCamera2Task = new HashMap<PeerUnit, AsyncTask>();

    private BroadcastReceiver mReceiver;

    /**
     * Holds per-camera, per-firmware-version flags; a stored false hides the update marker for
     * that version, and a missing key counts as true.
     */
    private SharedPreferences mUpdateEnablePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the RecyclerView skip re-measuring itself when row contents change.
        mRecycler.setHasFixedSize(true);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // refresh unless the connection is shutting down (state -1)
                if ("action_connection_rebuild".equals(action)
                        && intent.getIntExtra("extra_connection_state", 0) != -1){
                    requestRefresh();
                }
            }
        };
        IntentFilter inf = new IntentFilter("action_connection_rebuild");
        // Registered with the local manager, so it only hears this app's broadcasts; onDestroy
        // unregisters it through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, inf);

        mUpdateEnablePref = getSharedPreferences("update-info", Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so the manager no longer holds a receiver that references this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void requestRefresh() {
    }

    @Override
    public void onRefreshStarted(View view) {
    }

    @Override
    protected Object doLoadLocal() {
        // Reads every row of the camera table; an empty result is closed and turned into null so
        // doneLoadLocal can tell an empty table from cached data.
        Cursor c = TheApp.sDB.query("camera", null, null, null, null, null, null);
        if (!c.moveToFirst()){
            c.close();
            c = null;
        }
        return c;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        mCursor = (Cursor) value;
        // Null means no local rows, so the loading text stays until the remote load reports back.
        if (mCursor != null){
            mRecycler.getAdapter().notifyDataSetChanged();
            setEmptyText(null);
        }else{
            setEmptyText(getString(R.string.getting_camera));
        }
    }

    @Override
    protected Object doLoadRemote(Object[] params) {
        if (TheApp.sMc == null){
            //invalid state
        }
        return super.doLoadRemote(params);
    }

    @Override
    protected void doneLoadRemote(Object value) {
        // A non-null result replaces the cursor, closing the old one first; null keeps the current
        // cursor and only picks the empty text from the row count.
        if (value != null){
            if (mCursor != null)
                mCursor.close();
            mCursor = (Cursor) value;
            mRecycler.getAdapter().notifyDataSetChanged();
        }else{
            if (getItemCount() == 0){
                setEmptyText(getString(R.string.no_camera));
            }else{
                setEmptyText(null);
            }
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_camera_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    protected int getItemCount() {
        // The row count comes from TheApp's peer-unit list rather than from the cursor.
        return TheApp.peerUnitSize();
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        PeerUnit c = TheApp.peerUnitAt(position);
        Uri prevPath = TheApp.getPreviewPathLocal(getApplicationContext(), c.getPuid());
        // With a stored preview, the thumbnail becomes the icon background and a play overlay is
        // drawn on top, with the offline variant for an offline camera. The bitmap is decoded at
        // the thumbnail height and cached only on a memory-cache miss.
        if (prevPath != null){
            Bitmap cache = TheApp.getBitmapFromMemCache(c.getPuid());
            if (cache == null){
                cache = TheApp.getBitmapFromPath(getApplicationContext(), prevPath, getResources().getDimensionPixelSize(R.dimen.camera_item_image_thumb_height));
                TheApp.addBitmapToMemoryCache(c.getPuid(), cache);
            }
            // setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.mCameraIcon.setBackground(new BitmapDrawable(getResources(), cache));
            else
                holder.mCameraIcon.setBackgroundDrawable(new BitmapDrawable(getResources(), cache));

            if (!c.isOnline()){
                holder.mCameraIcon.setImageResource(R.drawable.live_video_play_over_video_offline);
            }else{
                holder.mCameraIcon.setImageResource(R.drawable.live_video_play_over_video);
            }

        }else{
            // Without a preview, a grey background shows an offline, online or no-permission icon;
            // the no-permission case switches the background to opaque white.
            holder.mCameraIcon.setBackgroundColor(Color.rgb(216, 215, 214));
            if (!c.isOnline()){
                holder.mCameraIcon.setImageResource(R.drawable.camera_item_camera_offline);
            }else{
                if (TheApp.hasPermision(c)){
                    holder.mCameraIcon.setImageResource(R.drawable.camera_item_camera_online);
                }else{
                    holder.mCameraIcon.setBackgroundColor(0xFFFFFFFF);
                    holder.mCameraIcon.setImageResource(R.drawable.ic_camera_item_no_permission);
                }
            }
        }

        if (c.isOnline()) {
            // Rows are rebound often, so the map check keeps a camera from being initialised again
            // on every scroll.
            if (!mCamera2Task.containsKey(c)){
                initCameraEx(c);
            }
        }

        // Each clickable view carries its camera so the shared onClick can tell which row was
        // tapped.
        holder.mCameraIcon.setTag(c);
        holder.mRemoteRecord.setTag(c);
        holder.mLocalFile.setTag(c);
        holder.mSettingButton.setTag(c);
        holder.mUpdateAvailable.setTag(c);

        // For puid A1 with NewVersion 2.0 the key is "A1-2.0"; the marker shows only if the camera
        // is online, reports valid new firmware, and that key is not stored as false.
        boolean showUpdateHint = c.isOnline() && c.getExtra().getBoolean("F_ST_NewFirmwareValid");
        if (showUpdateHint)
            showUpdateHint &= mUpdateEnablePref.getBoolean(String.format("%s-%s", c.getPuid(), c.getExtra().getString("NewVersion")), true);
        // INVISIBLE rather than GONE keeps the row layout stable.
        holder.mUpdateAvailable.setVisibility(showUpdateHint ? View.VISIBLE : View.INVISIBLE);

        holder.mName.setEnabled(c.isOnline());
        holder.mName.setText(c.getName());

        holder.mName.setTag(c);

        // clearAnimation is needed because a recycled holder may still carry the spin from the
        // camera it showed before.
        boolean t = c.getExtra().getBoolean(KEY_TOGGLING_GUARDING);
        if (t) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(Animation.RESTART);
            holder.mGuard.startAnimation(a);
        }else{
            holder.mGuard.clearAnimation();
        }

        boolean guardable = c.isOnline() && TheApp.isMyCamera(c.getPuid());

        holder.mGuard.setTag(c);

        // The icon reflects the camera's current guard setting from its extra bundle.
        holder.mGuard.setImageResource(
                c.getExtra().getBoolean("F_ST_EnableGuard") ? R.drawable.ic_alarm_using : R.drawable.ic_alarm_not_using);
        holder.mGuard.setVisibility(guardable ? View.VISIBLE : View.GONE);
        holder.mGuard.setOnClickListener(this);
        holder.mGuard.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v){

    }

    /**
     * Inner class so it can register the enclosing activity as the click listener for the icon,
     * history and local-record views. The guard button gets its listener during binding instead.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mCameraIcon;

        View mRemoteRecord;
        private final View mLocalFile;
        View mSettingButton;
        TextView mName;

        ViewGroup mSettingGroup;

        ImageButton mGuard;
        TextView mGuradStatus;

        View mUpdateAvailable;

        /**
         * Looks up every child view once, so binding does no view lookups.
         */
        public ViewHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.camera_item_camera_name);
            mGuard = (ImageButton) v.findViewById(R.id.camera_item_alarm_guard);
            mGuradStatus = (TextView) v.findViewById(R.id.alarm_guard_info);

            mCameraIcon = (ImageView)v.findViewById(R.id.camera_item_camera);
            mCameraIcon.setOnClickListener(CamerasActivity.this);
            mRemoteRecord = v.findViewById(R.id.camera_item_history_record);
            mRemoteRecord.setOnClickListener(CamerasActivity.this);
            mLocalFile = v.findViewById(R.id.camera_item_local_record);
            mLocalFile.setOnClickListener(CamerasActivity.this);
            mSettingButton = v.findViewById(R.id.camera_item_more);

            mSettingGroup = (ViewGroup) v.findViewById(R.id.rl_camera_item_more);
            mUpdateAvailable = v.findViewById(R.id.camera_item_update_available);
        }
    }

    /**
     * Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cameras, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts one background initialisation for an online camera and records it in mCamera2Task.
     * Runs on the thread pool so several cameras initialise in parallel instead of queueing on the
     * serial default executor.
     */
    private void initCameraEx(final PeerUnit c){
        // Null or offline cameras are skipped and not recorded, so a later bind can try again once
        // the camera is online.
        if (c == null || !c.isOnline()) return;
        AsyncTask<Void, Integer, Integer> f = new AsyncTask<Void, Integer, Integer>(){

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    TheApp.initPeerUnitEx(getApplicationContext(), c);

                    // Redraws the row as soon as initialisation finishes, before the slower
                    // preview download.
                    publishProgress(0);
                    //从服务器下载预览图
                    Uri path = TheApp.getPreviewPicture(getApplicationContext(), c.getPuid());

                    if (path != null){
                        // Removing first ensures the freshly downloaded bitmap replaces any older
                        // cached thumbnail.
                        TheApp.removeBitmapFromMemoryCache(c.getPuid());
                        TheApp.addBitmapToMemoryCache(c.getPuid(), TheApp.getBitmapFromPath(getApplicationContext(), path, getResources().getDimensionPixelOffset(R.dimen.camera_item_image_thumb_height)));
                        publishProgress(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (TheApp.NoPermissionException e) {
                    // Marks the camera as lacking permission and drops its cached bitmap and
                    // stored path, so the next bind takes the no-preview branch and shows the
                    // no-permission icon.
                    TheApp.setHasPermission(c, false);
                    TheApp.removeBitmapFromMemoryCache(c.getPuid());
                    TheApp.clearPreviewPathLocal(getApplicationContext(), c.getPuid());
                    publishProgress(1);
                }

                return 0;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread and looks the camera's index up afresh, since positions
                // may have shifted since the task started.
                int index = TheApp.indexOf(c);
                mRecycler.getAdapter().notifyItemChanged(index);
            }
        };
        f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Both the put and the containsKey check in onBindViewHolder run on the main thread, so a
        // camera cannot be started twice between them.
        mCamera2Task.put(c, f);
    }
}
