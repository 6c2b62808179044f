/*
 * Holds the process-wide application object. On every start it writes language 3, initialises the
 * speech SDK with the app_id resource and stores the screen density statically.
 */
package com.daldelix.blebbcar2;

import android.app.Application;
import android.content.SharedPreferences;

import com.iflytek.cloud.SpeechUtility;
import com.daldelix.blecarnewtorc.util.ShareParam;

public class MyApplication extends Application {

	public static float density;

	private static MyApplication instance;
	public SharedPreferences mySP = null;

	@Override
	public void onCreate() {
		instance = this;
		//讯飞初始化

		ShareParam.putIntParam(MyApplication.this, "languages", 3);


		SpeechUtility.createUtility(MyApplication.this, "appid=" + getString(R.string.app_id));

		super.onCreate();

		density = getApplicationContext().getResources().getDisplayMetrics().density;
	}




	/**
	 * Returns the object stored by onCreate, so every screen shares its mySP preferences handle.
	 */
	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;



	}


}
