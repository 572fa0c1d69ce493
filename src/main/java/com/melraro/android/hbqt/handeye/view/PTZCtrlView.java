/*
 * Provides a ring-shaped joystick: a button inside the ring follows the finger, stays within the
 * ring and reports the dominant direction of the drag. A touch down on the button, handled by the
 * listener set in initView, sets mIntercapt and mChild. onInterceptTouchEvent then takes the
 * following moves, so onTouchEvent moves the button through its layout margins and calls
 * onDirectionChanged whenever the direction changes. Up or cancel snaps the button back to the
 * centre, clears the state and notifies OnTouchEndListener. Appearance and button size come from
 * PTZCtrl styled attributes.
 */
package com.melraro.android.hbqt.handeye.view;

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

import com.melraro.android.hbqt.handeye.R;

public class PTZCtrlView extends FrameLayout {

    public PTZCtrlView(Context context) {
        super(context);
    }

    public PTZCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must contain an ImageView with id btn whose parent is a FrameLayout, since
        // initView casts its layout params to FrameLayout.LayoutParams.
        LayoutInflater.from(context).inflate(R.layout.ptz_ctrl, this);
        mPressPTZBtn = (ImageView) findViewById(R.id.btn);

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.PTZCtrl);
            // A missing size yields -1, which equals MATCH_PARENT once applied as the button's
            // width and height; the 500 default stays only if reading attributes throws.
            mPTZBtnSize = a.getDimensionPixelSize(R.styleable.PTZCtrl_ptz_ctrl_btn_size, -1);
            setBackgroundResource(a.getResourceId(R.styleable.PTZCtrl_ptz_ctrl_bg, 0));
            mResourceNormal = a.getResourceId(R.styleable.PTZCtrl_ptz_ctrl_btn_normal, 0);
            mResourcePress = a.getResourceId(R.styleable.PTZCtrl_ptz_ctrl_btn_press, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        initView();
    }

    public PTZCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ptz_ctrl, this);
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.PTZCtrl);
            mPTZBtnSize = a.getDimensionPixelSize(R.styleable.PTZCtrl_ptz_ctrl_btn_size, -1);
            setBackgroundResource(a.getResourceId(R.styleable.PTZCtrl_ptz_ctrl_bg, 0));

            mResourceNormal = a.getResourceId(R.styleable.PTZCtrl_ptz_ctrl_btn_normal, 0);
            mResourcePress = a.getResourceId(R.styleable.PTZCtrl_ptz_ctrl_btn_press, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        initView();
    }

    public PTZCtrlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyles) {
        this(context, attrs, defStyleAttr);
    }

    protected ImageView mPressPTZBtn = null;
    /**
     * The button being dragged; set on a press of the button and cleared on up or cancel;
     * onTouchEvent ignores events while it is null.
     */
    protected ImageView mChild = null;
    /**
     * True from a button press until the drag ends; it makes onInterceptTouchEvent take the moves
     * away from the button.
     */
    protected boolean mIntercapt = false;
    private int mPTZBtnSize = 500;
    private int mResourceNormal;
    private int mResourcePress;
    /**
     * Last reported direction code: 0 for none, ±1 vertical, ±2 horizontal; getDirection never
     * returns 0, so the first direction of each drag is always reported.
     */
    protected byte mDirection;

    private void initView() {
        mPressPTZBtn = (ImageView) findViewById(R.id.btn);
        mPressPTZBtn.setImageResource(mResourceNormal);
        mPressPTZBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LayoutParams params = (LayoutParams) v.getLayoutParams();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the down is handled here; returning true makes the button own the
                    // gesture, and because mIntercapt is set, the parent then intercepts the
                    // moves.
                    mIntercapt = true;
                    mChild = (ImageView) v;
                    mPressPTZBtn.setImageResource(mResourcePress);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap without a move ends here; reset the same way as the end of a drag.
                    PTZCtrlView.this.onTouchEvent(event);
                }
                return true;
            }
        });

        // The configured size is applied to both sides, so the button is square.
        LayoutParams params = (LayoutParams) mPressPTZBtn.getLayoutParams();
        params.height = params.width = mPTZBtnSize;
        mPressPTZBtn.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True only between a button press and the following up or cancel; an up that was not
        // intercepted yet is left to the button.
        return mIntercapt && ev.getAction() != MotionEvent.ACTION_UP;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {

        // Reports horizontal scrollability only during a drag, so ancestors that check this before
        // taking a horizontal swipe leave the gesture to the joystick.
        return mIntercapt;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that did not start on the button are consumed without effect.
        if (mChild == null) {
            return true;
        }
        final LayoutParams params = (LayoutParams) mChild.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mChild.setImageResource(mResourcePress);
                // Largest allowed offset of the button centre from the view centre, taken from the
                // width alone: width 300 with a 100 px button gives 100.
                int innerRadiu = (getWidth() - mChild.getWidth()) / 2;

                int offsetX = (int) (event.getX() - getWidth() / 2);
                int offsetY = (int) (event.getY() - getHeight() / 2);
                float to = (float) Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2));
                // keep the button inside the ring
                int moveX = offsetX;
                int moveY = offsetY;
                // A finger at offset (180,0) gives to = 180, which is at least 100, so the move is
                // scaled to (100,0); smaller offsets are used unchanged.
                if (to >= innerRadiu) {

                    moveX = (int) (innerRadiu * offsetX / to);
                    moveY = (int) (innerRadiu * offsetY / to);
                }

                // Margins place the button's top-left corner at innerRadiu plus the offset, e.g.
                // 100 + 100 = 200, which puts its centre 100 px right of the view centre.
                params.leftMargin = innerRadiu + moveX;
                params.topMargin = innerRadiu + moveY;
                params.gravity = Gravity.TOP | Gravity.LEFT;

                // Directions are reported only beyond half the inner radius (50 px in the example,
                // by integer division), which leaves a dead zone near the centre.
                if (to >= (innerRadiu / 2)) {
                    byte direction = getDirection(offsetX, offsetY);
                    if (direction != mDirection) {
                        onDirectionChanged(direction);
                        mDirection = direction;
                    }
                }
                requestLayout();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIntercapt = false;
                // Zero margins with CENTER gravity return the button to the middle of the ring.
                params.leftMargin = 0;
                params.topMargin = 0;
                params.gravity = Gravity.CENTER;
                mChild.setImageResource(mResourceNormal);
                mChild = null;
                // The direction is cleared so that the next drag in the same direction is reported.
                mDirection = 0;
                // Called on every up or cancel that arrives while a button is held, whether or not
                // a direction was reported.
                if (mOnTouchEndListener != null) {
                    mOnTouchEndListener.onTouchEnd();
                }
                requestLayout();

                break;
        }
        return true;
    }

    private void onDirectionChanged(byte direction) {
        Log.w("View", "onDirectionChanged : " + direction);
        OnDirectionChangedListener.Direction d = OnDirectionChangedListener.Direction.UP;
        // Codes map as -1 UP, 1 DOWN, -2 LEFT and 2 RIGHT; default falls through into the -1 case,
        // so any other code gives UP.
        switch (direction) {
            default:
            case -1:
                d = OnDirectionChangedListener.Direction.UP;
                break;
            case 1:
                d = OnDirectionChangedListener.Direction.DOWN;
                break;
            case -2:
                d = OnDirectionChangedListener.Direction.LEFT;
                break;
            case 2:
                d = OnDirectionChangedListener.Direction.RIGHT;
                break;
        }

        if (mOnDirectionChangedListener != null) {
            mOnDirectionChangedListener.onDirectionChanged(d);
        }
    }

    private byte getDirection(int offsetX, int offsetY) {
        byte direction = 0;
        // The larger absolute offset wins, and a tie picks the horizontal axis: (30,-80) gives -1
        // (UP, since screen y grows downward), while (80,80) gives 2 (RIGHT).
        if (Math.abs(offsetY) > Math.abs(offsetX)) {
            direction = (byte) (offsetY > 0 ? 1 : -1);
        } else {
            direction = (byte) (offsetX > 0 ? 2 : -2);
        }
        return direction;
    }

    public interface OnDirectionChangedListener {
        enum Direction {UP, DOWN, LEFT, RIGHT}

        void onDirectionChanged(Direction direction);
    }

    /**
     * Called each time a drag ends or is cancelled, after the button's margins have been reset.
     */
    public interface OnTouchEndListener {
        void onTouchEnd();
    }

    protected OnDirectionChangedListener mOnDirectionChangedListener;
    protected OnTouchEndListener mOnTouchEndListener;

    /**
     * Only one listener is kept; a later call replaces it, and null turns notifications off.
     */
    public void setDirectionChangedListener(OnDirectionChangedListener listener) {
        mOnDirectionChangedListener = listener;
    }

    public void setTouchEndListener(OnTouchEndListener listener) {
        mOnTouchEndListener = listener;
    }
}
