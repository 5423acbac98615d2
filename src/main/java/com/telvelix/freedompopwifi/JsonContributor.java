package com.telvelix.freedompopwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds its part to the request a sync sends to the server (ServerClient).
 */
public interface JsonContributor {
	void contribute(AppContext app, JSONObject res) throws JSONException;
}
