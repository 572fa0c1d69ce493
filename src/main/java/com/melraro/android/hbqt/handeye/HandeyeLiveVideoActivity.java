/*
 * Shows live video for one device, identified by its puid, over the shared TheApp.sMc channel, and
 * adds device-specific audio, permission and storage handling on top of the base live screen. The
 * audio toggle is saved per puid in this activity's preferences and re-applied when video first
 * displays or composite audio starts. The permission path runs as follows: onBundleCreated returns
 * 1014 when the intent says no permission, and handleErrorCode matches that same value (0x3f6) and
 * opens SecuritySetting. An OK result stores the password, marks the intent as permitted and
 * restarts the video. mPrivatePassword is shared between bundle creation and that result.
 */
package com.melraro.android.hbqt.handeye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melraro.client.MCHelper;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;
import com.melraro.va.app.LiveVideoActivity;
import com.melraro.va.app.fragment.PTZCtrlPaneFragment;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HandeyeLiveVideoActivity extends LiveVideoActivity {

    public static final String EXTRA_PREVIEW_BITMAP = "extra-preview-bitmap";
    /**
     * Result code handed back to the caller, together with extra-private-password, once the
     * security screen returns OK with data.
     */
    public static final int RESULT_PERMISSION_GRANTED = 31;
    /**
     * Request code used to open SecuritySetting in handleErrorCode and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_SETTING_SECURITY = 31;

    /**
     * Cached private password, filled by the first successful lookup in onBundleCreated or by the
     * security-setting result, then reused so the lookup runs only while it is empty.
     */
    private String mPrivatePassword;




    @Override
    protected boolean isAudioEnabled() {
        return this.mInputVideo.getAudio() == 1;
    }

    @Override
    protected void onAudioStatusChange() {
        // Re-applies the current toggle to each bundle that exists, level 2 when pressed and 0
        // when not; null bundles are skipped.
        if (mPressDown) {

            if (mAudioBundle != null)
                VAHelper.enableAudio(mAudioBundle, 2);
            if (mCallBundle != null)
                VAHelper.enableAudio(mCallBundle, 2);
            if (mBundle != null)
                VAHelper.enableAudio(mBundle, 2);
        } else {
            if (mAudioBundle != null)
                VAHelper.enableAudio(mAudioBundle, 0);
            if (mCallBundle != null)
                VAHelper.enableAudio(mCallBundle, 0);
            if (mBundle != null)
                VAHelper.enableAudio(mBundle, 0);
        }
    }

    /**
     * Mirror of the audio toggle, set by the click handler and by both restore paths from the
     * saved preference.
     */
    private boolean mPressDown = false;

    /**
     * Count of consecutive ACTION_UP events in debug mode, reset to 0 by mResetFlagRunnable 500 ms
     * after the latest one.
     */
    private int mFlag;
    private Handler mHandler;
    private Runnable mResetFlagRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without the shared channel nothing below can work, so the screen closes before any setup
        // touches mInputVideo or mHelper.
        if (null == TheApp.sMc) {
            finish();
            return;
        }

        // Writes a fixed 1280x720 value into the launching intent, so later getIntent() reads see
        // it.
        getIntent().putExtra("extra-resolution-int-array", new int[]{1280, 720});

        // Creates per-device folders under TheApp.sRoot, for example root/<puid>/Snapshot and
        // root/<puid>/Record. The mkdirs result is ignored, so existing folders are fine.
        mSnapShotDirectoryPath = TheApp.sRoot + "/" + mInputVideo.getPuid() + "/Snapshot";
        new File(mSnapShotDirectoryPath).mkdirs();
        mRecordDirectoryPath = TheApp.sRoot + "/" + mInputVideo.getPuid() + "/Record";
        new File(mRecordDirectoryPath).mkdirs();

        mHandler = new Handler();
        mResetFlagRunnable = new Runnable() {
            @Override
            public void run() {
                mFlag = 0;
            }
        };

        // A cached thumbnail keyed by puid covers the render area until onVideoDisplayed hides it.
        Bitmap previewBitmap = TheApp.getBitmapFromMemCache(mResInfo.getPuid());
        if (previewBitmap != null) {
            ImageView mPreviewBackground = (ImageView) findViewById(R.id.live_video_render_cover);
            mPreviewBackground.setImageBitmap(previewBitmap);
            mPreviewBackground.setVisibility(View.VISIBLE);
        }

        mHelper.mRenderCover.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mHelper.mPlayAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless the device reports audio == 1. The current state is
                // read from mAudioBundle under the mHelper lock, the same lock the restore paths
                // take, so a toggle and a restore cannot interleave.
                if (mInputVideo.getAudio() == 1) {
                    synchronized (mHelper) {
                        boolean audioEnabled = VAHelper.isAudioEnabled(mAudioBundle);
                        if (audioEnabled) {
                            if (mAudioBundle != null)
                                VAHelper.enableAudio(mAudioBundle, 0);
                            if (mCallBundle != null)
                                VAHelper.enableAudio(mCallBundle, 0);
                            if (mBundle != null)
                                VAHelper.enableAudio(mBundle, 0);

                            mHelper.mPlayAudio.setImageState(new int[]{}, true);
                            mPressDown = false;
                            // Saved under audio_state_pressed+puid so onVideoDisplayed and
                            // onCompositeAudioInited restore this choice; commit writes
                            // synchronously.
                            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("audio_state_pressed" + mInputVideo.getPuid(), false).commit();
                        } else {
                            if (mAudioBundle != null)
                                VAHelper.enableAudio(mAudioBundle, 2);
                            if (mCallBundle != null)
                                VAHelper.enableAudio(mCallBundle, 2);
                            if (mBundle != null)
                                VAHelper.enableAudio(mBundle, 2);
                            mPressDown = true;
                            mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
                            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("audio_state_pressed" + mInputVideo.getPuid(), true).commit();
                        }


                    }
                }
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Counting happens only in debug mode. Each release reschedules the reset, so releases
        // must come within 500 ms of each other. Example: ten quick taps bring mFlag to 10 and
        // write expire-time 0 into the preferences file named by the puid; an 11th tap does not
        // rewrite it, and a 600 ms pause sets the count back to 0.
        if (event.getAction() == MotionEvent.ACTION_UP && debugMode()) {
            mFlag++;

            if (mFlag == 10) {
                getSharedPreferences(mResInfo.getPuid(), Context.MODE_PRIVATE).edit().putLong("expire-time", 0).commit();
            }
            mHandler.removeCallbacks(mResetFlagRunnable);
            mHandler.postDelayed(mResetFlagRunnable, 500);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onBackgroundInitChannel() {
        // Reuses the app-wide channel instead of opening one.
        mMC = TheApp.sMc;
    }

    @Override
    protected boolean debugMode() {

        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug-mode", false);
    }

    @Override
    protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam param) {

        param.setBoolean("ignore_energy", false);
        param.setBoolean("forbid-hw-on-video", PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_forbid_hw_decode), false));

        VAHelper.setBundleParams(bundle, param);

        if (bundle == mBundle || bundle == mCallBundle) {
            boolean hasPermission = getIntent().getBooleanExtra("extra-has-permission", true);
            if (!hasPermission) {
                return 1014;
            }

            // Video and call bundles start muted; only the enableAudio calls from the toggle turn
            // them up later.
            param.setInteger("audio-enable", 0);

            VAHelper.setBundleParams(bundle, param);

            // On the first attempt a nonzero err or any caught exception leaves the password empty
            // and unset on param, so the next bundle tries the lookup again.
            if (TextUtils.isEmpty(mPrivatePassword)) {
                String[] pf = new String[]{null};
                try {
                    int err = TheApp.getPrivatePassword(this, mResInfo.getPuid(), pf);
                    if (err == 0) {
                        param.setString("private-password", mPrivatePassword = pf[0]);
                        VAHelper.setBundleParams(bundle, param);
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
            } else {
                param.setString("private-password", mPrivatePassword);
                VAHelper.setBundleParams(bundle, param);
            }
        }

        if (bundle == mAudioBundle) {
            // Wrapped in runOnUiThread so the button change runs on the UI thread whichever thread
            // calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.mPlayAudio.setEnabled(true);
                }
            });
        }

        return 0;
    }

    @Override
    public boolean handleErrorCode(int mErrorCode) {

        // 0x3f6 equals 1014, the code onBundleCreated returns without permission. Only this code
        // is handled here; returning false leaves every other code to the caller.
        boolean permissionDenied = mErrorCode == 0x3f6;

        if (permissionDenied) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Video is stopped before the settings screen opens. SINGLE_TOP reuses that
                    // screen if it is already on top, and its answer arrives in onActivityResult
                    // under REQUEST_SETTING_SECURITY.
                    doStopVideo();
                    Intent intent = new Intent(HandeyeLiveVideoActivity.this, SecuritySetting.class);
                    intent.putExtra("extra-res-info", new MCHelper.ResInfo(mResInfo.getPuid(), "ST", 0));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, REQUEST_SETTING_SECURITY);
                }
            });
        }
        return permissionDenied;
    }

    @Override
    protected void onVideoDisplayed() {
        super.onVideoDisplayed();
        ImageView mPreviewBackground = (ImageView) findViewById(R.id.live_video_render_cover);
        // Real frames are now showing, so the cover set in onCreate is hidden.
        mPreviewBackground.setVisibility(View.GONE);

        if (mAudioBundle == null) {
            mHelper.mPlayAudio.setEnabled(false);
        }


        // Restores the saved toggle only when the device has audio and the audio bundle exists.
        if (mInputVideo.getAudio() == 1 && mAudioBundle != null) {
            synchronized (mHelper) {
                boolean audioEnabled = getPreferences(Context.MODE_PRIVATE).getBoolean("audio_state_pressed" + mInputVideo.getPuid(), false);
                if (audioEnabled) {
                    VAHelper.enableAudio(mAudioBundle, 2);
                    mPressDown = true;
                    mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
                } else {
                    mPressDown = false;
                    VAHelper.enableAudio(mAudioBundle, 0);
                    mHelper.mPlayAudio.setImageState(new int[]{}, true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // On OK with data, the password is adopted and extra-has-permission is flipped so
        // onBundleCreated stops returning 1014, and the caller gets RESULT_PERMISSION_GRANTED with
        // the password. Video restarts on OK even when data is null; any other result closes the
        // screen.
        if (requestCode == REQUEST_SETTING_SECURITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mPrivatePassword = data.getStringExtra("extra-private-password");

                    getIntent().putExtra("extra-has-permission", true);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("extra-private-password", mPrivatePassword);
                    setResult(RESULT_PERMISSION_GRANTED, returnIntent); //notify caller;
                }
                startVideoRightNow();
                return;
            } else {
                finish();
                return;
            }
        }
    }

    @Override
    protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
        // Same restore as onVideoDisplayed, but the button is enabled whenever the device reports
        // audio == 1.
        if (mInputVideo.getAudio() == 1) {
            mHelper.mPlayAudio.setEnabled(true);
            if (mAudioBundle != null) {
                synchronized (mHelper) {
                    boolean audioEnabled = getPreferences(Context.MODE_PRIVATE).getBoolean("audio_state_pressed" + mInputVideo.getPuid(), false);
                    if (audioEnabled) {
                        VAHelper.enableAudio(mAudioBundle, 2);
                        mPressDown = true;
                        mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
                    } else {
                        VAHelper.enableAudio(mAudioBundle, 0);
                        mPressDown = false;
                        mHelper.mPlayAudio.setImageState(new int[]{}, true);
                    }
                }
            }
        }
    }

    @Override
    protected void onInitBottomContainer() {
        super.onInitBottomContainer();
        mHelper.mPlayAudio.setEnabled(this.mInputVideo.getAudio() == 1);
    }

    @Override
    protected boolean enableAudioTrack() {
        // Devices without audio have mAudioBundle forced to 0; the return value tells the base
        // screen whether to use an audio track.
        if (mInputVideo.getAudio() == 0) {
            VAHelper.enableAudio(mAudioBundle, 0);
        }
        return mInputVideo.getAudio() == 1;
    }

    @Override
    protected void onPagerItemTalk() {
        mHelper.mPressTalk.setEnabled(mInputVideo.getTalk() == 1);
    }

    @Override
    protected void onPagerItemPTZ() {
        // The PTZ pane is enabled and draggable only when getPTZ() == 1; the fragment under
        // R.id.ptz_fragment must exist.
        getSupportFragmentManager().findFragmentById(R.id.ptz_fragment).getView().setEnabled(mInputVideo.getPTZ() == 1);
        PTZCtrlPaneFragment fragmentById = (PTZCtrlPaneFragment) getSupportFragmentManager().findFragmentById(R.id.ptz_fragment);
        fragmentById.setDragable(mInputVideo.getPTZ() == 1);
    }

    @Override
    protected boolean isCameraSupportEmptyPackage() {
        return true;
    }

    @Override
    protected int getDefaultStreamId(int connect_num) {

        // Example: a connect_num of 3 selects stream 1, and 1 selects stream 0.
        return connect_num >= 2 ? 1 : 0;
    }

    protected boolean rendPrevious() {
        return true;
    }

    protected boolean rendNext() {
        return true;
    }

}
