// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.upstream.DefaultAllocator.
package com.google.android.exoplayer.upstream;

/** Hands out buffers of a fixed size. */
public final class DefaultAllocator {

    private final int mIndividualAllocationLength;

    public DefaultAllocator(int individualAllocationLength) {
        mIndividualAllocationLength = individualAllocationLength;
    }

    public int getIndividualAllocationLength() {
        return mIndividualAllocationLength;
    }

    public byte[] allocate() {
        return new byte[mIndividualAllocationLength];
    }
}
