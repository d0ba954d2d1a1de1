/*
 * Wraps the backend's user, push and timestamp endpoints. Each public method fills the shared
 * params field with a JSON body and wraps it in an ApiRequest for a /7/ path. It then gets a
 * command from RequestManager and sends it with an XListener adapter that forwards success or
 * failure to the caller's listener. Only otherLogin acts on the response itself, saving the user
 * record and session token through Prefs.
 */
package c;

import a.ApiRequest;

import android.content.Context;
import android.util.Log;

import b.Prefs;

import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;

import com.google.gson.JsonElement;

import g.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description:backend cloud
 */
public final class CloudApi {

	/**
	 * The three static fields are shared by every instance and reassigned on each call; the
	 * callbacks read only their captured arguments, so the fields just hold the most recent
	 * request.
	 */
	private static JSONObject params;
	private static RequestManager requestCommand;
	private static ApiRequest api;

	
	public final void otherLogin(final Context context, final JSONObject authData, final OtherLoginListener listener) {
		Logger.d("otherLogin：" + authData.toString());
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("authData", authData);
			params.put("data", data);
			params.put("c", "_User");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		api = new ApiRequest(context, 1, "api", "/7/login_or_signup", params);
		requestCommand = RequestManager.getInstance(context).command(api);
		
		requestCommand.send(new XListener() {

			@Override
			public final void onSuccess(JsonElement res) {
				// The caller gets back its own authData, not the response, and is notified before
				// the user JSON and session token are written to Prefs; a response without
				// sessionToken throws after the listener has already run.
				listener.onSuccess(authData);
				new Prefs(context).putString("user", res.toString());
				new Prefs(context).putString("sessionToken", res.getAsJsonObject().get("sessionToken").getAsString());
			}

			@Override
			public final void onFailure(int code, String msg) {
				Logger.d("onFailure：" + msg);
				listener.onFailure(code, msg);
			}

		});
	}
	
	
	/**
	 * Sends the email inside data together with the user class; on success the listener receives
	 * no payload.
	 */
	public final void requestEmailVerify(final Context context, final String email, final EmailVerifyListener listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("email", email);
			params.put("data", data);
			params.put("c", "_User");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		api = new ApiRequest(context, 1, "api", "/7/email_verify", params);
		requestCommand = RequestManager.getInstance(context).command(api);
		
		requestCommand.send(new XListener() {

			@Override
			public final void onSuccess(JsonElement res) {
				listener.onSuccess();
			}

			@Override
			public final void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}

		});
	}


	public final void resetPassword(final Context context, final String email, final ResetPasswordListener listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("email", email);
			params.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the other user calls, this body carries no "c" key, only the email.
		api = new ApiRequest(context, 1, "api", "/7/reset", params);
		requestCommand = RequestManager.getInstance(context).command(api);
		requestCommand.send(new XListener() {


			@Override
			public final void onSuccess(JsonElement res) {
				listener.onSuccess();
			}

			@Override
			public final void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}

		});
	}

	public final void requestTimestamp(final Context context, final XListener listener) {
		// The body starts empty; ApiRequest still adds the client and v keys to it.
		params = new JSONObject();
		api = new ApiRequest(context, 1, "api", "/7/timestamp", params);
		requestCommand = RequestManager.getInstance(context).command(api);
		requestCommand.send(new XListener() {

			@Override
			public final void onSuccess(JsonElement res) {
				// Only the "S" member of the response object reaches the listener, as a
				// JsonElement.
				listener.onSuccess(res.getAsJsonObject().get("S"));
			}

			@Override
			public final void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}

		});
	}

	/**
	 * Wraps message as the alert of a data object and sends it as {data: {data, where}}; a null
	 * where leaves out the target filter. listener may be null, in which case success is ignored
	 * and failure is only logged.
	 */
	public final void sendPush(final Context context, String message, JSONObject where, final PushListener listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("alert", message);

			JSONObject pushData = new JSONObject();
			pushData.put("data", data);
			if (where != null) {
				pushData.put("where", where);
			}
			params.put("data", pushData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		api = new ApiRequest(context, 1, "api", "/7/push", params);
		requestCommand = RequestManager.getInstance(context).command(api);
		requestCommand.send(new XListener() {

			@Override
			public final void onSuccess(JsonElement res) {
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public final void onFailure(int code, String msg) {
				if (listener != null) {
					listener.onFailure(code, msg);
				} else {
					Log.e("BmobPush", "Push Message Error: " + msg);
				}
			}

		});
	}

	/**
	 * Same as the message overload, but data is sent as given instead of being built from an alert
	 * string.
	 */
	public final void sendPush(final Context context, JSONObject data, JSONObject where, final PushListener listener) {
		try {
			params = new JSONObject();
			JSONObject pushData = new JSONObject();
			pushData.put("data", data);
			if (where != null) {
				pushData.put("where", where);
			}
			params.put("data", pushData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		api = new ApiRequest(context, 1, "api", "/7/push", params);
		requestCommand = RequestManager.getInstance(context).command(api);
		requestCommand.send(new XListener() {

			@Override
			public final void onSuccess(JsonElement res) {
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public final void onFailure(int code, final String msg) {
				if (listener != null) {
					listener.onFailure(code, msg);
				} else {
					Log.e("BmobPush", "Push Message Error: " + msg);
				}
			}

		});
	}

}
