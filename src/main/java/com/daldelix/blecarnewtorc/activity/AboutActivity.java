/*
 * Shows the installed app version on an about screen and closes it from either of two back
 * controls. onCreate reads versionName for this app's own package from the package manager, then
 * wires both back views to the shared onClick, which routes each of them to clickBack.
 */
package com.daldelix.blecarnewtorc.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldelix.blebbcar2.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout back;

	private ImageView back2;

	private TextView mVersionTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		
        //获取应用版本号
        String pName = this.getPackageName();
        // Stays null if the package lookup throws; the version text below is set either way.
        String versionName = null;
		try {
			versionName = this.getPackageManager().getPackageInfo(pName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		back=findViewById(R.id.about_back);
		back.setOnClickListener(this);
		back2=findViewById(R.id.about_back2);
		back2.setOnClickListener(this);
		mVersionTV =findViewById(R.id.textView2);
		mVersionTV.setText("version："+"V"+versionName);
	}

	//返回按钮监听事件
	private void clickBack(){
		AboutActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		// Both back ids lead to the same finish; any other view is ignored.
		switch (v.getId()) {
		case R.id.about_back:
			clickBack();
			break;
		case R.id.about_back2:
			clickBack();
			break;

		default:
			break;
		}
		
	}

}
