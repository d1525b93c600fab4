package mivalor.mivalor.views.impulseview;

import android.content.Context;

import mivalor.mivalor.R;

/**
 * Scales nine reference points from the 408x302 grid to two view sizes and interpolates them into
 * 60 points each.
 */
public final class CoordinateStorage {

    /**
     * Fixed reference coordinates of the impulse shape, given on a WoS x HoS grid.
     */
    public static final int OVERALL_NUMBER_OF_POINTS = 60;
    public static final int NUMBER_OF_POINTS = 9;
    public static final int WoS = 408;
    public static final int HoS = 302;
    /**
     * Needs NUMBER_OF_POINTS - 1 entries that sum to OVERALL_NUMBER_OF_POINTS (5+5+10+15+10+5+5+5
     * = 60), or the fill loop overruns or leaves zeros.
     */
    private static final int[] SEGMENT_POINTS_NUMBER = {5, 5, 10, 15, 10, 5, 5, 5};

    /**
     * X must strictly increase, because the slope divides by the X difference of neighbours.
     */
    public static final float[] P_X = {0f,  // First X
            59f,
            88f,
            148f,
            204f,
            270f,
            311f,
            333f,
            408f}; // Last X

    public static final float[] P_Y = {151f,    // First Y
            151f,
            91f,
            302f,
            0f,
            212f,
            116f,
            151f,
            151f,}; // Last Y

    /**
     * Shared by reference; ImpulseView reads these arrays directly.
     */
    public float[] pointX_large;
    public float[] pointY_large;

    public float[] pointX_small;
    public float[] pointY_small;

    /**
     * Dynamically Sized
     */
    public float VIEW_WIDTH_LARGE;
    public float VIEW_HEIGHT_LARGE;
    public float VIEW_WIDTH_SMALL;
    public float VIEW_HEIGHT_SMALL;

    public CoordinateStorage(final Context context) {

        VIEW_WIDTH_LARGE = context.getResources().getDimensionPixelSize(R.dimen.navigation_menu_top_image_w);
        VIEW_HEIGHT_LARGE = context.getResources().getDimensionPixelSize(R.dimen.navigation_menu_top_image_h);
        VIEW_WIDTH_SMALL = context.getResources().getDimensionPixelSize(R.dimen.on_air_impulse_w);
        VIEW_HEIGHT_SMALL = context.getResources().getDimensionPixelSize(R.dimen.on_air_impulse_h);
        initPoints();
    }

    /**
     * Initializes arrays of absolute values for the coordinates
     */
    private void initPoints() {
        pointX_large = new float[OVERALL_NUMBER_OF_POINTS];
        pointY_large = new float[OVERALL_NUMBER_OF_POINTS];

        pointX_small = new float[OVERALL_NUMBER_OF_POINTS];
        pointY_small = new float[OVERALL_NUMBER_OF_POINTS];

        calculateArray(pointX_large, pointY_large, VIEW_WIDTH_LARGE, VIEW_HEIGHT_LARGE);
        calculateArray(pointX_small, pointY_small, VIEW_WIDTH_SMALL, VIEW_HEIGHT_SMALL);
    }

    /**
     * Calculates coordinate values for the screen
     *
     * @param pointX       Destination array of X coordinates
     * @param pointY       Destination array of Y coordinates
     * @param VIEW_WIDTH   Dynamic view's width
     * @param VIEW_HEIGHT  Dynamic view's height
     */
    private void calculateArray(float[] pointX, float[] pointY, float VIEW_WIDTH, float VIEW_HEIGHT) {

        float[] absoluteCoordsX = new float[NUMBER_OF_POINTS];
        float[] absoluteCoordsY = new float[NUMBER_OF_POINTS];

        for (int i = 0; i < NUMBER_OF_POINTS; i++) {
            // For example, grid X 204 in a 200px-wide view gives 204 / 408 * 200 = 100.
            absoluteCoordsX[i] = P_X[i] / WoS * VIEW_WIDTH;
            absoluteCoordsY[i] = P_Y[i] / HoS * VIEW_HEIGHT;
        }
        // Writes in to the big arrays
        int insertingIndex = 0;
        for (int i = 0; i < absoluteCoordsX.length - 1; i++) {
            float x1 = absoluteCoordsX[i];
            float y1 = absoluteCoordsY[i];
            float x2 = absoluteCoordsX[i + 1];
            float y2 = absoluteCoordsY[i + 1];

            // slope of the segment
            float s = (y1 - y2) / (x1 - x2);
            // intercept of the segment
            float t = y2 - (s * x2);

            // interpolating points along the segment
            for (int j = 0; j < SEGMENT_POINTS_NUMBER[i]; j++) {
                // j stops before the count, so segment ends are never repeated; the last stored X
                // is 333 + 4/5 * 75 = 393 on the grid, not 408.
                pointX[insertingIndex] = (((float) j) / SEGMENT_POINTS_NUMBER[i]) * (x2 - x1) + x1;
                // Y comes from the segment's line equation at that X, so every point lies on the
                // segment.
                pointY[insertingIndex] = pointX[insertingIndex] * s + t;
                insertingIndex ++;
            }
        }
    }
}
