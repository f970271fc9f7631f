/*
 * Application subclass whose constructor and onCreate add nothing to the base behaviour.
 */
package com.sun.beizikeji.ota;

import android.app.Application;

public class MyApplication extends Application{


	public MyApplication() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
