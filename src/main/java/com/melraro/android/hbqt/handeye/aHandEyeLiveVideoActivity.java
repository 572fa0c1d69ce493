/*
 * Shows one device's live video on a screen that starts in portrait and can be switched to
 * landscape, adding pan-tilt (PTZ) controls, a talk pane and landscape button rows to a base live
 * video activity. onCreate builds the snapshot and record paths from the device id, loads a
 * reduced preview image in the background and registers a local receiver that toasts alarm events.
 * Audio on or off is saved per device in the activity's private preferences under
 * "audio_state_pressed" plus the device id; the display, audio-init and call-stop callbacks apply
 * it again to the audio bundle and both play-audio buttons. onBundleCreated returns 1014 when the
 * intent denies permission, and handleErrorCode answers 1014 by stopping video and opening
 * SecuritySetting, whose OK result stores the private password and restarts video.
 */
package com.melraro.android.hbqt.handeye;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.melraro.android.hbqt.handeye.fragment.PTZCtrlLandFragment;
import com.melraro.android.hbqt.handeye.fragment.PTZCtrlPortFragment;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;
import com.melraro.va.app.LiveVideoActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Also serves as the click listener for the three landscape buttons, which onClick tells apart by
 * view id.
 */
public class aHandEyeLiveVideoActivity extends LiveVideoActivity implements View.OnClickListener{

	/**
	 * Request code for SecuritySetting; onActivityResult reacts only to results that carry this
	 * code. It has the same value, 31, as RESULT_PERMISSION_GRANTED, but that constant is a result
	 * code sent back to this screen's caller.
	 */
	private static final int REQUEST_SETTING_SECURITY = 31;
	private LinearLayout ptzLandLayout;
	private LinearLayout talkLandLayout;
	private ImageButton mPlayAudioLand;
	private ImageView mBackgroundView;
	private ImageButton mTakePictureLand;
	private ImageButton mRecordLand;
	private ImageButton mTalkLand;
	private AsyncTask mLoadingPictureThumbTask = null;
    private PTZCtrlLandFragment ptzCtrlLandFragment;
	private PTZCtrlPortFragment ptzCtrlPortFragment;
	private ViewPager mBottomPaneViewPager;
	/**
	 * Key in the default shared preferences; a true or absent value means the PTZ gesture hint is
	 * still offered, and the hint's button writes false.
	 */
	public static final String KEY_PTZ_TIP_GESTURE_HINT = "key-ptz-tip-gesture-hint";
	private PopupWindow mVideoPinchPopup;
	private BroadcastReceiver mReceiver;
	private TextView mResName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is requested before super.onCreate; the full-screen menu item later flips the
		// requested orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		// Set before setChannel below, which receives this value.
		mMC = TheApp.sMc;

		// Snapshots and recordings go in a folder per device id under TheApp.sRoot, for example
		// root/<puid>/Snapshot and root/<puid>/Record.
		mSnapShotDirectoryPath = TheApp.sRoot + "/" +mInputVideo.getPuid() + "/Snapshot";
		mRecordDirectoryPath = TheApp.sRoot + "/" + mInputVideo.getPuid() + "/Record";

		ptzLandLayout = (LinearLayout)findViewById(R.id.ptz_land_layout);
		talkLandLayout = (LinearLayout)findViewById(R.id.talk_land_layout);
        // The landscape PTZ fragment is looked up by id and given the same channel data that the
        // portrait fragment gets when its pager page is built.
        ptzCtrlLandFragment = (PTZCtrlLandFragment) getSupportFragmentManager().findFragmentById(R.id.ptz_land_fragment);
		ptzCtrlLandFragment.setChannel(mMC, mResInfo);

		mResName = (TextView)findViewById(R.id.tv_res_name);
		// Shows the input video's name, and falls back to the name passed in the "extra-res-name"
		// intent extra.
		if (mInputVideo != null) {
			mResName.setText(mInputVideo.getName());
		}else{
			mResName.setText(getIntent().getStringExtra("extra-res-name"));
		}

		mBackgroundView = (ImageView)findViewById(R.id.live_video_background);

		// The preview path lookup and the task start are wrapped so that an exception only skips
		// the background image and does not abort onCreate.
		try {
			String path = TheApp.getPreviewPathLocal(this,mResInfo.getPuid()).getPath();
			mLoadingPictureThumbTask = new AsyncTask<Void, Void, Bitmap>() {

                // Held weakly so the task does not keep the view alive if the activity goes away
                // before decoding ends.
                final WeakReference<ImageView> mImageViewRef = new WeakReference<>(mBackgroundView);
                final String mPath = path;

                @Override
                protected Bitmap doInBackground(Void... params) {

                    // measure the snap thumb size
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    float width =  TypedValue.applyDimension(TypedValue
                            .COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.live_video_snap_thumb_width), dm);
                    float height = TypedValue.applyDimension(TypedValue
                            .COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.live_video_snap_thumb_height), dm);

            /*get the resource size. don't decode the whole bitmap for decreasing the memory*/
                    Bitmap bitmap = decodeSampledBitmapFromResource(mPath, 100, 100);


                    // Decoded at a sample size aimed at about 100 by 100 pixels; BitmapFactory
                    // returns null if the file cannot be decoded.
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (isCancelled()) {
                        bitmap.recycle();
                        return;
                    }

                    ImageView imageView = mImageViewRef.get();
                    // The view may have been released along with the activity; there is nothing to
                    // show then.
                    if (null == imageView) {
                        return;
                    }

                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    // Drops any pending hide runnable and animation so the newly loaded preview is
                    // not shrunk away right after it appears; onVideoDisplayed posts the hide
                    // later.
                    imageView.removeCallbacks(mAnimationHiddenTakepictureThumbTask);
                    imageView.clearAnimation();
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}


		initTalkView();

		// Four event actions are received on the app-local broadcast bus, and each broadcast
		// carries a TSEvent under "key_event".
		IntentFilter filter = new IntentFilter();
		filter.addAction("E_ST_EmergentAlert");
		filter.addAction("E_IV_MotionDetected");
		filter.addAction("E_ST_WirelessAlarmIn");
		filter.addAction("E_ST_InfraredBodyAlarm");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TSEvent event = intent.getParcelableExtra("key_event");
				if (event == null) return;
				// Events whose source id maps to no known unit are dropped, because every toast
				// needs the unit's name.
				PeerUnit unit = TheApp.findById(event.mSrc.mSrcID);
				if (unit == null) return;

				// The first branch matches the intent action and the others match the event id;
				// with else-if, a broadcast produces at most one toast. The wireless alarm toast
				// also shows the event description's Name attribute.
				if ("E_ST_EmergentAlert".equals(intent.getAction())) {
					Toast.makeText(aHandEyeLiveVideoActivity.this, String.format(getString(R.string.x_controller_alarmed), unit.getName()), Toast.LENGTH_SHORT).show();
				} else if ("E_IV_MotionDetected".equals(event.mID)) {
					Toast.makeText(aHandEyeLiveVideoActivity.this, String.format(getString(R.string.x_video_motioned), unit.getName()), Toast.LENGTH_SHORT).show();
				} else if ("E_ST_WirelessAlarmIn".equals(event.mID)) {
					Toast.makeText(aHandEyeLiveVideoActivity.this, String.format(getString(R.string.x_x_alarmed), unit.getName(), event.mDesc.getAttribute("Name")), Toast.LENGTH_SHORT).show();
				} else if ("E_ST_InfraredBodyAlarm".equals(event.mID)) {
					Toast.makeText(aHandEyeLiveVideoActivity.this, String.format(getString(R.string.x_x_body), unit.getName()), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	/**
	 * Shrinks the preview image to zero scale and hides it when the animation ends.
	 * onVideoDisplayed posts it after the grow animation, and the preview task removes it when a
	 * new image arrives.
	 */
	private final Runnable mAnimationHiddenTakepictureThumbTask = new Runnable() {
		@Override
		public void run() {
			ViewCompat.animate(mBackgroundView)
					.scaleX(0.0f)
					.scaleY(0.0f)
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							super.onAnimationEnd(view);
							view.setVisibility(View.GONE);
						}
					});
		}
	};

	/**
	 * Reads the file twice: first only the header to learn its size, then the pixels at the sample
	 * size from calculateInSampleSize, so a large photo is never decoded at full resolution.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePath,
														 int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);


		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Returns the largest power of two that still leaves both half-sides above the request.
	 * Example: 1600x1200 with 100x100 gives halves 800x600; the loop steps 1, 2, 4, 8, and stops
	 * at 8 because 800/8 = 100 is not above 100, so the result is 8 and the decoded image is
	 * 200x150. When neither side exceeds the request, the result stays 1.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	/**
	 * Wires the landscape audio, snapshot and record buttons to onClick and stores the audio and
	 * record buttons in mHelper. The landscape talk button gets press-to-talk handling from
	 * mHelper instead of a click listener.
	 */
	private void initTalkView() {
		mPlayAudioLand = (ImageButton)findViewById(R.id.video_land_enable_audio);
		mTakePictureLand = (ImageButton)findViewById(R.id.video_land_take_picture);
		mRecordLand = (ImageButton)findViewById(R.id.video_land_record);
		mTalkLand = (ImageButton)findViewById(R.id.video_land_talk);

		/*bind listener and decide land visibility*/
		mPlayAudioLand.setOnClickListener(this);
		mTakePictureLand.setOnClickListener(this);
		mRecordLand.setOnClickListener(this);

		mHelper.mPlayAudioLand = mPlayAudioLand;
		mHelper.mRecordLand = mRecordLand;

		mHelper.setOtherPressTalk(mTalkLand);

		mHelper.initPressTalk(mTalkLand);
	}

	/**
	 * Blocks changes on mAudioBundle unless the saved per-device flag is on and enable is nonzero;
	 * changes on any other bundle are allowed.
	 */
	protected boolean canModifyAudioStatus(VAHelper.VABundle bundle,int enable) {
		if (bundle == mAudioBundle) {
			boolean audioEnabled = getPreferences(MODE_PRIVATE).getBoolean("audio_state_pressed" + this.mInputVideo.getPuid(), false);
			Log.d("LiveVideoActivity", "AUDIO enable="+audioEnabled);
			if (!audioEnabled) {
				return false;
			}
			if(enable==0){
				return false;
			}

		}
		return true;
	}

	@Override
	protected void onVideoDisplayed() {
		super.onVideoDisplayed();
		// Grows the preview back to full scale and, when that ends, posts the hide runnable, so
		// the still image shrinks away once video is showing.
		ViewCompat.animate(mBackgroundView)
				.scaleX(1.0f)
				.scaleY(1.0f)
				.setListener(new ViewPropertyAnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(View view) {
						super.onAnimationEnd(view);
						view.post(mAnimationHiddenTakepictureThumbTask);
					}
				});

		// Applies again the per-device audio choice saved by onEnableOrDisablePlayAudio: 2 when
		// on, 0 when off, and off if nothing was ever saved.
		boolean mAudioEnable = getPreferences(MODE_PRIVATE).
				getBoolean("audio_state_pressed" + this.mInputVideo.getPuid(), false);
		if (mAudioEnable) {

			/*try audio bundle first,if exception occur,use big bundle instead*/
			try {
				VAHelper.enableAudio(mAudioBundle, 2);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 2);
			}

			/*update ui*/
			mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
			// Both the portrait and the landscape buttons take the pressed look, so they agree
			// after a rotation.
			mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
		} else {

			/*try audio bundle first,if exception occur,use big bundle instead*/
			try {
				VAHelper.enableAudio(mAudioBundle, 0);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 0);
			}

			/*update ui*/
			mHelper.mPlayAudio.setImageState(new int[]{}, true);
			mPlayAudioLand.setImageState(new int[]{}, false);
		}
	}

	@Override
	protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
		super.onCompositeAudioInited(bundle);
		// Same restore as in onVideoDisplayed, run when the composite audio is ready, so the saved
		// choice is in force whichever of the two callbacks runs last.
		boolean mAudioEnable = getPreferences(MODE_PRIVATE).
				getBoolean("audio_state_pressed"+this.mInputVideo.getPuid(), false);
		if (mAudioEnable) {

			/*try audio bundle first,if exception occur,use big bundle instead*/
			try {
				VAHelper.enableAudio(mAudioBundle, 2);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 2);
			}

			/*update ui*/
			mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
			mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
		} else {

			/*try audio bundle first,if exception occur,use big bundle instead*/
			try {
				VAHelper.enableAudio(mAudioBundle, 0);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 0);
			}

			/*update ui*/
			mHelper.mPlayAudio.setImageState(new int[]{}, true);
			mPlayAudioLand.setImageState(new int[]{}, false);
		}
	}

	@Override
	protected boolean isCameraSupportEmptyPackage(){
		return true;
	}

	/**
	 * Null-checked because the field comes from findViewById, which returns null when the id is
	 * not in the layout.
	 */
	private void configLandPtz(boolean land) {
		if (ptzLandLayout != null)
			if (land) {
				ptzLandLayout.setVisibility(View.VISIBLE);
			} else {
				ptzLandLayout.setVisibility(View.GONE);
			}
	}
	private void configLandTalk(boolean land) {

		if (talkLandLayout!=null) {
			if (land) {
				talkLandLayout.setVisibility(View.VISIBLE);
			} else {
				talkLandLayout.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Slides both landscape panels together, so a second call brings them back.
	 */
	protected boolean doHandleOnLand(){
		hideToBottomView(ptzLandLayout);
		hideToBottomView(talkLandLayout);
		return true;
	}
	/**
	 * Below API 14 it toggles visibility directly. From API 14 on, a view at rest slides down by
	 * its height plus its bottom margin, and any nonzero offset, even mid-slide, slides back to
	 * zero. Example: height 120 and bottom margin 16 slide to translationY 136. Cancelling first
	 * makes a tap during a slide start from the current position.
	 */
	private void hideToBottomView(final View target) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (target.getVisibility() == View.GONE) {
				target.setVisibility(View.VISIBLE);
			} else {
				target.setVisibility(View.GONE);
			}
		} else {
			final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
			target.animate().cancel();
			if (target.getTranslationY() == 0) {
				target.animate().translationY(target.getHeight() + lp.bottomMargin);
				return;
			}
			target.animate().translationY(0);
		}
	}
	@Override
	protected void configurationChangedToView(Configuration newConfig) {
		super.configurationChangedToView(newConfig);

		// Hides the toolbar in landscape and shows the landscape PTZ and talk panels only in
		// landscape.
		boolean isLandOrientation = newConfig.orientation == Configuration
				.ORIENTATION_LANDSCAPE;

		mHelper.mToolbar.setVisibility(isLandOrientation ? View.GONE : View.VISIBLE);

		configLandPtz(isLandOrientation);
		configLandTalk(isLandOrientation);
		mHelper.mLiveVideoBar.setBackgroundResource(R.color.main_bg);

		// Landscape detaches the video bar from the root, hides the pager and the portrait
		// buttons, and shows the resource name. The getParent check skips the removal when the bar
		// is already detached.
		if (isLandOrientation) {
			ViewGroup root = (ViewGroup) findViewById(R.id.live_video_root);

			if (mHelper.mLiveVideoBar.getParent() != null) {
				mBottomPaneViewPager.setVisibility(View.INVISIBLE);
				// remove live_video_bar
				root.removeView(mHelper.mLiveVideoBar);
			}
			mBottomPaneViewPager.setVisibility(View.INVISIBLE);

			mHelper.mPlayAudio.setVisibility(View.INVISIBLE);
			mHelper.mTakePicture.setVisibility(View.INVISIBLE);
			mHelper.mRecord.setVisibility(View.INVISIBLE);
			mResName.setVisibility(View.VISIBLE);
		} else {
			ViewGroup root = (ViewGroup) findViewById(R.id.live_video_root);
			// Portrait adds the bar back, at the fixed bar height, only if it was detached, and
			// makes the bottom operation container fill its parent. The pager and portrait buttons
			// are shown whether or not the bar moved.
			if (mHelper.mLiveVideoBar.getParent() == null) {
				// add live_video_bar
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources
						().getDimensionPixelSize(R.dimen.live_video_bar_height));
				mHelper.mLiveVideoBar.setLayoutParams(params);

				root.addView(mHelper.mLiveVideoBar);

				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				mHelper.mBottomOperationContainer.setLayoutParams(params);

				mBottomPaneViewPager.setVisibility(View.VISIBLE);
			}
			mBottomPaneViewPager.setVisibility(View.VISIBLE);

			if (mHelper.mPlayAudio != null) {
				mHelper.mPlayAudio.setVisibility(View.VISIBLE);
			}
			if (mHelper.mTakePicture != null) {
				mHelper.mTakePicture.setVisibility(View.VISIBLE);
			}
			if (mHelper.mRecord != null) {
				mHelper.mRecord.setVisibility(View.VISIBLE);
			}
			if (mResName != null)
				mResName.setVisibility(View.GONE);
		}
		View container = mHelper.mLiveVideoBar.findViewById(R.id
				.live_video_bar_action_container);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container
				.getLayoutParams();
		if (isLandOrientation) {
			params.leftMargin = 0;
		} else {
			params.leftMargin = 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The full-screen item flips the requested orientation between portrait and landscape and
		// reports the item as handled; other items go to the base class.
		if (item.getItemId() == R.id.action_full_screen) {

			final boolean isLandScape = getResources().getConfiguration().orientation ==
					Configuration
					.ORIENTATION_LANDSCAPE;

			if (isLandScape) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int onBundleCreated(VAHelper.VABundle bundle,StreamParam param) {
		// Every bundle first gets the energy setting and the hardware-decode flag, which comes
		// from the default shared preferences and is false when unset.
		param.setBoolean("ignore_energy",false);
		param.setBoolean("forbid-hw-on-video",PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.key_forbid_hw_decode),false));
		// setBundleParams is called again after each later change, so the bundle receives param
		// with each addition in place.
		VAHelper.setBundleParams(bundle, param);

		// Only the main and call bundles are gated. If the intent's permission extra, which
		// defaults to true, is false, the method returns 1014 for handleErrorCode. Otherwise audio
		// is set to 0 on these bundles and the private password is attached.
		if (bundle==mBundle||bundle==mCallBundle) {
			boolean hasPermission = getIntent().getBooleanExtra("extra-has-permission",true);
			if (hasPermission) {
				param.setInteger("audio-enable", 0);
				VAHelper.setBundleParams(bundle, param);

				try {
					// A password cached from an earlier lookup or from SecuritySetting is reused.
					// Otherwise TheApp.getPrivatePassword fills pass[0], and only a result of 0
					// caches and applies it. Lookup exceptions are printed, the bundle continues
					// without a password and the method still returns 0.
					if (TextUtils.isEmpty(mPrivatePassword)){
						String[] pass = {null};
						int result = TheApp.getPrivatePassword(this, mResInfo.getPuid(), pass);
						if (result == 0) {
							mPrivatePassword = pass[0];
							param.setString("private-password", mPrivatePassword);
							VAHelper.setBundleParams(bundle, param);
						}
					}else{
						param.setString("private-password", mPrivatePassword);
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
			}else{
				return 1014;
			}
		}

		return 0;
	}

	@Override
	protected void onInitBottomContainer() {
		// Builds the two-page bottom pager, talk first and PTZ second, and makes the title strip's
		// side labels step between pages.
		final String[] titles = {getString(R.string.talk), getString(R.string.pager_title_turn_direction)};
        mBottomPaneViewPager = (ViewPager) findViewById(R.id.live_video_bottom_panel_container);
        PagerTitleStrip strip = (PagerTitleStrip) mBottomPaneViewPager.findViewById(R.id.pager_title_strip);
		strip.setNonPrimaryAlpha(0.4f);

		// The strip child at index 1, the current title, does nothing; index 0 steps back and any
		// other index steps forward, with no step past either end. The step is applied to
		// mHelper.mBottomOperationContainer cast to ViewPager, so that container must be a
		// ViewPager or the cast throws.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int childIndex = strip.indexOfChild(v);
				if (1 == childIndex) return;
				int currentItem = mBottomPaneViewPager.getCurrentItem();
				if (0 == childIndex) {
					if (currentItem == 0) return;
					((ViewPager) mHelper.mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() - 1, true);
				} else {
					if (currentItem == mBottomPaneViewPager.getAdapter().getCount() - 1) return;
					((ViewPager) mHelper.mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() + 1, true);
				}
			}
		};

		for (int i = 0; i < strip.getChildCount(); i++) {
			View child = strip.getChildAt(i);
			child.setOnClickListener(listener);
			// Converts 5 dp to pixels with rounding; for example, density 3.0 gives (int) 15.5 =
			// 15 pixels.
			int padding = (int) (5.0f * getResources().getDisplayMetrics().density + 0.5f);
			child.setPadding(padding, padding, padding, 0);
		}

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
                View view;
                // Page 0 inflates the talk panel and stores it and its press-talk button in
                // mHelper. Page 1 inflates the PTZ layout and gives its fragment the same channel
                // data as the landscape fragment.
                if (position == 0) {
                    mHelper.mPressTalkPanel = getLayoutInflater().inflate(R.layout.live_video_pager_item_talk,
                            container, false);
                    container.addView(mHelper.mPressTalkPanel);
                    mHelper.mPressTalk = (ImageButton) mHelper.mPressTalkPanel.findViewById(R.id.live_video_btn_press_talk);
                    mHelper.initPressTalk(mHelper.mPressTalk);

                    onPagerItemTalk();

                    view = mHelper.mPressTalkPanel;
                } else {
                    view = getLayoutInflater().inflate(R.layout.live_video_bottom_item_ptz, container,
                            false);
                    container.addView(view);
                    ptzCtrlPortFragment = (PTZCtrlPortFragment)getSupportFragmentManager().findFragmentById(R.id.ptz_fragment);
                    ptzCtrlPortFragment.setChannel(mMC, mResInfo);
                    onPagerItemPTZ();
                }
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

		// listen gesture on pane,you may use pinch to video image
		mBottomPaneViewPager.setOnTouchListener(
				(view,event)->	mHelper.mGD.onTouchEvent(event));

		mBottomPaneViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Scrolling reports position 1 when the PTZ page is the leftmost visible page,
				// which is when the gesture hint is offered.
				if (position == 1) helperGuesturePtzHint();
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Toggles audio on mAudioBundle: it saves the new per-device flag with a synchronous commit,
	 * sends 0 or 2, and updates both buttons. When mAudioBundle is null nothing changes, neither
	 * the flag nor the buttons.
	 */
	public void onEnableOrDisablePlayAudio(View v) {
		if (isAudioEnabled()) {
			if (mAudioBundle != null) {
				boolean commit = getPreferences(MODE_PRIVATE).edit().putBoolean("audio_state_pressed" + mInputVideo.getPuid(), false).commit();
				VAHelper.enableAudio(mAudioBundle, 0);
				mPlayAudioLand
						.setImageState(new int[]{}, false);
				mHelper.mPlayAudio
						.setImageState(new int[]{}, true);
			}
		} else {
			if (mAudioBundle != null) {
				getPreferences(MODE_PRIVATE).edit().putBoolean("audio_state_pressed" + mInputVideo.getPuid(), true).commit();
				VAHelper.enableAudio(mAudioBundle, 2);
				mPlayAudioLand
						.setImageState(new int[]{android.R.attr.state_pressed}, true);
				mHelper.mPlayAudio
						.setImageState(new int[]{android.R.attr.state_pressed}, true);
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Dispatches by view id to snapshot, record or the audio toggle.
		if (v.getId()==mTakePictureLand.getId()) {
			doTakeSnapshot();
		}
		if(v.getId()==mRecordLand.getId()){
			onRecordOrStop(v);
		}
		if(v.getId()==mPlayAudioLand.getId()){
			onEnableOrDisablePlayAudio(v);
		}
	}

    /**
     * Shows the gesture hint as a popup sized to the bottom operation container and shown above
     * it, offset upward by the container's height. Its button1 stores false under
     * KEY_PTZ_TIP_GESTURE_HINT and dismisses the popup, so the hint is not offered again; until
     * then each call shows a new popup.
     */
    public void helperGuesturePtzHint() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!pref.getBoolean(KEY_PTZ_TIP_GESTURE_HINT, true)) return;
        View view = getLayoutInflater().inflate(R.layout.ptz_pinch_hinter, null);
        View parent = mHelper.mBottomOperationContainer;
        mVideoPinchPopup = new PopupWindow(view, parent.getWidth(), parent.getHeight());
        mVideoPinchPopup.setAnimationStyle(R.style.popUpAnimation);
        mVideoPinchPopup.setFocusable(true);
        mVideoPinchPopup.showAsDropDown(mHelper.mBottomOperationContainer, 0, -parent.getHeight());
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putBoolean(KEY_PTZ_TIP_GESTURE_HINT, false).apply();
                if (mVideoPinchPopup != null) {
                    mVideoPinchPopup.dismiss();
                    mVideoPinchPopup = null;
                }
            }
        });
    }

	//返回值表示是否已经被处理
	@Override
	public boolean handleErrorCode(int errorCode) {
		// Only 1014 counts as handled, and it is the value onBundleCreated returns when the
		// permission extra is false. Stopping video and starting SecuritySetting are posted to the
		// UI thread, so the code may be reported from any thread.
		boolean handled = false;
		if (errorCode == 1014) handled = true;
		if (handled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					aHandEyeLiveVideoActivity.this.doStopVideo();
					Intent intent = new Intent(aHandEyeLiveVideoActivity.this, SecuritySetting.class);
					// SecuritySetting receives a ResInfo for the same device id with "ST" and 0;
					// SINGLE_TOP reuses an instance that is already on top.
					intent.putExtra("extra-res-info", new MCHelper.ResInfo(mResInfo.getPuid(), "ST", 0));
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, REQUEST_SETTING_SECURITY);
				}
			});
		}

		return handled;
	}

	/**
	 * Result code sent back to this screen's caller after SecuritySetting succeeds, with the
	 * private password as an extra.
	 */
	public static final int RESULT_PERMISSION_GRANTED = 31;
	/**
	 * Cached private password, filled from SecuritySetting's result or from
	 * TheApp.getPrivatePassword and reused by onBundleCreated, so later bundles skip the lookup.
	 */
	private String mPrivatePassword;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On OK, the password is cached and the intent's permission extra is set to true, so the
		// next onBundleCreated passes the check, and video restarts. Any other result closes the
		// screen. OK without data restarts video with no new password and no result for the
		// caller.
		if (REQUEST_SETTING_SECURITY == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (data != null) {
					mPrivatePassword = data.getStringExtra("extra-private-password");
					this.getIntent().putExtra("extra-has-permission",true);
					Intent intent = new Intent();
					intent.putExtra("extra-private-password", mPrivatePassword);
					setResult(RESULT_PERMISSION_GRANTED, intent);
				}
				startVideoRightNow();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onStopCall() {
		// After a call ends, the saved audio choice is applied again, as in onVideoDisplayed.
		boolean mAudioEnable = getPreferences(MODE_PRIVATE).getBoolean("audio_state_pressed" + mInputVideo.getPuid(), false);
		if (mAudioEnable) {
			/*try audio bundle first,if exception occur,use big bundle instead*/
			try {
				VAHelper.enableAudio(mAudioBundle, 2);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 2);
			}

			/*update ui*/
			mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
			mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
		} else {

			/*try audio bundle first,if exception occur,use big bundle instead*/
			try {
				VAHelper.enableAudio(mAudioBundle, 0);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 0);
			}

			/*update ui*/
			mHelper.mPlayAudio.setImageState(new int[]{}, true);
			mPlayAudioLand.setImageState(new int[]{}, false);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so that no alarm toast is attempted on a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
