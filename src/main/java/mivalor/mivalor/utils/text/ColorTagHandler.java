/*
 * Colors text wrapped in orange tags while HTML is turned into spans: an opening tag records the
 * current output length, and the closing tag spans from that position to the new length with the
 * color chosen at construction.
 */
package mivalor.mivalor.utils.text;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import mivalor.mivalor.R;
import mivalor.mivalor.utils.logging.L;

import org.xml.sax.XMLReader;

public class ColorTagHandler implements Html.TagHandler {

    private static final String TAG = ColorTagHandler.class.getSimpleName();

    public static final String TAG_ORANGE = "orange";

    private static final String COLOR_DEFAULT = "#ab9474";

    /**
     * Only one pending start is kept, so nested orange tags take the inner opening position.
     */
    private int start;
    private int end;

    private int color;

    public ColorTagHandler(final Context context) {

        if (context == null) {
            color = Color.parseColor(COLOR_DEFAULT);
        } else {
            color = context.getResources().getColor(R.color.upgrade_color);
        }

    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(TAG_ORANGE)) {
            processColorTag(opening, output);
        }

    }

    private void processColorTag(final boolean opening, final Editable output) {
        L.d(TAG, "processTag, " + opening + ", output = " + output);

        if (opening) {
            start = output.length();
        } else {
            end = output.length();
            // Example: ab<orange>cd</orange> gives start 2 and end 4, coloring cd; the exclusive
            // flags keep text later inserted at either edge uncolored.
            output.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
