// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.audio.AudioCapabilities.
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/** The audio encodings and channel count the device's output accepts. */
public final class AudioCapabilities {

    private final int[] mSupportedEncodings;
    private final int mMaxChannelCount;

    AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        mSupportedEncodings = supportedEncodings;
        mMaxChannelCount = maxChannelCount;
    }

    /**
     * Reads the sticky HDMI audio plug broadcast; without one (or when it reports no plug) the
     * output takes stereo PCM.
     */
    public static AudioCapabilities getCapabilities(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);
        }
        int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new AudioCapabilities(encodings == null ? new int[]{AudioFormat.ENCODING_PCM_16BIT} : encodings,
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
    }

    @Override
    public String toString() {
        return "AudioCapabilities[maxChannelCount=" + mMaxChannelCount
                + ", supportedEncodings=" + Arrays.toString(mSupportedEncodings) + "]";
    }
}
