/*
 * Server action handler that clears the frequents table when the action is removefrequents.
 */
package com.telvelix.freedompopwifi;

import org.json.JSONObject;

public class RemoveFrequentsHandler implements ActionHandler {

    private AppContext app = null;

    public RemoveFrequentsHandler(AppContext c) {
        app = c;
    }

    @Override
    public Boolean handle(ServerRequest request, String action, JSONObject params) {
        try {
            // The match ignores case, so "RemoveFrequents" also matches; any other action, or an
            // exception while clearing, returns false.
            if (action.equalsIgnoreCase("removefrequents")) {
                app.getFrequentsTable().clearFrequents();
                return true;
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        return false;
    }
}
