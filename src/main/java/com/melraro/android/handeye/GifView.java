package com.melraro.android.handeye;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A short looping animation of the add-camera screen: its picture (android:src) grows from small
 * to full size once per play. Without a listener it plays again until stopped.
 */
public class GifView extends ImageView {
    private static final long DURATION = 3000;

    /** Told when one play ends (not when stopped); returns true to play again. */
    public interface OnCompletionListener {
        boolean onCompleted(GifView view);
    }

    /**
     * One play scales from 0.2 to 1 over 3000 ms. With the default accelerate-decelerate timing,
     * halfway gives 0.2 + 0.8 × 0.5 = 0.6.
     */
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0.2f, 1f).setDuration(DURATION);
    private OnCompletionListener mListener;
    private boolean mStopped;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                setScaleX(scale);
                setScaleY(scale);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after cancel(). stop() sets mStopped before
                // cancelling, so a stopped view does not restart. A listener returning false ends
                // the loop.
                if (!mStopped && (mListener == null || mListener.onCompleted(GifView.this))) {
                    mAnimator.start();
                }
            }
        });
    }

    public long getDuration() {
        return DURATION;
    }

    public void setOnCompleteListener(OnCompletionListener listener) {
        mListener = listener;
    }

    public void start() {
        mStopped = false;
        mAnimator.start();
    }

    public void stop() {
        mStopped = true;
        mAnimator.cancel();
        // Back to full size, so a view stopped mid-play is not left shrunk.
        setScaleX(1f);
        setScaleY(1f);
    }
}
