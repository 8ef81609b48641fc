/*
 * Web screen for the Saler host. It publishes its base URL globally and uses a default login. In
 * debug mode, one button signs into the chat client.
 */
package com.dornero.saler.ui;

import android.util.Log;
import android.view.View;

import com.dorvolin.lib.ELogin;
import com.dorvolin.lib.http.EUrls;
import com.dorvolin.lib.ui.WebActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.dornero.saler.R;

import java.util.Map;

public class SalerActivity extends WebActivity {

	@Override
	protected String host() {
		// Assigns the shared EUrls.HOST as a side effect, so other code reading it sees this host
		// only after host() has run.
		EUrls.HOST = "http://app.shop.example/Saler";
		return EUrls.HOST;
	}

	@Override
	protected ELogin newLogin() {
		return new ELogin();
	}

	@Override
	protected void intercept(String url, Map<String, String> params) {}

	@Override
	protected void onDebug(View v) {
		switch (v.getId()) {
		case R.id.btn_kefu:
			// If the chat client already holds a session, it only logs and toasts instead of
			// logging in again.
			if(EMClient.getInstance().isLoggedInBefore()){
				Log.i("WebActivity", "已登录");
				toast("已登录");
				return;
			}
			// Login runs asynchronously, and its result is only logged: error output carries the
			// SDK code and message.
			EMClient.getInstance().login("10000000000","PASSWORD_PLACEHOLDER",new EMCallBack() {//回调
				@Override
				public void onSuccess() {
					Log.i("WebActivity","登录成功");
				}
				@Override
				public void onProgress(int progress, String status) {}
				@Override
				public void onError(int code, String message) {
					Log.i("WebActivity","登录失败 code="+code+",reason="+message);
				}
			});
			break;
		default: break;
		}
	}

}
