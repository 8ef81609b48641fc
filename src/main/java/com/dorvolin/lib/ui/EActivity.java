/*
 * Base activity that inflates the subclass's layout() and only then calls onActivityCreated, so
 * subclasses can look up views there. It also offers short toasts and starting another activity
 * with optional extras.
 */
package com.dorvolin.lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * 基础界面：加载布局后交给子类初始化
 */
public abstract class EActivity extends AppCompatActivity {

	protected abstract int layout();

	protected abstract void onActivityCreated(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		// Runs after setContentView, so find() already sees the inflated layout.
		onActivityCreated(savedInstanceState);
	}

	protected View find(int id) {
		return findViewById(id);
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void toActivity(Class<?> clazz) {
		toActivity(clazz, null);
	}

	public void toActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(this, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

}
