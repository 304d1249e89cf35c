/*
 * Shows the about screen with the app's version name taken from the package manager, and closes
 * the screen when either the back button or the back layout is tapped.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xming.xmfly.R;

public class AboutActivity extends Activity {

	private Context appContext;

	private ImageButton aboutbackBtn;

	private TextView versionText;
	/**
	 * Looks up this context's own package and returns its versionName; if the package lookup
	 * throws NameNotFoundException, the empty string is returned instead.
	 */
	private String getVersionName(Context context) {
		String version = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private LinearLayout aboutBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		appContext = getApplicationContext();
		versionText = (TextView) findViewById(R.id.tv_version);
		// Runs on every onCreate, so the version shown always matches the currently installed
		// package.
		versionText.setText(getVersionName(appContext));

		aboutbackBtn = (ImageButton) findViewById(R.id.about_back);
		aboutbackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		// Both this layout and the back button above just call finish, so tapping either one
		// closes the screen the same way.
		aboutBackLayout = (LinearLayout) findViewById(R.id.ll_aboutback);
		aboutBackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}
}
