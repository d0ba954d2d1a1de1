/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package g;

import android.util.Log;

public final class Logger {

	public static void d(String msg) {
		Log.d("CloudApi", msg);
	}
}
