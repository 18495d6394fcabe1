package com.selsania.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

/**
 * Passes tracking calls through to a Google Analytics tracker as event hits, with the event
 * name as category.
 */
public class TrackerWrapper implements TrackerWrapperInterface {

	Tracker mTracker;

	public TrackerWrapper(Tracker mTracker) {
		this.mTracker = mTracker;
	}

	/**
	 * The screen name stays set on the tracker for later hits.
	 */
	public void track(String event, String screen, String action, String label) {
		mTracker.setScreenName(screen);
		mTracker.send(new HitBuilders.EventBuilder(event, action).setLabel(label).build());
	}

	@Override
	public void track(String event) {
		mTracker.send(new HitBuilders.EventBuilder(event, event).build());
	}

	/**
	 * Analytics events have no property map, so the properties go into the label as JSON text.
	 */
	@Override
	public void track(String event, JSONObject props) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(event, event);
		if (props != null)
			builder.setLabel(props.toString());
		mTracker.send(builder.build());
	}

}
