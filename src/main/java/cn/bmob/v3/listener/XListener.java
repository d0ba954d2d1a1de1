/*
 * RequestManager answers it on the main thread with parsed JSON or a failure code and text.
 */
package cn.bmob.v3.listener;

import com.google.gson.JsonElement;

public interface XListener {

	void onSuccess(JsonElement res);

	void onFailure(int code, String msg);
}
