package com.calvoria.ha.webapp.scorpio;

import org.json.JSONObject;

/**
 * 异步调用回调接口，由宿主App实现；结果为 {code, message, data?}
 */
public interface LSNCallback {
    public void onFinish(JSONObject result);
}
