/*
 * Describes one backend call: a URL chosen by request type, headers from RequestManager, and a
 * JSON body that the constructor extends with client details and a version tag.
 */
package a;

import android.content.Context;

import cn.bmob.v3.requestmanager.RequestManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

	public int method;
	public String url;
	public Map<String, String> headers;
	public JSONObject params;

	public ApiRequest() {
	}

	public ApiRequest(Context context, int method, String type, String path,
			JSONObject data) {
		// the passed method is ignored, every request uses method 1
		this.method = 1;
		// "api" prefixes the path with the API host, "file" joins it to the file host with a
		// slash, and any other type treats path as a full URL.
		if (type.equals("api")) {
			this.url = "https://open.bmob.cn" + path;
		} else if (type.equals("file")) {
			this.url = "https://file.bmob.cn/" + path;
		} else {
			this.url = path;
		}
		this.headers = RequestManager.newHeaders(context);
		if ("http://cloud.codenow.cn/1/endpoint".equals(path)) {
			headers.put("a", RequestManager.sessionToken(context));
		}
		// Not copied: the client and v keys below are added to the caller's own object, so data
		// must be non-null.
		this.params = data;
		try {
			JSONObject client = new JSONObject();
			client.put("caller", "Android");
			JSONObject ex = new JSONObject();
			ex.put("package", context.getPackageName());
			ex.put("uuid", RequestManager.installationId(context));
			client.put("ex", ex);
			this.params.put("client", client);
			this.params.put("v", "v3.2.6");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static byte[] toBytes(String str, String charsetName) {
		try {
			// A null string yields null; an unknown charset is rethrown as IllegalStateException.
			return (str == null ? null : str.getBytes(charsetName));
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalStateException(charsetName + ": " + uee);
		}
	}
}
