/*
 * Implements an on-screen joystick: a round knob inside a circular background that follows the
 * finger and reports one of four directions. A touch on the knob starts the gesture; the knob's
 * listener records it in mChild and sets mIntercapt, after which onInterceptTouchEvent diverts
 * later MOVE events to this view's onTouchEvent. There the knob is moved by margins and clamped to
 * the ring, and the direction listener fires whenever the dominant axis changes. UP or CANCEL
 * recentres the knob, clears the shared state and calls the touch-end listener.
 */
package com.melraro.media.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melraro.media.R;

public class PTZCtrlView extends FrameLayout {
    protected ImageView mPressPTZBtn = null;
    /**
     * Set by a knob press and cleared by UP or CANCEL in onTouchEvent. While it is set, this view
     * takes the touch stream away from its child.
     */
    protected boolean mIntercapt = false;
    protected ImageView mChild = null;
    /**
     * Side length in pixels that initView applies to the knob. When an AttributeSet is given it is
     * replaced by the btnSize attribute, which falls back to -1, the value layout params treat as
     * MATCH_PARENT.
     */
    private int mPTZBtnSize = 500;
    protected byte mDirection;
    protected OnDirectionChangedListener mOnDirectionChangedListener;
    protected OnTouchEndListener mOnTouchEndListener;

    public void setDirectionChangedListener(OnDirectionChangedListener l){
        this.mOnDirectionChangedListener = l;
    }

    public void setTouchEndListener(OnTouchEndListener l){
        this.mOnTouchEndListener = l;
    }

    public PTZCtrlView(Context context) {
        super(context);
    }

    public PTZCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ptz_ctrl, this);
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, R.styleable.PTZCtrl);
            mPTZBtnSize = ta.getDimensionPixelSize(R.styleable.PTZCtrl_btnSize, -1);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(ta!=null){
                ta.recycle();
            }
        }
        initView();
    }

    public PTZCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.ptz_ctrl, this);
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, R.styleable.PTZCtrl);
            mPTZBtnSize = ta.getDimensionPixelSize(R.styleable.PTZCtrl_btnSize, -1);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(ta!=null){
                ta.recycle();
            }
        }
        initView();
    }

    public PTZCtrlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    private void initView(){
        mPressPTZBtn = findViewById(R.id.btn);
        mPressPTZBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIntercapt = true;
                    mChild = (ImageView) v;
                    // Swaps in the pressed image. The matching reset to the normal image happens
                    // in onTouchEvent on release.
                    mPressPTZBtn.setImageResource(R.drawable.contrl_pre9);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap without a move ends here; reset the same way as the end of a drag.
                    PTZCtrlView.this.onTouchEvent(event);
                }
                return true;
            }
        });
        setBackgroundResource(R.drawable.contrlbg5);
        // The cast requires the knob to be a direct child of this FrameLayout.
        LayoutParams lp = (LayoutParams) mPressPTZBtn.getLayoutParams();
        lp.height = lp.width = mPTZBtnSize;
        mPressPTZBtn.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True only between a knob press and the following UP or CANCEL; an UP that was not
        // intercepted yet is left to the knob.
        return mIntercapt && ev.getAction() != MotionEvent.ACTION_UP;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return mIntercapt;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events can arrive here without a knob press, such as touches on the background. They are
        // consumed and ignored.
        if (mChild == null) {
            return true;
        }
        ImageView v = mChild;
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                mChild.setBackgroundResource(R.drawable.contrl_pre9);
                // This is the largest distance the knob may move from the centre. Example: a 300
                // px wide view with a 100 px knob gives maxOff = 100.
                int maxOff = (getWidth() - mChild.getWidth()) / 2;
                int dx = (int) (event.getX() - getWidth() /2);
                int dy = (int) (event.getY() - getHeight()/2);
                int cur_left = lp.leftMargin;
                int byKeft = lp.leftMargin - mChild.getWidth() / 2 + getWidth() / 2;
                int byTop = lp.leftMargin - mChild.getHeight() / 2 + getHeight() / 2;
                float len = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                // Keep the knob inside the circle of radius maxOff
                if (len < maxOff) {
                    // Margins are measured from the top-left, so adding maxOff turns a centre
                    // offset into a margin. For example, dx = 0 gives leftMargin = maxOff, which
                    // is a centred knob.
                    lp.leftMargin = dx + maxOff;
                    lp.topMargin = dy + maxOff;
                } else {
                    // Scales the offset onto the circle edge: dx = 300 and dy = 0 with maxOff =
                    // 100 give len = 300 and leftMargin = 100 + 100 = 200.
                    lp.leftMargin = (int) (dx * maxOff / len) + maxOff;
                    lp.topMargin = (int) (dy * maxOff / len) + maxOff;
                }
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                // A dead zone of half the radius suppresses direction reports for small movements.
                // With maxOff = 100, the finger must be at least 50 px from the centre.
                if(len >= maxOff/2) {
                    byte direction = getDirection(dx, dy);
                    // Only a change is reported, so a steady drag fires the listener once per
                    // direction.
                    if (direction != mDirection) {
                        onDirectionChanged(direction);
                        mDirection = direction;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIntercapt = false;
                lp.topMargin = 0;
                lp.leftMargin = 0;
                lp.gravity = Gravity.CENTER;
                mChild.setImageResource(R.drawable.contrl9);
                mChild = null;
                // mDirection is reset so that the next drag in the same direction is reported again.
                mDirection = 0;
                if(mOnTouchEndListener!= null){
                    // Called on both UP and CANCEL, so a gesture taken over by a parent also
                    // counts as ended.
                    mOnTouchEndListener.onTouchEnd();
                }
                break;
            default:
                return true;
        }
        requestLayout();
        return true;
    }

    private void onDirectionChanged(byte direction) {
        Log.w("View", "onDirectionChanged : " + direction);
        // UP is the fallback for any code other than ±1 and ±2, and getDirection returns only
        // those four values.
        OnDirectionChangedListener.Direction dir = OnDirectionChangedListener.Direction.UP;
        switch (direction) {
            case -1: {
                dir = OnDirectionChangedListener.Direction.UP;
            }break;
            case 1: {
                dir = OnDirectionChangedListener.Direction.DOWN;
            }break;
            case -2: {
                dir = OnDirectionChangedListener.Direction.LEFT;
            }break;
            case 2: {
                dir = OnDirectionChangedListener.Direction.RIGHT;
            }break;
        }
        if(null != mOnDirectionChangedListener){
            mOnDirectionChangedListener.onDirectionChanged(dir);
        }
    }

    // -1 up, 1 down, -2 left, 2 right
    private byte getDirection(int dx, int dy) {
        byte direction = 0;
        // Ties go to the horizontal axis: dx = 30 and dy = -30 yield 2 (right). Screen y grows
        // downward, so a positive dy means down.
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                direction = 1;
            } else {
                direction = (byte) -1;
            }
        } else {
            if (dx > 0) {
                direction = 2;
            } else {
                direction = (byte) -2;
            }
        }
        return direction;
    }

    public interface OnDirectionChangedListener{
        void onDirectionChanged(Direction d);
        enum Direction{
            UP, DOWN, LEFT, RIGHT
        }
    }

    public interface OnTouchEndListener{
        void onTouchEnd();
    }
}
