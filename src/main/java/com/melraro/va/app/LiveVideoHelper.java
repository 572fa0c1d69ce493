/*
 * Runs the live video screen for LiveVideoActivity. It binds the activity's views and starts a
 * background PlayVideoAsyncTask, which creates a VAHelper bundle for the chosen stream and steps
 * it until mVideoThread is cleared; press-to-talk runs on a separate talk thread. Results from
 * those bundles arrive through ResultReceivers and drive progress views, snapshot thumbnails,
 * audio buttons and error dialogs. The activity's mBundle, mAudioBundle and mCallBundle are read
 * and replaced under synchronized(mLiveVideo). Stream choice and supported-stream counts are
 * cached per puid and index in the activity's private preferences.
 */
package com.melraro.va.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.melraro.android.channel.ui.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.log.Log;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.fragment.PTZCtrlPaneFragment;
import com.melraro.media.widget.AngleView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.melraro.media.widget.photoview.PhotoViewAttacher;

/**
 * Listens for photo taps so a tap on the render view toggles the overlays the same way a single
 * tap from mGD does. Build an instance only after the activity has its content view, because the
 * constructor looks up every view it keeps by id and fails on a missing one.
 */
public class LiveVideoHelper implements PhotoViewAttacher.OnPhotoTapListener {
    /**
     * Prefix of the key that stores the stream index chosen for one resource. The full key is
     * prefix, puid and idx joined by "%s-%s-%s", so puid abc with idx 0 gives
     * STREA_ID_PREFIX_-abc-0 in the activity's private preferences.
     */
    static final String STREAM_ID_PREFIX = "STREA_ID_PREFIX_";
    /**
     * Prefix of the key that caches how many streams a resource supports. The key layout matches
     * STREAM_ID_PREFIX; a stored 0 or a missing key means no count has been fetched yet, and
     * helperGetSupportedStreamNumber then queries the channel.
     */
    private static final String STREAM_NUM_PREFIX = "STREA_NUMB_PREFIX_";
    /**
     * Default-preferences key read by PlayVideoAsyncTask.init; the stored int, 100 when missing,
     * is multiplied by 1000 and passed as the video-delay parameter, so the default gives 100000.
     */
    public static final String KEY_LIVE_VIDEO_DELAY = "fix_delay";
    private static final String TAG = LiveVideoHelper.class.getSimpleName();
    /**
     * Request code for the write-storage prompt raised by doStartRecord and doSnapshot;
     * onRequestPermissionsResult reacts only to this code, not to the record-audio request that
     * uses code 1.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    /**
     * Taken from the application context in the constructor; initPressTalk reads its scaled paging
     * touch slop to tell a horizontal swipe from a press.
     */
    protected final ViewConfiguration mViewConfiguration;
    private final LiveVideoActivity mLiveVideo;
    public final TSRenderView mRenderView;
    public final Toolbar mToolbar;
    public final View mLiveVideoBar;
    public final TextView mStreamTypeTV;
    public final ImageButton mPlayAudio;
    public final ImageButton mTakePicture;
    public final ImageButton mRecord;
    public final ImageView mTakePictureThumb;
    public final ImageView mRenderCover;
    /**
     * Shows elapsed recording time as HH:mm:ss; mRecordRunnable both reads and rewrites this text,
     * so its content doubles as the timer state.
     */
    private final TextView mRecordSesond;
    /**
     * Top margin for the render container in portrait. It is 0 when the device has no permanent
     * menu key, because window insets then position the container and the toolbar overlays the
     * video; otherwise it is the toolbar height. handleTap also reads it to decide whether a
     * portrait tap may toggle the toolbar.
     */
    public final int mRenderContainerMargin;
    public final ViewGroup mRenderContainer;
    final AngleView mAngleView;
    public final ViewGroup mBottomOperationContainer;
    /**
     * Switches the talk panel from the spinner to the speaking text, then sets talk output on the
     * call bundle (mode 1) and silences the audio bundle (mode 0). It runs on sHandler and is
     * posted when a talk is confirmed while a talk button is still held, or when a press finds a
     * call bundle already present.
     */
    private final Runnable mResumeCallTask = new Runnable() {
        @Override
        public void run() {
            com.melraro.log.Log.i(TAG, String.format("mResumeCallTask entry"));
            if (mPressTalkPanel != null) {
                View pt = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                pt.clearAnimation();
                pt.setVisibility(View.GONE);
                TextView tv = mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                tv.setVisibility(View.VISIBLE);
                tv.setText(R.string.speaking);
            }
            // The talk thread replaces mCallBundle under this same lock, so the null check and
            // enableCall see one bundle instead of one being swapped out between them.
            synchronized (mLiveVideo) {
                if (mLiveVideo.mCallBundle != null) {
                    enableCall(mLiveVideo.mCallBundle, true);
                }
                if (mLiveVideo.mAudioBundle != null) {
                    enableCall(mLiveVideo.mAudioBundle, false);
                }
            }

        }
    };
    /**
     * One-shot listener that prepareForConfigChange attaches; it removes itself after the first
     * layout pass.
     */
    private final View.OnLayoutChangeListener mVideoBarOnLayoutChangedListener;
    private final View.OnClickListener mOnStreamTypeChangedListener;
    /**
     * True only after mCallResultReceiver receives code 0. The talk thread sets it back to false
     * whenever it creates, restarts or stops the call bundle.
     */
    public boolean mCallBundleEstablished;
    MCHelper.ResInfo mResInfo;
    private RendThread mTalkThread;
    private PopupWindow mStreamTypePopUpWnd;
    /**
     * Starts at 3 and is replaced by the play thread with the count from
     * helperGetSupportedStreamNumber. Below 2 the quality label is hidden, and it sets how many
     * entries the stream popup offers.
     */
    public int mSupportedStreamNumber = 3;
    /**
     * A non-null value means playback is wanted. The play loop runs while this is set,
     * doStartVideo does nothing while it is set, and the end-of-play toast appears only if it is
     * still set when the thread finishes.
     */
    PlayVideoAsyncTask mVideoThread;
    public ImageButton mPressTalk;
    public ImageButton mOtherPressTalk;
    public View mPressTalkPanel;
    PTZCtrlPaneFragment mPTZCtrlPanelFragment;
    /**
     * Receives talk-thread results on the main looper. Every result first hides the spinner and
     * shows the status text. Code 1 shows the recorder initialisation error; code 0 marks the talk
     * as established and starts talk output only if a talk button is still pressed, so output is
     * not switched on before the call is ready.
     */
    private ResultReceiver mCallResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            TextView textView = null;
            if (mPressTalkPanel != null) {
                View pt = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                pt.clearAnimation();
                pt.setVisibility(View.GONE);
                textView = mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                textView.setVisibility(View.VISIBLE);
            }
            if (resultCode == 1) {
                Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.init_recorder_err_desc), Toast.LENGTH_LONG).show();
                if (textView != null) {
                    textView.setText(mLiveVideo.getString(R.string.init_recorder_err_desc));
                }
            } else if (resultCode == 1) {
                Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.unkown_decoder), Toast.LENGTH_LONG).show();
                if (textView != null) {
                    textView.setText(mLiveVideo.getString(R.string.unkown_decoder));
                }
            } else if (resultCode == 0) {
                com.melraro.log.Log.i(TAG, String.format("talk established."));
                mCallBundleEstablished = true;
                // Removing first keeps at most one mResumeCallTask queued when the conditional
                // post below also fires.
                sHandler.removeCallbacks(mResumeCallTask);


                // isPressed works here because the talk button's touch listener returns false,
                // which leaves the button's own pressed-state handling in place.
                if ((mPressTalk != null && mPressTalk.isPressed()) || (mOtherPressTalk != null && mOtherPressTalk.isPressed())) {
                    sHandler.post(mResumeCallTask);
                }
            }
        }
    };
    /**
     * Set in the constructor to an AudioResultReceiver that ignores results once mVideoThread is
     * null.
     */
    private ResultReceiver mAudioResultReceiver;
    /**
     * Passed to the play thread's bundle as its result receiver; it handles the audio codes
     * through its superclass and then the video codes 5, 9, 10 and 11.
     */
    private ResultReceiver mVideoResultReceiver;
    private AlertDialog mPlayErrorAlertDialog;
    /**
     * Snapshot path held while the write-permission prompt is open; onRequestPermissionsResult
     * takes it, clears it and posts the snapshot. mRecordPathTemp plays the same role for
     * recording, and a pending snapshot is handled before a pending recording.
     */
    private String mPicturePathTemp;
    private String mRecordPathTemp;
    private SoundPool mSoundPool;
    private int mTalkPictureSound;
    private int mActionStartSound;
    private int mActionStopSound;
    /**
     * Raw music-stream volume index read once in initSoundPool and passed unchanged as the left
     * and right volume of each SoundPool.play call.
     */
    private float mAudioVolumn;
    private float mMaxVolume;
    private AudioManager mAudioManager;
    /**
     * Optional landscape copies of the audio and record buttons; setAudioImageState and
     * setRecordImageState mirror every state change onto them when they are set.
     */
    public ImageButton mPlayAudioLand;
    public ImageButton mRecordLand;
    protected String mRecordFilePath;
    ViewPager mBottomPaneViewPager;
    private PopupWindow mVideoPinchPopup;
    /**
     * Ticks once a second on sHandler. It parses the label as HH:mm:ss, adds one second, writes it
     * back and reposts itself. For example, "00:00:09" becomes "00:00:10"; second 10 is even, so
     * state is 1 and the plain drawable shows, while odd seconds show the highlight, making the
     * marker blink. Only removeCallbacks stops it.
     */
    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            String origin = mRecordSesond.getText().toString().trim();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            int state = 0;
            try {
                Date date = simpleDateFormat.parse(origin);
                calendar.setTime(date);
                calendar.add(Calendar.SECOND, 1);
                state = calendar.get(Calendar.SECOND) % 2 == 0 ? 1 : 0;
            } catch (ParseException e) {
                e.printStackTrace();
                // An empty or unparsable label, as left by doStopRecord, resets the calendar to
                // midnight, so the label restarts at "00:00:00" and state stays 0.
                calendar.set(0, 0, 0, 0, 0, 0);
            }
            Date date = calendar.getTime();
            String newText = simpleDateFormat.format(date);
            mRecordSesond.setText(newText);
            sHandler.postDelayed(this, 1000);
            mRecordSesond.setCompoundDrawablesWithIntrinsicBounds((state == 1) ? R.drawable.recording_text_left_shape : R.drawable.recording_text_left_shape_highlight, 0, 0, 0);
        }
    };
    /**
     * Shrinks the snapshot thumbnail to zero scale and hides it when the animation ends. It is
     * posted 4 s after the thumbnail finishes growing in.
     */
    private final Runnable mAnimationHiddenTakepictureThumbTask = new Runnable() {
        @Override
        public void run() {
            ViewCompat.animate(mTakePictureThumb).scaleX(0.0f).scaleY(0.0f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    view.setVisibility(View.GONE);
                }
            });
        }
    };
    /**
     * Holds the latest thumbnail decode, which is cancelled when a newer snapshot arrives.
     */
    private AsyncTask mLoadingPictureThumbTask = null;
    /**
     * Created by initOnTouchEventListener. onTouchEvent and the bottom pager's touch listener both
     * call it, so it must be created before either receives a touch.
     */
    public GestureDetector mGD = null;
    /**
     * Static handler bound to the looper of the thread that loads this class. The recording timer,
     * the talk tasks and every AudioResultReceiver run on it.
     */
    private static final Handler sHandler = new Handler();
    /**
     * Default-preferences flag. When true or missing, helperGuestureHint shows the pinch hint; the
     * hint's button sets it to false so the hint does not appear again.
     */
    public static final String KEY_SHOUND_TIP_GESTURE_HINT = "key-shound-tip-gesture-hint";

    /**
     * Sets mResInfo from the activity's input video when there is one, otherwise from the
     * extra-res-info intent extra; later code reads its puid and index without a null check. It
     * then builds the receivers and listeners and looks up the views.
     */
    public LiveVideoHelper(LiveVideoActivity liveVideo) {
        this.mLiveVideo = liveVideo;
        mViewConfiguration = ViewConfiguration.get(mLiveVideo.getApplicationContext());
        if (liveVideo.mInputVideo != null) {
            this.mResInfo = new MCHelper.ResInfo(liveVideo.mInputVideo.getPuid(), "IV", liveVideo.mInputVideo.getResIdx());
        } else {
            this.mResInfo = liveVideo.getIntent().getParcelableExtra("extra-res-info");
        }
        this.mVideoResultReceiver = new AudioResultReceiver() {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Results that arrive after doStopVideo or cancel has cleared mVideoThread belong
                // to a stopped playback and are dropped here, after the audio handling in the
                // superclass has already run.
                if (LiveVideoHelper.this.mVideoThread == null) {
                    return;
                }
                if (resultCode == 5) {
                    //Alert the user that a picture has been taken
                    final String path = resultData.getString("extra-picture-path");
                    // The activity may take over a finished snapshot; if it returns true, the
                    // shutter sound, flash and thumbnail are skipped.
                    if (mLiveVideo.onPictureTaken(path)) {
                        return;
                    }
                    // Needs a live SoundPool from initSoundPool; the shutter id was loaded from
                    // the system camera sound.
                    mSoundPool.play(mTalkPictureSound, mAudioVolumn, mAudioVolumn, 1, 0, 1);

                    //Animation
                    mRenderCover.setImageDrawable(new ColorDrawable(mLiveVideo.getResources().getColor(android.R.color.white)));
                    // The cover shows a white flash at full alpha that fades to 0.3 and is then
                    // hidden. Cancelling the running animation first lets a quick second snapshot
                    // restart the fade.
                    mRenderCover.setVisibility(View.VISIBLE);
                    mRenderCover.setAlpha(1);
                    ViewCompat.animate(mRenderCover).cancel();
                    ViewCompat.animate(mRenderCover).alpha(0.3f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            super.onAnimationEnd(view);
                            mRenderCover.setVisibility(View.GONE);
                        }
                    });

                    if (mLoadingPictureThumbTask != null) {
                        mLoadingPictureThumbTask.cancel(true);
                    }

                    // Decodes the saved picture on the thread pool so the main thread does not
                    // read the file; only a weak reference to the thumbnail view is kept, so the
                    // task does not hold the view alive.
                    mLoadingPictureThumbTask = new AsyncTask<Void, Void, Bitmap>() {
                        final String mPath=path;
                        final WeakReference<ImageView> mImageViewRef = new WeakReference<ImageView>(mTakePictureThumb);

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            Resources resources = mLiveVideo.getResources();
                            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                            // The requested width and height only steer the power-of-two
                            // inSampleSize picked in calculateInSampleSize; the result is not
                            // scaled to these sizes exactly.
                            int reqWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLiveVideo.getResources().getDimension(R.dimen.live_video_snap_thumb_width), displayMetrics);
                            int reqHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLiveVideo.getResources().getDimension(R.dimen.live_video_snap_thumb_height), displayMetrics);
                            return decodeSampledBitmapFromResource(mPath, reqWidth, reqHeight);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);

                            if (isCancelled()) {
                                bitmap.recycle();
                                return;
                            }

                            // The view may already be gone, for example after the activity has
                            // been destroyed; in that case the decoded bitmap is simply not shown.
                            ImageView targetImageView = mImageViewRef.get();
                            if (targetImageView == null) {
                                return;
                            }


                            targetImageView.setImageBitmap(bitmap);
                            targetImageView.setVisibility(View.VISIBLE);

                            // Removes the pending hide task and any running animation before
                            // growing back to full scale. A second snapshot within 4 s therefore
                            // restarts the timer instead of letting the older hide task shrink the
                            // new thumbnail.
                            targetImageView.removeCallbacks(mAnimationHiddenTakepictureThumbTask);
                            targetImageView.clearAnimation();
                            ViewCompat.animate(targetImageView).scaleX(1.0f).scaleY(1.0f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    super.onAnimationEnd(view);
                                    view.postOnAnimationDelayed(mAnimationHiddenTakepictureThumbTask, 4000);
                                }
                            });
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (resultCode == 9) {
                    // The progress view is looked up by the platform id first and then by the
                    // app's own id; the same lookup is repeated wherever progress is shown or
                    // hidden.
                    View progress = mLiveVideo.findViewById(android.R.id.progress);
                    if (progress == null) {
                        progress = mLiveVideo.findViewById(R.id.progress);
                    }
                    progress.setVisibility(View.GONE);
                    // Code 9 ends the loading state: the progress view is hidden, the
                    // resource-related views are enabled and the activity is told that video is on
                    // screen.
                    mLiveVideo.onEnableIVRelatedViews(true);
                    mLiveVideo.onVideoDisplayed();
                } else if (resultCode == 10) {
                    // Codes 10 and 11 differ only in the flag passed to onRenderTerminated. When
                    // the activity does not handle the event, an error dialog appears, and
                    // doStopVideo runs in either case.
                    if (mLiveVideo.onRenderTerminated(true, resultData)) {
                        return;
                    }
                    // The dialog is reused; if it is already showing, its message is left as is,
                    // but playback still stops. With a crash message the text reads "<play
                    // error>\n<crash message>".
                    if (!mPlayErrorAlertDialog.isShowing()) {
                        String crashMsg = resultData == null ? null : resultData.getString("extra-crash-msg");
                        String message;
                        if (crashMsg == null) {
                            message = String.format("%s", mLiveVideo.getString(R.string.error_occurs_during_play));
                        } else {
                            message = String.format("%s\n%s", mLiveVideo.getString(R.string.error_occurs_during_play), crashMsg);
                        }
                        mPlayErrorAlertDialog.setMessage(message);
                        mPlayErrorAlertDialog.show();
                    }
                    doStopVideo();
                } else if (resultCode == 11) {
                    if (mLiveVideo.onRenderTerminated(false, resultData)) {
                        return;
                    }
                    if (!mPlayErrorAlertDialog.isShowing()) {
                        String crashMsg = resultData == null ? null : resultData.getString("extra-crash-msg");
                        String message;
                        if (crashMsg == null) {
                            message = String.format("%s", mLiveVideo.getString(R.string.error_occurs_during_play));
                        } else {
                            message = String.format("%s\n%s", mLiveVideo.getString(R.string.error_occurs_during_play), crashMsg);
                        }
                        mPlayErrorAlertDialog.setMessage(message);
                        mPlayErrorAlertDialog.show();
                    }
                    doStopVideo();
                }
            }
        };
        // Built once and reused by codes 10 and 11, which only change its message before showing
        // it.
        mPlayErrorAlertDialog = new AlertDialog.Builder(mLiveVideo)
                .setTitle(R.string.app_name).setMessage(R.string.error_occurs_during_play).setPositiveButton(R.string.ok,null).create();

        mRenderContainer = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_render_container);
        mAngleView = (AngleView) mRenderContainer.findViewById(R.id.render_angle_view);
        mBottomOperationContainer = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_bottom_panel_container);
        mRenderView = (TSRenderView) mRenderContainer.findViewById(R.id.live_video_render);
        mToolbar = (Toolbar) mLiveVideo.findViewById(R.id.live_video_toolbar);
        mLiveVideoBar = mLiveVideo.findViewById(R.id.live_video_bar);
        mStreamTypeTV = (TextView) mLiveVideoBar.findViewById(R.id.live_video_bar_current_stream_type);
        mPlayAudio = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_enable_audio);
        // The audio button is hidden only when the intent says audio is unavailable; a missing
        // extra counts as available.
        final boolean audioAvailable = mLiveVideo.getIntent().getBooleanExtra("extra_audio_available",true);
        mPlayAudio.setVisibility(audioAvailable?View.VISIBLE:View.GONE);
        mTakePicture = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_take_picture);
        mRecord = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_record);
        mRenderCover = (ImageView) mLiveVideo.findViewById(R.id.live_video_render_cover);
        mTakePictureThumb = (ImageView) mLiveVideo.findViewById(R.id.live_video_snap_thumb);
        mRecordSesond = (TextView) mRenderContainer.findViewById(R.id.text_record_duration);

        // View.animate() returns the same animator object on each call, so this interpolator also
        // applies to the later slides in handleTap, handleToolbar and the layout-change listener.
        ViewCompat.animate(mLiveVideoBar).setInterpolator(new AccelerateDecelerateInterpolator());
        ViewCompat.animate(mBottomOperationContainer).setInterpolator(new AccelerateDecelerateInterpolator());
        ViewCompat.animate(mToolbar).setInterpolator(new AccelerateDecelerateInterpolator());

        ViewConfiguration viewConfiguration = ViewConfiguration.get(mLiveVideo);
        // Without a permanent menu key, insets place the bars: the right inset becomes the
        // quit-fullscreen button's right margin, and the top inset becomes the render container's
        // top margin outside fullscreen. For example, a 72 px status bar gives a 72 px top margin
        // in portrait. Both listeners return the insets unconsumed.
        if (!ViewConfigurationCompat.hasPermanentMenuKey(viewConfiguration)) {
            final View fv = mLiveVideo.findViewById(R.id.live_video_root);
            ViewCompat.setOnApplyWindowInsetsListener(mLiveVideoBar, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLiveVideoBar.findViewById(R.id.live_video_bar_quit_fullscreen).getLayoutParams();
                    lp.rightMargin = windowInsetsCompat.getSystemWindowInsetRight();
                    return windowInsetsCompat;
                }
            });
            ViewCompat.setOnApplyWindowInsetsListener(fv, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRenderContainer.getLayoutParams();
                    layoutParams.topMargin = isFullscreen() ? 0 : windowInsetsCompat.getSystemWindowInsetTop();
                    return windowInsetsCompat;
                }
            });

            // The toolbar then floats over the video with an overlay background instead of pushing
            // the container down.
            mRenderContainerMargin = 0;
            mToolbar.setBackgroundResource(R.color.live_video_toolbar_overlay_background);
        } else {
            // With a permanent menu key, the container sits below the toolbar, offset by the
            // toolbar's height.
            mRenderContainerMargin = mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_toolbar_height);
            mToolbar.setBackgroundResource(R.color.live_video_toolbar_background);
        }

        // After the relayout that follows an orientation change, places the video bar one
        // parent-height minus bar-height away and animates it back to 0. For example, with a 1080
        // px parent and a 120 px bar it starts 960 px below in landscape or 960 px above in
        // portrait. It then removes itself.
        mVideoBarOnLayoutChangedListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewCompat.animate(mLiveVideoBar).cancel();
                ViewGroup parent = (ViewGroup) mLiveVideoBar.getParent();
                boolean landScape = mLiveVideo.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (landScape) {
                    ViewCompat.setTranslationY(mLiveVideoBar, parent.getHeight() - mLiveVideoBar.getHeight());
                    ViewCompat.animate(mLiveVideoBar).translationY(0);
                } else {
                    ViewCompat.setTranslationY(mLiveVideoBar, mLiveVideoBar.getHeight() - parent.getHeight());
                    ViewCompat.animate(mLiveVideoBar).translationY(0);
                }
                mLiveVideoBar.removeOnLayoutChangeListener(this);
            }
        };
        // Maps the clicked popup entry to stream 0, 1 or 2; any other id stays 0. The activity may
        // veto the change. Otherwise the choice is saved and the label updated, and playback
        // restarts: a running thread is stopped first and a new one starts 100 ms later on the
        // container's handler.
        mOnStreamTypeChangedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStreamTypePopUpWnd.dismiss();
                int id = view.getId();
                int stream = 0;
                if (id == R.id.stream_0) {
                    stream = 0;
                } else if (id == R.id.stream_1) {
                    stream = 1;
                } else if (id == R.id.stream_2) {
                    stream = 2;
                }
                if (mLiveVideo.onVideoStreamChanged(stream)) {
                    return;
                }
                helperSaveCurrentStream(mResInfo.getPuid(), mResInfo.getIdx(), stream);
                helperInitStreamSwicherTV(stream);

                if (mVideoThread != null) {
                    doStopVideo();
                    mRenderContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doStartVideo();
                        }
                    }, 100);
                } else {
                    doStartVideo();
                }
            }
        };
        // Drops results while no play thread exists, then falls back to the common audio handling.
        mAudioResultReceiver = new AudioResultReceiver() {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (LiveVideoHelper.this.mVideoThread == null) {
                    return;
                }
                super.onReceiveResult(resultCode, resultData);
            }
        };
    }

    /**
     * Applies one drawable state to both record buttons: {state_checked} marks recording, and an
     * empty array clears it.
     */
    private void setRecordImageState(int[] arg,boolean force){
        mRecord.setImageState(arg,force);
        if(mRecordLand!=null) {
            mRecordLand.setImageState(arg,force);
        }
    }

    /**
     * Shows the pinch hint once, in a popup the exact size of the render view, pulled up by its
     * height so it covers the view. Call it after the render view has been laid out, because the
     * popup takes the view's current width and height.
     */
    public void helperGuestureHint() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);

        if (pref.getBoolean(KEY_SHOUND_TIP_GESTURE_HINT, true)) {
            LayoutInflater inflater = mLiveVideo.getLayoutInflater();
            View gesturePopupContentView = inflater.inflate(R.layout.video_pinch_hinter, null);
            View identify = (View) mRenderView;
            this.mVideoPinchPopup = new PopupWindow(gesturePopupContentView, identify.getWidth(), identify.getHeight());
            this.mVideoPinchPopup.setAnimationStyle(R.style.popUpAnimation);
            this.mVideoPinchPopup.setFocusable(true);
            this.mVideoPinchPopup.showAsDropDown(identify, 0, -identify.getHeight());

            View didIt = gesturePopupContentView.findViewById(android.R.id.button1);
            didIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // apply writes the flag asynchronously; the popup is dismissed at once and the
                    // field cleared so doStopVideo does not dismiss it again.
                    pref.edit().putBoolean(KEY_SHOUND_TIP_GESTURE_HINT, false).apply();
                    if (mVideoPinchPopup != null) {
                        mVideoPinchPopup.dismiss();
                        mVideoPinchPopup = null;
                    }
                }
            });
        }
    }

    /**
     * The video bundle also carries audio, so it becomes mAudioBundle and its audio state is set
     * to 0. The audio button is cleared and the activity is notified with the new audio bundle.
     */
    protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
        mLiveVideo.mAudioBundle = mLiveVideo.mBundle;
        VAHelper.enableAudio(bundle, 0);
        setAudioImageState(new int[]{}, true);
        mLiveVideo.onCompositeAudioInited(mLiveVideo.mAudioBundle);
    }

    /**
     * Must run before any snapshot or recording plays a sound and pairs with releaseSoundPool. The
     * pool allows 10 streams; from Lollipop on it is built with notification/sonification
     * attributes, and on older versions it uses the notification stream. The three sound ids are
     * stored for later play calls.
     */
    protected void initSoundPool() {
        this.mAudioManager = (AudioManager) mLiveVideo.getSystemService(Context.AUDIO_SERVICE);
        mAudioVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mLiveVideo.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            this.mSoundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attributes).build();
        } else {
            this.mSoundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        }
        // The shutter sound comes from the system media path, while the record start and stop
        // sounds come from the app's raw resources.
        mTalkPictureSound = mSoundPool.load("/system/media/audio/ui/camera_click.ogg", 1);
        mActionStartSound = mSoundPool.load(mLiveVideo, R.raw.action_start, 1);
        mActionStopSound = mSoundPool.load(mLiveVideo, R.raw.action_stop, 1);
    }

    /**
     * Releases the native pool and nulls the field, so play calls after this need initSoundPool
     * again.
     */
    protected void releaseSoundPool() {
        mSoundPool.release();
        mSoundPool = null;
    }

    /**
     * Shows the quality label only when at least two streams are supported and mResInfo is known,
     * and returns whether it is shown; changeWithConfig and the play thread call it after layout
     * or stream data change.
     */
    public boolean helperShowQuality() {    //显示清晰度
        View v = mStreamTypeTV;
        if (mSupportedStreamNumber < 2) {
            v.setVisibility(View.GONE);
            return false;
        }

        if (mResInfo == null) {
            v.setVisibility(View.GONE);
            return false;
        }
        v.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Any stream other than 0 or 1 shows the stream2 text, so an index of 2 or one beyond the
     * supported range gives the same label.
     */
    public void helperInitStreamSwicherTV(int stream) {
        if (mSupportedStreamNumber < 2) {
            mStreamTypeTV.setVisibility(View.GONE);
            return;
        }
        mStreamTypeTV.setVisibility(View.VISIBLE);
        if (stream == 0) {
            mStreamTypeTV.setText(R.string.stream0_desc);
        } else if (stream == 1) {
            mStreamTypeTV.setText(R.string.stream1_desc);
        } else {
            mStreamTypeTV.setText(R.string.stream2_desc);
        }
    }

    //通过MC服务请求兼容XXX通道所支持的视频流数目（1/2/3）。
    public int helperGetSupportedStreamNumber(String puid, int idx, ArrayList<TSNode> nodes)
            throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        // Stream type 1 from the settings returns 3 without any request. Otherwise the count
        // cached for this puid and idx is used. A cached 0 or a missing key triggers one blocking
        // channel request covering this resource and every other InputVideo in nodes, and every
        // answer is cached, so later calls for sibling resources hit the cache.
        if (helperGetStreamType() == 1) {
            return 3;
        }

        int number = 1;

        // The cache lives in the activity's own private preferences, keyed by STREAM_NUM_PREFIX,
        // puid and resource index.
        SharedPreferences res = mLiveVideo.getPreferences(Context.MODE_PRIVATE);
        number = res.getInt(String.format("%s-%s-%s", STREAM_NUM_PREFIX, puid, idx), 0);
        if (number == 0) {
            // The request element sits under a root; extra Res elements for the other inputs are
            // appended to that root. For example, with nodes of indices 0, 1 and 2 and idx 1, Res
            // entries for 0 and 2 are added next to the request for 1.
            Element req = MCHelper.generateCommonGETRoot(mLiveVideo.mMC, "F_IV_SupportedStreamNum", new MCHelper.ResInfo(puid, "IV", idx));
            Element root = ((Element) req.getParentNode());     //将req包装成一个root节点

            if(nodes!=null) {
                for (TSNode node : nodes) {
                    if (node instanceof InputVideo) {
                        InputVideo iv = (InputVideo) node;
                        if (iv.getResIdx() != idx) {
                            TSXMLHelper.createElement(root, "Res", "Type", "IV", "Idx", iv.getResIdx(), "OptID", "F_IV_SupportedStreamNum");
                        }
                    }
                }
            }

            SharedPreferences.Editor edit = res.edit();

            Element[] args = new Element[]{root};
            // A non-zero error code returns 1 and caches nothing, so the next call asks again.
            int errCode = MCHelper.requestCommonResp(args, (byte) -55, puid, null, mLiveVideo.mMC);
            if (errCode != 0) {
                return 1;
            }
            // The reply is walked from the parent of args[0] across its following siblings, one
            // Res element per resource.
            Element resNode = (Element) args[0].getParentNode();
            number = 1;
            // 逐个解析应答中的各个 Res 节点
            for (; resNode != null; resNode = TSXMLHelper.getNextSibling(resNode)) {
                String resIdxS = resNode.getAttribute("Idx");
                int resIdx = Integer.parseInt(resIdxS);

                String errS = resNode.getAttribute("Error");
                int errCode1 = Integer.parseInt(errS);
                int streamNumber;
                // An Error of 0 takes the Value attribute of the first child; any other error
                // counts as 1 stream. For example, Idx=2 Error=0 with Value=3 caches 3 under the
                // key for index 2. A non-numeric attribute throws NumberFormatException out of
                // this method.
                if (errCode1 == 0) {
                    Element valNode = TSXMLHelper.getFirstChildElement(resNode);
                    String valS = valNode.getAttribute("Value");
                    streamNumber = Integer.parseInt(valS);
                } else {
                    streamNumber = 1;
                }
                // Stays 1 if the reply holds no entry for the requested index.
                if (resIdx == idx) {
                    number = streamNumber;
                }
                edit.putInt(String.format("%s-%s-%s", STREAM_NUM_PREFIX, puid, resIdx), streamNumber);
            }
            // commit writes synchronously; this method is called from the play thread, not the
            // main thread.
            edit.commit();
        }

        return number;
    }

    /**
     * Picks the dominant axis of a drag once it passes mTouchSlop. For example, from (100,100) to
     * (100,40) vertical is -60, so the turn goes up. A drag with equal horizontal and vertical
     * distance, or one within the slop, sends nothing and returns false. On a match, the hint view
     * is added to the render container and stored as the container's tag.
     */
    public boolean helperScrollTurnPTZ(TSChannel channel, MotionEvent e1, MotionEvent e2, float mTouchSlop) {
        float vertical = e2.getY() - e1.getY();
        float horizontal = e2.getX() - e1.getX();

        float absV = Math.abs(vertical);
        float absH = Math.abs(horizontal);
        final ViewGroup vg = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_render_container);
        String ptzCmd = null;
        View view = null;
        if (vertical < 0 && absV > absH && absV > mTouchSlop) {
            view = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_up, vg, false);
            ptzCmd = "C_PTZ_StartTurnUp";
        } else if (vertical > 0 && absV > absH && absV > mTouchSlop) {
            view = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_down, vg, false);
            ptzCmd = "C_PTZ_StartTurnDown";
        } else if (horizontal < 0 && absH > absV && absH > mTouchSlop) {
            view = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_left, vg, false);
            ptzCmd = "C_PTZ_StartTurnLeft";
        } else if (horizontal > 0 && absH > absV && absH > mTouchSlop) {
            view = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_right, vg, false);
            ptzCmd = "C_PTZ_StartTurnRight";
        }

        if (ptzCmd != null) {
            vg.addView(view);
            vg.setTag(view);
            // The turn command goes to the given channel for the resource in mResInfo.
            MCHelper.turnPTZ(channel, mResInfo.getPuid(), mResInfo.getIdx(), ptzCmd);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Parses the stream-type setting from default preferences, defaulting to "0"; a non-numeric
     * value throws NumberFormatException.
     */
    public int helperGetStreamType() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);
        String stream = sp.getString(mLiveVideo.getString(R.string.key_stream_type), "0");
        return Integer.parseInt(stream);
    }

    //返回指定XXX的正在使用的流的编号
    public int helperGetStreamId(String puid, int idx, int supportedStreamNumber) {
        // Returns the saved index for this resource. A missing value (-1), or one not below
        // supportedStreamNumber, is replaced by the activity's default and written back; for
        // example, a saved 2 with only 2 supported streams falls back to the default.
        SharedPreferences res = mLiveVideo.getPreferences(Context.MODE_PRIVATE);
        String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, idx);
        int streamId = res.getInt(key, -1);
        if (streamId == -1 || streamId >= supportedStreamNumber) {
            streamId = mLiveVideo.getDefaultStreamId(supportedStreamNumber);
            res.edit().putInt(key, streamId).commit();
        }
        return streamId;
    }

    //在偏好设置中保存选择的流的编号
    public void helperSaveCurrentStream(String puid, int idx, int streamType) {
        // Stores the index without a range check; helperGetStreamId corrects an out-of-range value
        // the next time it reads it.
        SharedPreferences res = mLiveVideo.getPreferences(Context.MODE_PRIVATE);
        res.edit().putInt(String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, idx), streamType).commit();
    }

    /**
     * mGD is null until initOnTouchEventListener has run.
     */
    protected boolean onTouchEvent(MotionEvent event) {
        return mGD.onTouchEvent(event);
    }

    /**
     * A photo tap is handled like a single tap from the gesture detector.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        handleTap();
    }

    /**
     * Every single tap-up is consumed and routed to handleTap.
     */
    public void initOnTouchEventListener() {
        mGD = new GestureDetector(mLiveVideo, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                handleTap();
                return true;
            }
        });
    }

    /**
     * In fullscreen, a tap hides the navigation and toggles the video bar and bottom panel
     * together. The toolbar is toggled only if the activity's doHandleOnLand returns true. In
     * portrait, the toolbar is toggled only when mRenderContainerMargin is 0, i.e. when it
     * overlays the video. Every path returns true.
     */
    protected boolean handleTap() {
        boolean fullscreen = isFullscreen();

        if (fullscreen) {
            // Before Ice Cream Sandwich the views are shown or hidden outright instead of sliding.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (mLiveVideoBar.getVisibility() == View.VISIBLE) {
                    mLiveVideoBar.setVisibility(View.GONE);
                    mBottomOperationContainer.setVisibility(View.GONE);
                } else {
                    mLiveVideoBar.setVisibility(View.VISIBLE);
                    mBottomOperationContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // The navigation is hidden on every fullscreen tap; with the immersive flag it
                // stays hidden until the user swipes it in.
                setNavVisibility(false);

                mLiveVideoBar.animate().cancel();
                mBottomOperationContainer.animate().cancel();
                // The state is read from the video bar alone, and the bottom panel follows it, so
                // the two move as a pair: bar up and panel down off screen, or both back to 0.
                if (mLiveVideoBar.getTranslationY() == 0.0f) {
                    mLiveVideoBar.animate().translationY(-mLiveVideoBar.getHeight());
                    mBottomOperationContainer.animate().translationY(mBottomOperationContainer.getHeight());
                } else {
                    mLiveVideoBar.animate().translationY(0.0f);
                    mBottomOperationContainer.animate().translationY(0.0f);
                }
            }
            if (!mLiveVideo.doHandleOnLand()) {
                return true;
            }
            handleToolbar();
            return fullscreen;
        } else {
            if (mRenderContainerMargin != 0) {
                return true;
            }
            handleToolbar();
            return true;
        }
    }

    /**
     * Toggles the toolbar by visibility before Ice Cream Sandwich and otherwise by sliding it one
     * height up or back to 0, depending on its current translation.
     */
    private void handleToolbar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mToolbar.getVisibility() == View.GONE) {
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.GONE);
            }
        } else {
            mToolbar.animate().cancel();

            if (mToolbar.getTranslationY() == 0.0f) {
                mToolbar.animate().translationY(-mToolbar.getHeight());
            } else {
                mToolbar.animate().translationY(0.0f);
            }
        }
    }

    /**
     * Does nothing on devices with a permanent menu key. Visible means only the stable-layout
     * flag; hidden adds hide-navigation and immersive, so the layout does not jump when the bar
     * comes back.
     */
    public void setNavVisibility(boolean visible) {
        if (ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(mLiveVideo))) {
            return;
        }
        int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!visible) {
            newVis |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        final View decorView = mLiveVideo.getWindow().getDecorView();
        decorView.setSystemUiVisibility(newVis);
    }

    /**
     * Portrait and reverse portrait requests count as not fullscreen. An unspecified request
     * defers to the current configuration. Every other requested orientation counts as fullscreen,
     * for example a sensor request while the phone is held upright.
     */
    public boolean isFullscreen() {
        int requestedOrientation = mLiveVideo.getRequestedOrientation();
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            return false;
        }
        if (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == requestedOrientation) {
            return false;
        }
        if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED == requestedOrientation) {
            final Configuration configuration = mLiveVideo.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while a play thread exists. The render view must already have a surface,
     * because PlayVideoAsyncTask.start throws NullPointerException otherwise.
     */
    public void doStartVideo() {
        if (this.mVideoThread != null) {
            return;
        }

        View progress = this.mLiveVideo.findViewById(android.R.id.progress);
        if (progress == null) {
            progress = this.mLiveVideo.findViewById(R.id.progress);
        }
        progress.setVisibility(View.VISIBLE);

        // mResInfo is refreshed before the thread is built, because the PlayVideoAsyncTask
        // constructor reads its puid.
        if (this.mLiveVideo.mInputVideo != null) {
            this.mResInfo = new MCHelper.ResInfo(this.mLiveVideo.mInputVideo.getPuid(), "IV", this.mLiveVideo.mInputVideo.getResIdx());
        }
        this.mVideoThread = new PlayVideoAsyncTask();
        this.mVideoThread.start();
    }

    /**
     * Call before the orientation change takes effect, so the bar slides in after the next layout
     * pass.
     */
    public void prepareForConfigChange() {
        mLiveVideoBar.addOnLayoutChangeListener(mVideoBarOnLayoutChangedListener);

    }

    /**
     * Landscape adds FLAG_FULLSCREEN, hides the toolbar, stretches the render view and removes the
     * container margin; portrait reverses this, and an undefined orientation is treated as
     * portrait except for the window flag. The video bar and bottom panel are then moved between
     * parents, and the navigation and quality label are updated.
     */
    public void changeWithConfig(Configuration configuration) {
        boolean landScape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landScape) {
            this.mLiveVideo.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.mLiveVideo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.mToolbar.setVisibility(landScape ? View.GONE : View.VISIBLE);
        } else {
            this.mToolbar.animate().cancel();
            this.mToolbar.animate().translationY(landScape ? -this.mToolbar.getHeight() : 0.0f);
        }
        // Both params are changed in place; the following addView calls or the pending
        // configuration layout apply them.
        FrameLayout.LayoutParams lpRenderView = (FrameLayout.LayoutParams) this.mRenderView.getLayoutParams();
        FrameLayout.LayoutParams lpContainer = (FrameLayout.LayoutParams) this.mRenderContainer.getLayoutParams();
        if (landScape) {
            lpRenderView.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lpContainer.topMargin = 0;
        } else {
            lpRenderView.height = mLiveVideo.getResources().getDimensionPixelSize(R.dimen.render_wnd_height);
            lpContainer.topMargin = this.mRenderContainerMargin;
        }


        mLiveVideoBar.findViewById(R.id.live_video_bar_back).setVisibility(landScape ? View.VISIBLE : View.GONE);   //返回键虚拟按钮
        mLiveVideoBar.findViewById(R.id.live_video_bar_quit_fullscreen).setVisibility(landScape ? View.VISIBLE : View.GONE);
        mLiveVideoBar.setBackgroundResource(landScape ? R.color.live_video_bar_background_fullscreen : R.color.live_video_bar_background);

        // In landscape, the bar and bottom panel move into the render container as overlays, the
        // bar at the top and the panel at the bottom with the landscape pager height. The parent
        // check skips the move when they are already there, and removeView comes first because a
        // view can have only one parent.
        if (landScape) {
            ViewGroup livePlayPanel = this.mRenderContainer;
            ViewGroup liveVideoView = (ViewGroup) mBottomOperationContainer.getParent();
            if (livePlayPanel != liveVideoView) {
                liveVideoView.removeView(mBottomOperationContainer);
                liveVideoView.removeView(mLiveVideoBar);

                FrameLayout.LayoutParams lpOperationBar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_view_pager_landscape_height));
                lpOperationBar.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                mBottomOperationContainer.setLayoutParams(lpOperationBar);

                FrameLayout.LayoutParams lpLiveVideoBar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_height));
                lpLiveVideoBar.gravity = Gravity.TOP;
                mLiveVideoBar.setLayoutParams(lpLiveVideoBar);

                livePlayPanel.addView(mLiveVideoBar);
                livePlayPanel.addView(mBottomOperationContainer);
            }
        } else {
            // In portrait they go back into live_video_root as linear children, the bar first at
            // bar height and then the panel filling the rest.
            ViewGroup livePlayPanel = (ViewGroup) this.mLiveVideo.findViewById(R.id.live_video_root);
            ViewGroup liveVideoView = (ViewGroup) mBottomOperationContainer.getParent();
            if (livePlayPanel != liveVideoView) {
                liveVideoView.removeView(mBottomOperationContainer);
                liveVideoView.removeView(mLiveVideoBar);

                LinearLayout.LayoutParams lpOperationBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_height));
                mLiveVideoBar.setLayoutParams(lpOperationBar);
                livePlayPanel.addView(mLiveVideoBar);

                LinearLayout.LayoutParams lpLiveVideoBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mBottomOperationContainer.setLayoutParams(lpLiveVideoBar);
                livePlayPanel.addView(mBottomOperationContainer);
            }
        }

        // The action container in the bar is indented in landscape and flush in portrait.
        View livePlayOperationContainer = mLiveVideoBar.findViewById(R.id.live_video_bar_action_container);
        LinearLayout.LayoutParams lpLiveOperationContainer = (LinearLayout.LayoutParams) livePlayOperationContainer.getLayoutParams();
        if (landScape) {
            lpLiveOperationContainer.leftMargin = mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_container_left_margin);
        } else {
            lpLiveOperationContainer.leftMargin = 0;
        }

        if (landScape) {
            setNavVisibility(false);
        } else {
            setNavVisibility(true);
        }

        helperShowQuality();
    }

    /**
     * Returns false when nothing is playing or no directory is configured. The file is named from
     * the current time in yy-MM-dd HH.mm.ss form. A path outside the app-specific external
     * directory needs write permission; when it is missing, the permission is requested, the path
     * is kept in mRecordPathTemp and false is returned.
     */
    public boolean doStartRecord() {
        if (mVideoThread == null) {
            return false;
        }
        if (TextUtils.isEmpty(mLiveVideo.mRecordDirectoryPath)) {
            return false;
        }

        File pictureDir = new File(mLiveVideo.mRecordDirectoryPath);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA);
        String fileName = dateFormat.format(new Date());
        final String filePath = pictureDir.getPath() + "/" + fileName;
        // indexOf != 0 means the path does not start with the app's external files path, so the
        // storage permission applies.
        if (filePath.indexOf(mLiveVideo.getExternalFilesDir(null).getPath()) != 0) {
            if (ContextCompat.checkSelfPermission(mLiveVideo, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When the system asks for a rationale, a dialog explains it, and the request and
                // the stored path happen only if the user taps OK.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mLiveVideo, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(mLiveVideo).setMessage(mLiveVideo.getString(R.string.app_name) + "需要开启写文件权限来录像")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    mRecordPathTemp = filePath;
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    mRecordPathTemp = filePath;
                }
                return false;
            }
        }

        // mkdirs is true when it created the directory and isDirectory when it already existed;
        // recording starts only in those cases.
        if (pictureDir.mkdirs() || pictureDir.isDirectory()) {
            //record playSound
            recordAndPlaySound(filePath);
        }
        return true;
    }

    /**
     * Needs the current video bundle. Setting mRecordFilePath is what doStartOrStopRecord treats
     * as "recording". The timer is reset before it is posted, so two starts never leave two
     * ticking copies.
     */
    private void recordAndPlaySound(String filePath) {
        final VAHelper.VABundle mBundle = mLiveVideo.mBundle;
        if (mBundle == null) {
            return;
        }
        VAHelper.startRecord(mBundle, filePath);
        this.mRecordFilePath = filePath;
        sHandler.removeCallbacks(mRecordRunnable);
        sHandler.post(mRecordRunnable);
        mRecordSesond.setVisibility(View.VISIBLE);
        setRecordImageState(new int[]{android.R.attr.state_checked},true);
        mSoundPool.play(mActionStartSound, mAudioVolumn, mAudioVolumn, 1, 0, 1);
    }

    /**
     * An empty mRecordFilePath means not recording. The stop sound plays here; the start sound is
     * played in recordAndPlaySound.
     */
    public void doStartOrStopRecord() {
        if (TextUtils.isEmpty(this.mRecordFilePath)) {
            doStartRecord();
        } else {
            doStopRecord();
            mSoundPool.play(mActionStopSound, mAudioVolumn, mAudioVolumn, 1, 0, 1);
        }
    }

    /**
     * Clears the recording flag, timer and label first, then stops recording on the bundle under
     * the activity lock, because the play thread may replace or null mBundle at the same time. The
     * button is reset even when no bundle exists.
     */
    public void doStopRecord() {
        this.mRecordFilePath = null;
        mRecordSesond.setVisibility(View.GONE);
        mRecordSesond.setText("");
        sHandler.removeCallbacks(mRecordRunnable);
        synchronized (this.mLiveVideo) {
            VAHelper.VABundle bundle = this.mLiveVideo.mBundle;
            setRecordImageState(new int[]{},true);
            if (bundle == null) {
                return;
            }
            VAHelper.stopRecord(bundle);
        }
    }

    /**
     * Closes the activity's related streams, clears mVideoThread so the play loop exits,
     * interrupts the thread and joins it. The caller blocks until the thread's cleanup has run.
     * Because the field is already null, that cleanup shows no error toast.
     */
    public void doStopVideo() {
        this.mLiveVideo.doCloseIVRelatedStream();

        if (this.mVideoThread != null) {
            final PlayVideoAsyncTask thread = this.mVideoThread;
            this.mVideoThread = null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The pinch hint only makes sense over running video, so it is dismissed with playback.
        if (this.mVideoPinchPopup != null) {
            this.mVideoPinchPopup.dismiss();
            this.mVideoPinchPopup = null;
        }
    }

    /**
     * Returns early when no snapshot directory is configured; an empty filename takes the
     * activity's default name. The permission handling matches doStartRecord but keeps the path in
     * mPicturePathTemp.
     */
    public void doSnapshot(String filename) {
        if (TextUtils.isEmpty(mLiveVideo.mSnapShotDirectoryPath)) {
            return;
        }
        File pictureDir = new File(mLiveVideo.mSnapShotDirectoryPath);
        if (TextUtils.isEmpty(filename)) {
            filename = mLiveVideo.getSnapshotFileName();
        }

        final String fileName = filename;
        final String filePath = pictureDir.getPath() + "/" + fileName;
        if (filePath.indexOf(mLiveVideo.getExternalFilesDir(null).getPath()) != 0) {
            if (ContextCompat.checkSelfPermission(mLiveVideo, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mLiveVideo, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(mLiveVideo).setMessage(mLiveVideo.getString(R.string.app_name) + "需要开启写文件权限来抓拍当前视频画面")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    mPicturePathTemp = filePath;
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    mPicturePathTemp = filePath;
                }
                return;
            }
        }

        // The snapshot is posted to the current bundle under the activity lock; with no bundle
        // nothing is captured.
        if (pictureDir.mkdirs() || pictureDir.isDirectory()) {
            synchronized (this.mLiveVideo) {
                VAHelper.VABundle bundle = this.mLiveVideo.mBundle;
                if (bundle == null) {
                    return;
                }
                VAHelper.postSnap(bundle, filePath);
            }
        }
    }

    /**
     * Reacts only to the write-storage request; a cancelled request has empty results and does
     * nothing. A pending snapshot is served before a pending recording, and each stored path is
     * cleared before use, so a later grant does not replay it.
     */
    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(mPicturePathTemp)) {
                        String mPicturePathTempTemp = mPicturePathTemp;
                        mPicturePathTemp = null;
                        if (TextUtils.isEmpty(mLiveVideo.mSnapShotDirectoryPath)) {
                            return;
                        }
                        File pictureDir = new File(mLiveVideo.mSnapShotDirectoryPath);
                        if (pictureDir.mkdirs() || pictureDir.isDirectory()) {
                            synchronized (this.mLiveVideo) {
                                VAHelper.VABundle bundle = this.mLiveVideo.mBundle;
                                if (bundle == null) {
                                    return;
                                }
                                VAHelper.postSnap(bundle, mPicturePathTempTemp);
                            }
                        }
                    } else if (!TextUtils.isEmpty(mRecordPathTemp)) {
                        String mRecordPathTempTemp = mRecordPathTemp;
                        mRecordPathTemp = null;
                        if (TextUtils.isEmpty(mLiveVideo.mRecordDirectoryPath)) {
                            return;
                        }
                        File pictureDir = new File(mLiveVideo.mRecordDirectoryPath);
                        if (pictureDir.mkdirs() || pictureDir.isDirectory()) {
                            recordAndPlaySound(mRecordPathTempTemp);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Toggles the flip setting of input 0 on the given device: it reads the current value and
     * writes 1 - value, so 0 becomes 1 and 1 becomes 0. A failed read returns its error code
     * unchanged; any exception while parsing or writing returns -3501.
     */
    public static int switchCameraDirection(String puid, TSChannel mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        final MCHelper.ResInfo resInfo = new MCHelper.ResInfo(puid, "IV", 0);
        Element[] els = new Element[]{MCHelper.generateCommonGETRoot(mc, "F_IV_Flip", resInfo)};

        int errCode = MCHelper.requestCommonResp(els, (byte) -55, puid, null, mc);

        if (errCode == 0) {
            try {
                String valAttr = els[0].getAttribute("Value");
                int val = Integer.parseInt(valAttr);
                Element el = MCHelper.generateCommonSETRoot(mc, "F_IV_Flip", resInfo);
                TSXMLHelper.createElement(el, "Param", "Value", 1 - val);
                errCode = MCHelper.requestCommonResp(new Element[]{el}, (byte) -55, puid, null, mc);
            } catch (Exception ex) {
                ex.printStackTrace();
                errCode = -3501;
            }
        }
        return errCode;
    }

    /**
     * Builds a popup with one entry per supported stream, each sized like the quality label, and
     * removes the entry for the current stream. For example, with 3 streams and stream 1 current,
     * entries 0 and 2 remain. removeViewAt works because entries are added in stream order, so
     * child index equals stream index.
     */
    void doSwitchVideoStream() {
        LinearLayout container = (LinearLayout) mLiveVideo.getLayoutInflater().inflate(R.layout.stream_type_switch_pop, null, false);
        container.removeAllViews();
        int stream = helperGetStreamId(mResInfo.getPuid(), mResInfo.getIdx(), mSupportedStreamNumber);
        TextView tv;
        int w = mStreamTypeTV.getWidth();
        int h = mStreamTypeTV.getHeight();
        tv = new TextView(mLiveVideo);
        tv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        tv.setText(R.string.stream0_desc);
        tv.setBackgroundResource(R.drawable.stream_pop_item_bg);
        tv.setId(R.id.stream_0);
        tv.setGravity(Gravity.CENTER);
        container.addView(tv);
        tv.setOnClickListener(mOnStreamTypeChangedListener);

        if (mSupportedStreamNumber > 1) {
            tv = new TextView(mLiveVideo);
            tv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            tv.setText(R.string.stream1_desc);
            tv.setBackgroundResource(R.drawable.stream_pop_item_bg);
            tv.setId(R.id.stream_1);
            tv.setGravity(Gravity.CENTER);
            container.addView(tv);
            tv.setOnClickListener(mOnStreamTypeChangedListener);
        }

        if (mSupportedStreamNumber > 2) {
            tv = new TextView(mLiveVideo);
            tv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            tv.setText(R.string.stream2_desc);
            tv.setGravity(Gravity.CENTER);
            tv.setId(R.id.stream_2);
            tv.setBackgroundResource(R.drawable.stream_pop_item_bg);
            container.addView(tv);
            tv.setOnClickListener(mOnStreamTypeChangedListener);
        }
        // The container is measured at the label's exact width and at most the screen height, and
        // the popup takes that measured size.
        container.removeViewAt(stream);
        container.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mLiveVideo.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST));
        w = container.getMeasuredWidth();
        h = container.getMeasuredHeight();

        mStreamTypePopUpWnd = new PopupWindow(container, w, h);

        TransitionDrawable dr = (TransitionDrawable) mLiveVideo.getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark);
        mStreamTypePopUpWnd.setBackgroundDrawable(dr);
        mStreamTypePopUpWnd.setFocusable(true);

        // Outside fullscreen the popup opens above the label, offset by its height, the label's
        // height and one density step, rounded toward zero. For example, h = 200, a label of 60
        // and density 3 give -262. In fullscreen it opens one density step below.
        if (!isFullscreen()) {
            mStreamTypePopUpWnd.showAsDropDown((View) mStreamTypeTV.getParent(), 0, (int) (-h - mStreamTypeTV.getHeight() - mLiveVideo.getResources().getDisplayMetrics().density + 0.5f));
        } else {
            mStreamTypePopUpWnd.showAsDropDown((View) mStreamTypeTV.getParent(), 0, (int) (0 + mLiveVideo.getResources().getDisplayMetrics().density + 0.5f));
        }
    }

    /**
     * Combines flags on the bundle's current audio state: enabling sets the bit with value 2 and
     * keeps the others, while disabling keeps only the bit with value 1. For example, 3 becomes 1
     * when disabled and 1 becomes 3 when enabled. A null bundle only clears the buttons.
     */
    public void enableAudio(VAHelper.VABundle bundle, boolean enable) {
        if (bundle != null) {
            int state = VAHelper.getAudioEnableState(bundle);
            if (enable) {
                state |= 2;
                setAudioImageState(new int[]{android.R.attr.state_pressed}, true);
            } else {
                state &= 1;
                setAudioImageState(new int[]{}, true);
            }
            VAHelper.enableAudio(bundle, state);
        } else {
            setAudioImageState(new int[]{}, true);
        }
    }

    /**
     * Mirrors one image state onto the portrait audio button and, if it is set, the landscape one.
     */
    public void setAudioImageState(int[] res,boolean combine){
        mPlayAudio.setImageState(res,combine);
        if(mPlayAudioLand!=null){
            mPlayAudioLand.setImageState(res,combine);
        }
    }

    /**
     * Sets the mode outright instead of combining bits: the audio bundle gets 2 when enabled, any
     * other bundle (the call bundle) gets 1, and disabling sets 0 for both.
     */
    public void enableCall(VAHelper.VABundle bundle, boolean enable) {
        if (bundle == mLiveVideo.mAudioBundle) {
            if (enable) {
                VAHelper.enableAudio(bundle, 2);
            } else {
                VAHelper.enableAudio(bundle, 0);
            }
        } else {
            if (enable) {
                VAHelper.enableAudio(bundle, 1);
            } else {
                VAHelper.enableAudio(bundle, 0);
            }
        }
    }

    /**
     * Read under the activity lock because the play and talk threads swap bundles under it.
     */
    boolean isAudioEnabled() {
        synchronized (mLiveVideo) {
            if (mLiveVideo.mAudioBundle != null) {
                return VAHelper.isAudioEnabled(mLiveVideo.mAudioBundle);
            }
        }
        return false;
    }

    /**
     * Requires a channel; without an audio bundle nothing changes.
     */
    protected void doStartAudio() {
        if (mLiveVideo.mMC == null) {
            return;
        }
        if (mLiveVideo.mAudioBundle != null) {
            enableAudio(mLiveVideo.mAudioBundle, true);
        }
    }

    protected void doStopAudio() {
        if (mLiveVideo.mAudioBundle != null) {
            enableAudio(mLiveVideo.mAudioBundle, false);
        }
    }

    /**
     * Sets up a two-page pager, talk and turn direction, with a title strip whose side titles move
     * one page at a time. Pager touches also go to mGD, so initOnTouchEventListener must have run
     * before the first touch.
     */
    void initBottomPanelViewPager() {
        final String[] titles = new String[]{mLiveVideo.getString(R.string.pager_title_talk),
                mLiveVideo.getString(R.string.pager_title_turn_direction)};
        mBottomPaneViewPager = (ViewPager) mLiveVideo.findViewById(R.id.live_video_bottom_panel_container);
        final PagerTitleStrip strip = (PagerTitleStrip) mBottomPaneViewPager.findViewById(R.id.pager_title_strip);
        strip.setNonPrimaryAlpha(0.4f);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Strip child 1 is the current title and does nothing, child 0 steps back one
                // page, and any other child steps forward; the first and last pages stop further
                // steps.
                int i = strip.indexOfChild(view);
                if (i == 1) {
                    return;
                } else if (i == 0) {
                    // mBottomOperationContainer was looked up by the same id as the pager, so the
                    // cast below refers to the same ViewPager.
                    if (mBottomPaneViewPager.getCurrentItem() == 0) {
                        return;
                    }
                    ((ViewPager) mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() - 1, true);
                } else {
                    if (mBottomPaneViewPager.getCurrentItem() == mBottomPaneViewPager.getAdapter().getCount() - 1) {
                        return;
                    }

                    ((ViewPager) mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() + 1, true);
                }
            }
        };
        for (int i = 0; i < strip.getChildCount(); ++i) {
            View view = strip.getChildAt(i);
            view.setOnClickListener(onClickListener);
            // A padding of 5 dp rounded to pixels, for example 10 px at density 2, is applied to
            // the left, top and right only.
            int padding = (int) (mLiveVideo.getResources().getDisplayMetrics().density * 5f + 0.5f);
            view.setPadding(padding, padding, padding, 0);
        }
        // Page 0 inflates the talk panel, publishes it as mPressTalkPanel and wires the talk
        // button. Page 1 inflates the turn layout and configures the fragment found in the
        // activity by id with the channel, resource and description view. Each page returns its
        // root view, which is why isViewFromObject compares identity.
        mBottomPaneViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0) {
                    mPressTalkPanel = mLiveVideo.getLayoutInflater().inflate(R.layout.live_video_pager_item_talk, container, false);
                    container.addView(mPressTalkPanel);
                    mPressTalk = (ImageButton) mPressTalkPanel.findViewById(R.id.live_video_btn_press_talk);
                    initPressTalk(mPressTalk);
                    mLiveVideo.onPagerItemTalk();
                    return mPressTalkPanel;
                } else {
                    final View view = mLiveVideo.getLayoutInflater().inflate(R.layout.live_video_pager_item_ptz, container, false);
                    container.addView(view);
                    mPTZCtrlPanelFragment = (PTZCtrlPaneFragment) mLiveVideo.getSupportFragmentManager().findFragmentById(R.id.ptz_fragment);
                    mPTZCtrlPanelFragment.setChannel(mLiveVideo.mMC, mResInfo);
                    mPTZCtrlPanelFragment.setDescription(view.<TextView>findViewById(R.id.ptz_description));
                    mPTZCtrlPanelFragment.setPresetContainerVisibility(mLiveVideo.presetVisibility);
                    mLiveVideo.onPagerItemPTZ();
                    return view;
                }
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Returns the detector's answer, so a tap on the panel toggles the overlays like a tap on
        // the video.
        mBottomPaneViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGD.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * A second talk button; mCallResultReceiver checks its pressed state as well when a talk is
     * established.
     */
    public void setOtherPressTalk(ImageButton imageButton) {
        mOtherPressTalk = imageButton;
    }

    /**
     * Touch handling for a talk button: a press posts the start task, a horizontal swipe past the
     * paging slop cancels it before it runs, and release or cancel posts the pause task. The
     * record-audio permission is checked on every touch; without it the event is consumed and a
     * request with code 1 is made.
     */
    public void initPressTalk(final View pt) {
        pt.setOnTouchListener(new View.OnTouchListener() {
            // Without a call bundle, starts the talk thread and shows a spinning progress
            // indicator in place of the status text; mCallResultReceiver later swaps them back.
            // With a bundle already present, it starts the background transition and posts
            // mResumeCallTask to turn talk output on at once.
            final Runnable mStartTalkTask = new Runnable() {    //按下时开始对讲
                @Override
                public void run() {
                    synchronized (mLiveVideo) {
                        if (mLiveVideo.mCallBundle == null) {
                            com.melraro.log.Log.i(TAG, String.format("startCallTask talk,create talk."));
                            doStartTalk();
                            Animation anim = AnimationUtils.loadAnimation(mLiveVideo, R.anim.clockwise_refresh);
                            anim.setRepeatCount(Animation.INFINITE);
                            anim.setRepeatMode(Animation.RESTART);
                            View l_mPressTalk = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                            l_mPressTalk.startAnimation(anim);
                            l_mPressTalk.setVisibility(View.VISIBLE);
                            mPressTalkPanel.findViewById(R.id.press_talk_status_text).setVisibility(View.GONE);
                        } else {
                            ((TransitionDrawable) (pt.getBackground())).startTransition(300);
                            sHandler.removeCallbacks(mResumeCallTask);
                            sHandler.post(mResumeCallTask);
                        }
                    }
                }
            };
            // Stops the spinner, reverses the background, sets the call bundle's output to 0 and
            // restores listening on the audio bundle (mode 2), then shows the press-to-talk text
            // again. The call bundle itself stays open for the next press.
            final Runnable mPauseTalkTask = new Runnable() {
                @Override
                public void run() {
                    View l_mPressTalk = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                    l_mPressTalk.clearAnimation();
                    l_mPressTalk.setVisibility(View.GONE);
                    ((TransitionDrawable) (pt.getBackground())).reverseTransition(300);

                    synchronized (mLiveVideo) {
                        if (mLiveVideo.mCallBundle != null) {
                            enableCall(mLiveVideo.mCallBundle, false);
                        }
                        if (mLiveVideo.mAudioBundle != null) {
                            enableCall(mLiveVideo.mAudioBundle, true);
                        }
                    }
                    TextView tv = mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                    tv.setText(R.string.press_talk);
                    tv.setVisibility(View.VISIBLE);
                }
            };
            public float mLastMotionX;
            // Only horizontal distance from the press point counts. For example, with a slop of
            // 16, a press at x = 100 and a move to x = 120 gives dx = 20, which cancels a start
            // task that has not yet run.
            int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(mViewConfiguration);

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ContextCompat.checkSelfPermission(mLiveVideo, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    return true;
                } else {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        sHandler.post(mStartTalkTask);
                        mLastMotionX = MotionEventCompat.getX(ev, 0);
                    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        final float x = MotionEventCompat.getX(ev, 0);
                        final float dx = Math.abs(x - mLastMotionX);

                        if (dx > mTouchSlop) {
                            sHandler.removeCallbacks(mStartTalkTask);
                            return true;
                        }
                    } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        // The resume task is dropped so a late talk confirmation cannot switch
                        // output back on after release.
                        sHandler.removeCallbacks(mResumeCallTask);
                        sHandler.post(mPauseTalkTask);
                    }
                    // Returning false leaves the button's own pressed-state handling in place,
                    // which mCallResultReceiver relies on.
                    return false;
                }
            }
        });
    }

    /**
     * Does nothing without a channel. The talk thread opens an "OA" call at index 0 with output
     * off and steps it until mTalkThread is cleared. After starting it, the audio bundle's talk
     * bit is cleared and the activity is told the audio status changed.
     */
    public void doStartTalk() {
        if (mLiveVideo.mMC == null) {
            return;
        }

        mTalkThread = new RendThread(mLiveVideo, "Talk", this.mResInfo.getPuid(), mLiveVideo.getIntent()) {
            // init runs on the thread before run: it attaches mCallResultReceiver, opens the call
            // with output off, and marks it not yet established.
            @Override
            protected void init() {
                super.init();
                mParam.setParcelable("result-receiver", mCallResultReceiver);
                initPullMode();
                synchronized (mLiveVideo) {
                    mLiveVideo.mCallBundle = VAHelper.startCall(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                    enableCall(mLiveVideo.mCallBundle, false);
                    mCallBundleEstablished = false;
                }
            }

            @Override
            public void run() {

                int result = 0;

                try {
                    result = mLiveVideo.onBundleCreated(mLiveVideo.mCallBundle,mParam);
                    if (result == 0) {
                        // The loop keeps stepping while this thread is wanted. A timeout reopens
                        // the call and decrements mDTCFlag. Result 4001 waits 10 ms and retries.
                        // Any other non-zero result waits 3 s and reopens the call, decrementing
                        // mDTCFlag only for codes -4010 through -4005. An interrupt during a sleep
                        // ends the loop through the finally block.
                        while (mTalkThread != null) {
                            try {
                                result = VAHelper.nextStep(mLiveVideo.mCallBundle);
                            } catch (TimeoutException ex) {
                                ex.printStackTrace();
                                synchronized (mLiveVideo) {
                                    mCallBundleEstablished = false;
                                    VAHelper.stop(mLiveVideo.mCallBundle);
                                    --mDTCFlag;
                                    initPullMode();
                                    mLiveVideo.mCallBundle = VAHelper.startCall(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                                }
                                continue;
                            }
                            if (result != 0) {
                                if (result == 4001) {
                                    Thread.sleep(10);
                                    result = 0;
                                    continue;
                                }

                                android.util.Log.w(TAG, "nextStep return : " + result);

                                Thread.sleep(3000);
                                synchronized (mLiveVideo) {
                                    mCallBundleEstablished = false;
                                    VAHelper.stop(mLiveVideo.mCallBundle);
                                    if (result >= -4010 && result <= -4005) {
                                        --mDTCFlag;
                                    }
                                    initPullMode();
                                    mLiveVideo.mCallBundle = VAHelper.startCall(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clears the interrupt status left by doStopTalk before VAHelper.stop runs on
                    // this thread.
                    Thread.interrupted();
                    // The call bundle is stopped and cleared under the lock so the UI tasks that
                    // read mCallBundle see either the live bundle or null.
                    synchronized (mLiveVideo) {
                        if (mLiveVideo.mCallBundle != null) {
                            mCallBundleEstablished = false;
                            VAHelper.stop(mLiveVideo.mCallBundle);
                            mLiveVideo.mCallBundle = null;
                        }
                    }

                    // A talk thread stopped by doStopTalk has mTalkThread already null and sends
                    // no result; only a thread that ended on its own with a non-zero result
                    // reports back, and only while the activity is not finishing.
                    if (mTalkThread != null && result != 0) {
                        if (!mLiveVideo.isFinishing()) {
                            mCallResultReceiver.send(result, null);
                        }
                    }
                    mTalkThread = null;
                }

            }
        };
        mTalkThread.start();

        // While talking, the audio bundle's talk bit is cleared through enableAudio, which keeps
        // its other bit.
        if (mLiveVideo.mAudioBundle != null) {
            enableAudio(mLiveVideo.mAudioBundle, false);
        }
        mLiveVideo.onAudioStatusChange();
    }

    /**
     * Clears the field so the loop exits and the finally block sends no result, then interrupts
     * and joins, blocking the caller until the call bundle has been stopped.
     */
    public void doStopTalk() {
        if (mTalkThread != null) {
            final RendThread thread = mTalkThread;
            mTalkThread = null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取图片压缩率大小
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // The worked example: a 4000x3000 source with a 240x180 request gives half sizes
        // 2000x1500. The sample size doubles to 2, 4, 8 and 16 while both halves divided by it
        // stay above the request; at 16 they are 125x93, so the loop stops. The decode is then
        // about 250x187. A source no larger than the request keeps 1.
        int inSampleSize = 1;
        // 原始图片的宽高
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // 取使宽高都仍大于要求值的最大2的幂作为inSampleSize的值
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * res is a file path. The file is read twice, once for bounds only and once sampled; the
     * returned bitmap is whatever the second decodeFile yields, which is null when the file cannot
     * be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String res, int reqWidth, int reqHeight) {
        // 获得一个BitmapFactory.Options的管理类对象，他可以让我们在让位图不加载到内存的情况下去获取到原始的宽高值
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//设置为true的时候解码时就会返回为空，不给Bitmap分配内存，但是可以get到原始宽高信息
        BitmapFactory.decodeFile(res, options);//这里res是位图文件的路径，options用于配置取出来的位图属性

        // 经过上面的代码我们获取到了Bitmap原始宽高信息，接下来我们就可以对图片进行一定的压缩处理
        //通过自定义个计算压缩率的函数，将原始宽高值以及我们需要展示的View的宽高传进去，就可以获取到需要压缩的比例
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;//这里一定要将其设置回false，因为之前我们将其设置成了true
        // 通过BitmapFactory对位图数据源 进行解码，最后获得一个压缩了的位图

        return BitmapFactory.decodeFile(res,options);
    }

    /**
     * A RendThread named VIDEO that opens the channel, picks a stream, creates the playback bundle
     * and steps it while it is still mVideoThread; its finally block stops the bundle and reports
     * failures to the UI.
     */
    class PlayVideoAsyncTask extends RendThread {
        public static final String TAG = "PlayVideoAsyncTask";

        /**
         * Reads mResInfo's puid at construction, so mResInfo must be set before the thread is
         * created.
         */
        public PlayVideoAsyncTask() {
            super(mLiveVideo, "VIDEO", LiveVideoHelper.this.mResInfo.getPuid(), mLiveVideo.getIntent());
        }

        /**
         * The thread is started first; a render view without a surface then throws to the caller
         * while the thread is already running. Otherwise the progress view is shown.
         */
        @Override
        public synchronized void start() {
            super.start();
            if (LiveVideoHelper.this.mRenderView.getSurface() == null) {
                throw new NullPointerException();
            }

            View progress = LiveVideoHelper.this.mLiveVideo.findViewById(android.R.id.progress);
            if (progress == null) {
                progress = LiveVideoHelper.this.mLiveVideo.findViewById(R.id.progress);
            }
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * Passes the stream type from the settings, the delay preference multiplied by 1000 (100
         * when unset, giving 100000) and mVideoResultReceiver to the bundle parameters.
         */
        @Override
        protected void init() {
            super.init();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LiveVideoHelper.this.mLiveVideo);
            mParam.setInteger("stream-type", LiveVideoHelper.this.helperGetStreamType());
            mParam.setInteger("video-delay", sp.getInt(LiveVideoHelper.KEY_LIVE_VIDEO_DELAY, 100) * 1000);
            mParam.setParcelable("result-receiver", LiveVideoHelper.this.mVideoResultReceiver);
        }

        /**
         * Clears mVideoThread and closes related streams, interrupts the thread only if asked and
         * it is alive, then joins. It touches views after the join, so call it from the main
         * thread; the join blocks it until the thread ends.
         */
        public void cancel(boolean mayInterrupt) throws InterruptedException {
            LiveVideoHelper.this.mVideoThread = null;
            LiveVideoHelper.this.mLiveVideo.doCloseIVRelatedStream();
            if (mayInterrupt) {
                if (isAlive()) {
                    interrupt();
                }
            }
            join();
            LiveVideoHelper.this.mLiveVideo.onEnableIVRelatedViews(false);
            View progress = LiveVideoHelper.this.mLiveVideo.findViewById(android.R.id.progress);
            if (progress == null) {
                progress = LiveVideoHelper.this.mLiveVideo.findViewById(R.id.progress);
            }
            progress.setVisibility(View.GONE);
        }

        /**
         * The whole session runs here off the main thread: network check, optional wait for the
         * mobile-data warning, channel init, stream selection, bundle creation and the step loop.
         * The finally block always stops the bundle, and it reports a non-zero result only when
         * the thread ended while still wanted.
         */
        @Override
        public void run() {
            int result = 0;
            Throwable exception = null;
            try {
                ConnectivityManager cm = (ConnectivityManager) LiveVideoHelper.this.mLiveVideo.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // With no connected network, result becomes 101, and the finally block shows it as
                // a toast.
                if (netInfo != null && netInfo.isConnected()) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // If the activity shows a mobile-data warning, the thread waits on the
                        // activity's monitor until something notifies it; an interrupt from
                        // doStopVideo ends the wait with InterruptedException.
                        if (LiveVideoHelper.this.mLiveVideo.mobileNetworkWarning()) {
                            synchronized (LiveVideoHelper.this.mLiveVideo) {
                                LiveVideoHelper.this.mLiveVideo.wait();
                            }
                        }
                    }
                    LiveVideoHelper.this.mLiveVideo.onBackgroundInitChannel();
                    TSChannel channel = LiveVideoHelper.this.mLiveVideo.mMC;
                    LiveVideoHelper.this.mLiveVideo.onChannelInited(channel);
                    // A null channel ends the thread quietly: result stays 0, so no toast is
                    // shown.
                    if (channel == null) {
                        Log.w(TAG, "channel init result null.");
                        return;
                    }

                    if (LiveVideoHelper.this.mPTZCtrlPanelFragment != null) {
                        LiveVideoHelper.this.mPTZCtrlPanelFragment.setChannel(channel, LiveVideoHelper.this.mResInfo);
                    }

                    // With null nodes only this resource is queried; the count and the chosen
                    // stream index are fetched here on the background thread.
                    LiveVideoHelper.this.mSupportedStreamNumber = helperGetSupportedStreamNumber(mResInfo.getPuid(), mResInfo.getIdx(), null);
                    mStreamId = helperGetStreamId(mResInfo.getPuid(), mResInfo.getIdx(), LiveVideoHelper.this.mSupportedStreamNumber);

                    // View updates for the label and quality display are posted to the main
                    // thread.
                    LiveVideoHelper.this.mLiveVideo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LiveVideoHelper.this.mLiveVideo.onChannelInited(LiveVideoHelper.this.mLiveVideo.mMC);
                            helperInitStreamSwicherTV(mStreamId);
                            helperShowQuality();
                        }
                    });

                    mParam.setInteger("stream-id", mStreamId);
                    initPullMode();
                    // The bundle is created under the activity lock, which snapshot, recording and
                    // receiver code also take before reading mBundle.
                    synchronized (LiveVideoHelper.this.mLiveVideo) {
                        LiveVideoHelper.this.mLiveVideo.mBundle = VAHelper.start(LiveVideoHelper.this.mLiveVideo, LiveVideoHelper.this.mRenderView,
                                LiveVideoHelper.this.mResInfo.getPuid(), "IV", LiveVideoHelper.this.mResInfo.getIdx(), channel, mParam);
                    }

                    // A non-zero creation result is passed to handleErrorCode and left in result,
                    // so the finally block shows a toast for it.
                    result = LiveVideoHelper.this.mLiveVideo.onBundleCreated(LiveVideoHelper.this.mLiveVideo.mBundle,mParam);
                    if (result != 0) {
                        Log.w(TAG, String.format("bundle create result : %d", result));
                        LiveVideoHelper.this.mLiveVideo.handleErrorCode(result);
                    } else {
                        while (LiveVideoHelper.this.mVideoThread != null) {
                            try {
                                result = VAHelper.nextStep(LiveVideoHelper.this.mLiveVideo.mBundle);
                            } catch (TimeoutException toEx) {
                                // A step timeout tears the bundle down and starts a new one with
                                // the same parameters. Each timeout decrements mDTCFlag; when it
                                // drops from 2 to 1, the new value is committed to mPullModePref
                                // with an expiry three days ahead.
                                toEx.printStackTrace();
                                LiveVideoHelper.this.mLiveVideo.onBundleDestoryed(LiveVideoHelper.this.mLiveVideo.mBundle);
                                synchronized (LiveVideoHelper.this.mLiveVideo) {
                                    VAHelper.stop(LiveVideoHelper.this.mLiveVideo.mBundle);
                                    if (mDTCFlag-- == 2) {
                                        Calendar c = Calendar.getInstance();
                                        //获取当前日期
                                        c.add(Calendar.DAY_OF_YEAR, 3);
                                        //设置时间为3天后
                                        mPullModePref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", c.getTimeInMillis()).commit();
                                    }
                                    initPullMode();

                                    LiveVideoHelper.this.mLiveVideo.mBundle = VAHelper.start(LiveVideoHelper.this.mLiveVideo, LiveVideoHelper.this.mRenderView,
                                            LiveVideoHelper.this.mResInfo.getPuid(), "IV", LiveVideoHelper.this.mResInfo.getIdx(), channel, mParam);
                                }

                                LiveVideoHelper.this.mLiveVideo.onBundleCreated(LiveVideoHelper.this.mLiveVideo.mBundle,mParam);
                                Log.w(TAG, String.format("bundle nextStep result timeout exception"));
                                continue;
                            }
                            // 4001 is treated as "try again": a 10 ms pause and another step, with
                            // result reset so it is not reported later.
                            if (result == 4001) {
                                Thread.sleep(10);
                                result = 0;
                                continue;
                            }
                            // Another non-zero result ends the loop if handleErrorCode returns
                            // true. Otherwise the bundle is rebuilt; for codes -4010 through -4005
                            // mDTCFlag is decremented only while it is at least 2, with the same
                            // save at the 2-to-1 step. A failed rebuild breaks out, and a
                            // successful one waits 2 s before stepping again.
                            if (result != 0) {
                                Log.w(TAG, String.format("bundle nextStep result %d", result));
                                if (LiveVideoHelper.this.mLiveVideo.handleErrorCode(result)) {
                                    break;
                                }

                                LiveVideoHelper.this.mLiveVideo.onBundleDestoryed(LiveVideoHelper.this.mLiveVideo.mBundle);
                                synchronized (LiveVideoHelper.this.mLiveVideo) {
                                    VAHelper.stop(LiveVideoHelper.this.mLiveVideo.mBundle);
                                    if (result >= -4010 && result <= -4005) {
                                        if (mDTCFlag >= 2) {
                                            if (mDTCFlag-- == 2) {
                                                Calendar c = Calendar.getInstance();
                                                //获取当前日期
                                                c.add(Calendar.DAY_OF_YEAR, 3);
                                                //设置时间为3天后
                                                mPullModePref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", c.getTimeInMillis()).commit();
                                            }
                                        }
                                    }
                                    initPullMode();

                                    LiveVideoHelper.this.mLiveVideo.mBundle = VAHelper.start(LiveVideoHelper.this.mLiveVideo, LiveVideoHelper.this.mRenderView,
                                            LiveVideoHelper.this.mResInfo.getPuid(), "IV", LiveVideoHelper.this.mResInfo.getIdx(), channel, mParam);
                                }
                                result = LiveVideoHelper.this.mLiveVideo.onBundleCreated(LiveVideoHelper.this.mLiveVideo.mBundle,mParam);
                                if (result != 0) {
                                    LiveVideoHelper.this.mLiveVideo.handleErrorCode(result);
                                    break;
                                }
                                Thread.sleep(2000);
                                continue;
                            }
                        }
                    }
                } else {
                    // 网络不可用时按错误码 101 提示
                    result = 101;
                }

            } catch (InterruptedException e) {
                // An interrupt keeps the current result; after doStopVideo the field is null, so
                // no toast follows.
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                // Parser, XML and I/O failures are reported to the user as result 101.
                e.printStackTrace();
                result = 101;
            } catch (SAXException e) {
                e.printStackTrace();
                result = 101;
            } catch (IOException e) {
                e.printStackTrace();
                result = 101;
            } catch (Exception e) {
                // Any other exception is kept and forwarded to the bundle in finally instead of
                // being shown as a toast.
                exception = e;
                Log.println(e);
            } finally {
                // Cleanup order: an exception is reported to the bundle, then the bundle is
                // detached from the activity, the activity is notified and the bundle is stopped,
                // with the interrupt status cleared first.
                if (exception != null) {
                    exception.printStackTrace();
                    synchronized (LiveVideoHelper.this.mLiveVideo) {
                        final VAHelper.VABundle bundle = LiveVideoHelper.this.mLiveVideo.mBundle;
                        if (bundle != null) {
                            VAHelper.reportVideoError(bundle, exception);
                        }
                    }
                }
                synchronized (LiveVideoHelper.this.mLiveVideo) {
                    final VAHelper.VABundle bundle = LiveVideoHelper.this.mLiveVideo.mBundle;
                    if (bundle != null) {
                        LiveVideoHelper.this.mLiveVideo.mBundle = null;
                        LiveVideoHelper.this.mLiveVideo.onBundleDestoryed(bundle);
                        Thread.interrupted();
                        VAHelper.stop(bundle);
                    }
                }
                // A non-zero result appears as a toast only if no exception occurred and this
                // thread is still wanted; the UI task also disables the related views and hides
                // progress unless the activity is finishing.
                if (exception == null && LiveVideoHelper.this.mVideoThread != null) {
                    if (result != 0) {
                        final int fResult = result;
                        LiveVideoHelper.this.mLiveVideo.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (LiveVideoHelper.this.mLiveVideo.isFinishing()) {
                                    return;
                                }

                                LiveVideoHelper.this.mLiveVideo.onEnableIVRelatedViews(false);
                                LiveVideoHelper.this.mLiveVideo.doCloseIVRelatedStream();
                                Toast.makeText(LiveVideoHelper.this.mLiveVideo, String.format("%s", DisplayFilter.translate(LiveVideoHelper.this.mLiveVideo, fResult)), Toast.LENGTH_LONG).show();

                                View progress = LiveVideoHelper.this.mLiveVideo.findViewById(android.R.id.progress);
                                if (progress == null) {
                                    progress = LiveVideoHelper.this.mLiveVideo.findViewById(R.id.progress);
                                }
                                progress.setVisibility(View.GONE);
                                helperShowQuality();
                                // Clears mVideoThread only if it still points at this thread, so a
                                // playback restarted in the meantime is left running.
                                if (LiveVideoHelper.this.mVideoThread == PlayVideoAsyncTask.this) {
                                    LiveVideoHelper.this.mVideoThread = null;
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Common handler for audio results, run on sHandler. When an audio bundle exists, results from
     * bundles not attached to it are ignored. The early return ends only this method; subclasses
     * that call super still run their own code afterwards.
     */
    private class AudioResultReceiver extends ResultReceiver {
        public AudioResultReceiver() {
            super(sHandler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (mLiveVideo.mAudioBundle != null) {
                if (!VAHelper.attachedTo(this, mLiveVideo.mAudioBundle)) {
                    return;
                }
            }

            // Code 2 reports a speaker init error and 4 resets the button quietly. Code 0 marks
            // audio as playing and, for associated audio, adopts the video bundle as the audio
            // bundle. Code 8 also marks playing. These codes do not overlap with the video codes
            // handled by mVideoResultReceiver.
            if (resultCode == 2) {
                Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.init_speaker_err_desc), Toast.LENGTH_LONG).show();
                setAudioImageState(new int[]{}, true);
            } else if (resultCode == 4) {
                Log.w(TAG, "Audio focus lost, i'll reset play btn quietly.");
                setAudioImageState(new int[]{}, true);
            } else if (resultCode == 0) {
                setAudioImageState(new int[]{android.R.attr.state_pressed}, true);

                // A missing bundle counts as not associated, while a bundle without the key counts
                // as associated.
                boolean associatedAudio = resultData != null && resultData.getBoolean("extra-is-associated-audio", true);
                if (associatedAudio) {
                    synchronized (mLiveVideo) {
                        LiveVideoHelper.this.onCompositeAudioInited(mLiveVideo.mBundle);
                    }
                }
            } else if (resultCode == 8) {
                setAudioImageState(new int[]{android.R.attr.state_pressed}, true);
            }
        }
    }
}
