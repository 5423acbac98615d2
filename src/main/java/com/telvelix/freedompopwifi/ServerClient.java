package com.telvelix.freedompopwifi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact with the backend (AppContext.getServer()): plain HTTP fetches (the speed test's
 * downloads), the upload of speed records, and whether the server can be reached. A contact
 * request is only marked pending here; the sync itself comes with the server sync issue (issue 9).
 */
public class ServerClient {
	/** Path, under the server's base URL, that takes the speed records. */
	static final String SPEED_RECORDS = "speedrecords";

	private final AppContext app;
	private volatile Boolean pending = false;
	private volatile Long lastResponseTime = 0L;

	public ServerClient(AppContext app) {
		this.app = app;
	}

	/** @return the User-Agent the app's fetches send */
	public static String defaultAgent() {
		return "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE + ") "
				+ AppInfo.getProcessName() + "/" + AppInfo.getVersion();
	}

	/** Marks a contact as wanted; now asks for it at once rather than on the next round. */
	public void contactServer(Boolean now) {
		pending = true;
	}

	/** @return when the backend last answered (Clock time), 0 when never */
	public Long getLastResponseTime() {
		return lastResponseTime;
	}

	/** Runs the tasks waiting for the backend. */
	public void runPending() {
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
		if (answer.length() > 0) {
			lastResponseTime = Clock.now();
			app.speedRecords().remove(records);
		}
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
