package com.telvelix.freedompopwifi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact with the backend (AppContext.getServer()). A sync posts to the server's "sync" path what
 * the JsonContributors add, with "sin", the server's ticks of the last actions taken. The answer
 * lists actions ("act": each a name "nam" and parameters "par"), which go to the ActionHandlers
 * with the request, and gives in "zul" the ticks to send as "sin" next time. A wanted contact is
 * kept as the pending task "sync" until the server answers, so it outlives a restart. Also plain
 * HTTP fetches (the speed test's downloads), the upload of speed records, and whether the server
 * can be reached.
 */
public class ServerClient {
	static final String PATH = "sync";
	/** Settings keys: the server's ticks of the last actions taken; when the server last answered. */
	static final String SYNC_TICKS = "ServerSyncTicks";
	static final String RESPONSE_TIME = "ServerResponseTime";
	/** Least time between two tries of a pending contact, in ms. */
	static final long RETRY_INTERVAL = 60000L;
	/** Path, under the server's base URL, that takes the speed records. */
	static final String SPEED_RECORDS = "speedrecords";

	private final AppContext app;
	private final ArrayList<JsonContributor> contributors = new ArrayList<JsonContributor>();
	private final ArrayList<ActionHandler> handlers = new ArrayList<ActionHandler>();
	private Thread contact = null;
	private long lastTry = 0L;

	public ServerClient(AppContext app) {
		this.app = app;
		contributors.add(new TimeInfoReporter());
		handlers.add(new RemoveFrequentsHandler(app));
		handlers.add(app.getAssets());
	}

	/** @return the User-Agent the app's fetches send */
	public static String defaultAgent() {
		return "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE + ") "
				+ AppInfo.getProcessName() + "/" + AppInfo.getVersion();
	}

	/** Marks a contact as wanted; now starts it at once, else the service's next work round does. */
	public void contactServer(Boolean now) {
		app.getDatabaseHelper().getPendingTable().addTask(PATH, "");
		if (now) {
			synchronized (this) {
				lastTry = 0L;
			}
			runPending();
		}
	}

	/** @return when the backend last answered (Clock time), 0 when never */
	public Long getLastResponseTime() {
		return app.getSettings().getLong(RESPONSE_TIME, 0L);
	}

	/** Runs a pending contact on a thread of its own, unless one runs or the last try is under a minute old. */
	public synchronized void runPending() {
		if ((contact != null && contact.isAlive()) || Clock.now() - lastTry < RETRY_INTERVAL || !app.getDatabaseHelper().getPendingTable().hasTask(PATH))
			return;
		lastTry = Clock.now();
		contact = new Thread(new Runnable() {
			@Override
			public void run() {
				sync();
			}
		}, "ServerSync");
		contact.start();
	}

	/** One contact with the server. @return true when it answered; the pending contact is then done. */
	public Boolean sync() {
		try {
			Long ticks = app.getSettings().getLong(SYNC_TICKS, 0L);
			JSONObject body = new JSONObject().put("sin", ticks);
			for (JsonContributor contributor : contributors)
				contributor.contribute(app, body);
			ServerRequest request = new ServerRequest(PATH, body.toString());
			String text = app.getWebRequests().post(request);
			if (text.length() == 0)
				return false;
			JSONObject answer = app.getWebRequests().parseJson(text);
			app.getDatabaseHelper().getPendingTable().removeTask(PATH);
			app.getSettings().putLong(RESPONSE_TIME, Clock.now());
			app.getSettings().putLong(SYNC_TICKS, answer.optLong("zul", ticks));
			app.getSettings().save();
			WifiEventDispatcher.dispatchContactedServer();
			JSONArray actions = answer.optJSONArray("act");
			for (int i = 0; actions != null && i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				JSONObject params = action.optJSONObject("par") != null ? action.optJSONObject("par") : new JSONObject();
				Boolean handled = false;
				for (ActionHandler handler : handlers)
					if (!handled)
						handled = handler.handle(request, action.getString("nam"), params);
				Log.info("APP Server action " + action.getString("nam") + (handled ? "" : " not handled"));
			}
			return true;
		} catch (Exception ex) {
			Log.error(ex);
			return false;
		}
	}

	/**
	 * Fetches a URL and returns the body read in full, or "" on any failure or a status other
	 * than 2xx. With post, the body is sent with its content type; cookie and referer go as
	 * headers when given. Every fetch's bytes are counted for the traffic monitor.
	 */
	public String fetch(String url, String agent, int connectTimeoutMs, Integer readTimeoutMs, boolean post,
			String body, String contentType, String cookie, String referer, boolean followRedirects) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			conn.setInstanceFollowRedirects(followRedirects);
			conn.setRequestProperty("User-Agent", agent);
			if (cookie.length() > 0)
				conn.setRequestProperty("Cookie", cookie);
			if (referer.length() > 0)
				conn.setRequestProperty("Referer", referer);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (contentType.length() > 0)
					conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() / 100 != 2)
				return "";
			InputStream in = conn.getInputStream();
			StringBuilder text = new StringBuilder();
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0; ) {
				app.getSystemMonitor().countBytes(n);
				text.append(new String(buf, 0, n, "ISO-8859-1"));
			}
			in.close();
			return text.toString();
		} catch (Exception ex) {
			Log.debug("Fetch " + url + " failed: " + ex);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Uploads the stored speed records and drops those the server took. */
	public void sendRecords() throws Exception {
		ArrayList<SpeedRecord> records = app.speedRecords().records();
		JSONArray list = new JSONArray();
		for (SpeedRecord r : records)
			list.put(new JSONObject().put("tim", r.ticks).put("ssid", r.ssid).put("bssid", r.bssid)
					.put("dev", r.deviceId).put("os", r.osVersion).put("ver", r.appVersion).put("bps", r.bitrate)
					.put("lat", r.latitude).put("lng", r.longitude).put("acc", r.accuracy));
		String answer = app.getWebRequests().post(new ServerRequest(SPEED_RECORDS, new JSONObject().put("rec", list).toString()));
		if (answer.length() > 0)
			app.speedRecords().remove(records);
	}

	/** @return true when the server answers at all (any HTTP status) within 5 s */
	public boolean isReachable() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(app.getWebRequests().getBaseUrl()).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			return conn.getResponseCode() > 0;
		} catch (Exception ex) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
