// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.TrackRenderer.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/** Renders one kind of track for an ExoPlayer. */
public abstract class TrackRenderer {

    /** The source the stand-in player reads, or null when this renderer reads none. */
    ExtractorSampleSource getSource() {
        return null;
    }
}
