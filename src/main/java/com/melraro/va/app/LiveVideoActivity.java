package com.melraro.va.app;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melraro.android.channel.ui.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.media.widget.photoview.PhotoViewAttacher;
import com.melraro.va.StreamParam;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The live view of one camera, shown on layout live_video with its LiveVideoHelper: the video
 * starts once its surface is ready; the bar takes snapshots, records, switches sound and the
 * stream; the pager below holds press-to-talk and PTZ. Started with the unit as
 * "extra_input_video" (or a ResInfo as "extra-res-info"). Subclasses give the channel (mMC) and the
 * snapshot and record folders, and override the hooks below.
 */
public abstract class LiveVideoActivity extends AppCompatActivity {
    protected LiveVideoHelper mHelper;
    protected TSChannel mMC;
    protected PeerUnit mInputVideo;
    protected MCHelper.ResInfo mResInfo;
    protected VAHelper.VABundle mBundle, mAudioBundle, mCallBundle;
    protected String mSnapShotDirectoryPath, mRecordDirectoryPath;
    protected int presetVisibility = View.VISIBLE;

    /** Held here because TSTextureView keeps its listeners weakly. */
    private final TextureView.SurfaceTextureListener mSurfaceListener = new TSTextureView.SurfaceTextureListenerAdapter() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startVideoRightNow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputVideo = getIntent().getParcelableExtra("extra_input_video");
        // A unit given as extra_input_video takes precedence and names its "IV" resource;
        // otherwise extra-res-info is used, which may be missing and then null.
        mResInfo = mInputVideo != null ? new MCHelper.ResInfo(mInputVideo.getPuid(), "IV", mInputVideo.getResIdx())
                : getIntent().getParcelableExtra("extra-res-info");
        setContentView(R.layout.live_video);
        mHelper = new LiveVideoHelper(this);
        // The toolbar must be set as the action bar first, or getSupportActionBar returns null.
        setSupportActionBar(mHelper.mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (mInputVideo != null) {
            setTitle(mInputVideo.getName());
        }
        mHelper.initOnTouchEventListener();
        mHelper.initSoundPool();
        onInitBottomContainer();
        mHelper.changeWithConfig(getResources().getConfiguration());

        mHelper.mPlayAudio.setOnClickListener(this::onEnableOrDisablePlayAudio);
        mHelper.mTakePicture.setOnClickListener(v -> doTakeSnapshot());
        mHelper.mRecord.setOnClickListener(this::onRecordOrStop);
        mHelper.mStreamTypeTV.setOnClickListener(v -> mHelper.doSwitchVideoStream());
        findViewById(R.id.live_video_bar_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.live_video_bar_quit_fullscreen).setOnClickListener(
                v -> setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));

        TSTextureView render = (TSTextureView) mHelper.mRenderView;
        PhotoViewAttacher attacher = new PhotoViewAttacher(render);
        attacher.setOnPhotoTapListener(mHelper);
        render.setAttacher(attacher);
        // The video starts from this listener once the surface is ready; the listener is kept in a
        // field so it stays reachable.
        render.setSurfaceTextureListener(mSurfaceListener);
        // Snapshot, record and sound buttons start disabled until the video is up.
        onEnableIVRelatedViews(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen instead of opening a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The helper is prepared before changeWithConfig lays it out for the new configuration;
        // the subclass adjusts its own views last.
        mHelper.prepareForConfigChange();
        mHelper.changeWithConfig(newConfig);
        configurationChangedToView(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper gets touches first; only the ones it does not handle reach the activity.
        return mHelper.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Leaving the screen ends a talk that is still open. */
    @Override
    protected void onPause() {
        super.onPause();
        // A non-null mCallBundle means a talk is open; onStopCall then lets the subclass react.
        if (mCallBundle != null) {
            mHelper.doStopTalk();
            onStopCall();
        }
    }

    @Override
    protected void onDestroy() {
        // Talk and video are stopped here unconditionally, unlike in onPause; the sound pool is
        // released last.
        mHelper.doStopTalk();
        doStopVideo();
        mHelper.releaseSoundPool();
        super.onDestroy();
    }

    /** Starts the video when its surface is ready; otherwise the surface starts it. */
    public void startVideoRightNow() {
        // With no surface yet, mSurfaceListener starts the video later.
        if (mHelper.mRenderView.getSurface() != null) {
            mHelper.doStartVideo();
        }
    }

    public void doStopVideo() {
        mHelper.doStopVideo();
    }

    public void doTakeSnapshot() {
        mHelper.doSnapshot(null);
    }

    public void onRecordOrStop(View view) {
        mHelper.doStartOrStopRecord();
    }

    /** The bar's sound button: switches the sound of the camera on or off. */
    public void onEnableOrDisablePlayAudio(View view) {
        mHelper.enableAudio(mAudioBundle, !mHelper.isAudioEnabled());
        // Subclasses hear every switch through onAudioStatusChange.
        onAudioStatusChange();
    }

    /** Closes what depends on the video session: the recording, and the sound carried in it. */
    protected void doCloseIVRelatedStream() {
        if (mHelper.mRecordFilePath != null) {
            mHelper.doStopRecord();
        }
        // Uses the same lock as onBundleDestoryed, so the two checks of mAudioBundle never
        // interleave.
        synchronized (this) {
            // Sound carried in the video session ends with it; a separate sound session is kept.
            if (mAudioBundle == mBundle) {
                mAudioBundle = null;
            }
        }
    }

    protected void onEnableIVRelatedViews(boolean enable) {
        mHelper.mTakePicture.setEnabled(enable);
        mHelper.mRecord.setEnabled(enable);
        mHelper.mPlayAudio.setEnabled(enable);
    }

    /** Snapshots are named by their time, like recordings. */
    protected String getSnapshotFileName() {
        // A fixed locale keeps the file names the same whatever the device language.
        return new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA).format(new Date()) + ".jpg";
    }

    /** Returns true when the snapshot was handled here, which skips the helper's sound and thumbnail. */
    protected boolean onPictureTaken(String path) {
        // By default the helper plays its sound and shows the thumbnail.
        return false;
    }

    protected void onVideoDisplayed() {
        mHelper.helperGuestureHint();
    }

    protected boolean onRenderTerminated(boolean mediaCodecError, Bundle data) {
        return false;
    }

    protected boolean onVideoStreamChanged(int stream) {
        return false;
    }

    protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
        // A subclass that returns false from enableAudioTrack gets the composite sound switched
        // off as soon as it starts.
        if (!enableAudioTrack()) {
            VAHelper.enableAudio(bundle, 0);
        }
    }

    protected boolean enableAudioTrack() {
        return true;
    }

    protected boolean isAudioEnabled() {
        return mHelper.isAudioEnabled();
    }

    protected void onAudioStatusChange() {
    }

    protected int getDefaultStreamId(int streamCount) {
        // By default the first stream is used, whatever the count.
        return 0;
    }

    /** Whether a tap in full screen also slides the toolbar. */
    protected boolean doHandleOnLand() {
        return false;
    }

    protected void onPagerItemTalk() {
    }

    protected void onPagerItemPTZ() {
    }

    protected void onInitBottomContainer() {
        mHelper.initBottomPanelViewPager();
    }

    protected void configurationChangedToView(Configuration newConfig) {
    }

    protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam param) {
        // An override has to call VAHelper.setBundleParams too, or the keys of param are never
        // applied to the bundle.
        VAHelper.setBundleParams(bundle, param);
        return 0;
    }

    protected void onBundleDestoryed(VAHelper.VABundle bundle) {
        synchronized (this) {
            // Clears the sound bundle only when the destroyed bundle is that one.
            if (mAudioBundle == bundle) {
                mAudioBundle = null;
            }
        }
    }

    /** Whether to ask before streaming over mobile data; the video thread then waits on this activity. */
    protected boolean mobileNetworkWarning() {
        // By default there is no warning, so the video thread does not wait.
        return false;
    }

    /** Fills mMC off the UI thread; the subclass may have set it already. */
    protected void onBackgroundInitChannel() {
    }

    protected void onChannelInited(TSChannel channel) {
    }

    /** Returns true when the error is handled here and the video thread should stop. */
    public boolean handleErrorCode(int errorCode) {
        // By default no error is handled here.
        return false;
    }

    protected boolean debugMode() {
        return false;
    }

    protected boolean isCameraSupportEmptyPackage() {
        return false;
    }

    protected void onStopCall() {
    }
}
