package mivalor.mivalor.views.withfont;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import mivalor.mivalor.App;

/**
 * TextView whose typeface can be switched to a font from the assets by file name, through the
 * app's {@link mivalor.mivalor.utils.font.FontCache}.
 */
public class FontedTextView extends TextView {

    public FontedTextView(Context context) {
        super(context);
    }

    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param assetName font file in the assets folder, e.g. "NeoSansCyr-Light.ttf"
     */
    public void setFontAsset(String assetName) {
        setTypeface(App.get().getFontCache().getTypeface(getContext(), assetName));
    }
}
