package com.telvelix.freedompopwifi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact with the backend (AppContext.getServer()). A sync posts to the server's "sync" path what
 * the JsonContributors add, with "sin", the server's ticks of the last actions taken. The answer
 * lists actions ("act": each a name "nam" and parameters "par"), which go to the ActionHandlers
 * with the request, and gives in "zul" the ticks to send as "sin" next time. A wanted contact is
 * kept as the pending task "sync" until the server answers, so it outlives a restart.
 */
public class ServerSync {
	static final String PATH = "sync";
	/** Settings keys: the server's ticks of the last actions taken; when the server last answered. */
	static final String SYNC_TICKS = "ServerSyncTicks";
	static final String RESPONSE_TIME = "ServerResponseTime";
	/** Least time between two tries of a pending contact, in ms. */
	static final long RETRY_INTERVAL = 60000L;

	private final AppContext app;
	private final ArrayList<JsonContributor> contributors = new ArrayList<JsonContributor>();
	private final ArrayList<ActionHandler> handlers = new ArrayList<ActionHandler>();
	private Thread contact = null;
	private long lastTry = 0L;

	public ServerSync(AppContext app) {
		this.app = app;
		contributors.add(new TimeInfoReporter());
		handlers.add(new RemoveFrequentsHandler(app));
		handlers.add(app.getAssets());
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
}
