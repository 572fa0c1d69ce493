/*
 * Plays back the recorded video files of one source for a chosen calendar day, drawing them on a
 * scrollable time line. onCreate builds the views, and initData does three things: it sets
 * mChooseDate to local midnight, wraps the app-wide TSChannel as a Channel, and starts
 * QueryVodFileTask. The query result fills mVodFileList and the time line, then posts
 * MEDIA_PLAYER_START, which the handler turns into a VodFileMediaPlayer for mCurrentPlayVodFile
 * attached to the VideoPlayer. Once playback reports it has started, UPDATE_VOD_FILE_PLAY_POSITION
 * repeats every 500 ms to move the pointer and time label. Dragging the time line, finishing a
 * file or picking a new date restarts that cycle through the same handler messages.
 */
package com.melraro.android.hbqt.handeye.cloud;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.media.Api;
import com.melraro.media.Channel;
import com.melraro.media.MediaPlayer;
import com.melraro.media.VodFileMediaPlayer;
import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.VodFileFilter;
import com.melraro.media.bean.VodFileInfo;
import com.melraro.media.ui.TimeLineViewGroup;
import com.melraro.media.ui.VideoPlayer;
import com.melraro.media.widget.TimeLineScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class CloudVideoActivity extends AppCompatActivity implements View.OnClickListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, TimeLineScrollView.TimeLineScrollChangeListener, TextureView.SurfaceTextureListener {
    /**
     * Intent extra keys; KEY_SOURCE carries the MCHelper.ResInfo parcelable read into mResInfo,
     * and KEY_SOURCE_NAME becomes the title.
     */
    public static final String TAG = "CloudVideoActivity";
    public static final String KEY_FIXED_ADDRESS = "key_fixed_address";
    public static final String KEY_NAT_IP = "key_nat_ip";
    public static final String KEY_NAT_PORT = "key_nat_port";
    public static final String KEY_SOURCE = "key_camera";
    public static final String KEY_SOURCE_NAME = "key_camera_name";
    /**
     * What codes for the handler below; DATE_DIALOG is instead the id passed to showDialog.
     */
    private static final int DATE_DIALOG = 0;
    private static final int UPDATE_VOD_FILE_PLAY_POSITION = 1;
    private static final int MEDIA_PLAYER_START = 2;
    private TextView mNextText;
    private TextView mSlowText;
    private TextView mChooseDateTextView;
    private TextView mPlayTimeTextView;
    private ViewGroup mChooseDateViewGroup;
    private ImageButton mPlayBtn;
    private ImageButton mPauseBtn;
    private ImageButton mSlowBtn;
    private ImageButton mFastBtn;
    private TimeLineViewGroup mTimeLine;
    protected MCHelper.ResInfo mResInfo;
    private Calendar mChooseDate;
    private VideoPlayer mVideoPlayer;
    private TSChannel mChannel;
    private Channel mChannelWrapper;
    private QueryVodFileTask mQueryTask;
    /**
     * Replaced wholesale by each query result, so keep no long-lived references to the old list.
     */
    private List<VodFileInfo> mVodFileList = new ArrayList<>();
    /**
     * The file being played; its mProgress (ms into the file) and mStartTime are read and written
     * by the handler, the query task and onTimeFinish.
     */
    private VodFileInfo mCurrentPlayVodFile = null;
    private MediaPlayer mMediaPlayer;
    /**
     * Always a power of two between 0.25 and 8, so the exact float comparisons with 1 in onClick
     * are reliable.
     */
    private float mSpeed = 1f;
    /**
     * Created without a Looper on the activity's construction thread, so every message, and thus
     * every player change below, runs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case UPDATE_VOD_FILE_PLAY_POSITION:
                    if( mMediaPlayer != null ) {
                        // Adding mStartTime turns the player's position into milliseconds from the
                        // file's start, assuming the player counts from where this file was
                        // opened.
                        int position = mMediaPlayer.getCurrentPosition() + mCurrentPlayVodFile.mStartTime;

                        Log.d(TAG, String.format("getCurrentPosition=%d vodFileBegin=%s dayBegin=%s",
                                position, getDisplayTime( mCurrentPlayVodFile.mBegin), getDisplayTime( mChooseDate.getTimeInMillis()/1000)
                        ));
                        // Seconds since the chosen midnight, since mBegin is epoch seconds and the
                        // calendar is in ms. Example: a file beginning 36000 s after midnight, at
                        // position 90000 ms, gives 36090, shown as 10:01:30.
                        int value = (int) (mCurrentPlayVodFile.mBegin*1000 + position - mChooseDate.getTimeInMillis())/1000;
                        Log.d(TAG, "seconds=" + value);
                        int h = value/3600;
                        int hl = value%3600;
                        int m = hl/60;
                        int s = value%60;

                        // Storing the position here lets a restart (surface recreated, for
                        // example) resume from this point via MEDIA_PLAYER_START.
                        mCurrentPlayVodFile.mProgress = position;
                        System.out.println("---------- progress="+ mCurrentPlayVodFile.mProgress);
                        mPlayTimeTextView.setText( String.format("%02d:%02d:%02d", h,m,s));
                        mTimeLine.setPointerPos(value);

                        // Reposts itself; the loop ends only when the player is null or a
                        // removeMessages call cancels it.
                        handler.sendEmptyMessageDelayed(UPDATE_VOD_FILE_PLAY_POSITION, 500);
                    }
                    break;
                case MEDIA_PLAYER_START:
                    // Both a surface becoming available and a finished query post this; if no file
                    // is chosen yet, the message does nothing and the query's later post starts
                    // playback.
                    if( mCurrentPlayVodFile != null) {
                        System.out.println("---------- 2progress="+ CloudVideoActivity.this.mCurrentPlayVodFile.mProgress);
                        // Snapshotting the resume offset into mStartTime keeps the position math
                        // above consistent for the new player.
                        mCurrentPlayVodFile.mStartTime = mCurrentPlayVodFile.mProgress;
                        if( mMediaPlayer != null){
                            mMediaPlayer.stop();
                        }
                        ResInfo resInfo = new ResInfo(mResInfo.getPuid(), mResInfo.getType(), mResInfo.getIdx() );
                        mMediaPlayer = new VodFileMediaPlayer(CloudVideoActivity.this, mChannelWrapper, resInfo,mCurrentPlayVodFile);
                        mMediaPlayer.registerInfoListener( CloudVideoActivity.this);
                        mMediaPlayer.registerCompletionListener( CloudVideoActivity.this);
                        mMediaPlayer.registerErrorListener( CloudVideoActivity.this);
                        mVideoPlayer.attachMediaPlayer(mMediaPlayer);
                        debugVodFiles();
                        // Drops any queued duplicate start so one surface event and one query
                        // result don't build two players in a row.
                        removeMessages(MEDIA_PLAYER_START);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //没连接上对讲服务器，不能使用录像回溯功能，返回
        if( TheApp.sMc == null){
            finish();
            return;
        }
        setContentView(R.layout.activity_cloud_video);
        initView();
        initData();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled( false);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Recreating the player on each new surface resumes from the last stored mProgress.
        handler.sendEmptyMessage(MEDIA_PLAYER_START);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false below tells TextureView not to release the SurfaceTexture itself.
        mVideoPlayer.unattachMediaPlayer();
        handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onInfo(com.melraro.media.MediaPlayer mp, int what, int extra) {
        // 3: 开始播放
        if (what == 3) {
            // Starts the 500 ms position loop and resets the speed display, since a new player
            // runs at normal speed.
            handler.sendEmptyMessage(UPDATE_VOD_FILE_PLAY_POSITION);
            mSpeed = 1f;
            mSlowText.setText("");
            mNextText.setText("");
            mPauseBtn.setVisibility( View.VISIBLE);
            mPlayBtn.setVisibility( View.INVISIBLE);
            // Rotation is allowed only once video is actually showing; onCreate locks portrait
            // until then.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        return false;
    }

    @Override
    public void onCompletion(com.melraro.media.MediaPlayer mp) {
        // Clearing the player makes the buttons and the position loop ignore it until the next
        // start.
        mMediaPlayer = null;
        handler.removeMessages( UPDATE_VOD_FILE_PLAY_POSITION);
        Toast.makeText(this, R.string.play_success, Toast.LENGTH_SHORT).show();

        int index = mVodFileList.indexOf(mCurrentPlayVodFile);
        if( index != -1 ){
            try{
                // Advances to the next file in query order; for the last file get throws and the
                // catch leaves playback stopped.
                mCurrentPlayVodFile = mVodFileList.get(index + 1);
                handler.sendEmptyMessage(MEDIA_PLAYER_START);
                Toast.makeText(this, R.string.play_next_record, Toast.LENGTH_SHORT).show();
            }catch ( Exception e){

            }
        }
    }

    @Override
    public boolean onError(com.melraro.media.MediaPlayer mp, int what, int extra) {
        mMediaPlayer = null;
        handler.removeMessages( UPDATE_VOD_FILE_PLAY_POSITION);
        // Only this code shows a message with the extra value; other errors just clear the player.
        if( what == -1004){
            Toast.makeText(this, "播放失败 Err=" + extra, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * 初始化为今天的日期，查询当天的所有录像文件
     */
    private void initData(){
        mChooseDate = Calendar.getInstance();
        int year = mChooseDate.get(Calendar.YEAR);
        int month = mChooseDate.get(Calendar.MONTH);
        int day = mChooseDate.get(Calendar.DAY_OF_MONTH);
        // Clearing and setting only year, month and day leaves the local midnight of today, the
        // origin for all "seconds of day" values.
        mChooseDate.clear();
        mChooseDate.set(year, month, day);

        mChooseDateTextView.setText(String.format("%02d-%02d-%02d",
                mChooseDate.get(Calendar.YEAR),
                mChooseDate.get(Calendar.MONTH) + 1,
                mChooseDate.get(Calendar.DAY_OF_MONTH))
        );

        mChannel = TheApp.sMc;

        // Adapts TSChannel's checked exceptions to fallback return values (0, null, false, -1, "")
        // so the media library sees plain results.
        mChannelWrapper = new Channel() {
            @Override
            public int getPriority() {
                try {
                    return mChannel.getPriority();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }

            @Override
            public String getEPID() {
                try {
                    return mChannel.getEPID();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public boolean isPlatform() {
                try {
                    return mChannel.isPlatform();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public int sendRequestNoResponse(int from, String type, String data) {
                try {
                    return mChannel.sendRequestNoResponse((byte) from, type,data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            public int requestWithResponse(int from, String type, String[] data) {
                try {
                    // data must hold at least one element; data[0] is logged before and after the
                    // call, labelled as request and response.
                    Timber.i("REQ<< " + data[0]);
                    int result = 0;
                    result = mChannel.requestWithResponse((byte) from, type, data);
                    Timber.i("RSP>> " + data[0]);
                    return result;

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return -1;
            }

            @Override
            public boolean shouldFixAddress() {
                try {
                    return mChannel.shouldFixAddr();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public String getOriginalIP() {
                try {
                    return mChannel.getLoginIP();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return "";
            }
        };
        mQueryTask = new QueryVodFileTask();
        // Runs on a new two-thread pool instead of AsyncTask's default serial executor.
        mQueryTask.executeOnExecutor( Executors.newFixedThreadPool(2));
    }

    /**
     * 根据秒数获取对应的时间(xx-xx-xx xx:xx:xx)
     * @param seconds
     * @return
     */
    private String getDisplayTime( long seconds ){
        // Converts epoch seconds to local time. Example: 0 in a UTC time zone gives 1970-01-01
        // 00:00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis( seconds*1000 );

        String display = String.format("%02d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH)+1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        return display;
    }

    /**
     * 调试录像文件。打印当前文件的录像开始时间和结束时间
     */
    private void debugVodFiles(){
        Log.d(TAG,"+--------------------------------------------------------------+");
        // Called right after each player is built, so mCurrentPlayVodFile is non-null here.
        Log.d(TAG, "\tPlay VodFile Name=" + mCurrentPlayVodFile.mName +
                " Begin=" + getDisplayTime( mCurrentPlayVodFile.mBegin) +
                " End=" + getDisplayTime( mCurrentPlayVodFile.mEnd));

        for( VodFileInfo fileInfo : mVodFileList ){
            Log.d(TAG, "\tName=" + fileInfo.mName +
                    " Begin=" + fileInfo.mBegin +
                    " End=" + fileInfo.mEnd);
        }
        Log.d(TAG,"+--------------------------------------------------------------+");

    }

    /**
     * 切换横竖屏时，隐藏或者显示ActionBar
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hiding the action bar in landscape gives the video the whole screen height.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            getSupportActionBar().hide();
        }else{
            getSupportActionBar().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView(){
        String name = getIntent().getStringExtra(KEY_SOURCE_NAME);
        if(!TextUtils.isEmpty(name)){
            setTitle( name);
        }

        // Read before any query runs, since both the query and the player copy its puid and index.
        mResInfo =  getIntent().getParcelableExtra(KEY_SOURCE);

        mPlayTimeTextView = findViewById(R.id.tv_play_time);
        mChooseDateTextView = findViewById(R.id.tv_date);
        mChooseDateViewGroup = findViewById(R.id.rl_choose_date);
        mChooseDateViewGroup.setOnClickListener(this);
        mVideoPlayer = findViewById(R.id.vp_video_player);
        // Surface callbacks drive creating and detaching the player.
        mVideoPlayer.setSurfaceTextureListener(this);
        mTimeLine = findViewById(R.id.tlvg_time_line);
        // Scroll callbacks land in onTimeBegin, onTimeChanged and onTimeFinish.
        mTimeLine.setOnScrollChangeListener(this);

        mPlayBtn = findViewById(R.id.ib_play_btn);
        mPauseBtn = findViewById(R.id.ib_pause_btn);
        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);

        mSlowBtn = findViewById(R.id.ib_slow_btn);
        mFastBtn = findViewById(R.id.ib_next_btn);
        mSlowBtn.setOnClickListener(this);
        mFastBtn.setOnClickListener(this);
        mSlowText = findViewById(R.id.tv_slow_text);
        mNextText = findViewById(R.id.tv_next_text);
    }

    /**
     * 取消查询任务并移除待处理的消息
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with true keeps onPostExecute from running, so no start message is posted
        // after destruction.
        if( mQueryTask != null) {
            mQueryTask.cancel( true);
        }
        mQueryTask = null;
        handler.removeMessages( MEDIA_PLAYER_START);
        handler.removeMessages( UPDATE_VOD_FILE_PLAY_POSITION);
        if( mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if( item.getItemId() == android.R.id.home){
            finish();
        }
        // Every item counts as handled, not only home.
        return true;
    }

    DatePickerDialog dialog = null;
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == DATE_DIALOG) {
            // The date listener is left empty; the date is applied in onClick below, only when the
            // positive button is pressed.
            dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                }
            }, mChooseDate.get(Calendar.YEAR), mChooseDate.get(Calendar.MONTH), mChooseDate.get(Calendar.DAY_OF_MONTH)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity field holds this same dialog, so passing it keeps the standard
                    // dismiss handling.
                    super.onClick(CloudVideoActivity.this.dialog, which);
                    if (which == DatePickerDialog.BUTTON_POSITIVE) {
                        DatePicker datePicker = CloudVideoActivity.this.dialog.getDatePicker();
                        if( mQueryTask != null){
                            // Cancelling stops an older query from overwriting the list for the
                            // new date.
                            mQueryTask.cancel(true);
                        }
                        // Clearing first drops the time of day so the new date is again a local
                        // midnight.
                        mChooseDate.clear();
                        mChooseDate.set(Calendar.YEAR, datePicker.getYear());
                        mChooseDate.set(Calendar.MONTH, datePicker.getMonth());
                        mChooseDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                        mChooseDateTextView.setText(String.format("%02d-%02d-%02d",
                                mChooseDate.get(Calendar.YEAR),
                                mChooseDate.get(Calendar.MONTH) + 1,
                                mChooseDate.get(Calendar.DAY_OF_MONTH))
                        );

                        // Stopping the old player here resets the controls to the paused state
                        // until the new query starts playback.
                        if( mMediaPlayer != null){
                            mMediaPlayer.stop();
                            mMediaPlayer = null;
                            mPlayBtn.setVisibility( View.VISIBLE);
                            mPauseBtn.setVisibility( View.INVISIBLE);
                            mNextText.setText("");
                            mSlowText.setText("");
                        }

                        mQueryTask = new QueryVodFileTask();
                        mQueryTask.executeOnExecutor( Executors.newFixedThreadPool(2));
                    }
                }
            };
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.rl_choose_date) {
            showDialog(DATE_DIALOG);
        }else if( id == R.id.ib_play_btn){
            // Resuming always resets to normal speed and restarts the position loop that pause
            // removed.
            if( mMediaPlayer != null){
                mSpeed = 1f;
                mMediaPlayer.setSpeed( mSpeed);
                mMediaPlayer.play();
                mNextText.setText("");
                mSlowText.setText("");
                mPauseBtn.setVisibility( View.VISIBLE);
                mPlayBtn.setVisibility( View.INVISIBLE);
                handler.sendEmptyMessage(UPDATE_VOD_FILE_PLAY_POSITION);
            }
        }else if( id == R.id.ib_pause_btn){
            if( mMediaPlayer != null){
                mMediaPlayer.pause();
                mPauseBtn.setVisibility( View.INVISIBLE);
                mPlayBtn.setVisibility( View.VISIBLE);
                handler.removeMessages( UPDATE_VOD_FILE_PLAY_POSITION);
            }
        }else if(id == R.id.ib_slow_btn ){
            if( mMediaPlayer != null ) {
                // Halves down to a floor of 0.25: 1 becomes 0.5, then 0.25, then stays at 0.25.
                mSpeed = Math.max( mSpeed/2f, 0.25f);
                Log.d(TAG, "speed " + mSpeed);
                mMediaPlayer.setSpeed(mSpeed);

                mNextText.setText(String.valueOf( mSpeed));
                // Labels show the speed on the fast side above 1, on the slow side below 1, and
                // nothing at exactly 1.
                if(mSpeed > 1 ){
                    mNextText.setText(String.valueOf( mSpeed));
                    mSlowText.setText("");
                }else if( mSpeed == 1 ){
                    mNextText.setText("");
                    mSlowText.setText("");
                }else{
                    mNextText.setText("");
                    mSlowText.setText(String.valueOf( mSpeed));
                }
            }
        }else if(id == R.id.ib_next_btn){
            if( mMediaPlayer != null ) {
                // Doubles up to a cap of 8: 1, 2, 4, 8. From 0.25 two presses return to 1, which
                // clears both labels.
                mSpeed = Math.min(8f, mSpeed * 2f );
                mMediaPlayer.setSpeed(mSpeed);

                if(mSpeed > 1 ){
                    mNextText.setText(String.valueOf( mSpeed));
                    mSlowText.setText("");
                }else if( mSpeed == 1 ){
                    mNextText.setText("");
                    mSlowText.setText("");
                }else{
                    mNextText.setText("");
                    mSlowText.setText(String.valueOf( mSpeed));
                }
            }
        }
    }

    @Override
    public void onTimeBegin() {
        // Stops the position loop so it doesn't move the pointer while the user drags it.
        handler.removeMessages( UPDATE_VOD_FILE_PLAY_POSITION);
    }

    @Override
    public void onTimeChanged(int second) {
        // Seconds of day to hh:mm:ss. Example: 3725 gives 01:02:05; s uses value%60, which equals
        // hl%60.
        int h = second/3600;
        int hl = second%3600;
        int m = hl/60;
        int s = second%60;

        mPlayTimeTextView.setText( String.format("%02d:%02d:%02d", h, m, s));
    }

    @Override
    public void onTimeFinish(int second) {
        // second counts from the chosen midnight, so open + second is the dropped epoch time.
        long open = mChooseDate.getTimeInMillis()/1000;
        int findIndex = 0;
        for( VodFileInfo fileInfo : mVodFileList ){
            // Takes the first file whose range includes the dropped time; both ends are inclusive.
            if( fileInfo.mBegin <= open + second && fileInfo.mEnd >= open + second){
                // A found flag, not a list index.
                findIndex = 1;
                if( mMediaPlayer != null ){
                    mMediaPlayer.stop();
                    mMediaPlayer = null;
                }

                mCurrentPlayVodFile = fileInfo;
                // Milliseconds into the file. Example: a file from 10:00 and a drop at 10:30 give
                // 1800 s, so 1800000.
                mCurrentPlayVodFile.mProgress = (int) (open + second - fileInfo.mBegin)*1000;
                handler.sendEmptyMessage(MEDIA_PLAYER_START);
                break;
            }
        }
        // Dropped on a gap: playback stays where it was, and the loop restarts only if the player
        // is still playing.
        if( findIndex == 0 ){
            if( mMediaPlayer != null && mMediaPlayer.isPlaying() ){
                handler.sendEmptyMessage(UPDATE_VOD_FILE_PLAY_POSITION);
            }
        }
    }

    private class QueryVodFileTask extends AsyncTask<Void, Void, List<VodFileInfo >>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background query, so the old spans, pointer and
            // list are gone before new ones arrive.
            handler.removeMessages( UPDATE_VOD_FILE_PLAY_POSITION);
            mTimeLine.clearAllTimeSpan();
            mTimeLine.setPointerPos(0);
            mVodFileList.clear();
        }

        @Override
        protected List<VodFileInfo> doInBackground(Void... voids) {
            long open = mChooseDate.getTimeInMillis()/1000;

            Calendar close = Calendar.getInstance();
            close.clear();
            // Adding one day through the lenient Calendar rolls over month and year ends; January
            // 31 gives February 1 at midnight.
            close.set( mChooseDate.get(Calendar.YEAR), mChooseDate.get(Calendar.MONTH), mChooseDate.get(Calendar.DAY_OF_MONTH) + 1);

            // Limits the query to files in the window from open to close.
            VodFileFilter filter = new VodFileFilter(0, Integer.MAX_VALUE, open, close.getTimeInMillis()/1000, 0);
            // A new list is filled on the worker thread and handed to the UI thread, which
            // replaces the shared list with it.
            List<VodFileInfo> result = new ArrayList<>();
            ResInfo resInfo = new ResInfo(mResInfo.getPuid(), "SG", mResInfo.getIdx());
            Api.queryVodFiles(mChannelWrapper, resInfo, filter, result, 0);
            return result;
        }

        @Override
        protected void onPostExecute(List<VodFileInfo> vodFileInfos) {
            super.onPostExecute(vodFileInfos);
            // Only runs for a task that wasn't cancelled, so the list always matches the current
            // mChooseDate.
            mVodFileList = vodFileInfos;
            long open = mChooseDate.getTimeInMillis()/1000;

            for( VodFileInfo fileInfo : vodFileInfos ){
                // Spans are drawn in seconds from midnight; a file that began the previous evening
                // gets a negative start.
                mTimeLine.addTimeSpan((int)(fileInfo.mBegin - open), (int)(fileInfo.mEnd - open));
            }
            if( vodFileInfos.size() == 0 ){
                Toast.makeText(CloudVideoActivity.this, R.string.no_record_file, Toast.LENGTH_SHORT).show();
            }else{
                mCurrentPlayVodFile = vodFileInfos.get(0);
                mCurrentPlayVodFile.mStartTime = 0;
                // A file that began before midnight starts playing at midnight. Example: a start
                // at 23:50 the day before gives 600 s, so 600000 ms.
                if( open >= mCurrentPlayVodFile.mBegin) {
                    mCurrentPlayVodFile.mProgress = (int) (open - mCurrentPlayVodFile.mBegin)*1000;
                }
                handler.sendEmptyMessage(MEDIA_PLAYER_START);
            }
        }
    }
}
