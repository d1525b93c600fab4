// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders: builds the
// parameter maps Tracker.send() takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders for hits. Keys follow the Measurement Protocol: &t is the hit type. */
public class HitBuilders {

    /** An event hit: &t=event with &ec, &ea, &el. */
    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    /** A screen view hit: &t=screenview; the screen name comes from the tracker. */
    public static class ScreenViewBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public ScreenViewBuilder() {
            mParams.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
