package b;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept across runs of the app.
 */
public final class Prefs {

	private final SharedPreferences prefs;

	public Prefs(Context context) {
		prefs = context.getSharedPreferences("cloud_api", Context.MODE_PRIVATE);
	}

	public final void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/** The kept value of key, or "" when none is kept. */
	public final String getString(String key) {
		return prefs.getString(key, "");
	}
}
