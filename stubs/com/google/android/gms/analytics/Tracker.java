/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl), which no registry
 * serves: send() keeps each hit, merged with the tracker's own fields (tracking id, screen name),
 * in a list that getHits() reads back. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(Context context, int configResId) {
        String trackingId = readTrackingId(context, configResId);
        if (trackingId != null) {
            fields.put("&tid", trackingId);
        }
    }

    /** Reads string ga_trackingId from the config; a config that cannot be read is only logged. */
    private static String readTrackingId(Context context, int configResId) {
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            try {
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && "string".equals(parser.getName())
                            && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                        return parser.nextText().trim();
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            Log.w(TAG, "Tracker config " + configResId + " could not be read", e);
        }
        return null;
    }

    /** Screen name sent with every later hit ("&cd"). */
    public synchronized void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        hits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
