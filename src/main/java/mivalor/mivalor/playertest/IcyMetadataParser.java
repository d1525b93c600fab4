/*
 * Handles only the "audio/mpeg" MIME type; parsing just logs the buffer and returns a fresh empty
 * Object instead of decoded metadata.
 */
package mivalor.mivalor.playertest;

import com.google.android.exoplayer.metadata.MetadataParser;

import mivalor.mivalor.utils.logging.L;

public class IcyMetadataParser implements MetadataParser {

    public static final String TAG = IcyMetadataParser.class.getSimpleName();

    @Override
    public boolean canParse(String mime) {
        L.d(TAG, "mime = " + mime);
        return mime.equals("audio/mpeg");
    }

    @Override
    public Object parse(byte[] data, int size) {
        L.d(TAG, "data = " + data + ", size = " + size);
        return new Object();
    }
}
