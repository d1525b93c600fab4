/*
 * Draws a short moving piece of a pulse line that loops while started. The animator counts point
 * indices 0 to 59 every 1200 ms, repeating forever; each update stores the index in mProgress,
 * sets a gradient on the main paint and a fading alpha on the tail paint, then invalidates.
 * drawPath rebuilds the path through a window of recent points ending just before mProgress, and
 * right after each wrap also draws the end of the line as a fading tail. Points come from the
 * shared CoordinateStorage, large or small by attribute, and setColor must run before start
 * because it creates both paints.
 */
package mivalor.mivalor.views.impulseview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import mivalor.mivalor.App;
import mivalor.mivalor.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ImpulseView extends View implements ValueAnimator.AnimatorUpdateListener {

    public static final String TAG = ImpulseView.class.getSimpleName();

    /**
     * Length of the moving window and of the tail, counted in points of the 60-point line.
     */
    private static final int POINTS_TO_DRAW = 20;
    private static final float LINEWIDTH_DEFAULT = 4f;
    private static final int ALPHA_MIN = 60;
    /**
     * One pass over all 60 points, so each step lasts about 20 ms.
     */
    private static final int PERIOD_MILLIS = 1200;

    private Paint mPaint;
    private Paint mBackgroundPaint;

    private Path mPath;
    private Path mBackgroundPath;

    private int mColor;
    private float mLineWidth = 7f;

    /**
     * Static, so the last fetched storage is shared by all instances; each instance keeps its own
     * array references.
     */
    private static CoordinateStorage sStorage;

    private ValueAnimator mAnimator;
    private AtomicBoolean mIsStarted;

    private boolean mIsLarge = false;

    private float pointX[];
    private float pointY[];

    /**
     * Raised when progress drops below its previous value at a wrap, and cleared once the window
     * reaches 20 points, or on start and stop.
     */
    private AtomicBoolean mShouldDrawBackgroundPath = new AtomicBoolean(false);

    /**
     * Progress seen by the previous draw; comparing against it detects the wrap from 59 back to 0.
     */
    private int mOldProgress = 0;
    private int mProgress = 0;

    public ImpulseView(Context context) {
        super(context);
        init(null, 0);
    }

    public ImpulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImpulseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // Load attributes
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ImpulseView, defStyle, 0);

        mLineWidth = a.getDimension(R.styleable.ImpulseView_impulseLineWidth, LINEWIDTH_DEFAULT);
        // Value 1 picks the large point set; anything else, including the default 0, picks the
        // small set.
        mIsLarge = (a.getInt(R.styleable.ImpulseView_impulseSize, 0) == 1);

        if (!isInEditMode()) {
            sStorage = App.getCoordinateStorage();

            a.recycle();

            if (mIsLarge) {
                pointX = sStorage.pointX_large;
                pointY = sStorage.pointY_large;
            } else {
                pointX = sStorage.pointX_small;
                pointY = sStorage.pointY_small;
            }

            mIsStarted = new AtomicBoolean(false);

            initAnimator();
            initPaths();
        }
    }

    private void initPaths() {
        mPath = new Path();
        mBackgroundPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPath(canvas);
    }

    private synchronized void drawPath(Canvas canvas) {

        int start = 0;
        int end;

        // Progress fell, e.g. from 59 to 1, so the cycle restarted: the path is rebuilt from point
        // 0 and the tail is enabled.
        if (mProgress < mOldProgress) {
            mShouldDrawBackgroundPath.set(true);
            mPath.reset();
            mPath.moveTo(pointX[0], pointY[0]);
            if (mProgress > 0) {
                for (int i = 0; i < mProgress; i++) {
                    mPath.lineTo(pointX[i], pointY[i]);
                    mPath.moveTo(pointX[i], pointY[i]);
                }
            }
        } else if (mProgress >= mOldProgress && mProgress != 0) {
            if (mProgress >= POINTS_TO_DRAW) {
                mShouldDrawBackgroundPath.set(false);
            }

            if (mProgress < POINTS_TO_DRAW) {
                start = 0;
            } else {
                // e.g. progress 30 gives start 11, and the loop joins points 11 through 29.
                start = mProgress - POINTS_TO_DRAW + 1;
            }
            end = mProgress;
            mPath.reset();
            mPath.moveTo(pointX[start], pointY[start]);
            for (int i = start + 1; i < end; i++) {
                mPath.lineTo(pointX[i], pointY[i]);
                mPath.moveTo(pointX[i], pointY[i]);
            }
        } else {
            // Reached only when progress and previous progress are both 0, leaving a path with
            // only a start point.
            mPath.reset();
            mPath.moveTo(pointX[0], pointY[0]);
            if (mProgress > 0) {
                for (int i = 0; i < mProgress; i++) {
                    mPath.lineTo(pointX[i], pointY[i]);
                    mPath.moveTo(pointX[i], pointY[i]);
                }
            }
        }

        // After wrap-around, the fading tail of the previous cycle is drawn at the end of the line
        if (mShouldDrawBackgroundPath.get() && isStarted() && mProgress <= POINTS_TO_DRAW) {
            // e.g. progress 5 gives start 60 - 20 + 5 - 1 = 44, so points 44 to 59 form the tail,
            // which shrinks to one point at progress 20.
            start = pointX.length - POINTS_TO_DRAW + mProgress - 1;
            end = pointX.length;
            mBackgroundPath.reset();
            mBackgroundPath.moveTo(pointX[start], pointY[start]);
            for (int i = start + 1; i < end; i++) {
                mBackgroundPath.lineTo(pointX[i], pointY[i]);
                mBackgroundPath.moveTo(pointX[i], pointY[i]);
            }
            canvas.drawPath(mBackgroundPath, mBackgroundPaint);
        }

        // After stop clears mIsStarted, the invalidate it sends leaves the view blank, as neither
        // path is drawn.
        if (isStarted()) {
            canvas.drawPath(mPath, mPaint);
        }

        mOldProgress = mProgress;

    }

    /**
     * Older variant that appends only newly reached points to mPath and draws both paths with the
     * tail paint.
     */
    @Deprecated
    private void drawPathOld(Canvas canvas) {

        if (mProgress >= mOldProgress && mProgress != 0) {
            if (mProgress != mOldProgress) {
                int diff = mProgress - mOldProgress;
                for (int i = mOldProgress + 1; i <= mOldProgress + diff; i++) {
                    mPath.lineTo(pointX[i], pointY[i]);
                    mPath.moveTo(pointX[i], pointY[i]);
                }
            }
        } else {
            mPath.reset();
            mPath.moveTo(pointX[0], pointY[0]);

            if (mProgress > 0) {
                for (int i = 0; i < mProgress; i++) {
                    mPath.lineTo(pointX[i], pointY[i]);
                    mPath.moveTo(pointX[i], pointY[i]);
                }
            }
            if (mProgress < mOldProgress) {
                mShouldDrawBackgroundPath.set(true);
            }
        }
        if (isStarted()) {
            if (mShouldDrawBackgroundPath.get()) {
                canvas.drawPath(mBackgroundPath, mBackgroundPaint);
            }
            canvas.drawPath(mPath, mBackgroundPaint);
        }

        mOldProgress = mProgress;

    }

    /**
     * Progress resets to 0 before the animator starts; setColor must have run, because the first
     * update touches both paints.
     */
    public synchronized void start() {
        mProgress = 0;
        mOldProgress = 0;
        mShouldDrawBackgroundPath.set(false);
        //start animator
        mAnimator.setDuration(PERIOD_MILLIS);
        mAnimator.start();
        mIsStarted.set(true);
    }

    public synchronized void stop() {
        mAnimator.setDuration(0);
        mAnimator.end();
        mProgress = 0;
        mOldProgress = 0;
        mShouldDrawBackgroundPath.set(false);
        clearAnimation();
        mIsStarted.set(false);
        invalidate();
    }

    public boolean isStarted() {
        return mIsStarted.get();
    }


    /**
     * Rebuilds both paints, dropping any gradient set by earlier updates; it reads pointX, so it
     * needs an instance built outside edit mode.
     */
    public void setColor(final int color) {
        mColor = color;
        initPaint();
    }

    private void initPaint() {

        mPaint = new Paint();

        mPaint.setColor(mColor);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaint.setPathEffect(new CornerPathEffect(mLineWidth));
        mPaint.setStrokeWidth(mLineWidth);


        // Copies every setting of mPaint, then adds a gradient from transparent at point 40 to the
        // full color at point 59, so the tail fades toward its left end.
        mBackgroundPaint = new Paint(mPaint);

        Shader mBackgroundShader = new LinearGradient(
                pointX[pointX.length - POINTS_TO_DRAW],
                0,
                pointX[pointX.length - 1],
                0,
                0,
                mColor,
                Shader.TileMode.CLAMP
        );

        mBackgroundPaint.setShader(mBackgroundShader);
    }

    private void updatePaintWithGradient(final float start, final float end) {
        // Horizontal gradient from transparent at start to mColor at end, so the moving piece
        // fades out behind its head.
        Shader mShader = new LinearGradient(
                start,
                0,
                end,
                0,
                0,
                mColor,
                Shader.TileMode.CLAMP
        );

        mPaint.setShader(mShader);

    }

    private void initAnimator() {
        // Values 0 to 59 are exactly the indices of the 60-point arrays.
        mAnimator = ValueAnimator.ofInt(0, CoordinateStorage.OVERALL_NUMBER_OF_POINTS - 1);
        mAnimator.setDuration(PERIOD_MILLIS);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(this);
    }

    private int bgrAlphaValue;

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        mProgress = (int) animation.getAnimatedValue();

        // Same window start as drawPath; e.g. progress 30 fades from the x of point 11 to that of
        // point 30.
        final int start = mProgress < POINTS_TO_DRAW ? 0 : mProgress - POINTS_TO_DRAW + 1;
        final int end = mProgress;

        // Fade out the tail of the previous cycle
        if(mProgress <= POINTS_TO_DRAW) {
            float ratio = (float)mProgress / POINTS_TO_DRAW;
            // e.g. progress 5 gives ratio 0.25 and alpha 191; by progress 20 the tail is fully
            // transparent.
            bgrAlphaValue = (int) (255 * (1f - ratio));
            mBackgroundPaint.setAlpha(bgrAlphaValue);
        }


        updatePaintWithGradient(pointX[start], pointX[end]);

        invalidate();

    }
}
