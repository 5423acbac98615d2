package com.telvelix.freedompopwifi;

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
	public Boolean handle(Request request, String action, JSONObject parms) {
		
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

}
