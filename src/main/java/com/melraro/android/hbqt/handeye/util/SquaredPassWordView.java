/*
 * Draws a square 3x3 pattern-lock grid and turns a finger swipe over it into a string of digits.
 * onLayout sizes the grid from the view width and builds nine points with ids 1 to 9. onTouchEvent
 * selects the points under the finger, links them into a chain through mNext and appends each id
 * to mPwdBuffer. onDraw paints that chain, a trailing line to the finger and every point. On
 * finger up, a string of at least two digits goes to the PasswordCallback and the selection is
 * cleared, but the buffer is kept, so getPassword still returns it until the next touch down.
 */
package com.melraro.android.hbqt.handeye.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SquaredPassWordView extends View {

    ImageView imageView;

    private int mMoveX;//记录当前手指位置在控件中的X坐标
    private int mMoveY;//记录当前手指位置在控件中的Y坐标
    private int mStartY;//每次选取点的时候就记录其Y坐标
    private int mStartX;//每次选取点的时候就记录其X坐标
    private int mLength;//控件的宽高根据onLayout函数得来
    private Paint mPointPaint;//画点的画笔
    private Paint mCirclePaint;//画圆的画笔
    private Paint mLinePaint;//画线的画笔
    private float mPointRadiu;//设置点的半径

    private float mCircleRadiu;//设置圆的半径

    /**
     * Filled only by initPionts from onLayout, so drawing and touch handling need a layout with a
     * changed size to have run first; index i holds the point with id i+1.
     */
    private Point[] mPoints = new Point[9];//设置手势点九个点

    /**
     * Head of the selected chain, which onDraw follows through each Point's mNext; null while
     * nothing is selected.
     */
    private Point mStartPoint;
    private Point mPrevPoint;//记录上一个选中的点
    /**
     * Ids of the selected points in order, one digit each since ids run 1 to 9; cleared on touch
     * down, not on up.
     */
    private StringBuffer mPwdBuffer = new StringBuffer();

    /**
     * Receives the finished pattern on finger up; when null, the result is only kept for
     * getPassword.
     */
    PasswordCallback mPwdGottenCb;

    private void onPwdBufferAdd(int newPwd) {
        mPwdBuffer.append(newPwd);
    }

    /**
     * One grid point: its centre in view pixels, its id, whether the current swipe selected it,
     * and the point selected after it.
     */
    class Point {
        private int mId;//按顺序编号
        private int mX;//点的X坐标
        private int mY;//点的Y坐标
        private boolean mSelected;//是否被选中
        /**
         * Next point in selection order; reset clears it so that each swipe builds a fresh chain.
         */
        private Point mNext;

        public Point() {
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        public int getX() {
            return mX;
        }

        public void setX(int x) {
            mX = x;
        }

        public int getY() {
            return mY;
        }

        public void setY(int y) {
            mY = y;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public Point(int id, int x, int y, int width) {
            this.mId = id;
            this.mX = x;
            this.mY = y;
            mSelected = false;
        }

        //判断这个点的位置范围，在圆的内部返回true
        public boolean isInMyArea(int moveX, int moveY) {
            // Tests a square of half-side mCircleRadiu around the centre with strict bounds: for
            // centre (150,150) and radius 30, x and y must each lie in 121..179, so the square's
            // corners outside the drawn ring still count as hits.
            if (mX - mCircleRadiu < moveX && mX + mCircleRadiu > moveX
                    && mY - mCircleRadiu < moveY && mY + mCircleRadiu > moveY) {
                return true;
            } else {
                return false;
            }
        }
    }

    public interface PasswordCallback {
        void onPasswordGotten(String password);

        void onPasswordBegin();
    }

    public SquaredPassWordView(Context context) {
        this(context, null);
    }

    public SquaredPassWordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the paints are created here; sizes, stroke widths and most colours depend on the
     * laid-out width and are set in onLayout and drawPoint.
     */
    public SquaredPassWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setStyle(Paint.Style.FILL);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(0xFF7ED6F4);
    }

    //当控件状态发生改变时调用
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //changed为true的时候就是控件大小改变了，false的时候控件大小不变
        if (changed)//只有控件大小改变
        {
            mLength = right - left;//计算该控件宽高
            // For a width of 300 px, points get radius 9, rings radius 30 and lines a stroke of
            // 18.
            mPointRadiu = mLength * 0.03f;//根据控件大小算出点的半径3%
            mCircleRadiu = mLength * 0.1f;//根据控件大小算出圆的半径10%
            initPionts(mPoints);//初始化各个点
            mLinePaint.setStrokeWidth(mPointRadiu * 2);//设置划线的粗细为点的直径
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Makes the view square, so that initPionts can use the width for both axes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //横屏时以高为边长，竖屏时以宽为边长
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //将当前手指所在的位置画出点来
        if (mMoveY != 0 && mMoveX != 0 && mStartX != 0 && mStartY != 0) {
            // Runs only when all four coordinates are non-zero: ACTION_UP zeroes them to hide the
            // trailing line, and they stay zero until a point is selected.
            canvas.drawLine(mStartX, mStartY, mMoveX, mMoveY, mLinePaint);//绘制最后选中的点到手指的连接线
            mPointPaint.setColor(0xFF95DEF7);
            canvas.drawCircle(mMoveX, mMoveY, mPointRadiu, mPointPaint);
        }

        // Draws one segment per link from the head; stops at the last selected point, or at once
        // when nothing is selected.
        Point tmp = mStartPoint;
        while (true) {
            if (tmp != null && tmp.mNext != null) {
                canvas.drawLine(tmp.mX, tmp.mY, tmp.mNext.mX, tmp.mNext.mY, mLinePaint);//绘制两个选中的点的连接线
                tmp = tmp.mNext;
            } else {
                break;
            }
        }

        //将所有的点画出来
        for (Point point : mPoints) {
            // Points are drawn after the lines so that dots and rings sit on top of them.
            drawPoint(point, canvas, point.isSelected());//画圆画点
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //获取手指在屏幕中相对于所在控件原始左上角的坐标
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts a new pattern, so the previous digits are dropped here rather
                // than on up.
                mPwdBuffer.delete(0, mPwdBuffer.length());
                int mDownX = (int) event.getX();
                int mDownY = (int) event.getY();
                // Point areas are 20% of the width wide and spaced a third of it apart, so they
                // never overlap and at most one point matches.
                for (Point point : mPoints) {
                    if (point.isInMyArea(mDownX, mDownY)) {
                        point.setSelected(true);//设置点被选中
                        mStartPoint = point;
                        mPrevPoint = point;
                        mStartX = mStartPoint.mX;
                        mStartY = mStartPoint.mY;
                        // Only the head is recorded here; its mNext stays null until ACTION_MOVE
                        // links the next point.
                        onPwdBufferAdd(mStartPoint.getId());
                    }
                }
                invalidate();//重新调用ondraw绘制
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveX = (int) event.getX();
                mMoveY = (int) event.getY();
                //遍历所有的点
                for (Point point : mPoints) {
                    //判断按下位置在不在点的范围内，在点内将点所在的中心设置为划线的开始
                    if (point.isInMyArea(mMoveX, mMoveY) && point.isSelected() == false) {
                        point.setSelected(true);//设置点被选中
                        // mStartPoint is null when the touch went down outside every point, so the
                        // first point reached while moving becomes the head.
                        if (mStartPoint == null) {
                            mPrevPoint = mStartPoint = point;
                        } else {
                            // Appends to the chain; points that are already selected fail the
                            // check above, so each id appears at most once per swipe.
                            mPrevPoint.mNext = point;
                        }
                        mPrevPoint = point;
                        onPwdBufferAdd(mPrevPoint.getId());
                        // The trailing line in onDraw now starts from this newest point.
                        mStartX = mPrevPoint.mX;
                        mStartY = mPrevPoint.mY;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A single point is not reported; a swipe over ids 1, 5 and 9 passes "159".
                if (mPwdBuffer.length() > 1 && null != mPwdGottenCb)
                    mPwdGottenCb.onPasswordGotten(mPwdBuffer.toString());
                // reset clears selection and links but keeps mPwdBuffer, which getPassword reads.
                reset();
                mMoveX = mMoveY = mStartX = mStartY = 0;
                invalidate();
                return false;
        }
        // Other actions, ACTION_DOWN included, are consumed; that is what lets this view receive
        // the later moves of the gesture.
        return true;
    }

    /**
     * Clears selection and links on all nine points and drops the chain ends; the drawing
     * coordinates are zeroed separately by ACTION_UP.
     */
    private void reset() {
        for (Point p : mPoints) {
            p.mSelected = false;
            p.mNext = null;
        }

        mPrevPoint = null;
        mStartPoint = null;
    }

    //初始化九个点
    private void initPionts(Point[] points) {
        // For a width of 300, each segment is 100 px; index 4 gives row 1 and column 1, so its
        // centre is (150,150) plus padding and its id is 5.
        float mEdverage = mLength / 3f;//计算每段的平均距离，分成三段，取每段的中央
        for (int i = 0; i < 9; i++) {
            int row = i / 3;//计算每个点的行列关系，从0开始
            int col = i % 3;

            //计算点所在的位置X坐标，（1/2+当前列）*每点之间的平均值+控件内边距
            int moveX = (int) ((col + 0.5) * mEdverage) + getPaddingLeft();
            //计算点所在的位置Y坐标
            int moveY = (int) ((row + 0.5) * mEdverage + getPaddingTop());

            //设置每个点的位置和坐标
            points[i] = new Point(i + 1, moveX, moveY, (int) (2 * mPointRadiu));
        }
    }

    //画圆心和外圆
    private void drawPoint(Point point, Canvas canvas, boolean isTch) {
        // The paints are shared by all points, so colours are set on every call; an unselected
        // ring has stroke width 0, which Android draws as a hairline.
        if (isTch) {
            mPointPaint.setColor(0xFFFAFEFF);//设置画笔颜色
            mCirclePaint.setColor(0xFFFAFEFF);
            mCirclePaint.setStrokeWidth(0.15f * mCircleRadiu); //圆环的宽度
        } else {
            mPointPaint.setColor(0xFF95DEF7);//设置画笔颜色，选中和未选中不同颜色
            mCirclePaint.setColor(0xFF95DEF7);//设置画笔颜色，选中和未选中不同颜色
            mCirclePaint.setStrokeWidth(0); //圆环的宽度
        }
        canvas.drawCircle(point.mX, point.mY, mPointRadiu, mPointPaint);//画点，圆心是x,y，半径是mPointRadiu,画笔为mPointPaint
        canvas.drawCircle(point.mX, point.mY, mCircleRadiu, mCirclePaint); //圆心是x,y，半径是mCircleRadiu,画笔为mCirclePaint
    }

    /**
     * Returns the digits of the current or last swipe; empty before the first touch and after a
     * touch down that hit no point.
     */
    public String getPassword() {
        return mPwdBuffer.toString();
    }

    /**
     * Replaces any earlier callback; null stops notifications.
     */
    public void setOnPasswordGottenCallback(PasswordCallback cb) {
        mPwdGottenCb = cb;
    }
}
