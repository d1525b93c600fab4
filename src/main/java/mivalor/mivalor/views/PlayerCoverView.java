/*
 * ImageView that, each time a bitmap is set, switches to matrix scaling and builds a matrix that
 * shrinks the bitmap to fit the view, never enlarging it, and centers it. Sizes come from getWidth
 * and getHeight at that moment, so they are 0 if the bitmap is set before layout.
 */
package mivalor.mivalor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import mivalor.mivalor.utils.logging.L;

public class PlayerCoverView extends ImageView {

    public static final String TAG = PlayerCoverView.class.getSimpleName();

    public PlayerCoverView(Context context) {
        super(context);
    }

    public PlayerCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerCoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is stored first, so null or recycled input still reaches the superclass
        // before the early return.
        super.setImageBitmap(bm);

        if (bm == null || bm.isRecycled()) {
            return;
        }


        final int dwidth = bm.getWidth();
        final int dheight = bm.getHeight();
        final int vwidth = getWidth();
        final int vheight = getHeight();

        L.d(TAG, "imwidth = " + dwidth + ", imheight = " + dheight + ", vheight = " + getHeight() + ", vwidth = " + getWidth());

        float scale = 1.0f;

        setScaleType(ScaleType.MATRIX);
        Matrix matrix = new Matrix();

        // Height is fitted first; e.g. a 300x600 bitmap in a 400x300 view gets 0.5 and, at 150px
        // wide, then passes the width check.
        if (dheight > vheight) {
            scale = ((float) vheight) / (float) dheight;
        }

        if (((float) dwidth) * scale > vwidth) {
            // Fits the width instead; an 800x300 bitmap in a 400px-wide view gets 0.5.
            scale = ((float) vwidth) / (float) dwidth;
        }

        L.d(TAG, "scale = " + scale);

        float resw = dwidth * scale;
        float resh = dheight * scale;

        L.d(TAG, "resw = " + resw + ", resh = " + resh);

        // Scale the bitmap and center it inside the view
        matrix.setScale(scale, scale);
        // Half the leftover space goes on each side: the 150x300 result above lands at x 125, y 0.
        matrix.postTranslate((vwidth - resw) / 2, (vheight - resh) / 2);
        setImageMatrix(matrix);

    }

}
