package g;

import android.util.Log;

public final class From {

	public static void d(String msg) {
		Log.d("CloudApi", msg);
	}
}
