package b;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept across runs of the app.
 */
public final class This {

	private final SharedPreferences prefs;

	public This(Context context) {
		prefs = context.getSharedPreferences("cloud_api", Context.MODE_PRIVATE);
	}

	public final void V(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/** The kept value of key, or "" when none is kept. */
	public final String V(String key) {
		return prefs.getString(key, "");
	}
}
