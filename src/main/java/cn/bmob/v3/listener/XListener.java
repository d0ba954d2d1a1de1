package cn.bmob.v3.listener;

import j.madness;

public interface XListener {

	void onSuccess(madness res);

	void onFailure(int code, String msg);
}
