/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics-impl), which no registry
 * serves: EventBuilder builds the parameter map of an event hit with the real SDK's keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public EventBuilder(String category, String action) {
            map.put("&t", "event");
            map.put("&ec", category);
            map.put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }
}
