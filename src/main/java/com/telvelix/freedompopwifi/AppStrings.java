package com.telvelix.freedompopwifi;

import android.content.Context;

/**
 * Texts and icons that the app's resources may override by name (AppContext.getStrings()).
 */
public class AppStrings {

	/** @return the string resource of that name, or defValue when the app has none */
	public String getString(String name, String defValue) {
		Context context = AppContext.getContext();
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : defValue;
	}

	/** @return the integer resource of that name, else the id of the drawable of that name, else 0 */
	public Integer getInt(String name) {
		Context context = AppContext.getContext();
		int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
		if (id != 0)
			return context.getResources().getInteger(id);
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
