package com.telvelix.freedompopwifi;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetRequestHandler implements ActionHandler {

	private AppContext manager = null;
	
	public AssetRequestHandler(AppContext manager){
		
		this.manager = manager;
	}
	
	/**
	 * Returns true only for the action "requestassets", matched ignoring case. Any other action,
	 * or a failure, returns false.
	 */
	@Override
	public Boolean handle(ServerRequest request, String action, JSONObject params) {
		
		try {
			
			if (action.equalsIgnoreCase("requestassets")) //$NON-NLS-1$
			{	
				this.manager.getAssets().request(0L,false);
				return true;
			} 
			
		} catch (Exception e) {
			Log.error(e);
		}
		
		return false;
	}

	static final String PATH = "assets";
	private final HashSet<String> invalid = new HashSet<String>();

	/** @return the app's asset handler (AppContext.getAssets()) */
	public static AssetRequestHandler getInstance() {
		return AppContext.getInstance().getAssets();
	}

	/** Marks an asset whose store could not be read whole; the next assets request says so. */
	public void invalidate(String name) {
		synchronized (invalid) {
			invalid.add(name);
		}
	}

	/**
	 * Sends the server the assets it asks for: the diagnostics kept since the given time (s) in
	 * "dia", and in "inv" the assets that could not be read whole. Without wait it posts on a
	 * thread of its own.
	 */
	public void request(final Long since, Boolean wait) {
		Runnable send = new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray dia = new JSONArray();
					for (Object o : manager.getDatabaseHelper().getDiagnosticsTable().getDiagnostics()) {
						DiagnosticEntry entry = (DiagnosticEntry) o;
						if (entry.time >= since)
							dia.put(new JSONObject().put("cat", entry.category).put("sub", entry.subject).put("mes", entry.message).put("tim", entry.time));
					}
					ArrayList<String> sent;
					synchronized (invalid) {
						sent = new ArrayList<String>(invalid);
					}
					String answer = manager.getWebRequests().post(new ServerRequest(PATH, new JSONObject().put("dia", dia).put("inv", new JSONArray(sent)).toString()));
					if (answer.length() > 0)
						synchronized (invalid) {
							invalid.removeAll(sent);
						}
				} catch (Exception e) {
					Log.error(e);
				}
			}
		};
		if (wait)
			send.run();
		else
			new Thread(send, "AssetRequest").start();
	}
}
