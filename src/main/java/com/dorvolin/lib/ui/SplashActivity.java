/*
 * Shows the splash layout and then, after 3 seconds, opens the guide screen on first launch or
 * WebActivity.clazz otherwise, finishing itself once it navigates.
 */
package com.dorvolin.lib.ui;

import android.os.Bundle;
import android.os.Handler;

import com.dorvolin.lib.R;
import com.dorvolin.lib.utils.ESPUtils;

/**
 * 启动页，延时后跳转引导页或主页
 */
public class SplashActivity extends EActivity {

	@Override
	protected int layout() {
		return R.layout.activity_splash;
	}

	@Override
	protected void onActivityCreated(Bundle savedInstanceState) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 用户已离开启动页时不再跳转
				if (!isFinishing()) {
					toTarget();
				}
			}

		}, 3000);
	}

	private void toTarget() {
		// A missing flag counts as a first launch, and nothing here writes it.
		final boolean isFirst = ESPUtils.getBoolean(this, "is_first", true);
		if (!isFirst) {
			Class<?> clazz = WebActivity.clazz;
			if (clazz != null) {
				toActivity(clazz);
				finish();
			}
		} else {
			toActivity(GuideActivity.class);
			finish();
		}
	}

}
