/*
 * Application entry point that reports its package name and, at creation, sets the shared
 * WebActivity static settings.
 */
package com.dornero.saler;

import com.dorvolin.lib.EApp;
import com.dorvolin.lib.ui.WebActivity;
import com.dornero.saler.ui.SalerActivity;

public class Saler extends EApp{

	@Override
	protected String packageName() {
		 
		return "com.dornero.saler";
	}

	@Override
	protected void onAppCreate() {
		WebActivity.debug = false;
		WebActivity.clazz = SalerActivity.class;
	}

}
