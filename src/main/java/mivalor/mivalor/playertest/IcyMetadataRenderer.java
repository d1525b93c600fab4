/*
 * Metadata renderer whose callback discards every metadata object it receives.
 */
package mivalor.mivalor.playertest;

import com.google.android.exoplayer.metadata.MetadataTrackRenderer;

public class IcyMetadataRenderer implements MetadataTrackRenderer.MetadataRenderer {
    @Override
    public void onMetadata(Object metadata) {

    }
}
