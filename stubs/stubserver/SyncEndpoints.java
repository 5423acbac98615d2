package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's sync paths. "sync": the request gives "sin" (the ticks of the last actions
 * the device took) and "tim" (the device's time, "zul" in UTC seconds); the answer lists in "act"
 * the data file's queued "actions" ({nam, par, zul}) queued after "sin" and not after the
 * device's time, and gives in "zul" the ticks of the last one sent. "assets": takes the device's
 * diagnostics ("dia") and the names of assets it could not read whole ("inv"), and says how
 * many it got.
 */
class SyncEndpoints {
	static void register(StubServer server) {
		server.addJson("sync", SyncEndpoints::sync);
		server.addJson("assets", (request, data) ->
				HotspotEndpoints.ok().put("cnt", request.getJSONArray("dia").length()).put("inv", request.getJSONArray("inv")));
	}

	static JSONObject sync(JSONObject request, JSONObject data) throws Exception {
		long sin = request.optLong("sin", 0), device = request.getJSONObject("tim").getLong("zul") * 1000;
		long zul = sin;
		JSONArray act = new JSONArray(), queued = data.optJSONArray("actions");
		for (int i = 0; queued != null && i < queued.length(); i++) {
			JSONObject action = queued.getJSONObject(i);
			long ticks = action.getLong("zul");
			if (ticks > sin && ticks <= device) {
				act.put(new JSONObject().put("nam", action.getString("nam")).put("par", action.optJSONObject("par") != null ? action.getJSONObject("par") : new JSONObject()));
				zul = Math.max(zul, ticks);
			}
		}
		return HotspotEndpoints.ok().put("act", act).put("zul", zul);
	}
}
