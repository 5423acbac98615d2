package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The stand-in server's check paths. "check" answers the app's reply ({"mid":1000}) on an open
 * network; with "x=999" in the query it gives the end-to-end certificate answer, the data file's
 * "certificate" mid (1000 valid, 2010 invalid). While the data file's "captive" is true the server
 * plays a captive portal: every "check" gets the portal's sign-in page until "portal/accept" (the
 * page's form) is asked for. "captive" takes the app's report of a portal.
 */
class CaptiveEndpoints {
	static final String PORTAL_PAGE = "<html><head><title>Hotspot sign in</title></head><body>"
			+ "<form action=\"/portal/accept\" method=\"get\"><input type=\"submit\" value=\"Accept terms\"></form></body></html>";

	static void register(StubServer server) {
		AtomicBoolean signedIn = new AtomicBoolean(false);
		server.addEndpoint("check", exchange -> {
			try {
				JSONObject data = server.data();
				String query = exchange.getRequestURI().getQuery();
				if (data.optBoolean("captive", false) && !signedIn.get())
					html(exchange, PORTAL_PAGE);
				else if (query != null && query.contains("x=999"))
					json(exchange, new JSONObject().put("mid", data.optInt("certificate", 1000)));
				else
					json(exchange, HotspotEndpoints.ok());
			} catch (Exception ex) {
				StubServer.reply(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.addEndpoint("portal/accept", exchange -> {
			signedIn.set(true);
			html(exchange, "<html><body>You are online</body></html>");
		});
		server.addJson("captive", (request, data) -> HotspotEndpoints.ok());
	}

	static void html(HttpExchange exchange, String page) throws java.io.IOException {
		StubServer.reply(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	static void json(HttpExchange exchange, JSONObject answer) throws java.io.IOException {
		StubServer.reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}
}
