package com.telvelix.freedompopwifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection as the background work sees it (AppContext.getConnection()): the
 * auto-connect engine's connected state, mobile data, and the drop of a connection in progress.
 */
public class ConnectionState {
	private final AppContext app;
	private volatile BxApproval.ConnectedState connectedState = BxApproval.ConnectedState.NONE;

	public ConnectionState(AppContext app) {
		this.app = app;
	}

	public BxApproval.ConnectedState getConnectedState() {
		return connectedState;
	}

	/** Set by the auto-connect engine as it scans, connects and verifies. */
	public void setConnectedState(BxApproval.ConnectedState state) {
		connectedState = state;
	}

	/** Saves Wi-Fi's detailed state from the connection info read last. */
	public void refresh() {
		app.getWifiHelper().updateDetailedState();
	}

	/** @return true when the active network is mobile data */
	@SuppressWarnings("deprecation")
	public Boolean isMobileConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** @return true when the active network is connected (online) */
	@SuppressWarnings("deprecation")
	public Boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** @return true while the connected state says a captive portal holds the network (sign-in) */
	public Boolean isCaptivePortal() {
		return connectedState == BxApproval.ConnectedState.ATTEMPTING_SIGN_IN
				|| connectedState == BxApproval.ConnectedState.SIGN_IN_REQUIRED;
	}

	/** Drops the Wi-Fi connection, logging the event code and its reason. */
	public void disconnect(Integer code, Long reason) {
		Log.info("Disconnect " + code + " reason " + reason);
		app.getWifiHelper().disconnectWifi();
	}
}
