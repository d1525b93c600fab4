/*
 * SeekBar that draws itself as a flat background color with a gradient bar over the filled part.
 * Each constructor calls init, which reads the start, end and background colors and builds the
 * paint and background drawable. onDraw then repaints both layers on every pass without calling
 * the SeekBar drawing, so no thumb or stock track appears.
 */
package mivalor.mivalor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import mivalor.mivalor.R;

public class CustomSeekBar extends SeekBar {

    private Paint mProgressPaint;
    private Drawable mBackgroundDrawable;

    private int startColor;
    private int endColor;
    private int backgroundColor;

    public CustomSeekBar(Context context) {
        super(context);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas){
        drawProgress(canvas);
    }

    private void init(Context context) {
        // Context.getColor exists from API 23; older levels fall back to the Resources lookup.
        if (Build.VERSION.SDK_INT >= 23) {
            startColor = context.getColor(R.color.player_progress_gradient_start);
            endColor = context.getColor(R.color.player_progress_gradient_end);
            backgroundColor = context.getColor(R.color.player_progress_bgr);
        } else {
            startColor = getResources().getColor(R.color.player_progress_gradient_start);
            endColor = getResources().getColor(R.color.player_progress_gradient_end);
            backgroundColor = getResources().getColor(R.color.player_progress_bgr);
        }
        mProgressPaint = new Paint();
        mBackgroundDrawable = new ColorDrawable(backgroundColor);
    }

    private void drawProgress(Canvas canvas) {
        // Progress is read as a percent from 0 to 100 whatever getMax returns; e.g. progress 25 on
        // a 400px view fills 100px.
        final int width = (int) ((getProgress() / 100.0f) * getWidth());
        final int height = getHeight();

        final Rect r = new Rect(0, 0, width, height);

        // The background covers the whole width first, so the gradient bar paints over it up to
        // the progress edge.
        mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        mBackgroundDrawable.draw(canvas);

        // A new gradient is built on each draw so its end color always lands on the current
        // progress edge.
        mProgressPaint.setShader(new LinearGradient(0, 0, (getProgress() / 100.0f) * getWidth(), getHeight(),
                startColor, endColor, Shader.TileMode.CLAMP));

        canvas.drawRect(0, 0, (getProgress() / 100.0f) * getWidth(), getHeight(), mProgressPaint);
    }
}
