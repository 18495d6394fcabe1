/*
 * Adapts a Mixpanel client to TrackerWrapperInterface by forwarding events to it.
 */
package com.selsania.util;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelWrapper implements TrackerWrapperInterface {
	
	MixpanelAPI mMixpanel;
	
	public MixPanelWrapper(MixpanelAPI mMixpanel) {
		this.mMixpanel = mMixpanel;
	}
	
	/**
	 * Wraps screen, action and label as screen_name, action and label properties; under org.json a
	 * null value leaves its key out, and a JSONException drops the whole event.
	 */
	public void track(String event, String screen, String action, String label){
		JSONObject props = new JSONObject();
		try {
			props.put("screen_name", screen);
			props.put("action", action);
			props.put("label", label);
			mMixpanel.track(event, props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void flush() {
		mMixpanel.flush();
	}
	
	@Override
	public void track(String event) {
		mMixpanel.track(event, null);
	}

	@Override
	public void track(String event, JSONObject props) {
		mMixpanel.track(event, props);
	}

}
