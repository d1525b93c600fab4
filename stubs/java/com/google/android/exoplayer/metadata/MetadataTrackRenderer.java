// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.metadata.MetadataTrackRenderer (only
// its callback type is used by the app).
package com.google.android.exoplayer.metadata;

import com.google.android.exoplayer.TrackRenderer;

/** Renders the metadata track: parsed samples go to a MetadataRenderer. */
public class MetadataTrackRenderer<T> extends TrackRenderer {

    /** Receives parsed metadata. */
    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }
}
