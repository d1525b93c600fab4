// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.metadata.MetadataParser.
package com.google.android.exoplayer.metadata;

/** Turns a metadata sample of a given mime type into an object. */
public interface MetadataParser<T> {

    boolean canParse(String mimeType);

    T parse(byte[] data, int size);
}
