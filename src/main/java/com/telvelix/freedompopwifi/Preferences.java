package com.telvelix.freedompopwifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences (file named after the package, as BxReceiver reads it). Puts are
 * collected in one editor and written by commit.
 */
public class Preferences
{
	private final SharedPreferences prefs;
	private SharedPreferences.Editor editor = null;

	public Preferences(Context context)
	{
		this.prefs = context.getSharedPreferences(context.getPackageName(), 0);
	}

	public String getString(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}

	public Long getLong(String key, Long defValue)
	{
		return prefs.getLong(key, defValue);
	}

	public Boolean getBoolean(String key, Boolean defValue)
	{
		return prefs.getBoolean(key, defValue);
	}

	public synchronized void putString(String key, String value)
	{
		edit().putString(key, value);
	}

	public synchronized void putLong(String key, Long value)
	{
		edit().putLong(key, value);
	}

	public synchronized void putBoolean(String key, Boolean value)
	{
		edit().putBoolean(key, value);
	}

	/** Writes the puts made since the last commit. */
	public synchronized Boolean commit()
	{
		if (editor == null)
			return true;
		Boolean done = editor.commit();
		editor = null;
		return done;
	}

	private SharedPreferences.Editor edit()
	{
		if (editor == null)
			editor = prefs.edit();
		return editor;
	}
}
