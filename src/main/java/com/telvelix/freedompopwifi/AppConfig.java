package com.telvelix.freedompopwifi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The app's configuration: the config_* values that ship as string resources, and texts that
 * ship as raw resources (the terms). A value kept in the settings under the same key wins over
 * the shipped one.
 */
public class AppConfig {
	private final AppContext app;
	private CredentialCodec credentialCodec = null;

	public AppConfig(AppContext app) {
		this.app = app;
	}

	/** @return the value of key, or def when it is neither in the settings nor shipped */
	public String get(String key, String def) {
		Context context = AppContext.getContext();
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return app.getSettings().getString(key, id != 0 ? context.getString(id) : def);
	}

	/** @return the integer resource of that name, else the id of the drawable of that name, else 0 */
	public Integer getInt(String key) {
		Context context = AppContext.getContext();
		int id = context.getResources().getIdentifier(key, "integer", context.getPackageName());
		if (id != 0)
			return context.getResources().getInteger(id);
		return context.getResources().getIdentifier(key, "drawable", context.getPackageName());
	}

	/** @return the UTF-8 text of the raw resource id */
	public String getText(Integer id) throws java.io.IOException {
		InputStream in = AppContext.getContext().getResources().openRawResource(id);
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				text.write(buf, 0, n);
			return text.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** @return the packing of enterprise credentials into a stored hotspot's password field */
	public synchronized CredentialCodec credentialCodec() {
		if (credentialCodec == null)
			credentialCodec = new CredentialCodec();
		return credentialCodec;
	}
}
