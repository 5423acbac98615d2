/*
 * Adds a "tim" object to the JSON result holding Clock.now() and Clock.localNow(), each divided by
 * 1000 into whole seconds.
 */
package com.telvelix.freedompopwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report common time info.
 */
public class TimeInfoReporter implements JsonContributor {
	@Override
	public void contribute(AppContext app, JSONObject res) throws JSONException {
		JSONObject timeInfo = new JSONObject();

		timeInfo.put("zul", Clock.now()/1000);
		timeInfo.put("zon", Clock.localNow()/1000);
		res.put("tim", timeInfo);
	}	
}
