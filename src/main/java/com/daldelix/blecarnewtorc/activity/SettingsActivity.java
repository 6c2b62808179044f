/*
 * Settings screen that saves the direction/gesture control toggle, reports whether an update is
 * available and opens the about, help and language screens. initView wires each row to onClick and
 * reads codemode and isUpdate from the app-wide preferences object, creating that object if it is
 * absent. For the version row, onClick stores the saved download URL in apkHttpUrl before showing
 * the confirm dialog. The dialog's YES button then passes that URL to UpdateService through
 * downLoadApk.
 */
package com.daldelix.blecarnewtorc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.daldelix.blebbcar2.MyApplication;
import com.daldelix.blebbcar2.R;
import com.daldelix.blecarnewtorc.service.UpdateService;

public class SettingsActivity extends BaseActivity implements
		View.OnClickListener {

	private ToggleButton btn_oncodemode;
	private RelativeLayout help;
	private LinearLayout versionLl, rl_language;
	private RelativeLayout rl_about;
	/**
	 * Read once in initView; it decides both the news badge and what the version row does.
	 */
	private boolean isUpdate;
	private TextView mNewsTv;
	private String apkHttpUrl;
	private int language;//1:简体 2:繁体 3:英文


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initView();
	}

	
	//初始化视图
	private void initView() {
		findViewById(R.id.settings_back2).setOnClickListener(this);

		btn_oncodemode = findViewById(R.id.btn_oncodemode);
		btn_oncodemode.setOnClickListener(this);

		versionLl = findViewById(R.id.rl_version);
		versionLl.setOnClickListener(this);

		help = findViewById(R.id.rl_help);
		rl_language  =  findViewById(R.id.rl_language);
		help.setOnClickListener(this);
		rl_language.setOnClickListener(this);

		rl_about = findViewById(R.id.rl_about);
		rl_about.setOnClickListener(this);

		// "nstblecar" in private mode is the same file that setCodeMode writes, so the toggle reads back
		// what was saved there.
		if (MyApplication.getInstance().mySP == null) {
			MyApplication.getInstance().mySP = getSharedPreferences("nstblecar", MODE_PRIVATE);
		}

		//方向控制或手势控制保存
		int codeMode = MyApplication.getInstance().mySP.getInt("codemode", 1);
		if (codeMode == 0) {
			btn_oncodemode.setChecked(false);
		} else {
			btn_oncodemode.setChecked(true);
		}
		//是否有更新
		isUpdate = MyApplication.getInstance().mySP.getBoolean("isUpdate",
				false);
		mNewsTv = findViewById(R.id.news);
		mNewsTv.setVisibility(isUpdate?View.VISIBLE:View.GONE);
	}
	

	// 返回按钮
	private void clickBack() {
		SettingsActivity.this.finish();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_back2:
			clickBack();
			break;
		//方向控制或手势控制
		case R.id.btn_oncodemode:
			setCodeMode();
			break;
		//关于
		case R.id.rl_about:
			Intent aboutIntent = new Intent();
			aboutIntent.setClass(SettingsActivity.this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		//帮助
		case R.id.rl_help:
			Intent helpIntent = new Intent();
			helpIntent.setClass(SettingsActivity.this,
					HelpImageActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.rl_language:
			Intent languageintent = new Intent();
			languageintent.setClass(SettingsActivity.this, LanguageActivity.class);
			startActivity(languageintent);
			break;
		case R.id.rl_version:
			if (isUpdate) {
				apkHttpUrl = MyApplication.getInstance().mySP.getString("upDateUrl",
						"");
				// With an update flagged but no saved URL, the tap does nothing; without an update
				// flag, a toast is shown instead.
				if(!apkHttpUrl.equals("")){
					alertDialog();
				}
				
			} else {
				Toast.makeText(SettingsActivity.this,getString(R.string.new_version),Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * @Description:弹窗
	 */
	private void alertDialog() {
		// Not cancelable, so the dialog closes only through YES or NO; NO has no listener and just
		// dismisses it.
		new AlertDialog.Builder(SettingsActivity.this)
				.setTitle(R.string.updatever)
				.setMessage(
						R.string.isupdate)
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downLoadApk();
							}
						}).setNegativeButton("NO", null).setCancelable(false)
				.show();
	}

	/**
	 * @Description:更新下载
	 */
	protected void downLoadApk() {
		final Intent intent = new Intent(SettingsActivity.this,
				UpdateService.class);
		intent.putExtra("Key_App_Name", getString(R.string.app_name));
		// apkHttpUrl was set in onClick just before the dialog was shown.
		intent.putExtra("Key_Down_Url", apkHttpUrl);
		startService(intent);
	}
	
	/**
	 * @Description:方向控制或手势控制保存
	 */
	private void setCodeMode() {
		if (MyApplication.getInstance().mySP == null) {
			MyApplication.getInstance().mySP = getSharedPreferences("nstblecar", MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = MyApplication.getInstance().mySP.edit();
		// A ToggleButton flips its checked state before its click listener runs, so this reads the
		// new state: checked stores 1 and unchecked stores 0.
		if (btn_oncodemode.isChecked()) {
			editor.putInt("codemode", 1);
		} else {
			editor.putInt("codemode", 0);
		}
		// commit saves synchronously; initView maps the stored 1 back to a checked toggle on the
		// next visit.
		editor.commit();
	}
}
