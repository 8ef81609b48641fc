package com.dorvolin.lib.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.dorvolin.lib.ELogin;
import com.dorvolin.lib.EWebChromeClient;
import com.dorvolin.lib.JavaScript;
import com.dorvolin.lib.Protocol;
import com.dorvolin.lib.R;
import com.dorvolin.lib.Upgrade;
import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.utils.ESPUtils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

/**
 * 承载网页的基础界面
 */
public abstract class WebActivity extends EActivity {

	protected static final String TAG = "WebActivity";

	/**
	 * Read once in onActivityCreated, so it must be set before this screen is created.
	 */
	public static boolean debug;
	public static Class<?> clazz;

	protected DrawerLayout dl_drawer;
	public WebView mWebView;

	protected JavaScript mJavaScript;
	protected EWebChromeClient mWebChromeClient;

	protected Upgrade mUpgrade;

	protected ELogin mLogin;
	/**
	 * Shared by the single login object that login() creates.
	 */
	private ELogin.OnLogin listener = new ELogin.OnLogin() {
		@Override
		public void successful(Map<String, String> params) {
			final String session = params.get("session_id");
			final String headimgurl = params.get("headimgurl");
			final String nickname = params.get("nickname");
			EClient.with().setSession(session);
			// EClient always receives the session, even null, but the page gets it only when it is
			// non-empty.
			if (!TextUtils.isEmpty(session))
				mJavaScript.setSession(mWebView, session);

			ESPUtils.setString(WebActivity.this, "nickname", nickname);
			ESPUtils.setString(WebActivity.this, "headimgurl", headimgurl);

			Log.i("Login", "登录完成，正在跳转到首页...");
			goHome();
		}

		@Override
		public void register(Map<String, String> params) {

		}

		@Override
		public void failure(String error) {
			toast(error);
		}
	};

	/** 上次退出APP的时间，双击检测 */
	private long mExitTime;

	protected abstract String host();

	protected abstract void onDebug(View view);

	protected abstract <T extends ELogin> T newLogin();

	protected abstract void intercept(String url, Map<String, String> params);

	@Override
	protected int layout() {
		return R.layout.activity_web;
	}

	@Override
	protected void onActivityCreated(Bundle savedInstanceState) {
		init();
		debug();
	}

	/**
	 * 初始化
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		mWebView = (WebView) find(R.id.web_view);
		WebSettings settings = mWebView.getSettings();
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");// 设置默认为utf-8
		settings.setBuiltInZoomControls(false);// id为builtInZoomControls的布局控件是否要显示zoom按钮，true为显示
		settings.setDisplayZoomControls(false);// false隐藏控制按钮
		settings.setSupportZoom(true);// 是否可以缩放
		settings.setAppCacheEnabled(true);// 开启缓存机制
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setSavePassword(false);

		// 原生和Web交互
		mJavaScript = new JavaScript(this);
		// Pages reach the JavaScript helper under the name JSInterface.
		mWebView.addJavascriptInterface(mJavaScript, "JSInterface");
		settings.setAllowFileAccess(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, url);
				if (url.startsWith("http") || url.startsWith("https")) {
					if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(host()).getHost())) {
						view.loadUrl(url);
					} else { // 站外链接交给浏览器打开，不带原生接口
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				} else if (url.startsWith("appbridge://")) {
					// After the prefix is stripped, the first Protocol constant that prefixes the
					// rest wins, so the order of these checks decides the dispatch.
					url = url.replace("appbridge://", "");
					Map<String, String> params = Protocol.parse(url);
					if (url.startsWith(Protocol.LOGIN_PLATFORM)) {
						login().ease(params);
					} else if (url.startsWith(Protocol.CHAT)) {
						ChatActivity.toChat(WebActivity.this, params);
					} else if (url.startsWith(Protocol.UPGRADE)) {
						mUpgrade.check();
					} else { // 交由子类拦截
						intercept(url, params);
					}
				}
				// Returning true for every URL means the WebView never navigates by itself, and
				// URLs in other schemes are simply dropped.
				return true;
			}
		});

		mWebChromeClient = new EWebChromeClient(this) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (newProgress == 100) {
					// Progress 100 is the signal that the page has finished.
					mJavaScript.onPageFinished(mWebView);
				}
			}
		};
		mWebView.setWebChromeClient(mWebChromeClient);
		mUpgrade = new Upgrade(this);

		// The upgrade helper and both clients exist before the first page loads, so bridge calls
		// from that page find them set.
		goHome();
	}

	public void goHome() {
		// Clears the back history before reloading the host page, such as after login.
		mWebView.clearHistory();
		mWebView.loadUrl(host());
	}

	private void local() {
		mWebView.loadUrl("file:///android_asset/test.html");
	}

	/**
	 * 获取登录类
	 * 
	 * @return 泛型具体登录类 {@link ELogin}
	 */
	@SuppressWarnings("unchecked")
	protected <T extends ELogin> T login() {
		// Created lazily, with the listener attached once.
		if (mLogin == null) {
			mLogin = newLogin();
			mLogin.setListener(listener);
		}
		// An unchecked cast: asking for a T other than what newLogin returned throws
		// ClassCastException at the caller.
		return (T) mLogin;
	}

	@Override
	public void onBackPressed() {
		// Back walks the web history first and reaches the exit check only at its start.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			this.onDoublePressExitApp();
		}
	}

	/**
	 * 双击退出程序
	 */
	private void onDoublePressExitApp() {
		// For example, a first press at 10000 ms with mExitTime 0 prompts and stores 10000. A
		// press at 11500 is 1500 ms later and finishes; one at 12500 would prompt again.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			toast("再按一次退出程序");
			mExitTime = System.currentTimeMillis();
		} else {
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the chrome client first and then to the JavaScript helper with the current
		// WebView.
		mWebChromeClient.onActivityResult(requestCode, resultCode, data);
		mJavaScript.onActivityResult(mWebView, requestCode, resultCode, data);
	}

	private void debug() {
		dl_drawer = (DrawerLayout) find(R.id.dl_drawer);
		ViewStub vs_debug = (ViewStub) find(R.id.sv_debug);

		// Without debug, the drawer is locked closed and the debug stub stays hidden.
		if (!debug) {
			dl_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			vs_debug.setVisibility(View.GONE);
		} else {
			dl_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			vs_debug.setVisibility(View.VISIBLE);

			// One listener serves every debug button: onDebug tells them apart by view, then the
			// drawer closes.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDebug(v);
					dl_drawer.closeDrawers();
				}
			};

			find(R.id.btn_qq).setOnClickListener(listener);
			find(R.id.btn_wechat).setOnClickListener(listener);
			find(R.id.btn_weibo).setOnClickListener(listener);
			find(R.id.btn_kefu).setOnClickListener(listener);
			find(R.id.btn_set_session).setOnClickListener(listener);
			find(R.id.btn_get_session).setOnClickListener(listener);
			find(R.id.btn_pay).setOnClickListener(listener);
			find(R.id.btn_clear_cache).setOnClickListener(listener);
			find(R.id.btn_chat).setOnClickListener(listener);
		}
	}

}
