/*
 * Lets the user pick one of three UI languages, stored under the "languages" key as 1, 2 or 3,
 * with a check image marking the current one. onCreate reads the saved code and shows the matching
 * check. Choosing a different row saves the new code and calls switchLanguage. It then calls
 * ActivityManager.finishAll and restartApp, which posts a message that the handler turns into a
 * relaunch of the app's launch activity.
 */
package com.daldelix.blecarnewtorc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldelix.blebbcar2.R;
import com.daldelix.blecarnewtorc.util.ActivityManager;
import com.daldelix.blecarnewtorc.util.ShareParam;

/**
 * @Description:语言选择
 */
public class LanguageActivity extends BaseActivity implements
		View.OnClickListener {

	private int language = 3;
	LinearLayout simple_ll, traditional_ll, english_ll;
	ImageView simple_iv, traditional_iv, english_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);

		simple_ll = findViewById(R.id.simple_ll);
		traditional_ll = findViewById(R.id.traditional_ll);
		english_ll = findViewById(R.id.english_ll);
		simple_ll.setOnClickListener(this);
		traditional_ll.setOnClickListener(this);
		english_ll.setOnClickListener(this);

		simple_iv = findViewById(R.id.simple_iv);
		traditional_iv = findViewById(R.id.traditional_iv);
		english_iv = findViewById(R.id.english_iv);
		
		// Replaces the field's initial 3; if the stored value is none of 1, 2 or 3, no check image
		// is shown.
		language = ShareParam.getIntParam(LanguageActivity.this,"languages");
		if (language == 1) {
			simple_iv.setVisibility(View.VISIBLE);
			traditional_iv.setVisibility(View.INVISIBLE);
			english_iv.setVisibility(View.INVISIBLE);
		} else if (language == 2) {
			simple_iv.setVisibility(View.INVISIBLE);
			traditional_iv.setVisibility(View.VISIBLE);
			english_iv.setVisibility(View.INVISIBLE);
		} else if (language == 3) {
			simple_iv.setVisibility(View.INVISIBLE);
			traditional_iv.setVisibility(View.INVISIBLE);
			english_iv.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Finishes only this screen, unlike a language change, which also calls finishAll.
	 */
	public void back(View v) {
		LanguageActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.simple_ll:
			// Tapping the language already in use does nothing, so the app restarts only on a real
			// change.
			if (language != 1) {
				ShareParam.putIntParam(LanguageActivity.this,"languages",1);
				simple_iv.setVisibility(View.VISIBLE);
				traditional_iv.setVisibility(View.INVISIBLE);
				english_iv.setVisibility(View.INVISIBLE);
				switchLanguage(1);
				ActivityManager.finishAll();
				restartApp();
			}
			break;
		case R.id.traditional_ll:
			if (language != 2 ) {
				simple_iv.setVisibility(View.INVISIBLE);
				traditional_iv.setVisibility(View.VISIBLE);
				english_iv.setVisibility(View.INVISIBLE);
				ShareParam.putIntParam(LanguageActivity.this,"languages",2);
				switchLanguage(2);
				ActivityManager.finishAll();
				restartApp();
			}
			break;
		case R.id.english_ll:
			if (language != 3) {
				simple_iv.setVisibility(View.INVISIBLE);
				traditional_iv.setVisibility(View.INVISIBLE);
				english_iv.setVisibility(View.VISIBLE);
				ShareParam.putIntParam(LanguageActivity.this,"languages",3);
				switchLanguage(3);
				ActivityManager.finishAll();
				restartApp();
			}
			break;
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so handleMessage runs
	 * on that thread; only what == 1 is acted on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// This relaunches this app's own launch activity with CLEAR_TOP.
				Intent mStartActivity = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getPackageName());
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mStartActivity);
				break;
			}
		}

	};
	// 重启app
	public void restartApp() {
		// Posts message 1 to run 50 ms later, after the click handler, including finishAll, has
		// returned.
		handler.sendEmptyMessageDelayed(1, 50);
	}
}
