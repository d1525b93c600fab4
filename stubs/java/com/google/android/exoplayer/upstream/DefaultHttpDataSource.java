// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.upstream.DefaultHttpDataSource: reads
// a URL over HttpURLConnection.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP connection at a time: open, read until -1, close. close may be called from another
 * thread to break off a read that is waiting for data.
 */
public class DefaultHttpDataSource {

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    private final String mUserAgent;
    private volatile HttpURLConnection mConnection;
    private volatile InputStream mInputStream;

    /**
     * @param userAgent sent as User-Agent when not null
     * @param contentTypePredicate unused by the stand-in (every content type is accepted), may be null
     */
    public DefaultHttpDataSource(String userAgent, Object contentTypePredicate) {
        mUserAgent = userAgent;
    }

    /**
     * Connects to uri and returns the body length, or -1 when the server does not give one.
     *
     * @throws IOException "Unable to connect to ..." when no response comes, or the response code
     *                     when it is not 2xx
     */
    public long open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        synchronized (this) {
            mConnection = connection;
            mInputStream = null;
        }
        int responseCode;
        try {
            connection.connect();
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            drop(connection);
            throw new IOException("Unable to connect to " + uri, e);
        }
        if (responseCode < 200 || responseCode > 299) {
            drop(connection);
            throw new IOException("Response code: " + responseCode + " for " + uri);
        }
        InputStream in = connection.getInputStream();
        synchronized (this) {
            // close() ran while connecting: this connection is no longer wanted.
            if (mConnection != connection) {
                connection.disconnect();
                throw new IOException("Closed while opening " + uri);
            }
            mInputStream = in;
        }
        String length = connection.getHeaderField("Content-Length");
        return length == null ? -1 : Long.parseLong(length.trim());
    }

    /** Reads up to readLength bytes; -1 once the body has ended. */
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        InputStream in = mInputStream;
        if (in == null) {
            throw new IOException("Not open");
        }
        return in.read(buffer, offset, readLength);
    }

    /** Drops the connection (a read blocked on it fails). */
    public void close() {
        HttpURLConnection connection;
        synchronized (this) {
            connection = mConnection;
            mConnection = null;
            mInputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void drop(HttpURLConnection connection) {
        synchronized (this) {
            if (mConnection == connection) {
                mConnection = null;
            }
        }
        connection.disconnect();
    }
}
