/*
 * Callback contract: success carries a JSONObject; failure carries a code and message.
 */
package cn.bmob.v3.listener;

import org.json.JSONObject;

public interface OtherLoginListener {

	void onSuccess(JSONObject authData);

	void onFailure(int code, String msg);
}
