package com.telvelix.freedompopwifi;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * The mobile network's signal (AppContext.getCellSignal()), for deciding whether leaving Wi-Fi
 * leaves the device with a connection.
 */
public class CellSignal {
	/** @return the signal level, 0 (none) to 4, 0 when it can't be read */
	public Long getSignal() {
		try {
			TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && Build.VERSION.SDK_INT >= 28) {
				SignalStrength strength = tm.getSignalStrength();
				return strength != null ? Long.valueOf(strength.getLevel()) : 0L;
			}
		} catch (Exception e) {
			Log.error(e, false);
		}
		return 0L;
	}
}
