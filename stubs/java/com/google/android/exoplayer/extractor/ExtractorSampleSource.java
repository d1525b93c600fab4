// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.extractor.ExtractorSampleSource: it
// extracts no samples, it only pulls the media bytes from its data source (and discards them).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import java.io.IOException;

/** The media at a Uri, loaded through a data source into buffers from an allocator. */
public final class ExtractorSampleSource {

    private final Uri mUri;
    private final DefaultHttpDataSource mDataSource;
    private final DefaultAllocator mAllocator;
    private final int mRequestedBufferSize;

    public ExtractorSampleSource(Uri uri, DefaultHttpDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
        mUri = uri;
        mDataSource = dataSource;
        mAllocator = allocator;
        mRequestedBufferSize = requestedBufferSize;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Opens the media; returns its length in bytes or -1 when unknown. */
    public long open() throws IOException {
        return mDataSource.open(mUri);
    }

    /** A buffer for {@link #load}. */
    public byte[] newBuffer() {
        return mAllocator.allocate();
    }

    /** Loads the next bytes of the media into buffer; -1 once the media has ended. */
    public int load(byte[] buffer) throws IOException {
        return mDataSource.read(buffer, 0, Math.min(buffer.length, mRequestedBufferSize));
    }

    public void close() {
        mDataSource.close();
    }
}
