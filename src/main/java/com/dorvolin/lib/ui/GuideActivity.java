/*
 * Guide screen whose start button stores is_first as false in preferences, opens WebActivity.clazz
 * and finishes itself, so back does not return here.
 */
package com.dorvolin.lib.ui;

import android.os.Bundle;
import android.view.View;

import com.dorvolin.lib.R;
import com.dorvolin.lib.utils.ESPUtils;

/**
 * 引导页，首次启动时显示
 */
public class GuideActivity extends EActivity {

	@Override
	protected int layout() {
		return R.layout.activity_guide;
	}

	@Override
	protected void onActivityCreated(Bundle savedInstanceState) {
		find(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ESPUtils.setBoolean(GuideActivity.this, "is_first", false);
				toActivity(WebActivity.clazz);
				finish();
			}
		});
	}

}
