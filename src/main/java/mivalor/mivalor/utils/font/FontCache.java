package mivalor.mivalor.utils.font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, by asset file name (e.g. "NeoSansCyr-Regular.ttf"). Each font
 * is read from the assets once and then kept for the life of the app.
 */
public class FontCache {

    private final Map<String, Typeface> mFonts = new HashMap<>();

    /**
     * @param context any context of the app; only its assets are read
     * @param assetName file name of the font in the assets folder
     * @return the typeface; a missing asset makes Typeface.createFromAsset throw
     */
    public synchronized Typeface getTypeface(Context context, String assetName) {
        Typeface typeface = mFonts.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            mFonts.put(assetName, typeface);
        }
        return typeface;
    }
}
