/*
 * A FrameLayout that inflates a layout holding a TSTextureView render surface, an angle indicator,
 * a waiting spinner and a cover image, and routes an external MediaPlayer's output onto that
 * surface. Playback starts in one of two ways: at once in attachMediaPlayer if the texture is
 * already available, or later in onSurfaceTextureAvailable. When the texture is destroyed, the
 * player is stopped and detached. Listeners registered on attach show the spinner while buffering
 * and, once rendering starts, bind a PhotoViewAttacher whose zoom and pan matrix drives the angle
 * indicator. takePicture writes the current frame as a JPEG, asks the media scanner to index it
 * and flashes the cover, while onConfigurationChanged switches between fullscreen landscape and
 * the remembered portrait size.
 */
package com.melraro.media.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.melraro.media.MediaPlayer;
import com.melraro.media.MediaPlayer.OnCompletionListener;
import com.melraro.media.MediaPlayer.OnErrorListener;
import com.melraro.media.MediaPlayer.OnInfoListener;
import com.melraro.media.MediaPlayer.OnPreparedListener;
import com.melraro.media.MediaPlayer.OnVideoSizeChangedListener;
import com.melraro.media.R;
import com.melraro.media.widget.AngleView;
import com.melraro.va.TSTextureView;
import com.melraro.media.widget.photoview.PhotoViewAttacher;
import com.melraro.media.widget.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import com.melraro.media.widget.photoview.PhotoViewAttacher.OnPhotoTapListener;
import com.melraro.media.widget.photoview.PhotoViewAttacher.OnViewTapListener;

import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
	private static final String TAG = "VideoPlayer";

	private TSTextureView mVideoRender;
	private AngleView mAngleView;
	private ProgressBar mWaitting;
	private ImageView mRenderCover;

	private MediaPlayer mMediaPlayer;

	/**
	 * Hold the render view's previous video size, copied just before setVideoSize or a landscape
	 * size change overwrites it; they stay 0 until one of those runs, and getSurfaceBitmap depends
	 * on them.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private PhotoViewAttacher mAttacher;
	private OnDoubleTapListener mOnDoubleTapListener;
	private OnPhotoTapListener mOnPhotoTapListener;
	private OnViewTapListener mOnSingleTapListener;
	/**
	 * Set once a capture has started its fade and cleared when the fade ends, so a second
	 * takePicture during the flash only shows a toast.
	 */
	private boolean mTakepictureInProgress;

	/**
	 * Layout size recorded when entering landscape and restored on return to portrait; 0 means
	 * nothing has been recorded yet.
	 */
	private int mOrigWidth = 0;
	private int mOrigHeight = 0;

	/**
	 * defStyleRes is not used; construction continues exactly as in the three-argument form.
	 */
	public VideoPlayer(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		this(context, attrs, defStyle);
	}

	public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor nothing is inflated, so every child view field stays null.
		if(this.isInEditMode()){
			return;
		}
		LayoutInflater.from(context).inflate(R.layout.fl_video_player, this);
		initView();
	}

	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(this.isInEditMode()){
			return;
		}
		LayoutInflater.from(context).inflate(R.layout.fl_video_player, this);
		initView();
	}

	/**
	 * Neither inflates the layout nor calls initView, so the child view fields stay null until
	 * initView runs on a view that already contains those ids.
	 */
	public VideoPlayer(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Registers this view as the render surface's listener; that registration is what makes the
	 * automatic start and the detach on destroy happen.
	 */
	public void initView() {
		mVideoRender = (TSTextureView) findViewById(R.id.tv_video_display);
		mVideoRender.setSurfaceTextureListener(this);
		mAngleView = (AngleView) findViewById(R.id.render_angle_view);
		mWaitting = (ProgressBar) findViewById(R.id.waiting);
		mRenderCover = (ImageView) findViewById(R.id.render_cover);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "onSurfaceTextureAvailable");
		// A player attached before the surface existed is started here; the cover is not hidden on
		// this path.
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(mVideoRender.getSurface());
			mMediaPlayer.start();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "onSurfaceTextureSizeChanged");

		// if in portrait mode, calculate the video size as its real size
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mVideoRender.setVideoSize(mVideoWidth, mVideoHeight);
		} else {
			// if in landscape mode, calculate the video size as the screen size
			mVideoHeight = mVideoRender.getVideoHeight();
			mVideoWidth = mVideoRender.getVideoWidth();
			mVideoRender.setVideoSize(width, height);
		}
	}

	/**
	 * Same save-then-override steps as the landscape branch of onSurfaceTextureSizeChanged.
	 */
	public void setVideoSize(int width, int height) {
		mVideoHeight = mVideoRender.getVideoHeight();
		mVideoWidth = mVideoRender.getVideoWidth();
		mVideoRender.setVideoSize(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureDestroyed");
		unattachMediaPlayer();
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	public Surface getSurface() {
		return mVideoRender.getSurface();
	}

	/**
	 * TextureView keeps a single listener, so passing one here replaces this view's callbacks, and
	 * surface availability or destruction no longer starts or detaches the player.
	 */
	public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
		mVideoRender.setSurfaceTextureListener(listener);
	}

	public void setWaittingVisibility(int visibility) {
		mWaitting.setVisibility(visibility);
	}

	/**
	 * Expects a non-null player; each call registers a new set of five listeners on it.
	 */
	public void attachMediaPlayer(MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
		mMediaPlayer.registerInfoListener(new MyInfoListener());
		mMediaPlayer.registerCompletionListener(new MyCompletionListener());
		mMediaPlayer.registerVideoSizeChangedListener(new MyVideoSizeChangedListener());
		mMediaPlayer.registerErrorListener(new MyErrorListener());
		mMediaPlayer.registerPreparedListener(new MyPreparedListener());

		// If the surface is not ready yet, the start is deferred to onSurfaceTextureAvailable.
		if (mVideoRender.isAvailable()) {
			mMediaPlayer.setSurface(mVideoRender.getSurface());
			mMediaPlayer.start();
			mRenderCover.setVisibility(GONE);
		}
	}

	public void setAngleViewVisibility(int visibility) {
	}

	public void setRenderCoverVisibility(int visibility) {
		mRenderCover.setVisibility(visibility);
	}

	/**
	 * Stops the player and shows a black cover over the last frame; the field is always cleared,
	 * so a second call with no player does nothing else.
	 */
	public void unattachMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mWaitting.setVisibility(GONE);
			mRenderCover.setImageDrawable(new ColorDrawable(getResources().getColor(android.R.color.black)));
			mRenderCover.setVisibility(VISIBLE);
		}
		mMediaPlayer = null;
	}

	public void setScaleMode(int scaleMode) {
		// The cast keeps only the low 8 bits, so 256 arrives as 0 and 200 as -56.
		mVideoRender.setScaleMode((byte) scaleMode);
	}

	/**
	 * Uses the saved previous size, not the live one, and returns null unless both are positive;
	 * the caller owns the returned bitmap.
	 */
	public Bitmap getSurfaceBitmap() {
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			Bitmap bmp = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Config.ARGB_8888);
			mVideoRender.getBitmap(bmp);
			return bmp;
		}
		return null;
	}

	public void takePicture(final String path) {
		try {
			if (mTakepictureInProgress) {
				Toast.makeText(getContext(), "抓拍正在进行中，请稍后再试", Toast.LENGTH_SHORT).show();
				return;
			}

			// Uses the render view's current video size; a zero dimension makes createBitmap throw
			// IllegalArgumentException, which lands in the generic catch and skips the flash.
			Bitmap bmp = Bitmap.createBitmap(mVideoRender.getVideoWidth(), mVideoRender.getVideoHeight(), Config.ARGB_8888);
			mVideoRender.getBitmap(bmp);
			saveBitmapInFile(path, bmp);

			bmp.recycle();
			// Flash effect: a fully opaque white cover fades to 0.3 alpha and is then hidden.
			mRenderCover.setImageDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
			mRenderCover.setVisibility(VISIBLE);
			mRenderCover.setAlpha(1);

			// Stops any fade still running on the cover before starting a new one.
			ViewCompat.animate(mRenderCover).cancel();
			ViewCompat.animate(mRenderCover).alpha(0.3f).setListener(new ViewPropertyAnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(View view) {
					super.onAnimationEnd(view);
					mRenderCover.setVisibility(GONE);
					mTakepictureInProgress = false;
				}
			});
			mTakepictureInProgress = true;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes JPEG at quality 90, then asks the media scanner to index the file so it shows up in
	 * media queries.
	 */
	private void saveBitmapInFile(final String path, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(CompressFormat.JPEG, 90, out);

			// Only one scanner connection exists at a time; while one is pending, later saves are
			// written but not submitted for scanning, because its callback scans only the path it
			// was created with.
			if (mScanner == null) {
				mScanner = new MediaScannerConnection(getContext(), new MediaScannerConnectionClient() {

					@Override
					public void onMediaScannerConnected() {
						mScanner.scanFile(path, null);
					}

					@Override
					public void onScanCompleted(String scannedPath, Uri uri) {
						// Disconnects only when the scan reported is the path this connection was
						// asked for.
						if (scannedPath.equals(path)) {
							mScanner.disconnect();
							mScanner = null;
						}
					}
				});
				try {
					mScanner.connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			// The stream is closed even when compress or the scanner setup fails.
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private MediaScannerConnection mScanner;

	/**
	 * Called on every rendering-started info event, so each call builds a fresh attacher around
	 * the render view.
	 */
	public void bindViewAttacher() {
		mAttacher = new PhotoViewAttacher(mVideoRender);
		mAttacher.setOnMatrixChangeListener(new OnMatrixChangedListener() {

			@Override
			public void onMatrixChanged(RectF rect) {
				View vRender = mVideoRender;
				// Maps the zoomed rect's horizontal offset to a percentage. Example: view at left
				// 0 and width 1000, rect width 2000 with left 0; max = 1000, rect centre 1000
				// minus view centre 500 gives 500, so pro = 50 and the indicator is set to -50.
				float max = rect.width() - vRender.getWidth();
				float current = rect.left + rect.width() * 0.5f;
				current -= (vRender.getLeft() + vRender.getWidth() * 0.5f);
				int pro = (int) (current * 100 / max);
				mAngleView.setCurrentProgress(-pro);
			}
		});

		// Zoom is limited to five times the base scale.
		mAttacher.setMaximumScale(5);

		if (mVideoRender instanceof TSTextureView) {
			mVideoRender.setAttacher(mAttacher);
		}
		// Reapplies listeners stored before this attacher existed.
		mAttacher.setOnDoubleTapListener(mOnDoubleTapListener);
		mAttacher.setOnPhotoTapListener(mOnPhotoTapListener);
		mAttacher.setOnViewTapListener(mOnSingleTapListener);
	}

	/**
	 * Stored for attachers created later and forwarded to the current one if present.
	 */
	public void setOnDoubleTabListener(OnDoubleTapListener onDoubleTapListener) {
		mOnDoubleTapListener = onDoubleTapListener;
		if (mAttacher != null)
			mAttacher.setOnDoubleTapListener(onDoubleTapListener);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
		mOnPhotoTapListener = onPhotoTapListener;
		if (mAttacher != null)
			mAttacher.setOnPhotoTapListener(onPhotoTapListener);
	}

	public void setOnSingleTapListener(OnViewTapListener onSingleTapListener) {
		mOnSingleTapListener = onSingleTapListener;
		if (mAttacher != null)
			mAttacher.setOnViewTapListener(onSingleTapListener);
	}

	/**
	 * mAttacher is not cleared, so later listener setters still forward to the cleaned-up
	 * instance.
	 */
	public void unbindViewAttacher() {
		if (mAttacher != null) {
			mAttacher.cleanup();
			mAngleView.setCurrentProgress(0);
		}
	}

	private class MyCompletionListener implements OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "onCompletion......");
		}

	}

	/**
	 * Buffering shows the spinner; rendering start hides it and enables zoom.
	 */
	private class MyInfoListener implements OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "onInfo......");
			// 3: rendering started, 4: buffering started
			if (what == 3) {
				setWaittingVisibility(INVISIBLE);
				setAngleViewVisibility(VISIBLE);
				bindViewAttacher();
			} else if (what == 4) {
				setAngleViewVisibility(INVISIBLE);
				setWaittingVisibility(VISIBLE);
			}
			return true;
		}

	}

	private class MyVideoSizeChangedListener implements OnVideoSizeChangedListener {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.d(TAG, "onVideoSizeChanged......");
		}

	}

	/**
	 * On error the player is stopped and dropped without a cover change, and zoom support is torn
	 * down.
	 */
	private class MyErrorListener implements OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "onError......");
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer = null;
			}
			setAngleViewVisibility(INVISIBLE);
			setWaittingVisibility(INVISIBLE);
			unbindViewAttacher();
			return false;
		}

	}

	/**
	 * Hands the decoded frame dimensions to the render view for sizing.
	 */
	private class MyPreparedListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "onPrepared...... " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
			mVideoRender.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
		}

	}

	/**
	 * Called only when the activity handles rotation itself instead of being recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			// getWidth and getHeight still report the pre-rotation portrait size here, which is
			// what gets remembered.
			if (mOrigHeight != getHeight() || mOrigWidth != getWidth()) {
				mOrigWidth = getWidth();
				mOrigHeight = getHeight();
			}
			((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The existing LayoutParams object is changed in place: in landscape to fill its parent,
		// and in portrait back to the recorded size.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (landscape) {
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			// Before any landscape switch both values are 0, so the current layout size is kept.
			if (mOrigWidth > 0 && mOrigHeight > 0) {
				layoutParams.width = mOrigWidth;
				layoutParams.height = mOrigHeight;
			}
		}
	}
}
