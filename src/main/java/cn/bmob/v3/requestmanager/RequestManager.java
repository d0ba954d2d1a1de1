package cn.bmob.v3.requestmanager;

import a.ApiRequest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import b.Prefs;

import cn.bmob.v3.listener.XListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request manager: sends an ApiRequest off the main thread and answers its listener on the main thread.
 */
public final class RequestManager {

	/** The code of a failure that brought no answer from the server. */
	public static final int NO_ANSWER = -1;

	private static final RequestManager manager = new RequestManager(null);

	private final ApiRequest request;

	private RequestManager(ApiRequest request) {
		this.request = request;
	}

	public static RequestManager getInstance(Context context) {
		return manager;
	}

	/** A command that carries the request. */
	public final RequestManager command(ApiRequest request) {
		return new RequestManager(request);
	}

	/** Sends the request; the listener gets the answer on the main thread. */
	public final void send(final XListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
					conn.setRequestMethod(request.method == 1 ? "POST" : "GET");
					for (Map.Entry<String, String> header : request.headers.entrySet()) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(ApiRequest.toBytes(request.params.toString(), "UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					boolean ok = status / 100 == 2;
					String body = read(ok ? conn.getInputStream() : conn.getErrorStream());
					if (ok) {
						answer(listener, JsonParser.parseString(body), 0, null);
					} else {
						JSONObject error = new JSONObject(body);
						answer(listener, null, error.optInt("code", status), error.optString("error"));
					}
				} catch (IOException | JSONException | JsonParseException e) {
					answer(listener, null, NO_ANSWER, e.getMessage());
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static void answer(final XListener listener, final JsonElement res, final int code, final String error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (res != null) {
					listener.onSuccess(res);
				} else {
					listener.onFailure(code, error);
				}
			}
		});
	}

	/** A new header map for a request. */
	public static Map<String, String> newHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/** This installation's id, made once and kept. */
	public static String installationId(Context context) {
		Prefs store = new Prefs(context);
		String id = store.getString("installationId");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			store.putString("installationId", id);
		}
		return id;
	}

	/** The session token that the last login kept, or "". */
	public static String sessionToken(Context context) {
		return new Prefs(context).getString("sessionToken");
	}
}
