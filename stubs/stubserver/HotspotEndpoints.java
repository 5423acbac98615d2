package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's hotspot paths: "preapproved" (hotspots around a position, page by page,
 * plus removals), "traders", "signatures", and "market" (all three in one request). Answers are
 * computed from the request over the data file's "hotspots", "traders" and "signatures"; an entry
 * with "removed": true is sent only as a removal (its "oid" in "rem"). "zul" is an entry's change
 * time, compared with the "sin" ticks of the request. "pageSize" sets the page size; "market":
 * false makes the server answer a market request without the market parts.
 */
class HotspotEndpoints {
	static void register(StubServer server) {
		server.addJson("preapproved", HotspotEndpoints::preapproved);
		server.addJson("traders", (request, data) ->
				ok().put("tra", wire(newer(data.optJSONArray("traders"), request.optLong("sin", 0), false))));
		server.addJson("signatures", (request, data) -> {
			JSONArray sigs = new JSONArray();
			for (JSONObject sig : newer(data.optJSONArray("signatures"), request.optLong("sin", 0), false))
				sigs.put(sig.getLong("value"));
			return ok().put("sigs", sigs);
		});
		server.addJson("market", HotspotEndpoints::market);
	}

	/** Request: loc{lat,lng,acc}, ran (km), seg (page from 1), age, cur. */
	static JSONObject preapproved(JSONObject request, JSONObject data) throws Exception {
		JSONObject loc = request.getJSONObject("loc");
		List<JSONObject> near = near(data, loc, request.getInt("ran"), 0L, false);
		int page = request.optInt("seg", 1), size = data.optInt("pageSize", 2);
		JSONArray rem = new JSONArray();
		if (page == 1)
			for (JSONObject gone : near(data, loc, request.getInt("ran"), 0L, true))
				rem.put(gone.getLong("oid"));
		JSONObject seg = new JSONObject().put("cur", page).put("siz", size).put("max", near.size());
		return ok().put("seg", seg).put("rem", rem).put("wif", wire(page(near, page - 1, size)));
	}

	/**
	 * Request: des, loc{lat,lng,acc}, pre{nex,ran,cur,age,sin}, tra{nex,cur,age,sin}, sig{nex,sin}.
	 * A "nex" of -1 asks nothing of that kind; else it is the page, from 0. Each answer part
	 * gives the next page or -1 when done.
	 */
	static JSONObject market(JSONObject request, JSONObject data) throws Exception {
		if (!data.optBoolean("market", true))
			return ok();
		int size = data.optInt("pageSize", 2);
		JSONObject pre = request.getJSONObject("pre"), tra = request.getJSONObject("tra"), sig = request.getJSONObject("sig");
		JSONObject preOut = new JSONObject().put("nex", -1), traOut = new JSONObject().put("nex", -1), sigOut = new JSONObject().put("nex", -1);
		if (pre.getInt("nex") >= 0) {
			JSONObject loc = request.getJSONObject("loc");
			List<JSONObject> near = near(data, loc, pre.getInt("ran"), pre.optLong("sin", 0), false);
			JSONArray add = wire(page(near, pre.getInt("nex"), size));
			if (!request.optBoolean("des", false))
				for (int i = 0; i < add.length(); i++) {
					add.getJSONObject(i).remove("nam");
					add.getJSONObject(i).remove("add");
				}
			preOut.put("nex", next(near, pre.getInt("nex"), size)).put("add", add)
					.put("rem", oids(near(data, loc, pre.getInt("ran"), pre.optLong("sin", 0), true)));
		}
		if (tra.getInt("nex") >= 0) {
			List<JSONObject> all = newer(data.optJSONArray("traders"), tra.optLong("sin", 0), false);
			traOut.put("nex", next(all, tra.getInt("nex"), size)).put("add", wire(page(all, tra.getInt("nex"), size)))
					.put("rem", oids(newer(data.optJSONArray("traders"), tra.optLong("sin", 0), true)));
		}
		if (sig.getInt("nex") >= 0) {
			JSONArray add = new JSONArray();
			for (JSONObject s : newer(data.optJSONArray("signatures"), sig.optLong("sin", 0), false))
				add.put(s.getLong("value"));
			sigOut.put("add", add);
		}
		return ok().put("pre", preOut).put("tra", traOut).put("sig", sigOut);
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("mid", 1000).put("mes", "OK");
	}

	/** Hotspots within ran km of the position and newer than sin; removed ones or the others. */
	static List<JSONObject> near(JSONObject data, JSONObject loc, int ran, long sin, boolean removed) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject spot : newer(data.optJSONArray("hotspots"), sin, removed))
			if (StubServer.distance(loc.getDouble("lat"), loc.getDouble("lng"), spot.getDouble("lat"), spot.getDouble("lng")) <= ran * 1000.0)
				found.add(spot);
		return found;
	}

	/** Entries with "zul" above sin, removed ones or the others. */
	static List<JSONObject> newer(JSONArray list, long sin, boolean removed) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			if (entry.optLong("zul", 0) > sin && entry.optBoolean("removed", false) == removed)
				found.add(entry);
		}
		return found;
	}

	static List<JSONObject> page(List<JSONObject> list, int index, int size) {
		return list.subList(Math.min(index * size, list.size()), Math.min((index + 1) * size, list.size()));
	}

	static int next(List<JSONObject> list, int index, int size) {
		return (index + 1) * size < list.size() ? index + 1 : -1;
	}

	static JSONArray oids(List<JSONObject> list) throws Exception {
		JSONArray ids = new JSONArray();
		for (JSONObject entry : list)
			ids.put(entry.getLong("oid"));
		return ids;
	}

	/** Copies of the entries as the wire carries them (without the data file's own marks). */
	static JSONArray wire(List<JSONObject> list) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject entry : list) {
			JSONObject copy = new JSONObject(entry.toString());
			copy.remove("removed");
			out.put(copy);
		}
		return out;
	}
}
