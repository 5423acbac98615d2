package com.telvelix.freedompopwifi;

import org.json.JSONObject;

/**
 * Runs one kind of action the server sends in its answer to a sync (ServerClient).
 */
public interface ActionHandler {
	/** @return true when the action is this handler's and was run */
	Boolean handle(ServerRequest request, String action, JSONObject params);
}
