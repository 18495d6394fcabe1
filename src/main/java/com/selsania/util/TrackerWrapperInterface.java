package com.selsania.util;

import org.json.JSONObject;

/**
 * Tracking calls shared by the analytics back ends (MixPanelWrapper, TrackerWrapper).
 */
public interface TrackerWrapperInterface {

	public void track(String event);

	public void track(String event, JSONObject props);

	public void track(String event, String screen, String action, String label);

}
