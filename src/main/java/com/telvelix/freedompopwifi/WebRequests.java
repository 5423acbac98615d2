/*
 * Builds JSON request bodies for the server, queues them by path, and posts them in a batch. Each
 * request method and onCaptiveDetected turns its fields into a ServerRequest and adds it to the
 * list for its path in requests. sendRequests drains those lists through next, posts each request
 * with post, and files the reply text with its request in responses under the same path. Callers
 * then poll the take methods, which remove the oldest answer of that kind or give null. Each map
 * is locked on itself, so queueing and taking can run alongside sendRequests, and a failed post
 * still files a response, with empty text.
 */
package com.telvelix.freedompopwifi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's client of its server: JSON requests posted over HTTP to paths under the base URL held
 * in the settings ({@link #SERVER_URL}). Requests are queued by kind; {@link #sendRequests()}
 * posts what is queued and queues each answer for the matching take call.
 */
public class WebRequests {
    /** Settings key of the server's base URL. */
    public static final String SERVER_URL = "ServerUrl";
    /**
     * getBaseUrl falls back to this when the settings hold no server URL.
     */
    public static final String DEFAULT_SERVER_URL = "http://server.hotspot.example/";

    /**
     * These are path segments added to the base URL, and they are also the keys of both maps, so
     * an answer is filed under the same name its request was queued under.
     */
    static final String PREAPPROVED = "preapproved";
    static final String TRADERS = "traders";
    static final String SIGNATURES = "signatures";
    static final String MARKET = "market";
    static final String CHECK = "check";
    static final String CAPTIVE = "captive";

    private AppContext app;
    /**
     * Pending requests per path, oldest first. next takes from whichever non-empty list the
     * HashMap iteration reaches first, so the order across paths follows the map, not the time of
     * queueing.
     */
    private final HashMap<String, LinkedList<ServerRequest>> requests = new HashMap<>();
    /**
     * Answers waiting for a take call, per path, in the order their posts finished.
     */
    private final HashMap<String, LinkedList<ServerResponse>> responses = new HashMap<>();

    public WebRequests(AppContext app) {
        this.app = app;
    }

    public String getBaseUrl() {
        String url = app.getSettings().getString(SERVER_URL, DEFAULT_SERVER_URL);
        // A base of "host/api" becomes "host/api/", so every path can be appended directly.
        return url.endsWith("/") ? url : url + "/";
    }

    public JSONObject parseJson(String text) throws Exception {
        return new JSONObject(text);
    }

    /** The URL of the server's check page; ticks, when not 0, keep caches from answering for it. */
    public String getCheckUrl(Long ticks) {
        // With ticks 1234 the result is the base plus "check?t=1234"; with 0 it is the base plus
        // "check".
        return getBaseUrl() + CHECK + (ticks != 0L ? "?t=" + ticks : "");
    }

    /** A GET of the URL, redirects followed: the page's text, or "" when nothing answers. */
    public String fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The ten-second limits keep a silent network from stalling the captive probe; a
            // timeout lands in the catch and gives "".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            // A non-2xx status still returns the error body as text, so a portal's page is not
            // lost. getErrorStream can give null when there is no body, and the loop and close
            // below allow for that.
            InputStream in = conn.getResponseCode() / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; )
                text.write(buf, 0, n);
            if (in != null)
                in.close();
            // The bytes are gathered whole before decoding, so a UTF-8 character split across two
            // reads stays intact.
            return text.toString("UTF-8");
        } catch (Exception ex) {
            Log.info("APP Fetch " + url + " failed: " + ex);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Reports the portal met on the Wi-Fi network in use with the next requests sent (once while one waits). */
    public void onCaptiveDetected() {
        try {
            // This checks only the pending queue, so once sendRequests has taken the waiting
            // report, a new detection can queue another.
            if (has(requests, CAPTIVE))
                return;
            WifiHelper wifi = app.getWifiHelper();
            LocationTracker fix = app.getLocation();
            // The loc object holds lat, lng and acc from the current location fix.
            queue(CAPTIVE, new JSONObject().put("bid", wifi.getBssid()).put("sid", wifi.getSsid())
                    .put("loc", location(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy())));
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    public void requestPreapproved(Double lat, Double lng, Long accuracy, Integer ran, Long ttl, Integer segment, JSONArray existing) {
        try {
            // ttl is sent as age and segment as seg; cur is added only when existing is non-null.
            JSONObject body = new JSONObject().put("loc", location(lat, lng, accuracy)).put("ran", ran).put("age", ttl).put("seg", segment);
            if (existing != null)
                body.put("cur", existing);
            queue(PREAPPROVED, body);
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    public void requestTraders(Long zuluTicks) {
        try {
            queue(TRADERS, new JSONObject().put("sin", zuluTicks));
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    public void requestSignatures(Long zuluTicks) {
        try {
            queue(SIGNATURES, new JSONObject().put("sin", zuluTicks));
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /** A next value of -1 asks nothing of that kind; else it is the page wanted, from 0. */
    public void requestMarket(Boolean descriptive, Double lat, Double lng, Long acc, JSONArray poi, Long preapprovedTtl, Integer ran, Long preapprovedTicks, Integer nextPre,
                              JSONArray traderPoi, Long traderTtl, Long traderTicks, Integer nextTra, Long signatureTicks, Integer nextSig) {
        try {
            // Each of the three sections (pre, tra, sig) carries its own nex page. A null POI list
            // becomes an empty array, so cur is always present in pre and tra.
            JSONObject body = new JSONObject().put("des", descriptive).put("loc", location(lat, lng, acc))
                    .put("pre", new JSONObject().put("nex", nextPre).put("ran", ran).put("cur", poi != null ? poi : new JSONArray()).put("age", preapprovedTtl).put("sin", preapprovedTicks))
                    .put("tra", new JSONObject().put("nex", nextTra).put("cur", traderPoi != null ? traderPoi : new JSONArray()).put("age", traderTtl).put("sin", traderTicks))
                    .put("sig", new JSONObject().put("nex", nextSig).put("sin", signatureTicks));
            queue(MARKET, body);
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    public boolean hasPreapprovalRequest() {
        // This turns false as soon as next removes the request, which is before its answer is
        // filed. During a post, has and take therefore both see nothing.
        return has(requests, PREAPPROVED);
    }

    public boolean hasTraderRequest() {
        return has(requests, TRADERS);
    }

    public boolean hasSignatureRequest() {
        return has(requests, SIGNATURES);
    }

    public boolean hasMarketRequest() {
        return has(requests, MARKET);
    }

    public ServerResponse takePreapprovalResponse() {
        // Each call removes one answer, so two queued requests of one kind need two calls.
        return take(PREAPPROVED);
    }

    public ServerResponse takeTraderResponse() {
        return take(TRADERS);
    }

    public ServerResponse takeSignatureResponse() {
        return take(SIGNATURES);
    }

    public ServerResponse takeMarketResponse() {
        return take(MARKET);
    }

    /**
     * Posts every queued request and queues the answers. Returns false when nothing was queued.
     */
    public boolean sendRequests() {
        boolean sent = false;
        ServerRequest request;
        // next is consulted after every post, so requests queued by other threads while earlier
        // posts run go out in the same call.
        while ((request = next()) != null) {
            // The post runs outside both locks, so queue and take are not held up for up to 30
            // seconds per call.
            ServerResponse response = new ServerResponse(request, post(request));
            synchronized (responses) {
                if (!responses.containsKey(request.path))
                    responses.put(request.path, new LinkedList<ServerResponse>());
                responses.get(request.path).add(response);
            }
            // This is set even when the post failed and returned "".
            sent = true;
        }
        return sent;
    }

    /** The answer's text, or "" when the server can't be reached or answers with an error. */
    public String post(ServerRequest request) {
        HttpURLConnection conn = null;
        try {
            // A request with path "traders" under base B is posted to B + "traders".
            conn = (HttpURLConnection) new URL(getBaseUrl() + request.path).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // the app token the library was made with (BxLibrary keeps it in the preferences)
            conn.setRequestProperty("X-App-Token", app.getPreferences().getString("AppToken", ""));
            OutputStream out = conn.getOutputStream();
            // queue already serialised the body; it is written as UTF-8 to match the Content-Type
            // charset.
            out.write(request.body.getBytes("UTF-8"));
            out.close();
            // A non-2xx status gives "", the same as a network failure, so the reply text does not
            // tell the two apart.
            if (conn.getResponseCode() / 100 != 2) {
                Log.info("APP Server request " + request.path + ": HTTP " + conn.getResponseCode());
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                text.write(buf, 0, n);
            in.close();
            return text.toString("UTF-8");
        } catch (Exception ex) {
            Log.info("APP Server request " + request.path + " failed: " + ex);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private JSONObject location(Double lat, Double lng, Long acc) throws Exception {
        // JSONObject.put with a null value leaves the key out, so a missing coordinate is absent
        // rather than null.
        return new JSONObject().put("lat", lat).put("lng", lng).put("acc", acc);
    }

    private void queue(String path, JSONObject body) {
        synchronized (requests) {
            // The list for a path is made on first use and kept once empty, which is why has
            // checks emptiness as well as presence.
            if (!requests.containsKey(path))
                requests.put(path, new LinkedList<ServerRequest>());
            requests.get(path).add(new ServerRequest(path, body.toString()));
        }
    }

    private ServerRequest next() {
        synchronized (requests) {
            for (LinkedList<ServerRequest> list : requests.values())
                if (!list.isEmpty())
                    return list.removeFirst();
        }
        return null;
    }

    /**
     * This locks whichever map it is given. take already holds the responses lock, and Java
     * monitors are re-entrant, so the nested lock does not block.
     */
    private boolean has(HashMap<String, ? extends LinkedList<?>> map, String path) {
        synchronized (map) {
            return map.containsKey(path) && !map.get(path).isEmpty();
        }
    }

    private ServerResponse take(String path) {
        synchronized (responses) {
            // The check and the removal happen under one lock, so another take cannot empty the
            // list between them.
            return has(responses, path) ? responses.get(path).removeFirst() : null;
        }
    }
}
